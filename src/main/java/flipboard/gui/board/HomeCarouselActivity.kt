/*
 * Entry screen for the home feed. On first launch it hands off to either the login flow or the
 * first-launch intro and then finishes itself. Otherwise it builds a HomeCarousel presenter, wraps
 * it in a BottomNavUi and shows that view. Callers build the launch intent with createIntent,
 * which encodes a HomeCarouselTarget as string and page-index extras that onCreate and onNewIntent
 * later consume. Lifecycle callbacks, back presses and screen, feed and section queries are
 * forwarded to the two presenters, while one shared Trace stays pending until some caller ends it
 * through stopTrace.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DefaultPageKind
import flipboard.activities.FlipboardActivity
import flipboard.gui.BottomNavUi
import flipboard.gui.HomeCarousel
import flipboard.model.FeedItem
import flipboard.service.AlertDialogs
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.service.Section
import flipboard.terms.TermsOfUse
import flipboard.toolbox.consumeIntExtra
import flipboard.toolbox.consumeStringExtra
import flipboard.usage.UsageEvents
import flipboard.util.NavigationHelper

class HomeCarouselActivity : FlipboardActivity() {
    private lateinit var homeCarouselPresenter: HomeCarousel
    private lateinit var bottomNavUiPresenter: BottomNavUi

    override fun onCreate(savedInstanceState: Bundle?) {
        // Started before super.onCreate so the timing covers all setup; it lives in the companion,
        // so a later onCreate overwrites any trace not yet stopped.
        trace = FirebasePerformance.startTrace("Time to home feed content")
        super.onCreate(savedInstanceState)

        val navFrom = intent.getStringExtra("flipboard_nav_from")
        // The first-launch path never assigns either presenter, which is why onNewIntent checks
        // initialization before touching bottomNavUiPresenter.
        if (FlipboardManager.instance.isFirstLaunch) {
            if (FlipboardManager.instance.inBriefing) {
                AccountLoginActivity.launch(this, false, false, navFrom, DefaultPageKind())
            } else {
                Preferences.globalSharedPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", true).apply()
                // putExtras copies this activity's own extras, such as flipboard_nav_from and any
                // carousel target, onto the intro intent.
                val introBoards = NavigationHelper.createFirstLaunchIntent(this).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    putExtras(intent)
                }
                startActivity(introBoards)
            }
            finish()
        } else {
            FlipboardManager.instance.firebaseAnalytics.logEvent("home_carousel_enter", Bundle().apply { putString("source", navFrom) })

            setBottomSheetEnabled(true)

            val initialTabPageIndexToSelect = intent.consumeIntExtra("extra_target_page_index", 0)
            // Both extras are always consumed; the target only applies when no tab page was requested
            val extraTarget = intent.consumeStringExtra("extra_home_carousel_target")
            val extraTargetSectionId = intent.consumeStringExtra("extra_home_carousel_target_section_id")
            // Example: a TabThreeTarget intent gives index 3, so extraTarget is dropped and page 3
            // is selected. A CoverStoriesTarget gives index 0, so the carousel receives target
            // "section" and section id auth/flipboard/coverstories.
            homeCarouselPresenter = HomeCarousel(this, savedInstanceState, if (initialTabPageIndexToSelect == 0) extraTarget else null, extraTargetSectionId)
            // Built after the carousel because it takes that presenter and supplies the content
            // view set on the next line.
            bottomNavUiPresenter = BottomNavUi(this, homeCarouselPresenter, initialTabPageIndexToSelect)
            setContentView(bottomNavUiPresenter.contentView)
            interactionEnabled = false

            // The bottom sheet gets the first chance at a back press; only when d() returns false
            // does BottomNavUi decide whether the press is consumed.
            addBackPressListener(object : BackPressListener {
                override fun handleBackPress(): Boolean {
                    return if (bottomSheetLayout.d()) {
                        bottomSheetLayout.dismissSheet()
                        true
                    } else {
                        bottomNavUiPresenter.handleBackPress()
                    }
                }
            })

            val launchFrom = intent.consumeStringExtra("launch_from")
            // Widget taps are logged against the cover stories section id.
            if (launchFrom == "widget") {
                UsageEvents.logWidgetTap(intent, "auth/flipboard/coverstories", null, null)
            }

            val user = FlipboardManager.instance.user
            val currentTime = System.currentTimeMillis()
            // User info is refetched only when shouldRefresh approves it for the current time.
            if (user.shouldRefresh(currentTime)) {
                user.fetchUserInfo(null)
            }
            TermsOfUse.showTermsDialog(this, "home_carousel")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val targetPageIndex = intent.consumeIntExtra("extra_target_page_index", 0)
        // After a first-launch finish the presenters were never assigned, so nothing is selected.
        // Otherwise the default 0 is used whenever the new intent names no tab.
        if (::bottomNavUiPresenter.isInitialized) {
            bottomNavUiPresenter.selectPage(targetPageIndex)
        }
    }

    override fun onResume() {
        super.onResume()
        AlertDialogs.showUpdateAlertIfNeeded(this)
    }

    override fun onDismissed() {
        super.onDismissed()
        homeCarouselPresenter.runDismissCallback()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        homeCarouselPresenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        homeCarouselPresenter.saveState(outState)
    }

    /**
     * Screen name, feed items and section are all delegated to BottomNavUi.
     */
    override fun getScreenName(): String {
        return bottomNavUiPresenter.pageName
    }

    override fun getFeedItems(): List<FeedItem>? {
        return bottomNavUiPresenter.getFeedItems()
    }

    override fun getSection(): Section? {
        return bottomNavUiPresenter.section
    }

    override fun navigateBack() {
        onBackPressed()
    }

    /**
     * Tab targets map to page indexes 1, 3 and 4. CreateBoardTarget maps to the "create_board"
     * target, and every SectionTarget maps to "section" plus its section id.
     */
    sealed class HomeCarouselTarget {
        class TabOneTarget : HomeCarouselTarget()
        class TabThreeTarget : HomeCarouselTarget()
        class TabFourTarget : HomeCarouselTarget()
        class CreateBoardTarget : HomeCarouselTarget()
        open class SectionTarget(val sectionId: String) : HomeCarouselTarget()
        class CoverStoriesTarget : SectionTarget("auth/flipboard/coverstories")
    }

    companion object {
        /**
         * Shared by every instance of the activity; it is null before the first onCreate and after
         * stopTrace.
         */
        private var trace: Trace? = null

        @JvmStatic
        fun createIntent(context: Context, navFrom: String, target: HomeCarouselTarget? = null): Intent {
            return Intent(context, HomeCarouselActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val homeCarouselTarget = when (target) {
                    is HomeCarouselTarget.CreateBoardTarget -> "create_board"
                    is HomeCarouselTarget.SectionTarget -> {
                        putExtra("extra_home_carousel_target_section_id", target.sectionId)
                        "section"
                    }
                    else -> null
                }
                // A null target still writes this extra, with a null value.
                putExtra("extra_home_carousel_target", homeCarouselTarget)
                val targetPageIndex = when(target) {
                    is HomeCarouselTarget.TabOneTarget -> 1
                    is HomeCarouselTarget.TabThreeTarget -> 3
                    is HomeCarouselTarget.TabFourTarget -> 4
                    else -> 0
                }
                // Every non-tab target, including null, gives 0, which onCreate reads as no tab
                // requested.
                putExtra("extra_target_page_index", targetPageIndex)
            }
        }

        // Lets the caller add attributes to the pending home feed trace, then stops and clears it
        @Synchronized
        fun stopTrace(addAttributes: (Trace) -> Unit) {
            trace?.apply {
                addAttributes(this)
                stop()
            }
            trace = null
        }
    }
}
