package flipboard.gui.tabs;

import android.support.v4.app.Fragment;
import android.support.v4.app.l;
import android.support.v4.app.p;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the live fragment for each position and the current primary one for the pager.
 */
public abstract class TabFragmentAdapter<T extends Fragment> extends p implements TabProvider {
    private final SparseArray<T> fragments = new SparseArray<>();
    private T currentFragment;

    public TabFragmentAdapter(l fm) {
        super(fm);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object a(ViewGroup container, int position) {
        // The created fragment is stored by position so it can be looked up until it is destroyed.
        Fragment fragment = (Fragment) super.a(container, position);
        fragments.put(position, (T) fragment);
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        // Drops the current reference when that fragment is destroyed, so a removed fragment is
        // not held.
        if (currentFragment == object) {
            currentFragment = null;
        }
        fragments.remove(position);
        super.a(container, position, object);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void b(ViewGroup container, int position, Object object) {
        super.b(container, position, object);
        // Tracks the fragment the pager reports as primary.
        currentFragment = (T) object;
    }

    @Override
    public int getNotificationCount(int position) {
        return 0;
    }
}
