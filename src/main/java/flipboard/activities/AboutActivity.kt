package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import flipboard.fcm.FcmManager
import flipboard.resources.R
import flipboard.service.ConfigStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.util.HelpshiftHelper
import flipboard.util.NavigationHelper
import flipboard.util.ShareHelper

/**
 * Provides details about the app, link to FAQ, terms of use, privacy policy and open source licenses.
 */
class AboutActivity : FlipboardActivity() {
    /** Tap tally used to open a secret article detail view. */
    private var tapCount: Int = 0
    /**
     * Position of the latest ACTION_DOWN, compared against the release position at ACTION_UP.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stops before inflating anything if the activity is already finishing after the
        // superclass setup.
        if (isFinishing) return
        setContentView(R.layout.about_screen)

        val versionTextView = findViewById<TextView>(R.id.about_flipboard_version)
        val copyrightTextView = findViewById<TextView>(R.id.about_flipboard_copyright)
        val buildDateTextView = findViewById<TextView>(R.id.about_build_date)
        val udid = findViewById<TextView>(R.id.about_udid)
        val fcmToken = findViewById<TextView>(R.id.about_fcm_token)
        val userId = findViewById<TextView>(R.id.about_userid)
        val logo = findViewById<View>(R.id.about_flipboard_logo)
        logo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                HelpshiftHelper.showHelpshiftFaq(this@AboutActivity)
            }
        })

        versionTextView.text = Format.format("%s %s",
                getString(R.string.flipboard_app_title),
                FlipboardManager.instance.appVersionName)
        copyrightTextView.text = Format.format("%s", getString(R.string.about_screen_copyright))

        val buildNumber = FlipboardManager.instance.appBuildNumber
        // For example, build 1234 shows as "1234, store".
        buildDateTextView.text = buildNumber.toString() + ", store"

        val udidValue = flipboardManager.udid
        udid.text = udidValue

        FcmManager.fcmToken
        fcmToken.visibility = View.GONE

        val userIdValue = flipboardManager.user.uid
        userId.visibility = View.GONE

        val termsOfUseButton = findViewById<View>(R.id.about_terms_of_use)
        termsOfUseButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                NavigationHelper.openWebUrl(this@AboutActivity, getString(R.string.about_screen_terms_of_use),
                        ConfigStore.getConfig().termsOfUseURLString, "about")
            }
        })

        val privacyPolicyButton = findViewById<View>(R.id.about_privacy_policy)
        privacyPolicyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                NavigationHelper.openWebUrl(this@AboutActivity, getString(R.string.about_screen_privacy_policy),
                        ConfigStore.getConfig().privacyPolicyURLString, "about")
            }
        })

        val licensesButton = findViewById<View>(R.id.about_licenses)
        licensesButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                NavigationHelper.openLicenses(this@AboutActivity, "about")
            }
        })
    }

    /**
     * Hidden sequence: first a downward swipe of more than 400 px that drifts less than 50 px
     * sideways. Then two rightward swipes of more than 100 px that drift less than 50 px
     * vertically. The early returns on the first two steps skip the reset, so the next ACTION_DOWN
     * raises tapCount to 2 and then 3.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                downX = ev.x
                downY = ev.y
            }
            MotionEvent.ACTION_UP -> {
                // Single downward swipe is passed on normally
                if (tapCount == 1 && Math.abs(ev.x - downX) < 50
                        && ev.y > downY + 400) {
                    // Returning here keeps tapCount at 1, arming the next step.
                    return super.dispatchTouchEvent(ev)
                }

                // Horizontal swipe on the second tap is consumed
                if (tapCount == 2 && Math.abs(ev.y - downY) < 50
                        && ev.x > downX + 100) {
                    // Consumed without resetting, so tapCount stays at 2 and the next press makes
                    // it 3.
                    return true
                }

                // Swipe to seek to article detail view
                if (tapCount == 3 && Math.abs(ev.y - downY) < 50
                        && ev.x > downX + 100) {
                    // Reached only on the third step. Control then falls through to the reset
                    // below.
                    ShareHelper.openArticleDetail(this, "http://shortlink.example/about-android", null)
                }

                // Reset the tap count
                if (tapCount > 1) {
                    tapCount = 0
                    return true
                }

                // A first gesture that is not the long downward swipe starts the count over.
                tapCount = 0
            }
        }

        // Once the count passes 1, every event, including presses and moves, is consumed, so the
        // screen underneath does not react mid-sequence.
        if (tapCount > 1) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun getScreenName(): String = "about"
}
