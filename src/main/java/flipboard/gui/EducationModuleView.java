/*
 * Base for education cards: each instance inflates a shared layout into itself, caches the title,
 * body, media, button and header icon views, and listens for clicks on the media and the button.
 * setItem stores the item and then calls the subclass's bindItem to fill those views; onClick is
 * left to subclasses.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.resources.Resources2;

public abstract class EducationModuleView<E> extends FrameLayout implements View.OnClickListener {

	protected FLTextView titleView;
	protected FLTextView bodyView;
	protected FLMediaView mediaView;
	protected FLButton actionButton;
	protected ImageView headerIcon;
	protected E item;

	/**
	 * Every constructor chains down to the three-argument one, so initViews runs exactly once per
	 * instance.
	 */
	public EducationModuleView(Context context) {
		this(context, null);
	}

	public EducationModuleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EducationModuleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), Resources2.Layout2.generic_education_view, this);
		titleView = (FLTextView) findViewById(Resources2.Id.edu_module_title);
		bodyView = (FLTextView) findViewById(Resources2.Id.edu_module_body);
		mediaView = (FLMediaView) findViewById(Resources2.Id.edu_module_background);
		actionButton = (FLButton) findViewById(Resources2.Id.edu_module_button);
		headerIcon = (ImageView) findViewById(Resources2.Id.edu_module_header_icon);

		mediaView.setOnClickListener(this);
		actionButton.setOnClickListener(this);
	}

	public void setItem(E item) {
		this.item = item;
		bindItem();
	}

	protected abstract void bindItem();
}
