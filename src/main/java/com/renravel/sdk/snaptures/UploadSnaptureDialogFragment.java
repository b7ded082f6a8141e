/*
 * Shows a dialog that collects an email and a nickname before sending the snapture held in
 * SnapturesMgr.newSnapture. onCreateView inflates the layout, fills in texts, and dismisses the
 * dialog if the images are missing. It then pre-fills the email from ConsumerDataMgr and the
 * nickname from shared preferences, and wires the close and send buttons. Text watchers keep the
 * send button enabled only while both fields are filled. Pressing send copies the fields into
 * newSnapture, saves them, calls SnapturesMgr.sendSnapture, and swaps this dialog for
 * SnaptureSentDialogFragment.
 */
package com.renravel.sdk.snaptures;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.utils.ImageUtils;
import com.renravel.sdk.utils.SharedPrefsUtils;
import com.renravel.sdk.utils.UiUtils;

public class UploadSnaptureDialogFragment extends DialogFragment {

    /**
     * The same preferences key is read by setupNickname and written by updateUserDetails, so the
     * last nickname sent is pre-filled next time.
     */
    private static final String NICKNAME_KEY = "NICKNAME_KEY";

    /**
     * Set in onCreateView and cleared in onDestroy; enableDisableCtaButton and configTextWatcher
     * read it, so they rely on the view having been created.
     */
    private View mainView;

    private static final Class<?> clazz = UploadSnaptureDialogFragment.class;

    public UploadSnaptureDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MbLog.i(clazz, "onCreateView", "start");

        mainView = inflater.inflate(R.layout.mbuy_fragment_upload_snapture, container, false);
        setupTexts((ViewGroup) mainView);
        // Runs after inflation and still returns the view, because it only requests a dismiss and
        // does not stop the rest of the setup.
        closeDialogIfImageIsNull();

        setupCloseButton(mainView);

        setupEmail(mainView);
        setupNickname(mainView);

        setupSendButton(mainView);

        // Called explicitly because the watchers are attached only after the pre-fill, so setText
        // on the pre-filled fields does not trigger them.
        enableDisableCtaButton();
        configTextWatcher(R.id.mbuy_snapture_nickname);
        configTextWatcher(R.id.mbuy_snapture_email);

        MbLog.i(clazz, "onCreateView", "end");

