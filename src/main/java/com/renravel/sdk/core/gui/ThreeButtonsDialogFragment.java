package com.renravel.sdk.core.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;

/**
 * An alert with positive, neutral and negative buttons. Each choice goes to a DialogListener,
 * which is either a fragment or the host activity. While open, the dialog is registered with
 * RenravelLib as the current alert.
 */
public class ThreeButtonsDialogFragment extends DialogFragment {
	private static final Class<?> clazz = ThreeButtonsDialogFragment.class;

	private static final String LISTENING_FRAGMENT_KEY = "LISTENING_FRAGMENT_KEY";
	private static final String TITLE_KEY = "TITLE_KEY";
	private static final String MSG_KEY = "MSG_KEY";
	private static final String POSITIVE_TEXT_KEY = "POSITIVE_TEXT_KEY";
	private static final String NEUTRAL_TEXT_KEY = "NEUTRAL_TEXT_KEY";
	private static final String NEGATIVE_TEXT_KEY = "NEGATIVE_TEXT_KEY";

	public static void showDialog(DialogDetails dialogDetails) {
		ThreeButtonsDialogFragment dialog = new ThreeButtonsDialogFragment();
		
		// Only the fragment's simple class name is stored, not the reference, so the arguments
		// survive recreation. The listener is looked up again on every click.
		String listeningFragmentName = null;
		if (dialogDetails.fragment != null) {
			listeningFragmentName = dialogDetails.fragment.getClass().getSimpleName();
		}
		Bundle args = new Bundle();
		args.putString(TITLE_KEY, dialogDetails.title);
		args.putString(MSG_KEY, dialogDetails.msg);
		args.putString(POSITIVE_TEXT_KEY, dialogDetails.positiveText);
		args.putString(NEUTRAL_TEXT_KEY, dialogDetails.neutralText);
		args.putString(NEGATIVE_TEXT_KEY, dialogDetails.negativeText);
		args.putString(LISTENING_FRAGMENT_KEY, listeningFragmentName);
		
		dialog.setArguments(args);
		
		dialog.show(dialogDetails.activity.getFragmentManager(), null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		String title = args.getString(TITLE_KEY);
		String msg = args.getString(MSG_KEY);
		String positiveText = args.getString(POSITIVE_TEXT_KEY);
		String neutralText = args.getString(NEUTRAL_TEXT_KEY);
		String negativeText = args.getString(NEGATIVE_TEXT_KEY);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setPositiveButton(positiveText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						DialogListener listener = getListenerInstance();
						if (listener != null) {
							listener.onPositiveClick();
						}

						// Clears the current-alert reference set in onCreateDialog, after the
						// listener has run.
						RenravelLib.setCurrentAlert(null);
					}
				});

		builder.setNeutralButton(neutralText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						DialogListener listener = getListenerInstance();
						if (listener != null) {
							listener.onNeutralClick();
						}

						RenravelLib.setCurrentAlert(null);
					}
				});

		builder.setNegativeButton(negativeText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						DialogListener listener = getListenerInstance();
						if (listener != null) {
							listener.onNegativeClick();
						}

						RenravelLib.setCurrentAlert(null);
					}
				});

		final AlertDialog alertDialog = builder.create();

		// Dismiss the alert on back pressed
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent event) {
				// If back button was clicked
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back counts as a negative choice. The listener is told, the alert reference
					// is cleared, and the dialog is dismissed.
					DialogListener listener = getListenerInstance();
					if (listener != null) {
						listener.onNegativeClick();
					}

					RenravelLib.setCurrentAlert(null);

					alertDialog.dismiss();
				}
				// Returning false leaves the key event unconsumed.
				return false;
			}
		});

		// RenravelLib holds the dialog while it is shown. Every button, the back key and any other
		// dismissal set it back to null.
		RenravelLib.setCurrentAlert(alertDialog);

		return alertDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (RenravelLib.getCurrentAlert() == dialog) {
			RenravelLib.setCurrentAlert(null);
		}
	}

	/**
	 * With a stored name, returns the fragment whose tag equals that simple class name. Otherwise
	 * returns the activity. Logs and returns null when neither matches, and the click then reaches
	 * no listener, so a listening fragment must be added with its simple class name as its tag.
	 */
	private DialogListener getListenerInstance() {
		DialogListener result = null;
		Bundle args = getArguments();
		String listeningFragment = args.getString(LISTENING_FRAGMENT_KEY);
		
		// If passed fragment name
		if (listeningFragment != null) {	
			Fragment fragment = getFragmentManager().findFragmentByTag(
					listeningFragment);
			if (fragment != null) {
				result = (DialogListener) fragment;
				
			} else {
				MbLog.e(clazz, "getListenerInstance",
						"Didn't find fragment with tag: " + listeningFragment);
			}
		} else {
			Activity activity = getActivity();
			
			if (activity instanceof DialogListener) {
				result = (DialogListener) activity;
			} else {
				MbLog.e(clazz, "getListenerInstance",
						"Current activity does not implement listener. Activity: "
								+ activity);
			}
		}
		
		return result;
	}

	/**
	 * Input for showDialog. activity is required because its FragmentManager shows the dialog.
	 * fragment is optional; null routes clicks to the activity.
	 */
	public static class DialogDetails {
		public Activity activity;
		public String title;
		public String msg;
		public Fragment fragment;
		public String positiveText;
		public String neutralText;
		public String negativeText;
	}

	/**
	 * Implemented by the listening fragment or by the activity.
	 */
	public static interface DialogListener {
		void onPositiveClick();

		void onNegativeClick();

		void onNeutralClick();
	}
}
