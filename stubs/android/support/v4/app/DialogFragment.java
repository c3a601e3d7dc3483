// Stands in for the support library's DialogFragment: a Fragment that shows its view in a framework
// Dialog, shown with the fragment's start and removed from its FragmentManager on dismissal.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DialogFragment extends Fragment
        implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    boolean cancelable = true;
    boolean showsDialog = true;
    Dialog shownDialog;
    boolean viewGone;
    boolean dismissed = true;
    boolean shownByShow;

    public DialogFragment() {
    }

    public void show(FragmentManager manager, String tag) {
        dismissed = false;
        shownByShow = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commit();
    }

    public void dismiss() {
        close(false);
    }

    public void dismissAllowingStateLoss() {
        close(true);
    }

    void close(boolean allowStateLoss) {
        if (dismissed) {
            return;
        }
        dismissed = true;
        shownByShow = false;
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        viewGone = true;
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this);
            if (allowStateLoss) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        }
    }

    public Dialog getDialog() {
        return shownDialog;
    }

    public int getTheme() {
        // Always 0 because there is no setStyle here; in the library, setStyle sets the theme this
        // returns.
        return 0;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (shownDialog != null) {
            shownDialog.setCancelable(cancelable);
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!shownByShow) {
            dismissed = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (!shownByShow && !dismissed) {
            dismissed = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showsDialog = containerId == 0;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        if (!showsDialog) {
            return super.onGetLayoutInflater(savedInstanceState);
        }
        shownDialog = onCreateDialog(savedInstanceState);
        return (LayoutInflater) shownDialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!viewGone) {
            close(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!showsDialog || shownDialog == null) {
            return;
        }
        View view = getView();
        if (view != null) {
            if (view.getParent() != null) {
                throw new IllegalStateException("DialogFragment can not be attached to a container view");
            }
            shownDialog.setContentView(view);
        }
        if (getActivity() != null) {
            shownDialog.setOwnerActivity(getActivity());
        }
        shownDialog.setCancelable(cancelable);
        shownDialog.setOnCancelListener(this);
        shownDialog.setOnDismissListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (shownDialog != null) {
            viewGone = false;
            shownDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (shownDialog != null) {
            shownDialog.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (shownDialog != null) {
            viewGone = true;
            shownDialog.dismiss();
            shownDialog = null;
        }
    }
}
