/*
 * Builds one tour page from the zero-based index in its NUMBER_KEY argument. The index picks the
 * image, using the soft-key variant when the device has on-screen home and back keys, and decides
 * whether the bottom button reads skip or start. Tapping that button on any page opens
 * MainActivity and finishes the hosting activity.
 */
package com.renravel.sdk.screens.splashandtour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.utils.UiUtils;

public class TourFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared with TourActivity's adapter and indicator row. The last index, NUM_OF_TOUR_PAGES - 1,
     * is the page whose button reads start.
     */
    public static final int NUM_OF_TOUR_PAGES = 3;
    public static final String NUMBER_KEY = "number_key";

    private static final Class<?> clazz = TourFragment.class;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mbuy_fragment_tour, container, false);

        setupTexts();

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle, as the tour adapter does. If the key is missing, it reads as 0.
        int number = getArguments().getInt(NUMBER_KEY);

        setupTourImage(view, number);
        setupDoneButton(view, number);

        return view;
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_skip_tour_tv, "mbuy_generic_skip");
    }

    private void setupTourImage(View view, int number) {
        ImageView img = view.findViewById(R.id.mbuy_logo_img);
        int imageId = getImage(number);
        img.setImageResource(imageId);
    }

    private void setupDoneButton(View view, int number) {
        TextView doneButton = view.findViewById(R.id.mbuy_skip_tour_tv);
        doneButton.setOnClickListener(this);
        // With 3 pages, index 2 gets the start text and indices 0 and 1 get skip.
        if (number == (NUM_OF_TOUR_PAGES - 1)) {
            String doneText = AppConfig.mbText("mbuy_generic_start");
            doneButton.setText(doneText);
        } else {
            String skipText = AppConfig.mbText("mbuy_generic_skip");
            doneButton.setText(skipText);
        }
    }

    private int getImage(int number) {
        int imageId;

        // Indices 0 and 1 have their own images. Any other index, including out-of-range ones,
        // falls through to the third image.
        if (UiUtils.hasHomeAndBackAsSoftKeys(getActivity())) {
            switch (number) {
                case 0:
                    imageId = R.drawable.mbuy_tour1_for_soft_keys;
                    break;
                case 1:
                    imageId = R.drawable.mbuy_tour2_for_soft_keys;
                    break;
                default:
                    imageId = R.drawable.mbuy_tour3_for_soft_keys;
                    break;
            }
        } else {
            switch (number) {
                case 0:
                    imageId = R.drawable.mbuy_tour1;
                    break;
                case 1:
                    imageId = R.drawable.mbuy_tour2;
                    break;
                default:
                    imageId = R.drawable.mbuy_tour3;
                    break;
            }
        }
        return imageId;
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.mbuy_skip_tour_tv) {
            MbLog.i(clazz, "onClick", "Starting MainActivity.");
            // The new activity is started before the host activity is finished.
            startActivity(new Intent(getActivity(), MainActivity.class));
            UiUtils.finish(getActivity());
        }
    }
}
