/*
 * Shows a screen with three section buttons, for found, processing and not found mictures. Each
 * button opens MicturesActivity with its MictureStatus as an extra. On creation the screen starts
 * the progress state and requests the full list from the server. A reply received while the
 * activity is started stores the server time and the list in MicturesMgr. The badge on the found
 * section is refreshed from MicturesMgr's count on every resume.
 */
package com.renravel.sdk.mictures;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.BaseFlowActivity;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.networking.VolleyRequest;
import com.renravel.sdk.utils.UiUtils;

import java.util.List;

public class MicturesSectionsActivity extends BaseFlowActivity {
    private static final Class<?> clazz = MicturesSectionsActivity.class;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MbLog.i(clazz, "onCreate", "start");

        setContentView(R.layout.mbuy_activity_mictures_sections);

        String title = AppConfig.mbText("mbuy_mictures_screen_title");
        setActionBar(title, true);

        setupTexts();
        setupSectionButtons();

        // progressBar is not declared in this class, so it is a field inherited from
        // BaseFlowActivity. It is assigned before startProcessing is called.
        progressBar = (ProgressBar)getViewById(R.id.mbuy_progress_bar);
        startProcessing();

        // The request is asynchronous, and processing ends in either callback.
        loadAllMictures();

        MbLog.i(clazz, "onCreate", "end");
    }

    private void setupTexts() {
        AppConfig.assignMbText(this, R.id.mbuy_mictures_screen_title, "mbuy_mictures_screen_title");
    }

    private void setupSectionButtons() {
        setupSectionButton(R.id.mbuy_id_mictures_section_found, MictureStatus.found);
        setupSectionButton(R.id.mbuy_id_mictures_section_processing, MictureStatus.processing);
        setupSectionButton(R.id.mbuy_id_mictures_section_not_found, MictureStatus.not_found);
    }

    /**
     * The status parameter is final so the anonymous click listener can capture it.
     */
    private void setupSectionButton(int sectionButtonId, final MictureStatus mictureStatus) {
        View sectionButton = getViewById(sectionButtonId);
        sectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToSection(mictureStatus);
            }
        });
    }

    private void moveToSection(MictureStatus status) {
        // Only the found section logs an analytics event.
        if (status == MictureStatus.found) {
            MbAnalytics.log(MbEvent.Type.UserMictureClickOnFound, false);
        }

        Intent intent = new Intent(MicturesSectionsActivity.this, MicturesActivity.class);
        // MictureStatus is an enum and therefore Serializable, which lets it travel as an intent
        // extra.
        intent.putExtra(MicturesActivity.SECTION_NAME_KEY, status);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume rather than only in onCreate, so a count that changed while
        // another screen was shown appears on return.
        showBadgeOnFoundSection();
    }

    private void loadAllMictures() {
        Mobiliback.loadAllMictures(new MbServerListener<AllMicturesMsg>() {
            @Override
            public void onResponse(AllMicturesMsg response) {
                MbLog.i(clazz, "loadAllMictures", "mictures list: " + response);
                // A response that arrives after the activity stopped is not stored, but processing
                // still ends, as on the error path.
                if (isStarted()) {
                    int currentServerTimeInSeconds = response.getCurrentServerTimeInSeconds();
                    MicturesMgr.setCurrentServerTimeInSeconds(currentServerTimeInSeconds);

                    List<Micture> allMictures = response.getAllMictures();
                    MicturesMgr.saveAllMictures(allMictures);
                }
                stopProcessing();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "loadAllMictures", "An error occurred" + VolleyRequest.toString(error));
                stopProcessing();
            }
        });
    }

    private void showBadgeOnFoundSection() {
        final TextView foundBadgeTv = (TextView) getViewById(R.id.mbuy_found_badge);
        final int foundUnvisitedMicturesCount = MicturesMgr.getFoundUnvisitedMicturesCount();
        // A positive count fades the badge in over 200 ms and shows ">99" above 99. Zero or less
        // hides the badge with alpha 0, which keeps its place in the layout.
        if (foundUnvisitedMicturesCount > 0) {
            String foundUnvisitedMicturesCountStr = MicturesMgr.buildFoundUnvisitedMicturesCountStr();
            foundBadgeTv.setText(foundUnvisitedMicturesCountStr);
            UiUtils.fade(foundBadgeTv, 200L, true, 0L);
        } else {
            foundBadgeTv.setAlpha(0f);
        }
    }
}
