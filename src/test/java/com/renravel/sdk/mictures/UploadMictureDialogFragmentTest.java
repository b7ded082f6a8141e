/*
 * Robolectric tests of the dialogs that follow a snapped picture that matched nothing: an upload
 * form, then a confirmation, with uploads checked on the server TestSupport provides. Each test
 * runs the same sequence through snapFindsNothing. It starts a new micture from a plain bitmap,
 * calls MainActivity's no-match handler, and returns the upload dialog that was added. The default
 * time zone chooses between the US and non-US wording, so tests set it and tearDown puts it back.
 * setUp clears the server's mictures for this app instance, so each test's size()==1 wait counts
 * only its own upload.
 */
package com.renravel.sdk.mictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.initiation.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UploadMictureDialogFragmentTest {
    /**
     * Captured when the instance is built; JUnit 4 builds a new instance per test, so tearDown
     * restores the zone in force before that test changed it.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private StandInServer server;
    /**
     * App instance identifier; the server keys both consumer and mictures by it.
     */
    private String me;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        me = Renravel.getInstance().getAppInstanceIdentifier();
        server.mictures(me).clear();
        // setup() takes the activity through create, start and resume; the controller is kept so a
        // test can later pause, stop and destroy it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
    }

    /** What a snap that matched nothing leaves: a new micture, then MainActivity's no-match path. */
    private UploadMictureDialogFragment snapFindsNothing() {
        Bitmap picture = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        MicturesMgr.startNewMicture(picture);
        // The no-match path posts its work, so the looper is idled before the dialog is looked up.
        main.handleNoItemsFound();
        TestSupport.idleFor(100);
        return shown(main, UploadMictureDialogFragment.class);
    }

    /**
     * Returns the first fragment of the given type that is currently added, or null, so it serves
     * both to fetch a dialog and to assert that one has closed.
     */
    private static <T extends Fragment> T shown(Activity activity, Class<T> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static String text(Fragment fragment, int id) {
        // Works for the EditText fields too, since EditText extends TextView.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void unrecognisedPictureIsSentAndKeptAsProcessing() {
        // A US zone, which the next assertions expect to keep the non-US message hidden.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        // The email is added on the server only after the first load, then init() reloads it; the
        // upload form is expected to prefill it.
        TestSupport.waitFor(() -> server.consumer(me) != null && ConsumerDataMgr.isConsumerWasLoaded());
        server.consumer(me).addProperty("email", "dana@example.com");
        ConsumerDataMgr.init();
        TestSupport.waitFor(() -> "dana@example.com".equals(ConsumerDataMgr.getEmail()));

        UploadMictureDialogFragment upload = snapFindsNothing();
        assertEquals("dana@example.com", text(upload, R.id.mbuy_mictures_email));
        assertEquals(View.GONE, upload.getView().findViewById(R.id.mbuy_mictures_msg_for_non_us).getVisibility());
        ((EditText) upload.getView().findViewById(R.id.mbuy_micture_description)).setText("red lamp");
        ((EditText) upload.getView().findViewById(R.id.mbuy_mictures_nickname)).setText("dana");
        // Description and nickname are typed before sending, and both are expected in the uploaded
        // record.
        upload.getView().findViewById(R.id.mbuy_mictures_send).performClick();
        TestSupport.idleFor(100);

        MictureSentDialogFragment sent = shown(main, MictureSentDialogFragment.class);
        assertEquals(View.VISIBLE, sent.getView().findViewById(R.id.mbuy_mictures_sent_msg).getVisibility());
        assertEquals("Picture sent", text(sent, R.id.mbuy_mictures_new_sent_title));
        // The upload is asynchronous, so the test waits for the server record rather than
        // asserting at once.
        TestSupport.waitFor(() -> server.mictures(me).size() == 1);
        JsonObject micture = server.mictures(me).get(0);
        assertEquals("processing", micture.get("status").getAsString());
        assertEquals("red lamp", micture.get("consumerDescription").getAsString());
        assertEquals("dana@example.com", micture.get("email").getAsString());
        assertEquals("dana", micture.get("nickname").getAsString());
        assertTrue(micture.has("imageUrl"));
        String id = micture.get("id").getAsString();
        // The success event must carry the same micture id as the server record.
        TestSupport.waitFor(() -> TestSupport.event("ExpMictureSubmitSuccess") != null
                && id.equals(TestSupport.event("ExpMictureSubmitSuccess").get("mictureId").getAsString()));

        // Three idle seconds are expected to be enough for the confirmation dialog to close by
        // itself.
        TestSupport.idleFor(3000);
        assertNull(shown(main, MictureSentDialogFragment.class));

        // A second no-match snap should prefill the nickname from the previous send.
        UploadMictureDialogFragment next = snapFindsNothing();
        assertEquals("dana", text(next, R.id.mbuy_mictures_nickname));
    }

    @Test
    public void outsideTheUsBothDialogsSayItIsLimitedToTheUs() {
        // A non-US zone: the upload form shows the US-only message, and the confirmation swaps its
        // sent text for the US-only block.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        UploadMictureDialogFragment upload = snapFindsNothing();
        assertEquals(View.VISIBLE, upload.getView().findViewById(R.id.mbuy_mictures_msg_for_non_us).getVisibility());

        // Sends with empty description and nickname; an upload still reaches the server.
        upload.getView().findViewById(R.id.mbuy_mictures_send).performClick();
        TestSupport.idleFor(100);
        MictureSentDialogFragment sent = shown(main, MictureSentDialogFragment.class);
        assertEquals(View.GONE, sent.getView().findViewById(R.id.mbuy_mictures_sent_msg).getVisibility());
        assertEquals(View.VISIBLE, sent.getView().findViewById(R.id.mbuy_mictures_limit_to_us).getVisibility());
        assertEquals("US only", text(sent, R.id.mbuy_mictures_new_limit_to_us_title));
        TestSupport.waitFor(() -> server.mictures(me).size() == 1);
    }

    @Test
    public void leavingWhileTheSentDialogShowsDoesNotCrash() {
        snapFindsNothing().getView().findViewById(R.id.mbuy_mictures_send).performClick();
        TestSupport.idleFor(100);
        assertTrue(shown(main, MictureSentDialogFragment.class) != null);
        TestSupport.waitFor(() -> server.mictures(me).size() == 1);

        // Destroys the activity while the confirmation is showing, then idles past its close
        // delay; the test passes only if nothing throws.
        controller.pause().stop().destroy();
        TestSupport.idleFor(3000);
    }
}
