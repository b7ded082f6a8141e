/*
 * Supplies a ViewPager with one MediaAssetFragment per MediaAsset, passing each page its strings
 * through the fragment arguments. The click callback cannot go into those arguments, so it lives
 * only in this adapter. It is pushed onto every fragment both when getItem builds a new one and
 * when instantiateItem returns an existing or restored one.
 */
package com.renravel.sdk.core.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.renravel.sdk.model.MediaAsset;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import java.util.List;

public class MediaAssetAdapter extends FragmentStatePagerAdapter {
    /**
     * Stored by reference, not copied; a null list counts as zero pages in getCount.
     */
    private List<MediaAsset> assets;
    private String productTitle;
    private AutoLoadImagePresenter.OnClickCallback onClickCallback;

    public MediaAssetAdapter(FragmentManager fm, List<MediaAsset> assets, String productTitle,
            AutoLoadImagePresenter.OnClickCallback onClickCallback) {
        super(fm);
        this.assets = assets;
        this.productTitle = productTitle;
        this.onClickCallback = onClickCallback;
    }

    @Override
    public Fragment getItem(int position) {
        // The pager only asks for positions below getCount, so the position indexes the list
        // directly.
        MediaAsset asset = assets.get(position);

        MediaAssetFragment mediaAssetFragment = new MediaAssetFragment();
        mediaAssetFragment.setOnClickCallback(onClickCallback);
        Bundle bundle = new Bundle();
        bundle.putString(MediaAssetFragment.URL_KEY, asset.url);
        bundle.putString(MediaAssetFragment.NAME_KEY, asset.name);
        bundle.putString(MediaAssetFragment.NAME_KEY, productTitle);
        mediaAssetFragment.setArguments(bundle);

        return mediaAssetFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page the system restored was not made by getItem, so it gets the callback here.
        MediaAssetFragment mediaAssetFragment = (MediaAssetFragment) super.instantiateItem(container, position);
        mediaAssetFragment.setOnClickCallback(onClickCallback);
        return mediaAssetFragment;
    }

    @Override
    public int getCount() {
        if (assets == null) {
            return 0;
        } else {
            return assets.size();
        }
    }
}
