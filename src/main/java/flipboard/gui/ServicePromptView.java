/*
 * A LinearLayout that, once inflated, looks up its service button, its two prompt text views and
 * its prompt name view by id.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.resources.Resources2;

public class ServicePromptView extends LinearLayout {
    private FLButton serviceButton;
    private TextView promptText1;
    private TextView promptText2;
    private FLTextView2 promptName;

    public ServicePromptView(Context context) {
        super(context);
    }

    public ServicePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        serviceButton = (FLButton) findViewById(Resources2.Id.service_button);
        promptText1 = (TextView) findViewById(Resources2.Id.service_prompt_text1);
        promptText2 = (TextView) findViewById(Resources2.Id.service_prompt_text2);
        // The view is cast to FLStaticTextView and stored in an FLTextView2 field, which compiles
        // only because FLStaticTextView can be assigned to FLTextView2.
        promptName = (FLStaticTextView) findViewById(Resources2.Id.service_prompt_name);
    }
}
