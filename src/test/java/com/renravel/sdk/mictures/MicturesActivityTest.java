package com.renravel.sdk.mictures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.StoreActivity;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MicturesActivityTest {
    private StandInServer server;
    private String me;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        me = Renravel.getInstance().getAppInstanceIdentifier();
        server.mictures(me).clear();
    }

    /** Sends a picture as the upload dialog does and returns the id the stand-in gave it. */
    private int upload(int color) {
        int before = server.mictures(me).size();
        // A 40 by 40 picture of one colour, so the tests can tell uploads apart.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        MicturesMgr.startNewMicture(picture);
        Mobiliback.uploadMicture(MicturesMgr.getNewMicture(), false, null);
        TestSupport.waitFor(() -> server.mictures(me).size() == before + 1);
        return server.mictures(me).get(before).get("id").getAsInt();
    }

    private static RecyclerView grid(Activity mictures) {
        RecyclerView grid = mictures.findViewById(R.id.mbuy_mictures);
        // Idling lets the RecyclerView bind and lay out its items before children are read.
        TestSupport.idleFor(100);
        return grid;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static Intent tap(Activity activity, View view) {
        view.performClick();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity also takes the intent off the queue, so a later tap waits for its
        // own.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void browseMicturesAndOpenWhatWasFound() {
        int lamp = upload(Color.RED);
        int shop = upload(Color.GREEN);
        upload(Color.BLUE);
        // The first upload is found with product 102, the second with storefront 201, and the
        // third is left processing.
        server.markMicture(lamp, 102, null);
        server.markMicture(shop, null, 201);
        // The third is backdated by three days and one minute, which its item later shows as 3
        // days ago.
        server.mictures(me).get(2).addProperty("createdAt", System.currentTimeMillis() / 1000 - 3 * 24 * 3600 - 60);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen loads the found, unvisited count: the two marked mictures.
        TestSupport.waitFor(() -> MicturesMgr.getFoundUnvisitedMicturesCount() == 2);
        main.findViewById(R.id.mbuy_menu_item_mictures).performClick();
        MicturesSectionsActivity sections = TestSupport.startNext(main);
        // The sections screen loads all mictures; waiting for the single processing one means the
        // list has arrived.
        TestSupport.waitFor(() -> MicturesMgr.loadAllMictures(MictureStatus.processing).size() == 1);
        TestSupport.idleFor(300);
        TextView badge = sections.findViewById(R.id.mbuy_found_badge);
        // The found badge shows the count and is fully opaque.
        assertEquals("2", badge.getText().toString());
        assertEquals(1f, badge.getAlpha(), 0.01f);

        sections.findViewById(R.id.mbuy_id_mictures_section_found).performClick();
        MicturesActivity found = TestSupport.startNext(sections);
        RecyclerView grid = grid(found);
        // Only the two found mictures are in the found grid, in upload order.
        assertEquals(2, grid.getChildCount());
        View lampItem = grid.getChildAt(0);
        assertEquals("Stand-in Shoes", text(lampItem, R.id.mbuy_product_brand));
        assertEquals("Canvas Sneakers", text(lampItem, R.id.mbuy_product_title));
        assertEquals(View.VISIBLE, lampItem.findViewById(R.id.mbuy_general_badge).getVisibility());

        Intent product = tap(found, lampItem);
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(102, Renravel.getProduct().identifier);
        TestSupport.waitFor(() -> server.mictures(me).get(0).get("isVisited").getAsBoolean());

        View shopItem = grid.getChildAt(1);
        // The storefront item shows the storefront's title and opens StoreActivity.
        assertEquals("Corner Shop", text(shopItem, R.id.mbuy_micture_found_store));
        Intent store = tap(found, shopItem);
        assertEquals(StoreActivity.class.getName(), store.getComponent().getClassName());

        sections.findViewById(R.id.mbuy_id_mictures_section_processing).performClick();
        MicturesActivity processing = TestSupport.startNext(sections);
        View item = grid(processing).getChildAt(0);
        // The processing item shows its age and loads the picture; tapping it shows an enlarged
        // view that holds the same Bitmap.
        assertEquals("3 days ago", text(item, R.id.mbuy_micture_processing));
        ImageView image = item.findViewById(R.id.mbuy_auto_load_image);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        item.performClick();
        TestSupport.idleFor(400);
        ImageView enlarged = processing.findViewById(R.id.mbuy_enlarged_photo);
        assertTrue(enlarged.isShown());
        assertSame(((BitmapDrawable) image.getDrawable()).getBitmap(), ((BitmapDrawable) enlarged.getDrawable()).getBitmap());
    }

    @Test
    public void failedProductLookupEndsTheProgress() {
        int gone = upload(Color.RED);
        int lamp = upload(Color.BLUE);
        // The first micture is marked found and then given product id 999999, so looking it up
        // fails.
        server.markMicture(gone, 102, null);
        server.mictures(me).get(0).addProperty("productId", 999999);
        server.markMicture(lamp, 102, null);

        // Opens the found list directly, without going through the sections screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MicturesActivity.class)
                .putExtra(MicturesActivity.SECTION_NAME_KEY, MictureStatus.found)
                .putExtra(MicturesActivity.ALL_MICTURES_EMPTY_KEY, true);
        MicturesActivity found = Robolectric.buildActivity(MicturesActivity.class, intent).setup().get();
        RecyclerView grid = found.findViewById(R.id.mbuy_mictures);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        TestSupport.idleFor(100);
        View progress = found.findViewById(R.id.mbuy_progress_bar);

        // Tapping the broken item shows the progress bar, and the failed lookup hides it again.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);

        // The next item still opens its product.
        Intent product = tap(found, grid.getChildAt(1));
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
    }

    @Test
    public void sectionsLoadAnsweredWhileAwayEndsTheProgress() {
        ActivityController<MicturesSectionsActivity> controller;
        synchronized (server) { // the stand-in answers once the user has left the screen
            controller = Robolectric.buildActivity(MicturesSectionsActivity.class).setup().pause().stop();
        }
        View progress = controller.get().findViewById(R.id.mbuy_progress_bar);
        // The progress bar is still up while the request waits; the answer hides it even though
        // the screen is stopped, and it stays hidden after the screen returns.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        controller.start().resume();
        assertEquals(View.GONE, progress.getVisibility());
    }
}
