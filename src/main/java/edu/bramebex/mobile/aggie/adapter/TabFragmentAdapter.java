package edu.bramebex.mobile.aggie.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * An adapter to handle tab fragments.
 */
public class TabFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * Positions map one-to-one onto this list, and the count follows the list as it stands.
     */
    private List<Fragment> fragments;

    /**
     * Constructor
     * @param fragmentManager The fragment manager
     * @param fragments The fragments
     */
    public TabFragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be below the list size.
        return this.fragments.get(position);
    }
}
