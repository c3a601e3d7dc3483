/*
 * Shows a grid of magazines taken from a section's sidebar and opens the one the user picks.
 * newInstance packs the section id and navigation source into the fragment arguments. onCreate
 * reads them back and looks up or adds that section on the current user. onCreateView builds a
 * RecyclerView-backed MagazineGridComponent and fills it from the section's sidebar-groups
 * observable. onCreateView relies on onCreate having found arguments; without them, section stays
 * null.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.BaseFragment;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.gui.section.component.CommunityRow;
import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.util.NavigationHelper;

import java.util.List;

public class SidebarMagazineFragment extends BaseFragment {
    private Section section;

    /**
     * This is the navigation source from the arguments; it is passed along when a magazine is
     * opened.
     */
    String navFrom;

    /**
     * These argument keys must match the ones read back in onCreate.
     */
    public static SidebarMagazineFragment newInstance(String sectionId, String navFrom) {
        SidebarMagazineFragment fragment = new SidebarMagazineFragment();
        Bundle bundle = new Bundle();
        bundle.putString("argument_section_id", sectionId);
        bundle.putString("argument_nav_from", navFrom);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            navFrom = getArguments().getString("argument_nav_from");
            String sectionId = getArguments().getString("argument_section_id");
            // Only the id is known here, so the other section fields are passed as null along with
            // a false flag.
            section = FlipboardManager.getInstance().getUser().getOrAddSection(sectionId, null, null, null, null, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        final MagazineGridComponent grid = new MagazineGridComponent(recyclerView, false, false, null);
        grid.setListener(new MagazineGridComponent.SelectionListener() {
            @Override
            public void onItemSelected(CommunityRow row) {
                // The cast assumes every row this grid reports is a MagazineRow.
                NavigationHelper.openMagazine(getActivity(),
                        ((CommunityRow.MagazineRow)row).getMagazine(), navFrom);
            }
        });

        // Shows the magazines of the first sidebar group that holds magazine items
        section.getSidebarGroupsObservable().subscribe(new rx.functions.Action1<List<SidebarGroup>>() {
            @Override
            public void call(List<SidebarGroup> sidebarGroups) {
                // A null list leaves the grid as it was.
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup: sidebarGroups) {
                        if (sidebarGroup.items != null && sidebarGroup.isMagazineUsageType()) {
                            grid.setMagazines(ConversionHelper.feedItemListToMagazineList(sidebarGroup.items));
                            // Stopping here keeps a later matching group from replacing the
                            // magazines already shown.
                            break;
                        }
                    }
                }
            }
        });
        return recyclerView;
    }
}
