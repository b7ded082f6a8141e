/*
 * Runs the onboarding tour: a ViewPager whose adapter builds one TourFragment per page, passing
 * the zero-based page index, alongside a row of indicator views inflated one per page. When a page
 * is selected, the listener marks only the matching indicator as selected and reports the page as
 * a one-based analytics event and screen name. Each resume reports page 1 and stores
 * TOUR_SHOWN_KEY as true in shared preferences. Back goes to MainActivity and finishes the tour.
 */
package com.renravel.sdk.screens.splashandtour;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.gui.BaseActivity;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.thirdparties.AppseeMgr;
import com.renravel.sdk.utils.SharedPrefsUtils;
import com.renravel.sdk.utils.UiUtils;

public class TourActivity extends BaseActivity {

    /**
     * Shared-preferences key that onResume sets to true.
     */
    public static final String TOUR_SHOWN_KEY = "TOUR_SHOWN_KEY";

    private static final Class<?> clazz = TourActivity.class;

    private LinearLayout pagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MbLog.i(clazz, "onCreate", "start");

        setContentView(R.layout.mbuy_activity_tour);

        init();

        MbLog.i(clazz, "onCreate", "end");
    }

    private void init() {
        ViewPager pager = findViewById(R.id.mbuy_pager);
        pager.setAdapter(mTourAdapter);
        pager.setPageTransformer(true, new DepthPageTransformer());
        pager.addOnPageChangeListener(mPageChangeListener);

        pagerIndicator = findViewById(R.id.mbuy_pager_indicator);

        // Each view is inflated with attachToRoot false and then added explicitly, so the
        // indicator ends up with exactly NUM_OF_TOUR_PAGES children. onPageSelected relies on
        // child i matching page i.
        for (int i = 0; i < TourFragment.NUM_OF_TOUR_PAGES; i++) {
            View view = LayoutInflater.
                    from(this).
                    inflate(R.layout.mbuy_pager_indicator_item, pagerIndicator, false);
            pagerIndicator.addView(view);
        }

        // The pager opens on page 0, and ViewPager does not call onPageSelected for that initial
        // page, so the first indicator is selected here by hand.
        pagerIndicator.getChildAt(0).setSelected(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UiUtils.switchToRtl(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // report first tour entry
        sendAppTourEvent(1);
        AppseeMgr.startScreen("AppTour1");

        // This runs on every resume, so the same true value is written again each time.
        SharedPrefsUtils.put(TOUR_SHOWN_KEY, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are cleared before pagerIndicator is set to null because onPageSelected
        // dereferences that field, and a late page change would otherwise hit null.
        ViewPager pager = findViewById(R.id.mbuy_pager);
        if (pager != null) {
            pager.clearOnPageChangeListeners();
        }
        pagerIndicator = null;
    }

    /**
     * Takes a one-based page number. Values 1 to 4 map to events; any other value logs an error
     * and passes null to MbAnalytics.log.
     */
    public static void sendAppTourEvent(final int position) {
        MbAnalytics.log(getAppTourEvent(position), true);
    }

    private static MbEvent.Type getAppTourEvent(final int position) {
        MbEvent.Type result = null;
        switch (position) {
            case 1:
                result = MbEvent.Type.ExpAppTour1;
                break;
            case 2:
                result = MbEvent.Type.ExpAppTour2;
                break;
            case 3:
                result = MbEvent.Type.ExpAppTour3;
                break;
            case 4:
                result = MbEvent.Type.ExpAppTour4;
                break;
            default:
                MbLog.e(clazz, "getAppTourEvent", "Unknown position: " + position);
        }
        return result;
    }

    /**
     * getItem passes the zero-based position under NUMBER_KEY. A FragmentStatePagerAdapter may
     * destroy and recreate pages, so each fragment must rebuild itself from that argument alone.
     */
    private FragmentStatePagerAdapter mTourAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new TourFragment();
            Bundle args = new Bundle();
            args.putInt(TourFragment.NUMBER_KEY, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return TourFragment.NUM_OF_TOUR_PAGES;
        }
    };

    private ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            // Example: swiping to position 1 selects child 1 and deselects children 0 and 2, then
            // reports event 2 and screen AppTour2.
            for (int i = 0; i < pagerIndicator.getChildCount(); i++) {
                View v = pagerIndicator.getChildAt(i);
                v.setSelected(position == i);
            }

            // report change
            sendAppTourEvent(position + 1);
            AppseeMgr.startScreen("AppTour" + (position + 1));
        }
    };

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it opens MainActivity and finishes the
        // tour.
        UiUtils.moveToAnotherActivityAndFinish(this, MainActivity.class);
    }

    /**
     * The position is the page's offset from the centered page: 0 is centered, -1 is fully to the
     * left and 1 is fully to the right.
     */
    public static class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // These values are reset because a page may have been faded, shifted and scaled in
                // the (0,1] branch. Without the reset, a page that slid right and came back would
                // stay shrunk.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example: at position 0.5, alpha is 0.5, translationX is minus half the page
                // width, and scaleFactor is 0.75 + 0.25 * 0.5 = 0.875. At position 1 the page is
                // fully transparent at 0.75 scale.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
