/*
 * Promotional pagebox card that takes its title, description, background image and kind from a
 * SidebarGroup. On a tap it logs a usage event and opens the screen for that kind. setPagebox must
 * run before content is applied or clicks arrive, because applyPageboxContent and submitTapUsage
 * read renderHints and pagebox. bindItem only records the section id for usage logging and keeps
 * no feed item, so getItem returns null.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.TypedStringHolder;
import flipboard.activities.UpdateAccountActivity;
import flipboard.core.R;
import flipboard.gui.SectionUsageTracker;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;
import flipboard.util.NavigationHelper;

public class PageboxItemView extends SectionUsageTracker<String> implements View.OnClickListener, PageboxItem {
    private SidebarGroup.RenderHints renderHints;
    private SidebarGroup pagebox;

    private String sectionId;

    public PageboxItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The background image and the action button both route to onClick, so either tap triggers
        // the same action. These views are not declared here and must already exist by the time
        // inflation finishes.
        backgroundImageView.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        this.pagebox = pagebox;
        // Passing a null pagebox throws here, because getPageboxHints is called on it.
        this.renderHints = pagebox.getPageboxHints();

        setPageboxType(renderHints.type);
    }

    @Override
    public void bindItem(Section section, FeedItem feedItem) {
        // A null section leaves any previously recorded sectionId in place, so the tap event
        // carries the older id, or null if none was ever set.
        if (section != null) {
            sectionId = section.getRemoteId();
        }
    }

    @Override
    public void onClick(View v) {
        Context context = getContext();

        // With no type set, a tap does nothing and sends no usage event. A type that matches no
        // case still logs the tap but opens nothing.
        if (pageboxType != null) {
            submitTapUsage();

            switch (pageboxType) {
                case "pageboxAddService":
                    String title = getResources().getString(R.string.your_accounts);
                    int parameter = 2;
                    String source = "pagebox";
                    Intent intent = GenericFragmentActivity.createIntent(context, title, parameter, source);
                    context.startActivity(intent);
                    break;
                case "pageboxCreateAccount":
                    AccountLoginActivity.launch(context, false, false, "pagebox", new TypedStringHolder (null));
                    break;
                case "pageboxFindFriends":
                    NavigationHelper.openFindPeople(context, FlipboardManager.getInstance().getUser().uid, "pagebox");
                    break;
                case "pageboxCompleteProfile":
                    Intent accountActivity = new Intent(context, UpdateAccountActivity.class);
                    context.startActivity(accountActivity);
                    break;
            }
        }
    }

    @Override
    protected void applyPageboxContent() {
        int buttonRes = 0;

        // Each of the four known types picks its action button label; any other type leaves
        // buttonRes at 0.
        switch (pageboxType) {
            case "pageboxAddService":
                buttonRes = R.string.edu_add_social_account_button;
                break;

            case "pageboxCreateAccount":
                buttonRes = R.string.edu_create_an_account_button;
                break;

            case "pageboxFindFriends":
                buttonRes = R.string.edu_find_friends_button;
                break;

            case "pageboxCompleteProfile":
                buttonRes = R.string.edit_profile;
                break;

        }

        titleView.setText(pagebox.title);
        descriptionView.setText(pagebox.description);
        actionButton.setText(buttonRes);

        // The image location comes from the render hints rather than from the pagebox fields used
        // for the texts.
        ImageLoader.with(getContext()).load(renderHints.backgroundImage).into(backgroundImageView);
        logoView.setImageResource(R.drawable.ic_logo);
    }

    private void submitTapUsage() {
        // Tags the tap with the section id recorded by bindItem, the render type, the pagebox
        // usage type and the page index from the hints.
        UsageEvent ev = UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex);
        ev.submit();
    }

    @Override
    public FeedItem getItem() { return null; }

    @Override public boolean isCollapsible() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setActionClickListener(int actionIndex, OnClickListener clickListener) {

    }

    @Override
    public boolean setTopOffset(int topOffset) {
        return false;
    }


}
