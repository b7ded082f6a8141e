/*
 * Checks what SnaptureViewActivity shows for a snapture: its details, the visit, share and edit
 * buttons, and the tap-to-enlarge image. Each test uploads a snapture through the app's own call
 * and opens it with open(), which makes it the product of a new order before the activity is
 * built. tearDown sets AppConfig.isShareEnabled back to true after any test that changes it.
 */
package com.renravel.sdk.snaptures;

import static com.renravel.sdk.snaptures.SnapturesTestSupport.uploadSnapture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SnaptureViewActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(ConsumerDataMgr::isConsumerWasLoaded);
    }

    @After
    public void tearDown() {
        AppConfig.isShareEnabled = true; // as the app configs say
    }

    @Test
    public void mySnaptureShowsItsDetailsVisitShareAndEdit() throws Exception {
        SnaptureViewActivity view = open(uploadSnapture("Red mug", "http://example.com/mug", "p101"));
        assertEquals("Red mug", text(view, R.id.mbuy_snapture_title));
        // The stored price 19.5 is shown as "$19.50", the nickname "tester" gets an "@", and a new
        // snapture shows "0 SNAPS".
        assertEquals("$19.50", text(view, R.id.mbuy_snapture_price));
        assertEquals("About Red mug", text(view, R.id.mbuy_snapture_description));
        assertEquals("@tester", text(view, R.id.mbuy_contributor));
        assertEquals("0 SNAPS", text(view, R.id.mbuy_snaps_count));
        assertEquals(View.VISIBLE, view.findViewById(R.id.mbuy_share_button).getVisibility());
        // Edit is visible because the upload used this app instance's identifier.
        assertEquals(View.VISIBLE, view.findViewById(R.id.mbuy_edit_button).getVisibility());

        // The call-to-action button starts an ACTION_VIEW intent whose data is the snapture's
        // link.
        view.findViewById(R.id.mbuy_cta_button).performClick();
        Intent visit = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visit.getAction());
        assertEquals("http://example.com/mug", visit.getDataString());

        AutoLoadImagePresenter image = view.findViewById(R.id.mbuy_snapture_display_image);
        TestSupport.waitFor(() -> image.getBitmap() != null);
        image.getImageView().performClick();
        // Idling 400 ms lets the posted enlarge work run. The enlarged view must hold the very
        // same Bitmap instance, not a new decode.
        TestSupport.idleFor(400);
        ImageView enlarged = view.findViewById(R.id.mbuy_enlarged_photo);
        assertSame(image.getBitmap(), ((BitmapDrawable) enlarged.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, enlarged.getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.mbuy_main_content).getVisibility());
    }

    @Test
    public void tapOnTheImageBeforeItLoadsDoesNothing() throws Exception {
        JSONObject mug = uploadSnapture("Red mug", "http://example.com/mug", "p101");
        // Drops every AsyncTask runnable, so the image never loads and the tap finds no drawable.
        // The screen must stay on the main content.
        ShadowPausedAsyncTask.overrideExecutor(download -> { }); // the picture is still on its way
        SnaptureViewActivity view = open(mug);
        AutoLoadImagePresenter image = view.findViewById(R.id.mbuy_snapture_display_image);
        assertNull(image.getImageView().getDrawable());
        image.getImageView().performClick();
        TestSupport.idleFor(400);
        assertEquals(View.GONE, view.findViewById(R.id.mbuy_enlarged_photo).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.mbuy_main_content).getVisibility());
    }

    @Test
    public void othersSnaptureWithoutUrlHidesEditAndVisitAndShareFollowsConfig() throws Exception {
        JSONObject vase = uploadSnapture("Green vase", null, "p102");
        // Giving the contributor another identifier makes the snapture someone else's, so edit
        // becomes INVISIBLE rather than GONE. The null link hides the visit button, and share
        // follows AppConfig.isShareEnabled.
        vase.getJSONObject("contributor").put("identifier", "another-app-instance");
        AppConfig.isShareEnabled = false;
        SnaptureViewActivity view = open(vase);
        assertEquals("Green vase", text(view, R.id.mbuy_snapture_title));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.mbuy_edit_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.mbuy_cta_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.mbuy_share_button).getVisibility());
    }

    /** What a tap on the snaptures list (or a scan) leaves: the snapture as the order's product. */
    static SnaptureViewActivity open(JSONObject snapture) {
        // A new order is started first so the product set here is the one SnaptureViewActivity
        // finds when setup() creates it.
        Renravel.getInstance().startNewOrder();
        Renravel.getInstance().getOrder().setProduct(Product.productFrom(snapture));
        return Robolectric.buildActivity(SnaptureViewActivity.class).setup().get();
    }

    private static String text(SnaptureViewActivity view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
