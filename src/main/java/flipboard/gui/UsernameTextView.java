/*
 * Text view that shows a VIP badge after its text whenever setVerifiedType gets any non-null
 * value, including an empty string, and removes it for null.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.app.R;
import flipboard.toolbox.DisplayUtil;

public class UsernameTextView extends FLTextView {
    public UsernameTextView(Context context) {
        super(context);
    }

    public UsernameTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UsernameTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVerifiedType(String verifiedType) {
        int vipDrawable = verifiedType != null ? R.drawable.vip_account : 0;
        setCompoundDrawablesWithIntrinsicBounds(0, 0, vipDrawable, 0);
        // With the badge, the padding is the small item spacing converted to pixels; without it,
        // vipDrawable is 0, so the padding is 0.
        setCompoundDrawablePadding(vipDrawable != 0 ?
                DisplayUtil.dimenToPixels(getResources().getDimension(R.dimen.item_space_very_small), getContext()) : vipDrawable);
    }
}
