/*
 * Base for activities that show one item of a section. onCreate finds the section named by the
 * "sid" extra among the user's sections. When both the section and the "extra_current_item" extra
 * are present, it also finds the item and passes it through FeedItemPreloader.resolveActivityItem.
 * Subclasses read section, currentItem and currentItemId after super.onCreate.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public abstract class SectionItemActivity extends FlipboardActivity {
    protected FeedItem currentItem;
    protected String currentItemId;
    protected Section section;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity that is already finishing skips the lookups, so all three fields stay null.
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            section = FlipboardManager.getInstance().getUser().findSection(sid);
        }
        String currentItemId = intent.getStringExtra("extra_current_item");
        if (currentItemId != null && section != null) {
            this.currentItemId = currentItemId;
            this.currentItem = section.findItemById(currentItemId);
            this.currentItem = FeedItemPreloader.resolveActivityItem(this.currentItem);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // On detach the manager keeps this section as current but clears the current item.
        FlipboardManager.getInstance().setCurrentSectionAndItem(section, null);
    }

    @Override
    public Section getSection() {
        return section;
    }
}
