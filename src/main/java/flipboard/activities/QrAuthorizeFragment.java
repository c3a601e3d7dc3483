/*
 * Authorizes a login token taken from a QR code. The URI comes either from the fragment arguments
 * or from a scan started through the ZXing scanner. A URI must have the flipboard scheme and the
 * authorize host. If the network is up, its token query parameter is sent to the server on an IO
 * thread, and a dialog shows the outcome on the main thread. The pending request is kept so that
 * onDestroy can unsubscribe it.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.gui.dialog.FLAlertDialog;
import flipboard.model.FlapObjectResult;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Util;

public class QrAuthorizeFragment extends BaseFragment {
    /**
     * A token Uri to authorize once the view is created.
     */
    private Uri tokenUri;

    /**
     * The in-flight authorization request, released when the fragment is destroyed.
     */
    private rx.Subscription authorizeSubscription;

    /**
     * Creates a new instance of this fragment that authorizes the provided
     * token uri when its view is created.
     * The token uri will be cleared after the first use.
     */
    public static QrAuthorizeFragment newInstance(Uri uri) {
        // The URI goes into the arguments so it survives fragment recreation, and onCreate reads
        // it back from there.
        QrAuthorizeFragment fragment = new QrAuthorizeFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_token_uri", uri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null once onCreateView has used the URI and cleared the arguments.
        tokenUri = (Uri) getArguments().get("extra_token_uri");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View authenticatorLayout = inflater.inflate(Resources2.Layout2.flipboard_authenticator, container, false);

        if (tokenUri != null) {
            // Authorization starts while the view is built, and the activity serves as the context
            // for the dialogs.
            authorizeFromUri(getActivity(), tokenUri);
            // Prevent re-authorizing
            tokenUri = null;
            // The arguments are cleared as well, so a recreated fragment reads no URI in onCreate
            // and does not send the token a second time.
            getArguments().clear();
        }

        authenticatorLayout.findViewById(Resources2.Id.flipboard_authenticator_scan_qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initiateScan launches the scanner activity, and its result comes back through
                // onActivityResult.
                new IntentIntegrator(getActivity()).initiateScan();
            }
        });

        return authenticatorLayout;
    }

    private void authorizeFromUri(final Context context, Uri uri) {
        if (!("flipboard".equals(uri.getScheme()) && "authorize".equals(uri.getHost()))) {
            new FLAlertDialog.AlertDialogBuilder(context)
                    .setTitle(Resources2.StringRes.scan_code_invalid_title)
                    .setMessage(Resources2.StringRes.scan_code_invalid_message)
                    .setPositiveButton(Resources2.StringRes.ok_button,null)
                    .show();
            return;
        }

        FlipboardManager flipboardManager = FlipboardManager.getInstance();
        // Checking the network before the request shows the offline message in place of a generic
        // failure.
        if (!flipboardManager.getNetworkManager().isNetworkAvailable()) {
            new FLAlertDialog.AlertDialogBuilder(context)
                    .setTitle(Resources2.StringRes.scan_code_failed_title)
                    .setMessage(Resources2.StringRes.fl_account_login_failed_offline_message)
                    .setPositiveButton(Resources2.StringRes.ok_button,null)
                    .show();
            return;
        }

        // A URI with no token parameter yields null, and that null is passed to authorizeToken
        // unchanged.
        String token = uri.getQueryParameter("token");
        // The request runs on the IO scheduler and delivers on the main thread, so the dialogs are
        // built on the UI thread.
        authorizeSubscription = flipboardManager.getFlapClient().getClient().authorizeToken(token)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .onErrorReturn(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        return toErrorResult((Throwable) o);
                    }

                    public FlapObjectResult toErrorResult(Throwable throwable) {
                        return new FlapObjectResult<>();
                    }
                })
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object o) {
                        showResult((FlapObjectResult) o);
                    }

                    public void showResult(FlapObjectResult result) {
                        // The success flag picks between the success dialog and the generic
                        // failure dialog.
                        if (result.success) {
                            new FLAlertDialog.AlertDialogBuilder(context)
                                    .setTitle(Resources2.StringRes.scan_code_success_message)
                                    .setPositiveButton(Resources2.StringRes.ok_button,null)
                                    .show();
                        } else {
                            new FLAlertDialog.AlertDialogBuilder(context)
                                    .setTitle(Resources2.StringRes.scan_code_failed_title)
                                    .setMessage(Resources2.StringRes.scan_code_failed_default_message)
                                    .setPositiveButton(Resources2.StringRes.ok_button,null)
                                    .show();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Unsubscribing keeps a late response from reaching the subscriber and opening a dialog
        // after the fragment is destroyed.
        if (authorizeSubscription != null) {
            authorizeSubscription.unsubscribe();
            authorizeSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that did not come from the scanner, and a
        // scan with blank contents is ignored as well.
        if (result == null || Util.isBlank(result.getContents())) {
            return;
        }

        // The scanned text is parsed as a URI and goes through the same checks as a URI passed in
        // at creation.
        authorizeFromUri(getActivity(), Uri.parse(result.getContents()));
        // Prevent re-authorizing
        tokenUri = null;
    }
}
