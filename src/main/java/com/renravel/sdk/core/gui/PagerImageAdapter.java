/*
 * Feeds a pager a fixed run of three PagerImageFragment pages, passing each its position so the
 * fragment picks its own image.
 */
package com.renravel.sdk.core.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerImageAdapter extends FragmentStatePagerAdapter {

    public PagerImageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        PagerImageFragment pagerImageFragment = new PagerImageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(PagerImageFragment.POSITION_KEY, position);
        pagerImageFragment.setArguments(bundle);

        return pagerImageFragment;
    }

    @Override
    public int getCount() {
        // Fixed count; PagerImageFragment maps position 0, position 1 and anything else to its
        // three images.
        return 3;
    }

}