        return mainView;
    }

    private void setupTexts(ViewGroup viewGroup) {
        AppConfig.assignMbText(viewGroup, R.id.mbuy_snapture_email_title, "mbuy_generic_email_mandatory");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_snapture_nickname_title, "mbuy_generic_nickname_mandatory");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_snapture_send, "mbuy_generic_submit_caps");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_snaptures_user_dialog_title, "mbuy_snaptures_user_dialog_title");

        AppConfig.assignMbHint(viewGroup, R.id.mbuy_snapture_nickname, "mbuy_snaptures_user_nickname_hint");
        AppConfig.assignMbHint(viewGroup, R.id.mbuy_snapture_email, "mbuy_snaptures_user_email_hint");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainView = null;
    }

    /**
     * Each watcher rechecks both mandatory fields after every edit, so the send button follows the
     * current state of both fields.
     */
    private void configTextWatcher(int editTextId) {
        EditText editText = (EditText) mainView.findViewById(editTextId);
        editText.addTextChangedListener(new TextWatcher() {
               @Override
               public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

               }

               @Override
               public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

               }

               @Override
               public void afterTextChanged(Editable editable) {
                   enableDisableCtaButton();
               }
           }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.adjustDialogFragmentWidthToParent(this, 320);
    }

    private void setupCloseButton(View v) {
        View closeButton = v.findViewById(R.id.mbuy_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UploadSnaptureDialogFragment.this.dismiss();
            }
        });
    }

    private void setupEmail(View view) {
        String email = ConsumerDataMgr.getEmail();
        if (!TextUtils.isEmpty(email)) {
            TextView emailTv = (TextView) view.findViewById(R.id.mbuy_snapture_email);
            emailTv.setText(email);
        }
    }

    private void setupNickname(View view) {
        String nickname = SharedPrefsUtils.getString(NICKNAME_KEY, "");
        if (!TextUtils.isEmpty(nickname)) {
            TextView nicknameTv = (TextView) view.findViewById(R.id.mbuy_snapture_nickname);
            nicknameTv.setText(nickname);
        }
    }

    private void closeDialogIfImageIsNull() {
        // newSnapture is used without a null check, so this dialog requires SnapturesMgr to hold a
        // new snapture before it opens.
        Bitmap newIrImage = SnapturesMgr.newSnapture.getIrImage();
        Bitmap newDisplayImage = SnapturesMgr.newSnapture.getDisplayImage();

        Bitmap existingIrImage = null;
        Bitmap existingDisplayImage = null;
        if (SnapturesMgr.existingSnapture != null) {
            existingIrImage = SnapturesMgr.existingSnapture.getIrImage();
            existingDisplayImage = SnapturesMgr.existingSnapture.getDisplayImage();
        }

        // Because && binds tighter than ||, the dialog closes when neither snapture has an IR
        // image or neither has a display image; for example, a new snapture with only an IR image
        // and no existing snapture closes it.
        if ((existingIrImage == null) && (newIrImage == null) ||
            (existingDisplayImage == null) && (newDisplayImage == null)) {
            MbLog.w(clazz, "closeDialogIfImageIsNull",
                    "CANNOT PROCEED. newIrImage: " + ImageUtils.toString(newIrImage) + "  ,  newDisplayImage: " + ImageUtils.toString(newDisplayImage) + "  ,  existingIrImage: " + ImageUtils.toString(existingIrImage) + "  ,  existingDisplayImage: " + ImageUtils.toString(existingDisplayImage));
            dismiss();
        }
    }

    private void setupSendButton(View view) {
        TextView sendButton = (TextView) view.findViewById(R.id.mbuy_snapture_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The details are copied into newSnapture before sendSnapture, so the entered
                // email and nickname go out with it.
                updateUserDetails(view);
                SnapturesMgr.sendSnapture();
                showSnaptureSentMsg();
            }
        });
    }

    private void updateUserDetails(View view) {
        EditText et;

        // email
        et = (EditText) view.findViewById(R.id.mbuy_snapture_email);
        String email = et.getText().toString();
        SnapturesMgr.newSnapture.setEmail(email);
        // The email is stored on the snapture even when it is empty, but ConsumerDataMgr is
        // updated only with a non-empty value.
        if (!TextUtils.isEmpty(email)) {
            ConsumerDataMgr.setEmail_force(email);
        }

        // nickname
        et = (EditText) view.findViewById(R.id.mbuy_snapture_nickname);
        String nickname = et.getText().toString();
        SnapturesMgr.newSnapture.setNickname(nickname);
        // The nickname is saved even when it is empty, which clears the pre-fill used by
        // setupNickname.
        SharedPrefsUtils.put(NICKNAME_KEY, nickname);
    }

    private void showSnaptureSentMsg() {
        SnaptureSentDialogFragment dialogFragment = new SnaptureSentDialogFragment();
        // The new dialog is shown through this fragment's manager before dismiss, so this fragment
        // must still be attached at that point.
        dialogFragment.show(getFragmentManager(), null);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The title feature has to be requested before the window gets its content, so it is done
        // here in onCreateDialog, which runs before onCreateView adds the layout.
        if (window != null)
            window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void enableDisableCtaButton() {
        TextView ctaButton = (TextView) mainView.findViewById(R.id.mbuy_snapture_send);

        boolean areAllMandatoryFieldsFilled = areAllMandatoryFieldsFilled();
        ctaButton.setEnabled(areAllMandatoryFieldsFilled);
    }

    private boolean areAllMandatoryFieldsFilled() {
        boolean isNicknameFilled = UiUtils.isEditTextFilled(mainView, R.id.mbuy_snapture_nickname);
        boolean isEmailFilled = UiUtils.isEditTextFilled(mainView, R.id.mbuy_snapture_email);

        // The send button is enabled only when both fields are filled; either one empty disables
        // it.
        return isNicknameFilled && isEmailFilled;
    }
}
