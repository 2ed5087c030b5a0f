package com.dorredor.lapptech.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/*
 * Implementation of ViewPager's FragmentStatePagerAdapter that is able to return cached fragment that has been used in ViewPager.
 */
public abstract class FragmentCachePagerAdapter extends FragmentStatePagerAdapter {

    // Store here fragments that are cached because management of their creation and destruction is running though FragmentStatePagerAdapter.
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public FragmentCachePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    // Get a cached fragment in ViewPager.
    public Fragment getCachedFragment(int position) {
        // Returns null for positions that are not currently instantiated or were already
        // destroyed.
        return fragments.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove cached fragment and call the super method.

        fragments.remove(position);
        // The entry is removed before the super call, so getCachedFragment never returns a
        // fragment being torn down.
        super.destroyItem(container, position, object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cache the fragment that is being instantiated by the super method.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Keyed by position, so this replaces any fragment cached earlier for the same position.
        fragments.put(position, fragment);
        return fragment;
    }
}
