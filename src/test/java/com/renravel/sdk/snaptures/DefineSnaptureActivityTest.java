/*
 * Drives DefineSnaptureActivity under Robolectric against the StandInServer. The tests cover a new
 * snapture made from the main-screen banner through the tour and camera, an existing one edited
 * from its view screen, a tap on the IR image before and after it loads, and the rules that enable
 * publish and submit. Each test starts its screens itself and hands every started intent to the
 * next activity with next(). Results are checked on the server through snaptureTitled, product and
 * search.
 */
package com.renravel.sdk.snaptures;

import static com.renravel.sdk.snaptures.SnapturesTestSupport.fragment;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.next;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.pickFromGallery;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.seedFile;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.takePhoto;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.uploadSnapture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DefineSnaptureActivityTest {

    @Before
    public void setUp() {
        // The preparation runs in this order: get the server, grant permissions, run the key
        // check, then wait until ConsumerDataMgr reports the consumer loaded.
        TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(ConsumerDataMgr::isConsumerWasLoaded);
    }

    @Test
    public void createFromMainScreenBannerPublishesToServerAndReturnsToMain() throws Exception {
        // This must be registered before the camera is opened, because takePhoto asserts that
        // EXTRA_OUTPUT is MediaStoreProvider.URI and copies the photo to the path that call()
        // recorded.
        Robolectric.setupContentProvider(SnapturesTestSupport.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.mbuy_snapture_create_banner).performClick();
        // Pausing and stopping main as the tour covers it lets restart().resume() at the end show
        // whether main itself finished.
        main.pause().stop();
        ActivityController<SnaptureTourActivity> tour = next(main.get(), SnaptureTourActivity.class);
        assertEquals(3, ((ViewPager) tour.get().findViewById(R.id.mbuy_pager)).getAdapter().getCount());

        tour.get().findViewById(R.id.mbuy_upload_button).performClick();
        // Runs posted main-looper work so the source dialog exists before getLatestAlertDialog
        // reads it. The second idle lets the camera intent start before takePhoto takes it.
        TestSupport.idleFor(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Camera
        TestSupport.idleFor(0);
        takePhoto(tour.get(), "p103");
        tour.pause().stop();
        // The photo taken here is what the recognition search at the end is checked against, not
        // the gallery picture added next.
        ActivityController<DefineSnaptureActivity> define = next(tour.get(), DefineSnaptureActivity.class);
        DefineSnaptureActivity screen = define.get();

        screen.findViewById(R.id.mbuy_snapture_define_add_display_image).performClick();
        // The display image comes from the gallery, answering the intent that the
        // add-display-image tap started.
        pickFromGallery(screen, "p104");
        ((EditText) screen.findViewById(R.id.mbuy_snapture_define_title)).setText("Blue lamp");
        ((EditText) screen.findViewById(R.id.mbuy_snapture_define_price)).setText("12.5");
        ((EditText) screen.findViewById(R.id.mbuy_snapture_url)).setText("http://example.com/lamp");
        ((EditText) screen.findViewById(R.id.mbuy_snapture_description)).setText("A lamp");
        // Publish does not send yet. It opens UploadSnaptureDialogFragment for nickname and email,
        // which fragment() finds after idling the looper.
        screen.findViewById(R.id.mbuy_snapture_send).performClick();

        View dialog = fragment(screen, UploadSnaptureDialogFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.mbuy_snapture_nickname)).setText("lampman");
        ((EditText) dialog.findViewById(R.id.mbuy_snapture_email)).setText("lamp@example.com");
        dialog.findViewById(R.id.mbuy_snapture_send).performClick();
        // Submitting shows SnaptureSentDialogFragment, and the server is then polled until the
        // snapture appears.
        assertNotNull(fragment(screen, SnaptureSentDialogFragment.class));

        StandInServer server = TestSupport.server();
        // The wait polls product ids 1001 to 1099 for this title, and saved is read again once the
        // wait ends.
        TestSupport.waitFor(() -> snaptureTitled(server, "Blue lamp") != null);
        JsonObject saved = snaptureTitled(server, "Blue lamp");
        // The price text "12.5" is stored as the number 12.5, compared with zero tolerance.
        assertEquals(12.5, saved.get("sellPrice").getAsDouble(), 0);
        assertEquals("http://example.com/lamp", saved.get("link").getAsString());
        assertEquals("A lamp", saved.get("description").getAsString());
        assertEquals("lampman", saved.getAsJsonObject("contributor").get("nickname").getAsString());
        // The contributor identifier is not typed in the dialog; it must equal this app instance's
        // identifier.
        assertEquals(Renravel.getInstance().getAppInstanceIdentifier(), saved.getAsJsonObject("contributor").get("identifier").getAsString());
        // Posts the camera photo's bytes to the recognition search and expects the answer to
        // contain the new product's URL, e.g. server.url() + "products/1001" when the id is 1001.
        assertTrue(search(server, Files.readAllBytes(seedFile("p103").toPath())).contains(server.url() + "products/" + saved.get("id").getAsInt()));

        // Advances 3000 ms so the work scheduled after sending runs. Afterwards the define screen
        // has finished, the tour finishes once resumed, and main stays open, so the flow ends back
        // on main.
        TestSupport.idleFor(3000);
        assertTrue(screen.isFinishing());
        tour.restart().resume();
        assertTrue(tour.get().isFinishing());
        main.restart().resume();
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void editFromViewScreenLoadsTheSnaptureAndSendsChangesToUserUpdate() throws Exception {
        // uploadSnapture stores price 19.5 and the description "About Red mug", the values the
        // edit form is expected to show.
        JSONObject mug = uploadSnapture("Red mug", "http://example.com/mug", "p101");
        int id = mug.getInt("id");
        SnaptureViewActivity view = SnaptureViewActivityTest.open(mug);
        AutoLoadImagePresenter image = view.findViewById(R.id.mbuy_snapture_display_image);
        TestSupport.waitFor(() -> image.getBitmap() != null);
        view.findViewById(R.id.mbuy_edit_button).performClick();
        // In edit mode the screen fills its fields from the opened snapture, and send is already
        // enabled since a title and images are present.
        DefineSnaptureActivity screen = next(view, DefineSnaptureActivity.class).get();
        AutoLoadImagePresenter irImage = screen.findViewById(R.id.mbuy_snapture_presenter_ir_image);
        TestSupport.waitFor(() -> irImage.getBitmap() != null);
        assertEquals("Red mug", text(screen, R.id.mbuy_snapture_define_title));
        assertEquals("19.5", text(screen, R.id.mbuy_snapture_define_price));
        assertEquals("http://example.com/mug", text(screen, R.id.mbuy_snapture_url));
        assertEquals("About Red mug", text(screen, R.id.mbuy_snapture_description));
        assertTrue(screen.findViewById(R.id.mbuy_snapture_send).isEnabled());

        ((EditText) screen.findViewById(R.id.mbuy_snapture_define_title)).setText("Red mug XL");
        ((EditText) screen.findViewById(R.id.mbuy_snapture_define_price)).setText("21");
        screen.findViewById(R.id.mbuy_snapture_send).performClick();
        View dialog = fragment(screen, UploadSnaptureDialogFragment.class).getView();
        ((EditText) dialog.findViewById(R.id.mbuy_snapture_nickname)).setText("tester");
        ((EditText) dialog.findViewById(R.id.mbuy_snapture_email)).setText("tester@example.com");
        dialog.findViewById(R.id.mbuy_snapture_send).performClick();

        StandInServer server = TestSupport.server();
        // The change lands on the same product id rather than a new one, and the wait polls
        // server.product(id) until the title reads "Red mug XL".
        TestSupport.waitFor(() -> "Red mug XL".equals(server.product(id).get("title").getAsString()));
        // The price "21" is stored as 21.0, and the untouched link is kept.
        assertEquals(21, server.product(id).get("sellPrice").getAsDouble(), 0);
        assertEquals("http://example.com/mug", server.product(id).get("link").getAsString());
    }

    @Test
    public void tapOnTheIrImageWhileItLoadsDoesNothingAndOnceLoadedShowsItFullScreen() throws Exception {
        JSONObject mug = uploadSnapture("Red mug", "http://example.com/mug", "p101");
        List<Runnable> downloads = new ArrayList<>();
        // Queues every AsyncTask runnable in downloads instead of running it, so the IR image
        // cannot load until they are handed to the thread pool below.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add); // the pictures stay on their way until let go
        SnaptureViewActivity view = SnaptureViewActivityTest.open(mug);
        view.findViewById(R.id.mbuy_edit_button).performClick();
        DefineSnaptureActivity screen = next(view, DefineSnaptureActivity.class).get();
        AutoLoadImagePresenter irImage = screen.findViewById(R.id.mbuy_snapture_presenter_ir_image);
        // Nothing has loaded yet, so the tap must not switch away from the main view.
        assertNull(irImage.getImageView().getDrawable());
        irImage.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mbuy_main_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.mbuy_big_image).getVisibility());

        // Releases the held downloads onto the real thread pool. Once the bitmap is there, the
        // same tap hides the main view and shows the big image.
        downloads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestSupport.waitFor(() -> irImage.getBitmap() != null);
        irImage.performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.mbuy_main_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mbuy_big_image).getVisibility());
    }

    @Test
    public void publishNeedsTitleAndDisplayImageAndSubmitNeedsNicknameAndEmail() throws Exception {
        // Clearing existingSnapture and starting a new snapture puts the screen in create mode.
        // The IR image is set directly on newSnapture, so only the title and the display image
        // decide whether publish is enabled.
        SnapturesMgr.existingSnapture = null;
        SnapturesMgr.initNewSnapture();
        SnapturesMgr.newSnapture.setIrImage(BitmapFactory.decodeFile(seedFile("p101").getPath()));
        DefineSnaptureActivity screen = Robolectric.buildActivity(DefineSnaptureActivity.class).setup().get();
        View publish = screen.findViewById(R.id.mbuy_snapture_send);
        EditText title = screen.findViewById(R.id.mbuy_snapture_define_title);
        // Publish is enabled only with a non-blank title and a display image. A title alone is not
        // enough, and a title of spaces counts as empty.
        assertFalse(publish.isEnabled());
        title.setText("Lamp");
        assertFalse(publish.isEnabled()); // no display image yet
        screen.findViewById(R.id.mbuy_snapture_define_add_display_image).performClick();
        pickFromGallery(screen, "p104");
        assertTrue(publish.isEnabled());
        title.setText("   ");
        assertFalse(publish.isEnabled());
        title.setText("Lamp");
        assertTrue(publish.isEnabled());

        publish.performClick();
        View dialog = fragment(screen, UploadSnaptureDialogFragment.class).getView();
        EditText nickname = dialog.findViewById(R.id.mbuy_snapture_nickname);
        EditText email = dialog.findViewById(R.id.mbuy_snapture_email);
        View submit = dialog.findViewById(R.id.mbuy_snapture_send);
        // Both fields are cleared first, so any value the dialog starts with is removed. Submit
        // then needs both nickname and email, and emptying either one disables it again.
        nickname.setText("");
        email.setText("");
        assertFalse(submit.isEnabled());
        nickname.setText("lampman");
        assertFalse(submit.isEnabled());
        email.setText("lamp@example.com");
        assertTrue(submit.isEnabled());
        nickname.setText("");
        assertFalse(submit.isEnabled());
    }

    private static String text(DefineSnaptureActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Scans ids 1001 to 1099 and returns the first product whose title matches, or null if none
     * does; the waitFor calls poll on that null.
     */
    private static JsonObject snaptureTitled(StandInServer server, String title) {
        for (int id = 1001; id < 1100; id++) { // the stand-in numbers snaptures from 1001
            JsonObject product = server.product(id);
            if (product != null && product.has("title") && title.equals(product.get("title").getAsString())) return product;
        }
        return null;
    }

    /** What the recognition collection answers for a picture. */
    private static String search(StandInServer server, byte[] picture) throws Exception {
        // POSTs the raw picture bytes as image/jpeg to craftar/search with the collection token,
        // and setDoOutput(true) makes it a request with a body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "craftar/search?token=" + StandInServer.COLLECTION_TOKEN).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "image/jpeg");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(picture);
        }
        // The \\A delimiter makes next() return the whole response body as one token. An empty
        // body would make next() throw NoSuchElementException.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
