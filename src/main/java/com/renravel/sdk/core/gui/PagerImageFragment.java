/*
 * Shows one of three tour images as a pager page. onCreateView reads the page position from the
 * arguments, and getImage turns it into a drawable. getImage chooses a separate image set when the
 * device shows home and back as on-screen keys.
 */
package com.renravel.sdk.core.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renravel.sdk.R;
import com.renravel.sdk.utils.UiUtils;

/**
 * A fragment that displays an image from an internal resource id.
 */
public class PagerImageFragment extends Fragment {
    public static final String POSITION_KEY = "POSITION_KEY";

    public PagerImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //	Inflate the layout
        View rootView = inflater.inflate(R.layout.mbuy_fragment_pager_image, container, false);
        Bundle bundle = getArguments();

        final ImageView iv = (ImageView) rootView.findViewById(R.id.mbuy_pager_image);
        // A bundle lacking the key yields 0, which shows the first image.
        int position = bundle.getInt(POSITION_KEY);
        int imgRes = getImage(position);

        iv.setImageResource(imgRes);

        return rootView;
    }

    private int getImage(int position) {
        // Called from onCreateView, when getActivity returns the host activity.
        boolean isSoftKeysMode = UiUtils.hasHomeAndBackAsSoftKeys(getActivity());
        int imgRes;

        if (isSoftKeysMode) {
            switch (position) {
                case 0:
                    imgRes = R.drawable.mbuy_snaptures_tour1_for_soft_keys;
                    break;
                case 1:
                    imgRes = R.drawable.mbuy_snaptures_tour2_for_soft_keys;
                    break;
                // The default catches position 2 and any out-of-range value, so position 5 with
                // soft keys shows the third soft-key image rather than failing.
                default:
                    imgRes = R.drawable.mbuy_snaptures_tour3_for_soft_keys;
                    break;
            }

        } else {
            switch (position) {
                case 0:
                    imgRes = R.drawable.mbuy_snaptures_tour1;
                    break;
                case 1:
                    imgRes = R.drawable.mbuy_snaptures_tour2;
                    break;
                // Same position mapping as above, for devices without on-screen home and back
                // keys.
                default:
                    imgRes = R.drawable.mbuy_snaptures_tour3;
                    break;
            }
        }

        return imgRes;
    }
}
