/*
 * Shows a dialog that previews the new picture held by MicturesMgr, prefills email and nickname,
 * and on send uploads the picture with the entered details. onCreateView builds each part of the
 * view in turn and keeps the view in inflatedView, so that onResume can load the image again. On
 * send, the description, email and nickname are written into MicturesMgr (the email also goes into
 * ConsumerDataMgr) before the upload starts. The confirmation dialog is then shown right after
 * uploadMicture returns, without waiting for the listener. The upload result only feeds the log
 * and analytics events.
 */
package com.renravel.sdk.mictures;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.renravel.sdk.R;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.MbAnalytics;
import com.renravel.sdk.core.MbEvent;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.utils.SharedPrefsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadMictureDialogFragment extends DialogFragment {

    private final static Class<?> clazz = UploadMictureDialogFragment.class;
    private static final String NICKNAME_KEY = "NICKNAME_KEY";

    /**
     * Set in onCreateView and read by onResume to refresh the image; null until the view is built.
     */
    private View inflatedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mbuy_fragment_upload_micture, container, false);
        this.inflatedView = v;
        setupTexts((ViewGroup) v);
        // Runs before the other setup steps. If no picture exists it calls dismiss, but the rest
        // of this method still runs and the view is still returned.
        closeDialogIfImageIsNull();
        setupCloseButton(v);
        setupEmail(v);
        setupNickname(v);
        setupImage(v);
        setupSendButton(v);
        setupMsgForNonUs(v);
        return v;
    }

    private void setupTexts(ViewGroup viewGroup) {
        AppConfig.assignMbText(viewGroup, R.id.mbuy_generic_description, "mbuy_generic_description");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_email_title, "mbuy_generic_email");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_nickname_title, "mbuy_generic_nickname");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_send, "mbuy_generic_send_caps");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_title, "mbuy_mictures_new_title");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_subtitle, "mbuy_mictures_new_subtitle");
        AppConfig.assignMbHint(viewGroup, R.id.mbuy_mictures_nickname, "mbuy_mictures_new_nickname_hint");
        AppConfig.assignMbHint(viewGroup, R.id.mbuy_mictures_email, "mbuy_mictures_new_email_hint");
        AppConfig.assignMbHint(viewGroup, R.id.mbuy_micture_description, "mbuy_mictures_new_description_hint");
        AppConfig.assignMbHint(viewGroup, R.id.mbuy_mictures_msg_for_non_us, "mbuy_mictures_non_us_msg");
    }

    private void setupMsgForNonUs(View view) {
        String countryCode = LocationMgr.extractCountryCode();
        boolean isAmericaTimezone = LocationMgr.isAmericaTimezone();
        // Reduces to: not in an America timezone, and the country code is null or differs from
        // "us" in any case. Example: "GB" with a European timezone shows the message, while "US"
        // or a null code with an America timezone leaves it hidden.
        if ((countryCode != null && !countryCode.equalsIgnoreCase("us") && !isAmericaTimezone) ||
                ((countryCode == null && !isAmericaTimezone))) {
            view.findViewById(R.id.mbuy_mictures_msg_for_non_us).setVisibility(View.VISIBLE);
        }
    }

    private void setupCloseButton(View v) {
        View closeButton = v.findViewById(R.id.mbuy_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadMictureDialogFragment.this.dismiss();
            }
        });
    }

    private void setupEmail(View view) {
        String email = ConsumerDataMgr.getEmail();
        // With a null or empty email the field keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(email)) {
            TextView emailTv = (TextView) view.findViewById(R.id.mbuy_mictures_email);
            emailTv.setText(email);
        }
    }

    private void setupNickname(View view) {
        // Reads the nickname that updateUserDetails saved on an earlier send; the empty default
        // means nothing is prefilled the first time.
        String nickname = SharedPrefsUtils.getString(NICKNAME_KEY, "");
        if (!TextUtils.isEmpty(nickname)) {
            TextView nicknameTv = (TextView) view.findViewById(R.id.mbuy_mictures_nickname);
            nicknameTv.setText(nickname);
        }
    }

    private void closeDialogIfImageIsNull() {
        Bitmap newMicture = MicturesMgr.getNewMictureImage();
        if (newMicture == null) {
            dismiss();
        }
    }

    private void setupImage(View view) {
        ImageView iv = (ImageView) view.findViewById(R.id.mbuy_micture_image);
        Bitmap newMicture = MicturesMgr.getNewMictureImage();
        // A null bitmap leaves the ImageView without an image.
        iv.setImageBitmap(newMicture);
    }

    private void setupSendButton(final View view) {
        TextView sendButton = (TextView) view.findViewById(R.id.mbuy_mictures_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description and user details are stored in MicturesMgr before sendMicture
                // calls getNewMicture, so they are already set when the upload reads its data.
                EditText descriptionEt = (EditText) view.findViewById(R.id.mbuy_micture_description);
                String description = descriptionEt.getText().toString();
                MicturesMgr.setNewDescription(description);
                updateUserDetails(view);
                sendMicture();
                showMictureSentMsg();
            }
        });
    }

    private void sendMicture() {
        MbLog.i(clazz, "sendMicture", "start");
        Micture micture = MicturesMgr.getNewMicture();
        Boolean isMictureFromGallery = MicturesMgr.getIsMictureFromGallery();
        Mobiliback.uploadMicture(micture, isMictureFromGallery,new MbServerListener<JSONObject>(){

            @Override
            public void onResponse(JSONObject response) {
                MbLog.i(clazz, "sendMicture", "response: " + response);
                // send analytics log
                int mictureId = -1;
                try {
                    mictureId = response.getInt("mictureId");
                } catch (JSONException e) {
                    MbLog.e(clazz, "sendMicture", "Exception parsing mictureId", e);
                }
                MbAnalytics.log(MbEvent.Type.ExpMictureSubmitSuccess, false, MbEvent.Key.mictureId, mictureId);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                MbLog.e(clazz, "sendMicture", "error: " + error);
                // send analytics log
                MbAnalytics.log(MbEvent.Type.ExpMictureSubmitFailed, false);
            }
        });
        MbLog.i(clazz, "sendMicture", "end");
    }

    private void updateUserDetails(View view) {
        EditText emailEt = (EditText) view.findViewById(R.id.mbuy_mictures_email);
        String email = emailEt.getText().toString();
        MicturesMgr.setNewEmail(email);
        // setEmail_force writes the email into the saved and any pending consumer data, so
        // setupEmail prefills it next time. The nickname is persisted under NICKNAME_KEY for
        // setupNickname.
        ConsumerDataMgr.setEmail_force(email);
        EditText nicknameEt = (EditText) view.findViewById(R.id.mbuy_mictures_nickname);
        String nickname = nicknameEt.getText().toString();
        MicturesMgr.setNewNickname(nickname);
        SharedPrefsUtils.put(NICKNAME_KEY, nickname);
    }

    private void showMictureSentMsg() {
        MictureSentDialogFragment dialogFragment = new MictureSentDialogFragment();
        // The confirmation dialog is shown first, using this fragment's manager, and only then is
        // this dialog dismissed.
        dialogFragment.show(getFragmentManager(), null);
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(this.inflatedView != null) {
            setupImage(this.inflatedView);
        } else {
            MbLog.e(clazz, "onResume", "inflatedView is null");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // creating the dialog without a title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature has to be called before the dialog's content is set, so it is done
            // here rather than in onCreateView.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }
}
