/*
 * Shows a short confirmation after a micture is sent, then closes itself after three seconds, on
 * cancel or on a tap outside. onCreateView fills the texts and picks which of two messages to show
 * from the device's country code and timezone. Each of those close paths goes through closeDialog,
 * which also tells the host MainActivity to stop processing.
 */
package com.renravel.sdk.mictures;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.renravel.sdk.R;
import com.renravel.sdk.core.LocationMgr;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.screens.initiation.MainActivity;

public class MictureSentDialogFragment extends DialogFragment {
	/**
	 * Milliseconds, as Handler.postDelayed expects, so 3000 gives three seconds.
	 */
	private static final long SENT_MSG_DURATION = 3000;
	private final Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//	Inflate the layout
		ViewGroup dialog = (ViewGroup) inflater.inflate(
				R.layout.mbuy_fragment_micture_sent, container, false);

		setupTexts(dialog);
		handleMsgForUser(dialog);
		
		return dialog;
	}
	
	private void setupTexts(ViewGroup viewGroup) {
		// Each view id is paired with the text key of the same name.
		AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_sent_title, 		"mbuy_mictures_new_sent_title");
		AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_sent_body, 		"mbuy_mictures_new_sent_body");
		AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_limit_to_us_title, "mbuy_mictures_new_limit_to_us_title");
		AppConfig.assignMbText(viewGroup, R.id.mbuy_mictures_new_limit_to_us_body, 	"mbuy_mictures_new_limit_to_us_body");
	}

	/**
	 * Shows the "sent" message to users in the US (by country code or an
	 * American timezone) and the US-only limitation message to everyone else.
	 */
	public void handleMsgForUser(View dialog) {
		View micturesSentMsg = dialog.findViewById(R.id.mbuy_mictures_sent_msg);
		View micturesLimitToUsMsg = dialog.findViewById(R.id.mbuy_mictures_limit_to_us);

		String countryCode = LocationMgr.extractCountryCode();
		boolean isAmericaTimezone = LocationMgr.isAmericaTimezone();
		
		// A null country code falls back to the timezone test alone, so a country code of "fr"
		// with an American timezone still shows the sent message.
		if ((countryCode != null && countryCode
				.equalsIgnoreCase("us")) || isAmericaTimezone ) {
			micturesSentMsg.setVisibility(View.VISIBLE);
			micturesLimitToUsMsg.setVisibility(View.GONE);

		} else {
			micturesSentMsg.setVisibility(View.GONE);
			micturesLimitToUsMsg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		closeDialog();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A tap outside cancels the dialog, which reaches onCancel and closes through closeDialog.
		getDialog().setCanceledOnTouchOutside(true);
		// Dismiss the dialog after SENT_MSG_DURATION. Posted on every resume; onPause removes it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeDialog();
			}
		}, SENT_MSG_DURATION);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing every pending message means a pause followed by a resume restarts the full
		// three seconds rather than the remainder.
		handler.removeCallbacksAndMessages(null);
	}

	private void closeDialog() {
		Activity activity = getActivity();
		if (activity != null) {
			// The host must be MainActivity, or this cast throws ClassCastException.
			MainActivity mbuyActivity = (MainActivity) activity;
			mbuyActivity.stopProcessing();
		}

		// Unlike dismiss, this does not throw when the host's state has already been saved.
		dismissAllowingStateLoss();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Window window = dialog.getWindow();
		if (window != null) {
			// requestFeature has to run before the dialog gets its content, which DialogFragment
			// sets after onCreateDialog returns.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		return dialog;
	}
}
