package flipboard.activities

import android.os.Bundle
import flipboard.gui.FirstLaunchCoverView
import flipboard.receivers.FirstLaunchReminderReceiver
import flipboard.util.FirstLaunchHelper2

/**
 * First launch on phones: the brand cover; its continue button opens the topic picker, which
 * follows the picked topics and opens home. The reminder notification (start page 1, its tap
 * counted) opens the picker straight away.
 */
class FirstLaunchCoverActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Swipe-back is off, so a rightward fling doesn't close the cover.
        interactionEnabled = false
        if (intent.getBooleanExtra(EXTRA_FROM_REMINDER, false)) {
            FirstLaunchReminderReceiver.onReminderClicked()
        }
        // From the reminder the cover is never shown. A missing extra reads as 0 and shows it.
        if (intent.getIntExtra(EXTRA_START_PAGE, 0) == PAGE_TOPICS) {
            TopicPickerActivity.start(this)
            finish()
            return
        }
        val cover = FirstLaunchCoverView(this)
        // The cover isn't finished here, so it stays beneath the picker.
        cover.continueButton.setOnClickListener { TopicPickerActivity.start(this) }
        setContentView(cover)
        FirstLaunchHelper2.showStartupDialogs(this)
    }

    override fun getScreenName(): String = "firstlaunch"

    companion object {
        private const val PAGE_TOPICS = 1
        private const val EXTRA_START_PAGE = "extra_first_launch_start_page"
        private const val EXTRA_FROM_REMINDER = "extra_from_reminder_notification"
    }
}
