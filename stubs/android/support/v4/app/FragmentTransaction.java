// Stands in for the support library's FragmentTransaction: add/replace/remove/attach/detach
// operations that its FragmentManager runs on commit and reverses when popped off the back stack.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction implements FragmentManager.BackStackEntry {
    static final int ADD = 1;
    static final int REPLACE = 2;
    static final int REMOVE = 3;
    static final int SHOW = 4;
    static final int DETACH = 5;
    static final int ATTACH = 6;

    static final class Op {
        final int kind;
        final Fragment fragment;
        ArrayList<Fragment> removed;

        Op(int kind, Fragment fragment) {
            this.kind = kind;
            this.fragment = fragment;
        }
    }

    final FragmentManager manager;
    final ArrayList<Op> ops = new ArrayList<>();
    boolean remembered;
    boolean committed;
    String entryName;
    int entryId = -1;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        addOp(0, fragment, tag, ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        addOp(containerViewId, fragment, null, ADD);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        addOp(containerViewId, fragment, tag, ADD);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        return replace(containerViewId, fragment, null);
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        if (containerViewId == 0) {
            throw new IllegalArgumentException("Must use non-zero containerViewId");
        }
        addOp(containerViewId, fragment, tag, REPLACE);
        return this;
    }

    /**
     * Unlike the support library, which throws IllegalStateException when the fragment's class is
     * anonymous, not public, or a non-static member class (such a fragment could not be recreated
     * from saved state), this stub accepts any fragment class.
     */
    private void addOp(int containerViewId, Fragment fragment, String tag, int kind) {
        if (tag != null) {
            if (fragment.fragmentTag != null && !tag.equals(fragment.fragmentTag)) {
                throw new IllegalStateException("Can't change tag of fragment " + fragment
                        + ": was " + fragment.fragmentTag + " now " + tag);
            }
            fragment.fragmentTag = tag;
        }
        if (containerViewId != 0) {
            if (fragment.fragmentId != 0 && fragment.fragmentId != containerViewId) {
                throw new IllegalStateException("Can't change container ID of fragment " + fragment
                        + ": was " + fragment.fragmentId + " now " + containerViewId);
            }
            fragment.containerId = fragment.fragmentId = containerViewId;
        }
        ops.add(new Op(kind, fragment));
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, fragment));
        return this;
    }

    /** Shows a hidden fragment again; this only matters for fragments whose view has been added. */
    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(SHOW, fragment));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        ops.add(new Op(DETACH, fragment));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        ops.add(new Op(ATTACH, fragment));
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        remembered = true;
        entryName = name;
        return this;
    }

    public int commit() {
        return manager.commit(this, false);
    }

    public int commitAllowingStateLoss() {
        return manager.commit(this, true);
    }

    public void commitNow() {
        manager.commitNow(this, false);
    }

    public void commitNowAllowingStateLoss() {
        manager.commitNow(this, true);
    }

    @Override
    public int getId() {
        return entryId;
    }

    @Override
    public String getName() {
        return entryName;
    }
}
