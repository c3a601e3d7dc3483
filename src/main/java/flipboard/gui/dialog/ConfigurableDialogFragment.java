/*
 * Shows a DismissableProgressDialog carrying the inherited message text. A loading flag adds a
 * dismiss button, and setTitle updates both the stored message and any live dialog.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class ConfigurableDialogFragment extends BaseDialogFragment {

    private boolean loading;

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created to take effect.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DismissableProgressDialog dialog = new DismissableProgressDialog(getActivity(), message);
        if (loading) {
            dialog.showDismissButton();
        }
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    public void setTitle(String message) {
        // Storing the message covers later dialog creation, and the live dialog, when present, is
        // updated immediately.
        this.message = message;
        DismissableProgressDialog dialog = (DismissableProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }

    }
}
