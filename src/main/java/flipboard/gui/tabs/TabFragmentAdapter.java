/*
 * Fragment pager adapter that also serves as a TabProvider. It tracks live fragments by position
 * and the fragment the pager marks as primary. Subclasses supply the fragments and the TabProvider
 * data not defined here; notification counts default to zero.
 */
package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class TabFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter implements TabProvider {
    private final SparseArray<T> fragments = new SparseArray<>();
    private T currentFragment;

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Unchecked cast: every fragment the subclass creates must be a T.
        fragments.put(position, (T) fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drops the primary reference when that fragment is destroyed, so it is not held past
        // destruction.
        if (currentFragment == object) {
            currentFragment = null;
        }
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        currentFragment = (T) object;
    }

    @Override
    public int getNotificationCount(int position) {
        // Zero means no tab shows a notification dot.
        return 0;
    }
}
