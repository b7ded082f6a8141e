/*
 * Shows a NumberPicker dialog over a list of strings and returns the chosen index to the hosting
 * activity. showDialog stores attr, title, message, options and an optional start value in the
 * arguments. onCreateView inflates the layout and sets the button texts. onViewCreated fills the
 * title, message and picker and wires both buttons. OK passes attr and the zero-based pick to the
 * activity, which must implement SelectListener; Cancel only dismisses.
 */
package com.renravel.sdk.core.gui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.appconfig.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MbSelectDialogFragment extends DialogFragment {
    private static final String OPTION_KEY = "OPTION_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MSG_KEY = "MSG_KEY";
    private static final String START_VALUE_KEY = "START_VALUE_KEY";
    private static final String ATTR_KEY = "ATTR_KEY";

    /**
     * attr is echoed back from showDialog, so one activity can tell apart several pending
     * selections.
     */
    public interface SelectListener {
        void onSelect(String attr, int selectionIndex);
    }

    public static void showDialog(String attr, String title, String msg, List<String> options, Activity activity) {
        showDialog(attr, title, msg, options, null, activity);
    }

    public static void showDialog(String attr, String title, String msg, List<String> options, Integer startValue, Activity activity) {
        MbSelectDialogFragment df = new MbSelectDialogFragment();

        Bundle args = new Bundle();
        args.putString(ATTR_KEY, attr);
        args.putString(TITLE_KEY, title);
        args.putString(MSG_KEY, msg);
        // Copied into an ArrayList so the options can be stored as a Serializable argument.
        args.putSerializable(OPTION_KEY, new ArrayList<String>(options));
        if (startValue!=null) {
            // startValue is one-based: passing 3 stores 2 and preselects the third option. When it
            // is null nothing is stored, and getInt later returns 0, the first option.
            args.putSerializable(START_VALUE_KEY, startValue-1);
        }
        df.setArguments(args);

        df.show(activity.getFragmentManager(), null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mbuy_picker_dialog_fragment, container, false);
        // Button texts are set before the view is returned; the steps that use getView run in
        // onViewCreated.
        setupTexts((ViewGroup)view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupTitleAndMsg();
        setupPicker();
        setupCancelButton();
        setupOkButton();
    }

    private void setupTexts(ViewGroup viewGroup) {
        AppConfig.assignMbText(viewGroup, R.id.mbuy_cancel, "mbuy_generic_cancel");
        AppConfig.assignMbText(viewGroup, R.id.mbuy_ok, "mbuy_generic_ok");
    }

    private void setupTitleAndMsg() {
        Bundle args = getArguments();
        String title = args.getString(TITLE_KEY);
        String msg = args.getString(MSG_KEY);

        getDialog().setTitle(title);
        TextView msgTv = (TextView) getView().findViewById(R.id.mbuy_msg);
        msgTv.setText(msg);
    }

    private void setupPicker() {
        Bundle args = getArguments();
        List<String> options = (List<String>) args.getSerializable(OPTION_KEY);

        // setDisplayedValues needs a String[], so the list is copied into one.
        String[] optionsArray = Arrays.copyOf(options.toArray(), options.size(),String[].class);

        NumberPicker picker = (NumberPicker) getView().findViewById(R.id.mbuy_picker);
        picker.setMinValue(0);
        // Expects at least one option; an empty list would make the maximum -1.
        picker.setMaxValue(optionsArray.length-1);

        int startValue = args.getInt(START_VALUE_KEY);
        picker.setValue(startValue);
        picker.setDisplayedValues(optionsArray);
    }

    private void setupCancelButton() {
        TextView cancelButton = (TextView) getView().findViewById(R.id.mbuy_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void setupOkButton() {
        TextView okButton = (TextView) getView().findViewById(R.id.mbuy_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String attr = getArguments().getString(ATTR_KEY);
                NumberPicker picker = (NumberPicker) getView().findViewById(R.id.mbuy_picker);
                int selectionIndex = picker.getValue();
                // The host activity is cast without a check, so it must implement SelectListener.
                SelectListener selectListener = (SelectListener) getActivity();
                selectListener.onSelect(attr, selectionIndex);
                // Dismisses only after the activity has received the selection.
                dismiss();
            }
        });
    }
}
