/*
 * Shows one social action as an icon with a count label. onFinishInflate looks up the two child
 * views, which bindAction and setNumber then use, so inflation must finish before either is
 * called. bindAction picks the icon for the action type and colours the icon and label by toggle
 * and inverted state, and setNumber shows or hides the count.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.ConfigService;
import flipboard.resources.Resources2;
import flipboard.util.ShareHelper;

public class AttributionButtonWithText extends LinearLayout {
    private FLChameleonImageView iconView;
    private FLStaticTextView labelView;

    public AttributionButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (FLChameleonImageView) findViewById(Resources2.Id.image);
        labelView = (FLStaticTextView) findViewById(Resources2.Id.text);
    }

    public void bindAction(ConfigService partner, Type type, boolean toggleState, boolean inverted) {
        switch (type) {
            case like:
                iconView.setImageResource(ShareHelper.getSocialLikeIcon(partner));
                break;
            case comment:
                iconView.setImageResource(ShareHelper.getSocialCommentIcon(partner));
                break;
            case share:
                iconView.setImageResource(ShareHelper.getSocialShareIcon(partner));
                break;
            case flip:
                // Flip has one icon for every partner, so partner is not consulted here.
                iconView.setImageResource(ShareHelper.getSocialFlipIcon());
                break;
        }

        ShareHelper.setChameleonToggle(iconView, inverted, toggleState);

        // The label colour goes by priority. A toggled button is brand red even when inverted.
        // Otherwise inverted gives white, and the default is attribution grey.
        if (toggleState) {
            labelView.setTextColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.brand_red));
        } else if (inverted) {
            labelView.setTextColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.white));
        } else {
            labelView.setTextColor(ContextCompat.getColor(getContext(), Resources2.ColorRes.grey_text_attribution));
        }
    }

    public enum Type {
        comment,
        like,
        share,
        flip
    }

    public void setNumber(int number) {
        // Zero or a negative count hides the label with GONE, so it takes no space. A count of 3
        // shows "3".
        if (number > 0) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(String.valueOf(number));
        } else {
            labelView.setVisibility(GONE);
        }
    }
}
