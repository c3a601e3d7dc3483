/*
 * Hosts a DiscoveryView as a page. It builds the view in onCreateView and opens search when the
 * launching intent carries search_text. Page activation is forwarded as setCaption(null) and
 * deactivation as onDismiss.
 */
package flipboard.gui.discovery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.PageFragment;

public class DiscoveryFragment extends PageFragment {
    private DiscoveryView discoveryView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        discoveryView = new DiscoveryView(getFlipboardActivity(), container);

        // handle intent
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("search_text")) {
            String text = intent.getStringExtra("search_text");
            discoveryView.openSearch(text);
        }

        return discoveryView.getView();
    }

    @Override
    public void setPageActive(boolean calledFromOnCreate) {
        super.setPageActive(calledFromOnCreate);
        // discoveryView is assigned only in onCreateView, so before that point the forwarding is
        // skipped.
        if (discoveryView != null) {
            discoveryView.setCaption(null);
        }
    }

    @Override
    public void setPageInactive(boolean calledFromOnDestroy) {
        super.setPageInactive(calledFromOnDestroy);
        if (discoveryView != null) {
            discoveryView.onDismiss();
        }
    }

}
