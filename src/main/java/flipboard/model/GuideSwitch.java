/*
 * A drawer item of type 10. Its title is the current edition's display name and its description a
 * localized string resource, both read once in the constructor.
 */
package flipboard.model;

import flipboard.app.R;
import flipboard.service.FlipboardManager;

public class GuideSwitch extends ContentDrawerListItemBase {

    public GuideSwitch() {
        this.title = FlipboardManager.getInstance().getCurrentEdition().displayName;
        this.description = String.valueOf(FlipboardManager.getInstance().getAppContext().getString(R.string.choose_your_content_guide_edition));
    }

    @Override
    public int getItemType() {
        return 10;
    }
}
