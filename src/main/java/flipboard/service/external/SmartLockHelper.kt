/*
 * Wraps a Google Play services credentials client to fetch a saved sign-in credential, fall back
 * to an account hint picker, save a username and password pair, and delete a saved credential. Any
 * request that needs a system dialog stores the caller's listener or callback and its request code
 * in fields before starting the dialog. The hosting activity must pass its activity results to
 * handleActivityResult, which matches the request code, notifies the stored listener or callback,
 * and resets those fields. The sign-in and hint flows share one listener field, so starting a new
 * request replaces the listener of one still pending. Deletion reports through its own task
 * listener and uses none of this shared state.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.gms.auth.api.credentials.CredentialsClient
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import flipboard.util.AccountHelper

open class SmartLockHelper(activity: FragmentActivity) {
    private val client: CredentialsClient = Credentials.getClient(activity)
    private var listener: CredentialResultListener? = null
    /**
     * Each request code is -1 until its dialog is started and is set back to -1 once
     * handleActivityResult has handled that result; the listener and save callback are only held
     * while such a dialog is pending.
     */
    private var signInRequestCode = -1
    private var hintRequestCode = -1
    private var saveRequestCode = -1
    private var saveCompleteCallback: (() -> Unit)? = null

    /**
     * Turns a delete task's completion into a Boolean callback, which is true only when the task
     * succeeded.
     */
    private class CredentialDeleteListener(private val onCredentialDeleteComplete: (isSuccess: Boolean) -> Unit): OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            onCredentialDeleteComplete(task.isSuccessful)
        }
    }

    /**
     * On success the listener gets the saved credential at once. A resolvable failure other than
     * SIGN_IN_REQUIRED starts a chooser dialog under signInRequestCode, and its answer arrives
     * through handleActivityResult. Any other failure, or a chooser that cannot be started, falls
     * through to the hint picker under hintRequestCode.
     */
    fun requestCredentials(activity: Activity, signInRequestCode: Int, hintRequestCode: Int, listener: CredentialResultListener) {
        val request = CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build()
        client.request(request).addOnCompleteListener(object : OnCompleteListener<CredentialRequestResponse> {
            override fun onComplete(task: Task<CredentialRequestResponse>) {
                if (task.isSuccessful) {
                    val credential = task.result.credential
                    // A missing password becomes an empty string and only the first ID token, if
                    // any, is passed. Both trailing flags are true here, while parseCredential
                    // passes its existingCredential argument as the last one.
                    listener.onCredentialSelected(AccountHelper.UserCredential(credential.id, credential.name, credential.password ?: "", credential.idTokens.firstOrNull()?.idToken, true, true))
                } else {
                    val exception = task.exception
                    if (exception is ResolvableApiException && exception.statusCode != CommonStatusCodes.SIGN_IN_REQUIRED) {
                        // Multiple credentials found and user must select one. Will be notified of the
                        // result by handleActivityResult()
                        try {
                            // These must be stored before the dialog starts, because
                            // handleActivityResult reads them when the result comes back.
                            this@SmartLockHelper.listener = listener
                            this@SmartLockHelper.signInRequestCode = signInRequestCode
                            exception.startResolutionForResult(activity, this@SmartLockHelper.signInRequestCode)
                        } catch (e: IntentSender.SendIntentException) {
                            requestHintPicker(activity, hintRequestCode, listener)
                        }
                    } else {
                        // No credentials were found, and no dialog is shown
                        requestHintPicker(activity, hintRequestCode, listener)
                    }
                }
            }
        })
    }

    /**
     * Offers Google accounts with an email identifier and an ID token, with a cancel button. If
     * the picker cannot be started, the listener is cleared and told directly that no credential
     * was found.
     */
    private fun requestHintPicker(activity: Activity, hintRequestCode: Int, listener: CredentialResultListener) {
        val request = HintRequest.Builder()
                .setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build())
                .setIdTokenRequested(true)
                .setEmailAddressIdentifierSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build()
        val intent = client.getHintPickerIntent(request)
        try {
            // Notify handleActivityResult() when the hint is picked by storing
            // the callback and the request code in these variables.
            this.listener = listener
            this.hintRequestCode = hintRequestCode
            activity.startIntentSenderForResult(intent.intentSender, this.hintRequestCode, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            // Notify that a hint is unavailable and stop this search
            this.listener = null
            listener.onCredentialRetrieveFailed(null)
        }
    }

    /**
     * If saving needs user confirmation, the callback and code are stored and a dialog is started,
     * and the callback later runs from handleActivityResult. In every other case the callback runs
     * right away, including on success (exception is null) and when the dialog cannot be started.
     */
    fun saveCredential(activity: Activity, id: String?, password: String?, saveRequestCode: Int,  onCredentialSaveComplete: () -> Unit) {
        val credential = Credential.Builder(id)
                .setPassword(password)
                .build()
        client.save(credential).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                val exception = task.exception
                if (exception is ResolvableApiException) {
                    try {
                        this@SmartLockHelper.saveCompleteCallback = onCredentialSaveComplete
                        this@SmartLockHelper.saveRequestCode = saveRequestCode
                        exception.startResolutionForResult(activity, this@SmartLockHelper.saveRequestCode)
                    } catch (e: IntentSender.SendIntentException) {
                        onCredentialSaveComplete()
                    }
                } else {
                    // Exception was unexpected / unresolvable
                    onCredentialSaveComplete()
                }
            }
        })
    }

    /**
     * The credential carries only the id, which is what the client matches for deletion; the
     * callback gets the task's success flag.
     */
    fun deleteCredential(usernameOrEmail: String, onCredentialDeleteComplete: (isSuccess: Boolean) -> Unit) {
        val credential = Credential.Builder(usernameOrEmail)
                .build()
        client.delete(credential).addOnCompleteListener(CredentialDeleteListener(onCredentialDeleteComplete))
    }

    /**
     * Returns true when requestCode matches a pending sign-in, hint or save code (checked in that
     * order), so the caller can route other results elsewhere. Example: after
     * requestCredentials(a, 5, 6, l) opens the chooser, a result with code 5 takes the first
     * branch and resets signInRequestCode to -1.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        return if (requestCode == signInRequestCode) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val credential = parseCredential(intent, true)
                    if (credential != null) {
                        listener?.onCredentialSelected(credential)
                    } else {
                        listener?.onCredentialRetrieveFailed(null)
                    }
                }
                CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT -> listener?.onCredentialRetrieveFailed(null)
                // Cancelling the chooser is reported as choosing the flipboard sign-in method;
                // result codes not listed notify no one but still clear the state below.
                Activity.RESULT_CANCELED -> listener?.onSignInMethodChosen(AccountHelper.SignInMethod.flipboard)
            }
            listener = null
            signInRequestCode = -1
            true
        } else if (requestCode == hintRequestCode) {
            when (resultCode) {
                // A picked hint is not a saved credential, so it goes through
                // onCredentialRetrieveFailed as a possible credential marked as not existing; a
                // cancelled picker notifies no one.
                Activity.RESULT_OK -> listener?.onCredentialRetrieveFailed(parseCredential(intent, false))
                CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT, CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE -> listener?.onCredentialRetrieveFailed(null)
            }
            listener = null
            hintRequestCode = -1
            true
        } else if (requestCode == saveRequestCode) {
            // The save callback runs whatever the result code was.
            saveCompleteCallback?.invoke()
            saveCompleteCallback = null
            saveRequestCode = -1
            true
        } else {
            false
        }
    }

    /**
     * Reads the Credential parcelable from the result intent; a null intent or a missing extra
     * gives null.
     */
    private fun parseCredential(intent: Intent?, existingCredential: Boolean): AccountHelper.UserCredential? {
        return (intent?.getParcelableExtra<Credential>("com.google.android.gms.credentials.Credential"))?.let { credential ->
            AccountHelper.UserCredential(credential.id, credential.name, credential.password ?: "", credential.idTokens.firstOrNull()?.idToken, true, existingCredential)
        }
    }

    /**
     * Receives a chosen saved credential, a failed retrieval (possibly with a hinted account to
     * prefill), or a choice of another sign-in method.
     */
    interface CredentialResultListener {
        fun onCredentialSelected(credential: AccountHelper.UserCredential)
        fun onCredentialRetrieveFailed(possibleCredential: AccountHelper.UserCredential?)
        fun onSignInMethodChosen(signinMethod: AccountHelper.SignInMethod)
    }
}
