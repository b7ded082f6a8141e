/*
 * Shows one media page: a title and an image loaded from a URL, both read from the fragment
 * arguments, plus a click callback that the adapter sets directly. setOnClickCallback works both
 * before the view exists, by storing the callback for onCreateView, and after, by updating the
 * live presenter.
 */
package com.renravel.sdk.core.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.view.AutoLoadImagePresenter;

public class MediaAssetFragment extends Fragment {
    public static final String URL_KEY = "url_key";
    public static final String NAME_KEY = "name_key";

    private AutoLoadImagePresenter.OnClickCallback onClickCallback;

    public MediaAssetFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //	Inflate the layout
        View rootView = inflater.inflate(R.layout.mbuy_fragment_media_asset, container, false);
        // Assumes the fragment was given an arguments bundle; without one, the getString calls
        // below throw NullPointerException.
        Bundle bundle = getArguments();

        TextView titleTv = (TextView) rootView.findViewById(R.id.mbuy_title_tv);
        titleTv.setText(bundle.getString(NAME_KEY));

        String url = bundle.getString(URL_KEY);

        AutoLoadImagePresenter imgPresenter = (AutoLoadImagePresenter) rootView.findViewById(R.id.mbuy_img_presenter);
        // The adapter sets the callback before the view exists, or, for a page the system
        // restored, again after it (see setOnClickCallback). It is not in the arguments.
        imgPresenter.setOnClickCallback(onClickCallback);
        imgPresenter.handleImageUrl(url);

        return rootView;
    }

    public void setOnClickCallback(AutoLoadImagePresenter.OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
        // Before the view exists, the stored field is enough because onCreateView applies it.
        if (getView() != null) {
            ((AutoLoadImagePresenter) getView().findViewById(R.id.mbuy_img_presenter)).setOnClickCallback(onClickCallback);
        }
    }

}
