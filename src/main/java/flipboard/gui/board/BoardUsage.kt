/*
 * Shows a bottom sheet built from GroupContributors and submits usage events, and separately logs
 * topic edits. showMembersSheet sizes the sheet's peek, shows it, locks activity interaction until
 * the sheet is dismissed, then submits a section-switcher tap event and a view_all_members click
 * event for the section. trackTopicEdit builds one tap_edit magazine event and attaches the topic
 * ids only when a topic list is given.
 */
package flipboard.gui.board

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupContributors
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.usage.UsageEvents

fun showMembersSheet(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    val bottomSheetLayout = flipboardActivity.bottomSheetLayout
    // Peek translation is two-thirds of the layout's current height; for example, a 900px-high
    // layout peeks at 600px.
    bottomSheetLayout.setPeekSheetTranslation(bottomSheetLayout.height * 2f / 3f)
    bottomSheetLayout.showWithSheetView(GroupContributors(flipboardActivity, section).contentView)

    // This listener releases the lockInteraction call made below once the sheet is dismissed.
    bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
        override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
            flipboardActivity.unlockInteraction()
        }
    })

    flipboardActivity.lockInteraction(false)
    section.trackSectionSwitcherTap()

    UsageEvent.create(UsageEvent.EventAction.click, EventCategory.general)
        .set(CommonEventData.method, "view_all_members")
        .set(CommonEventData.type, section.feedType)
        .set(CommonEventData.section_id, section.remoteId)
        .set(CommonEventData.nav_from, navFrom)
        .submit()
}

private fun Section.trackSectionSwitcherTap() {
    UsageEvents.createSectionEvent(EventCategory.section,
        EventAction.tap_fast_section_switcher, this).submit()
}

fun trackTopicEdit(method: UsageEvent.MethodEventData, navFrom: String, topics: List<TopicInfo>? = null) {
    val event = UsageEvent.create(EventAction.tap_edit, EventCategory.magazine)
        .set(CommonEventData.method, method)
        .set(CommonEventData.nav_from, navFrom)

    // target_id is set only for a non-null topics list, joining remote ids with commas; for
    // example, ids a and b give "a,b".
    topics?.let {
        event.set(CommonEventData.target_id, it.joinToString(separator = ",", transform = { topicInfo -> topicInfo.remoteid }))
    }
    event.submit()
}
