/*
 * An OptionDialogFragment whose custom view is a single edit field. onCreateDialog inflates the
 * field and hands it to the parent as the custom view. It then lets the parent build the alert and
 * applies the stored options to the field. Options must therefore be set before the dialog is
 * created; later calls do not change a dialog already shown.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import flipboard.gui.FLEditText;
import flipboard.resources.Resources2;

import java.util.ArrayList;
import java.util.List;

/**
 * Option dialog fragment with an EditText view.
 */
public class EditTextDialog extends OptionDialogFragment {

	private FLEditText editText = null;
	/**
	 * -1 in inputType, maxCharacters and maxLines means the field keeps its default.
	 */
	private int inputType = -1;
	private int maxCharacters = -1;
	private boolean singleLine = false;
	private CharSequence text = null;
	private CharSequence hint = null;
	private List<com.rengwuxian.materialedittext.validation.METValidator> validators = new ArrayList<>();
	private int maxLines = -1;

	public FLEditText getEditText() {
		return editText;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View root = View.inflate(getActivity(), Resources2.Layout2.basic_edittext_dialog, null);
		editText = (FLEditText) root.findViewById(Resources2.Id.edit_text);

		// Must come before super.onCreateDialog, which reads the custom view when building the
		// alert.
		setCustomView(root);
		FLAlertDialog dialog = (FLAlertDialog) super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		if (window != null) {
			// Asks for the soft keyboard to open along with the dialog.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}

		if (this.inputType != -1) {
			editText.setRawInputType(this.inputType);
		}
		if (this.maxCharacters != -1) {
			editText.setMaxCharacters(this.maxCharacters);
		}
		editText.setSingleLine(this.singleLine);
		if (this.hint != null) {
			editText.setHint(this.hint);
		}

		if (this.text != null) {
			editText.setText(this.text);
			// Puts the cursor after the preset text, e.g. "abc" leaves it at index 3.
			editText.setSelection(text.length());
		}

		// Validators accumulate across addValidator calls and are added again to each newly
		// inflated field.
		if (!this.validators.isEmpty()) {
			for (com.rengwuxian.materialedittext.validation.METValidator validator : this.validators) {
				editText.addValidator(validator);
			}
		}
		if (maxLines != -1) {
			editText.setMaxLines(maxLines);
		}
		return dialog;
	}
	
	/** @param inputType - Uses {@link android.text.InputType} */
	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public void setMaxCharacters(int maxCharacters) {
		this.maxCharacters = maxCharacters;
	}

	public void setSingleLine(boolean singleLine) {
		this.singleLine = singleLine;
	}

	public void setText(CharSequence text) {
		this.text = text;
	}

	public void addValidator(com.rengwuxian.materialedittext.validation.METValidator validator) {
		this.validators.add(validator);
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Drops the reference to the destroyed view; getEditText returns null until the next
		// onCreateDialog.
		this.editText = null;
	}
}
