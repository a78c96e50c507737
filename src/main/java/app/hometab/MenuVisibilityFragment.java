package app.hometab;

import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import base.MenuHostActivity;

/**
 * OptionsMenu controller for tree structured fragments.
 *
 * The family should be:
 * > MenuVisibilityFragment > MenuVisibilityFragment
 */
public class MenuVisibilityFragment extends Fragment {
    public static final String TAG = MenuVisibilityFragment.class.getSimpleName();

    /**
     * Child fragments that registered their menu through this fragment
     */
    public final Set<MenuVisibilityFragment> pendingChildren = new HashSet<>();

    /**
     * Whether this fragment has an options menu
     */
    public boolean optionsMenuEnabled;

    /**
     * Tell the options menu can be registered.
     */
    public final void requestOptionsMenu() {
        // The parent tracks this child only when the host actually added the menu. The activity
        // must be a MenuHostActivity, or the cast throws.
        if (((MenuHostActivity) getActivity()).addMenuFragment(this)
                && getParentFragment() instanceof MenuVisibilityFragment) {
            ((MenuVisibilityFragment) getParentFragment()).addPendingChild(this);
        }
    }

    /**
     * Keep track of a child that registered its menu
     *
     * @param child
     *      another family fragment
     */
    public final void addPendingChild(MenuVisibilityFragment child) {
        pendingChildren.add(child);
    }

    /**
     * Tell that the options menu can be revoked.
     */
    public final void revokeOptionsMenu() {
        // The parent untracks this child only when the host actually removed the menu.
        if (((MenuHostActivity) getActivity()).removeMenuFragment(this)
                && getParentFragment() instanceof MenuVisibilityFragment) {
            ((MenuVisibilityFragment) getParentFragment()).removePendingChild(this);
        }
    }

    /**
     * Stop tracking a child whose menu was revoked
     *
     * @param child
     *      another family fragment
     */
    public final void removePendingChild(MenuVisibilityFragment child) {
        pendingChildren.remove(child);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is requested only when the whole parent chain is visible and resumed. Children
        // then re-request, because this fragment's pause revoked them.
        if (optionsMenuEnabled && isMenuVisibleInHierarchy()) {
            requestOptionsMenu();
        }
        dispatchMenuResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This fragment's own menu is revoked first, then its children's, since their visibility
        // depends on this fragment.
        if (optionsMenuEnabled) {
            revokeOptionsMenu();
        }
        revokePendingChildren();
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        optionsMenuEnabled = hasMenu;
        if (hasMenu && isMenuVisibleInHierarchy()) {
            requestOptionsMenu();
        } else {
            // This also runs when hasMenu is true but the chain is hidden.
            revokeOptionsMenu();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean oldState = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        // If the hint did not change, the method returns early, so menus are not requested or
        // revoked twice.
        if (oldState == isVisibleToUser) {
            return;
        }

        if (optionsMenuEnabled) {
            if (isVisibleToUser && isMenuVisibleInHierarchy()) {
                requestOptionsMenu();
            } else {
                revokeOptionsMenu();
            }
        }

        // The change spreads to children: showing lets them re-request, hiding revokes them.
        if (isVisibleToUser) {
            dispatchMenuResume();
        } else {
            revokePendingChildren();
        }
    }

    /**
     * Checked the UI hierarchy
     *
     * @return
     *      true when this fragment and its parents are visible and resumed
     */
    public final boolean isMenuVisibleInHierarchy() {
        // The check recurses up through MenuVisibilityFragment parents. A parent of another type
        // is checked only by its own hint and resumed state, and its ancestors are not checked.
        boolean newState = getUserVisibleHint() && isResumed();
        Fragment parent = getParentFragment();
        if (parent != null) {
            if (parent instanceof MenuVisibilityFragment) {
                newState = newState && ((MenuVisibilityFragment) parent).isMenuVisibleInHierarchy();
            } else {
                Log.w(TAG, String.format("non-%s in the hierarchy, can't grant menu will work" +
                        " correctly in every situation: %s", TAG, parent.getClass().getSimpleName()));
                newState = newState && parent.getUserVisibleHint() && parent.isResumed();
            }
        }
        return newState;
    }

    /**
     * Revoke this fragment's menu on the parent's request
     */
    public final void releaseOwnMenu() {
        revokeOptionsMenu();
    }

    /**
     * Revoke the menus of the tracked children
     */
    public final void revokePendingChildren() {
        if (pendingChildren.size() == 0) {
            return;
        }
        for (MenuVisibilityFragment child : new ArrayList<>(pendingChildren)) {
            child.releaseOwnMenu();
        }
        // Revoked children are forgotten. They are tracked again only through a later
        // requestOptionsMenu.
        pendingChildren.clear();
    }

    /**
     * Let child fragments request their menus again
     */
    public final void dispatchMenuResume() {
        // Every exception is swallowed here, so a failure leaves child menus unrequested without
        // any log.
        try {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments == null || fragments.size() == 0) {
                return;
            }
            for (Fragment fragment : fragments) {
                // Null entries in the child list are skipped.
                if (fragment == null) {
                    continue;
                }
                if (fragment instanceof MenuVisibilityFragment) {
                    ((MenuVisibilityFragment) fragment).requestMenuIfVisible();
                } else if (fragment.hasOptionsMenu()) {
                    Log.w(TAG, String.format("non-%s in the hierarchy, can't grant menu will work" +
                            " correctly in every situation: %s", TAG, fragment.getClass().getSimpleName()));
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This is the same condition onResume uses before requesting the menu.
     */
    public final void requestMenuIfVisible() {
        if (optionsMenuEnabled && isMenuVisibleInHierarchy()) {
            requestOptionsMenu();
        }
    }
}
