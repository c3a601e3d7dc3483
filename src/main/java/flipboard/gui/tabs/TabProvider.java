/*
 * Supplies the page count and, for each position, a tab icon, title and notification count.
 */
package flipboard.gui.tabs;

public interface TabProvider {
    int getCount();

    int getIcon(int position);

    CharSequence getPageTitle(int position);

    int getNotificationCount(int position);
}
