/*
 * Shows a three-button dialog that has only texts and no listeners, and checks that tapping a
 * button still dismisses it.
 */
package com.renravel.sdk.core.gui;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;

import com.renravel.sdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ThreeButtonsDialogFragmentTest {

    @Test
    public void aTapWithNoListenerClosesTheDialog() {
        ThreeButtonsDialogFragment.DialogDetails details = new ThreeButtonsDialogFragment.DialogDetails();
        details.activity = Robolectric.buildActivity(Activity.class).setup().get();
        details.title = "Picture";
        details.positiveText = "Camera";
        details.neutralText = "Gallery";
        details.negativeText = "Cancel";
        ThreeButtonsDialogFragment.showDialog(details);
        // Idling lets the queued work run so the dialog is actually on screen.
        TestSupport.idleFor(0);

        // The latest AlertDialog is the one the fragment built; its positive button is Camera.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the tap's queued work runs, the dialog is no longer showing.
        TestSupport.idleFor(0);
        assertFalse(dialog.isShowing());
    }
}
