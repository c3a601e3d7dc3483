/*
 * Fragment whose view is the inflated empty-magazine layout, attached to the container by the
 * framework rather than at inflate time.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;
import flipboard.resources.Resources2;

public class EmptyMagazineFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Resources2.Layout2.empty_magazine, container, false);
    }
}
