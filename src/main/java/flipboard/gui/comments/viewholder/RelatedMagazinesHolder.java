/*
 * Binds a list of magazines into a grid inside a recycler row, capped at two rows of tiles.
 */
package flipboard.gui.comments.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.gui.StaticMagazineGrid;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.resources.Resources2.Id;
import flipboard.service.Section;

import java.util.List;

public class RelatedMagazinesHolder extends RecyclerView.ViewHolder {

    private StaticMagazineGrid magazineGrid;

    public RelatedMagazinesHolder(View view) {
        super(view);

        magazineGrid = (StaticMagazineGrid) view.findViewById(Id.related_magazines_grid);
    }

    public void bindMagazines(List<Magazine> magazines, Section usageSection, FeedItem item) {
        // The row cap is set again on every bind, before the list is handed over, so the limit is
        // in place whenever a magazine list is set.
        magazineGrid.setMaxRows(2);
        magazineGrid.setMagazines(magazines);
    }
}
