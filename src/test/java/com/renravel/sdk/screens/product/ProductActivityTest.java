/*
 * Robolectric tests of the product screen. Each test loads a product from the server into a fresh
 * order with open() and then builds ProductActivity. The tests cover prices, credit, shipping,
 * rating, the photos and their enlarged view, the delayed affiliate rows, the variant rows with
 * their picker dialogs, sharing, the checks made before buying, self pickup and quantity limits.
 * setUp waits for consumer data before any product is opened. The helpers read views by id and
 * drive the picker: openPicker taps a row and finds the MbSelectDialogFragment, and choose sets
 * its NumberPicker and presses OK.
 */
package com.renravel.sdk.screens.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.core.gui.MbSelectDialogFragment;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.screens.pnd.PaymentAndDetailsActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
        // The screen uses consumer data such as credit, so each test starts only once that data
        // has loaded.
        TestSupport.waitFor(ConsumerDataMgr::isConsumerWasLoaded);
    }

    /** Loads the product from the server into a new order, as the screens that open it do, and opens it. */
    static ProductActivity open(int id) {
        // A new order is started first, so the product is set on it and not on an order left by an
        // earlier test.
        Renravel.getInstance().startNewOrder();
        // Volley delivers the response later; onResponse puts the product into the current order.
        Mobiliback.getProductById(String.valueOf(id), new MbServerListener<Product>() {
            @Override
            public void onResponse(Product product) {
                Renravel.getInstance().getOrder().setProduct(product);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed load fails the test, with the Volley error as its cause.
                throw new AssertionError(error);
            }
        });
        // Waits for the response, so the activity built next finds the product already in the
        // order.
        TestSupport.waitFor(() -> Renravel.getProduct() != null);
        return Robolectric.buildActivity(ProductActivity.class).setup().get();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if no
        // view with that id is under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(ProductActivity activity, int id) {
        // Searches from the window's decor view rather than from the content view alone.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View variantRow(ProductActivity activity, int index) {
        // Rows are the children of the variants container in display order, with index 0 at the
        // top.
        return ((ViewGroup) activity.findViewById(R.id.mbuy_variants_container)).getChildAt(index);
    }

    /** Taps the row and returns the picker that opens. */
    private static DialogFragment openPicker(ProductActivity activity, View row) {
        row.performClick();
        // Gives the dialog's fragment transaction time to run before the fragment manager is read.
        TestSupport.idleFor(100);
        DialogFragment dialog = null;
        // Keeps the last MbSelectDialogFragment found, and returns null when none is open, in
        // which case callers fail on getView().
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof MbSelectDialogFragment) {
                dialog = (DialogFragment) fragment;
            }
        }
        return dialog;
    }

    /** Picks the option at the index in the row's picker. */
    private static void choose(ProductActivity activity, View row, int index) {
        // The picker value is an index into the row's options: on the Quantity row, index 2 shows
        // "3".
        DialogFragment dialog = openPicker(activity, row);
        ((NumberPicker) dialog.getView().findViewById(R.id.mbuy_picker)).setValue(index);
        // OK applies the picked value to the row; the idle period lets the dialog close and the
        // row update.
        dialog.getView().findViewById(R.id.mbuy_ok).performClick();
        TestSupport.idleFor(100);
    }

    @Test
    public void showsTheProductWithPricesPhotosAffiliatesAndChoices() {
        // A contributor is added to the server's product 102 before it is loaded, so the screen
        // shows its nickname.
        JsonObject contributor = new JsonObject();
        contributor.addProperty("id", 9);
        contributor.addProperty("identifier", "someone");
        contributor.addProperty("nickname", "ann");
        TestSupport.server().product(102).add("contributor", contributor);
        String identifier = Renravel.getInstance().getAppInstanceIdentifier();
        // A credit of 10 is set on this app instance's consumer and reloaded with init(); the wait
        // ensures the screen sees 10 when it opens.
        TestSupport.server().consumer(identifier).addProperty("creditAmount", 10.0);
        ConsumerDataMgr.init();
        TestSupport.waitFor(() -> ConsumerDataMgr.getCredit() == 10.0);

        ProductActivity activity = open(102);
        assertEquals("Canvas Sneakers", text(activity, R.id.mbuy_product_title));
        assertEquals("Stand-in Shoes", text(activity, R.id.mbuy_product_brand));
        // $40 against $55 is 15/55, about 27.3% off, shown as "27% OFF".
        assertEquals("27% OFF", text(activity, R.id.mbuy_discount_badge));
        TextView sell = activity.findViewById(R.id.mbuy_sell_price);
        assertEquals("$40", sell.getText().toString());
        TextView original = activity.findViewById(R.id.mbuy_orig_price);
        assertEquals("$55", original.getText().toString());
        // The original price is struck through via its paint flags.
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // $40 less the credit of 10 gives $30.
        assertEquals("$30", text(activity, R.id.mbuy_price_after_credit_value));
        assertEquals("+ $5 shipping", text(activity, R.id.mbuy_shipping_price));
        // The rating is a float, so it is compared with a tolerance of 0.01.
        assertEquals(4.5f, ((RatingBar) activity.findViewById(R.id.mbuy_rating_stars)).getRating(), 0.01);
        assertEquals("12% positive feedback", text(activity, R.id.mbuy_positive_feedback));
        assertEquals("Found by ann", text(activity, R.id.mbuy_contributor));
        assertEquals(View.GONE, activity.findViewById(R.id.mbuy_pickup_details_tv).getVisibility());

        // Photos: the server's image, enlarged by a tap and closed by Back.
        ViewPager pager = activity.findViewById(R.id.mbuy_pager);
        final AutoLoadImagePresenter photo = pager.findViewById(R.id.mbuy_img_presenter);
        // The image loads asynchronously, so its URL is checked only after a bitmap has arrived.
        TestSupport.waitFor(() -> photo.getBitmap() != null);
        // The photo URL is the server's url() followed by img/p102.png.
        assertEquals(TestSupport.server().url() + "img/p102.png", photo.getUrl());
        photo.performClick();
        TestSupport.idleFor(1000);
        View enlarged = activity.findViewById(R.id.mbuy_enlarged_photo);
        assertEquals(View.VISIBLE, enlarged.getVisibility());
        // Back first closes the enlarged photo, and the activity itself keeps running.
        activity.onBackPressed();
        TestSupport.idleFor(1000);
        assertNotEquals(View.VISIBLE, enlarged.getVisibility());
        assertFalse(activity.isFinishing());

        // Affiliates show after their delay; one opens its URL.
        RecyclerView affiliates = activity.findViewById(R.id.mbuy_affiliates);
        // 3.5 seconds pass before the affiliates are checked, past the delay after which they
        // appear.
        TestSupport.idleFor(3500);
        assertEquals(View.VISIBLE, affiliates.getVisibility());
        assertEquals(2, affiliates.getAdapter().getItemCount());
        affiliates.getChildAt(0).findViewById(R.id.mbuy_buy_button).performClick();
        // The first affiliate's buy button opens the server's share path for product 102 with
        // ACTION_VIEW.
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(TestSupport.server().url() + "mb_share/product/102", browse.getDataString());

        // Rows: Size (default M), Color, Quantity; the picker's choice shows in the row.
        assertEquals("Size", text(variantRow(activity, 0), R.id.mbuy_variant_title));
        // Size starts at M without any choice, so it is not asked for before buying.
        assertEquals("M", text(variantRow(activity, 0), R.id.mbuy_variant_chosen_value));
        assertEquals("Quantity", text(variantRow(activity, 2), R.id.mbuy_variant_title));
        choose(activity, variantRow(activity, 1), 1);
        assertEquals("Blue", text(variantRow(activity, 1), R.id.mbuy_variant_chosen_value));
        // Quantity index 2 shows "3", and the sell price becomes 3 × $40 = $120.
        choose(activity, variantRow(activity, 2), 2);
        assertEquals("3", text(variantRow(activity, 2), R.id.mbuy_variant_chosen_value));
        assertEquals("$120", sell.getText().toString());
    }

    @Test
    public void aPhotoStillEnlargesAfterTheScreenIsRecreated() {
        // open() is called for its effect on the order; the activity it returns is not used, and a
        // new one is built and recreated instead.
        open(102);
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().recreate().get();
        final AutoLoadImagePresenter photo = ((ViewPager) activity.findViewById(R.id.mbuy_pager)).findViewById(R.id.mbuy_img_presenter);
        // The tap is made on the photo of the recreated instance.
        TestSupport.waitFor(() -> photo.getBitmap() != null);
        photo.performClick();
        TestSupport.idleFor(1000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mbuy_enlarged_photo).getVisibility());
    }

    @Test
    public void shareWhenBranchCannotBeReachedEndsProcessingAndSharesNothing() {
        // Waits until app config enables sharing, since the share button is expected to be
        // visible.
        TestSupport.waitFor(() -> AppConfig.isShareEnabled);
        ProductActivity activity = open(102);
        View share = activity.findViewById(R.id.mbuy_share_button);
        assertEquals(View.VISIBLE, share.getVisibility());

        // Branch, with no session and no key here, answers at once with an error.
        share.performClick();
        // After the error the progress bar is hidden again, the buy button is re-enabled and no
        // screen is started.
        assertEquals(View.GONE, activity.findViewById(R.id.mbuy_progress_bar).getVisibility());
        assertTrue(activity.findViewById(R.id.mbuy_buy_button).isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyAsksForTheVariantsNotChosenThenGoesToDetails() {
        ProductActivity activity = open(102);
        activity.findViewById(R.id.mbuy_buy_button).performClick();
        // Only Color is asked for, since Size already has its default M; the prompt appears in the
        // closable title and nothing is started.
        assertEquals("Please select Color", text(activity, R.id.mbuy_closable_title_tv));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any Color, here index 0, is enough for buy to start PaymentAndDetailsActivity.
        choose(activity, variantRow(activity, 1), 0);
        activity.findViewById(R.id.mbuy_buy_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentAndDetailsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void selfPickupProductNeedsTheDeliveryChoiceAndPickupHidesShipping() {
        // Product 103 carries pickup details and a Delivery row at index 1, which must be chosen
        // before buying.
        ProductActivity activity = open(103);
        assertEquals("Pick up at Corner Shop, 1 Main St, Mon-Fri 9-17.", text(activity, R.id.mbuy_pickup_details_tv));
        View delivery = variantRow(activity, 1);
        assertEquals("Delivery", text(delivery, R.id.mbuy_variant_title));
        activity.findViewById(R.id.mbuy_buy_button).performClick();
        assertEquals("Please select Delivery", text(activity, R.id.mbuy_closable_title_tv));

        // Index 1 is Self pickup; choosing it sets the order's self-pickup flag and hides the
        // shipping price.
        choose(activity, delivery, 1);
        assertEquals("Self pickup", text(delivery, R.id.mbuy_variant_chosen_value));
        assertTrue(Renravel.getInstance().getOrder().isSelfPickup());
        assertEquals(View.GONE, activity.findViewById(R.id.mbuy_shipping_price).getVisibility());
    }

    @Test
    public void quantityIsCappedByWhatIsLeftAndASoldOutProductDoesNotBuy() {
        // Product 104 has no other rows, so row 0 is Quantity; index 1 shows "2".
        ProductActivity activity = open(104);
        choose(activity, variantRow(activity, 0), 1);
        assertEquals("2", text(variantRow(activity, 0), R.id.mbuy_variant_chosen_value));
        // A maximum index of 1 means the picker offers at most two as the quantity.
        DialogFragment quantity = openPicker(activity, variantRow(activity, 0));
        assertEquals(1, ((NumberPicker) quantity.getView().findViewById(R.id.mbuy_picker)).getMaxValue());

        // Setting quantitySold to 10 on the server and reopening makes the product sold out: no
        // rows, and a "Sold out" button that starts nothing and leaves the prompt empty.
        TestSupport.server().product(104).addProperty("quantitySold", 10);
        activity = open(104);
        assertEquals("Sold out", text(activity, R.id.mbuy_buy_button));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.mbuy_variants_container)).getChildCount());
        activity.findViewById(R.id.mbuy_buy_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", text(activity, R.id.mbuy_closable_title_tv));
    }
}
