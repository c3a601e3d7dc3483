/*
 * Groups ConfigService entries into one drawer item of type 6. Its children are the services list,
 * built on the first request and cached; readLaterServices is not part of the children.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigServices extends ContentDrawerListItemBase {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;

    @Override
    public int getItemType() {
        return 6;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // The first call caches its list, including an empty one when services is null. Later
        // changes to services are not reflected until children is cleared.
        if (children != null) {
            return children;
        }
        children = new ArrayList<ContentDrawerListItem>();
        if (services == null) {
            return children;
        } else {
            children = new ArrayList<ContentDrawerListItem>();
            for (ConfigService service : services) {
                children.add(service);
            }
            return children;
        }
    }
}
