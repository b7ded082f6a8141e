/*
 * Exercises the payment-and-details screen against the test server: Checkout opens a product as a
 * new consumer, the buy button moves to this screen, and placeOrder and next follow the activity
 * it starts. Tests cover free and credit-covered orders, the quick path of a repeat buy, field
 * checks that mark cells as selected and disable the buy button, the billing block, card and
 * PayPal attempts, a paid order, a price change and a server error. Each checks both the screen
 * and the orders the server recorded; tests that change a server product restore it in a finally
 * block, so later tests see the original values.
 */
package com.renravel.sdk.screens.pnd;

import static com.renravel.sdk.screens.pnd.Checkout.serverOrders;
import static com.renravel.sdk.screens.pnd.Checkout.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.postorders.OrderDetailsActivity;
import com.renravel.sdk.screens.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

@RunWith(RobolectricTestRunner.class)
public class PaymentAndDetailsActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    /**
     * Sets a Visa method carrying the test nonce before buy, so the details screen opens with a
     * method it can pay with.
     */
    private static ActivityController<PaymentAndDetailsActivity> paidDetails(int productId) {
        ActivityController<ProductActivity> product = Checkout.openProduct(productId);
        Checkout.payWithTestNonce(new MBPaymentMethod("4111111111111111", "Visa"));
        return Checkout.buy(product);
    }

    private static void submit(Activity pnd) {
        pnd.findViewById(R.id.mbuy_buy_button).performClick();
    }

    /**
     * The screen marks an invalid field by putting its cell view in the selected state; this reads
     * that flag.
     */
    private static boolean marked(Activity pnd, int cellId) {
        return pnd.findViewById(cellId).isSelected();
    }

    private static AlertDialog latestDialog() {
        // Waits because the dialog comes only after the server answers the submit.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * After a first confirmed purchase, buy shows a confirm dialog instead of opening details;
     * idling lets it be created.
     */
    private static AlertDialog placeOrderDialog(ActivityController<ProductActivity> product) {
        product.get().findViewById(R.id.mbuy_buy_button).performClick();
        TestSupport.idleFor(0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void freeOrderGoesThroughDetailsAndTheNextBuyTakesTheQuickPath() {
        ActivityController<PaymentAndDetailsActivity> pnd = Checkout.buy(Checkout.openProduct(101));
        assertEquals("United States", text(pnd.get(), R.id.mbuy_country_tv));
        Spinner states = pnd.get().findViewById(R.id.mbuy_state_sp);
        // Four entries with Texas at index 3; fillDetails picks index 1, which the repeat dialog
        // later shows as California.
        assertEquals(4, states.getCount());
        assertEquals("Texas", states.getItemAtPosition(3));
        // Product 101 is free, so there is no card to choose and the button is gone.
        assertEquals(View.GONE, pnd.get().findViewById(R.id.mbuy_credit_card_btn).getVisibility());

        Checkout.fillDetails(pnd.get());
        OrderDetailsActivity details = Checkout.<OrderDetailsActivity>placeOrder(pnd).get();
        // The shown order number is the id of the first order the server recorded for this app
        // instance.
        assertEquals(serverOrders().get(0).get("id").getAsString(), text(details, R.id.mbuy_order_no_tv));
        assertEquals("Free", text(details, R.id.mbuy_price_tv));
        assertTrue(pnd.get().isFinishing());
        // Placing the order finishes this screen and records the first purchase as confirmed,
        // which turns the next buy into the quick path.
        assertTrue(ConsumerDataMgr.isFirstPurchaseConfirmed());

        ActivityController<ProductActivity> again = Robolectric.buildActivity(ProductActivity.class).setup();
        AlertDialog dialog = placeOrderDialog(again);
        // The saved shipping details are listed one per line, each line ending in a newline, with
        // state and country on the last.
        assertEquals("Ship to:\nJane Roe\n1 Main St\nSpringfield 12345\nCalifornia, United States\n", shadowOf(dialog).getMessage().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Change details", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // Change details opens this screen filled with the saved details instead of placing the
        // order.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.idleFor(0);
        ActivityController<PaymentAndDetailsActivity> change = Checkout.next(again);
        assertEquals("Jane Roe", text(change.get(), R.id.mbuy_name_et));
        assertEquals("California", ((Spinner) change.get().findViewById(R.id.mbuy_state_sp)).getSelectedItem());
        change.get().onBackPressed();
        // restart then resume brings the product screen back to the foreground after back leaves
        // the details screen.
        again.restart().resume();

        dialog = placeOrderDialog(again);
        assertEquals("Confirm", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirm places the order straight away and opens order details; the server now holds two
        // orders for this consumer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(again.get()).peekNextStartedActivity() != null);
        assertEquals(OrderDetailsActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, serverOrders().size());
    }

    @Test
    public void creditCoveringThePriceMakesTheOrderFree() {
        Checkout.startOrder(104);
        TestSupport.server().consumer(Renravel.getInstance().getAppInstanceIdentifier()).addProperty("creditAmount", 50.0);
        // init reloads consumer data, so the credit added on the server is seen before the screen
        // opens.
        ConsumerDataMgr.init();
        TestSupport.waitFor(() -> ConsumerDataMgr.getCredit() == 50.0);
        ActivityController<PaymentAndDetailsActivity> pnd = Checkout.buy(Robolectric.buildActivity(ProductActivity.class).setup());
        // 50.0 of credit covers the price, so no card is needed.
        assertEquals(View.GONE, pnd.get().findViewById(R.id.mbuy_credit_card_btn).getVisibility());

        Checkout.fillDetails(pnd.get());
        OrderDetailsActivity details = Checkout.<OrderDetailsActivity>placeOrder(pnd).get();
        assertEquals("$15.50", text(details, R.id.mbuy_price_tv));
        // Worked numbers: 50.0 credit − 15.50 price = 34.5 left after the order.
        assertEquals(34.5, ConsumerDataMgr.getCredit(), 0.001);
    }

    @Test
    public void invalidFieldsAreMarkedAndBlockTheOrderUntilMended() {
        PaymentAndDetailsActivity pnd = Checkout.buy(Checkout.openProduct(101)).get();
        Checkout.fillDetails(pnd);
        Checkout.type(pnd, R.id.mbuy_name_et, "Jane");
        Checkout.type(pnd, R.id.mbuy_email_et, "jane@example");
        Checkout.type(pnd, R.id.mbuy_phone_et, "555-1234");
        Checkout.type(pnd, R.id.mbuy_zip_et, "   ");
        ((Spinner) pnd.findViewById(R.id.mbuy_state_sp)).setSelection(0);
        // Submitting checks every field at once; the bad name, email, phone, blank zip and
        // unchosen state at index 0 each mark their cell.
        submit(pnd);
        for (int cell : new int[] {R.id.mbuy_name_cell, R.id.mbuy_email_cell, R.id.mbuy_phone_cell, R.id.mbuy_zip_cell, R.id.mbuy_state_cell}) {
            assertTrue(marked(pnd, cell));
        }
        // The address was left valid, so its cell stays unmarked, and the failed submit disables
        // buy.
        assertFalse(marked(pnd, R.id.mbuy_address_cell));
        assertFalse(pnd.findViewById(R.id.mbuy_buy_button).isEnabled());

        Checkout.fillDetails(pnd);
        Checkout.type(pnd, R.id.mbuy_zip_et, "");
        // Marks clear as fields are typed again, with no new submit; buy stays disabled while the
        // zip is empty.
        assertFalse(marked(pnd, R.id.mbuy_name_cell));
        assertFalse(marked(pnd, R.id.mbuy_state_cell));
        assertFalse(pnd.findViewById(R.id.mbuy_buy_button).isEnabled());
        Checkout.type(pnd, R.id.mbuy_zip_et, "12345");
        assertFalse(marked(pnd, R.id.mbuy_zip_cell));
        // A valid zip clears the last mark and enables buy again; nothing was sent, so the server
        // holds no order.
        assertTrue(pnd.findViewById(R.id.mbuy_buy_button).isEnabled());
        TestSupport.idleFor(500);
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void billingBlockShowsWhenShippingIsNotUsedAndIsCheckedToo() {
        PaymentAndDetailsActivity pnd = paidDetails(104).get();
        View billing = pnd.findViewById(R.id.mbuy_billing_address_details_ll);
        // The billing block is hidden while shipping is used as billing; fillBilling switches that
        // off and leaves the billing state unchosen.
        assertEquals(View.GONE, billing.getVisibility());
        Checkout.fillDetails(pnd);
        Checkout.fillBilling(pnd);
        assertEquals(View.VISIBLE, billing.getVisibility());
        submit(pnd);

        assertTrue(marked(pnd, R.id.mbuy_state_ba_cell));
        assertFalse(marked(pnd, R.id.mbuy_name_ba_cell));
        ScrollView scroll = pnd.findViewById(R.id.mbuy_scroll_view);
        int stateY = (int) (pnd.findViewById(R.id.mbuy_state_ba_cell).getY() + billing.getY());
        // The scroll goes to the marked billing state: its y inside the block plus the block's y,
        // capped at the largest scroll. For example, a cell at 1800 with content 2000 and viewport
        // 800 gives 1200.
        assertEquals(Math.min(stateY, scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());
        TestSupport.idleFor(500);
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void scannedCardAndPayPalStayUnpaidAsBraintreeCannotBeReached() {
        PaymentAndDetailsActivity pnd = Checkout.buy(Checkout.openProduct(104)).get();
        // The payment client token must be present before the card and PayPal buttons are used.
        TestSupport.waitFor(() -> Renravel.getInstance().hasValidBraintreeToken());
        Checkout.fillDetails(pnd);
        View progress = pnd.findViewById(R.id.mbuy_progress_bar);

        pnd.findViewById(R.id.mbuy_credit_card_btn).performClick();
        Intent scan = shadowOf(pnd).getNextStartedActivity();
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The card button opens the card scanner with CVV required; a scanned card expiring 9/2030
        // is handed back as its result.
        assertTrue(scan.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false));
        Intent card = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 9, 2030, "123", null, null));
        shadowOf(pnd).receiveResult(scan, Activity.RESULT_OK, card);
        // The progress bar hides once the attempt ends; the PayPal attempt also ends without
        // starting any screen.
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        pnd.findViewById(R.id.mbuy_paypal_btn).performClick();
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        assertNull(shadowOf(pnd).getNextStartedActivity());

        submit(pnd);
        assertEquals("Credit card", text(pnd, R.id.mbuy_credit_card_btn));
        // Submitting without a paid method leaves the button at "Credit card" and marks it as the
        // invalid field; no order is sent.
        assertTrue(pnd.findViewById(R.id.mbuy_credit_card_btn).isSelected());
        TestSupport.idleFor(500);
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void paidOrderGoesThroughWhenTheTestPaysAndBackWaitsForIt() {
        ActivityController<PaymentAndDetailsActivity> pnd = paidDetails(104);
        // The method label is built from the card type and the last four digits of the number.
        assertEquals("Visa ending in 1111", text(pnd.get(), R.id.mbuy_credit_card_btn));
        Checkout.fillDetails(pnd.get());
        submit(pnd.get());
        pnd.get().onBackPressed();
        // Back during processing is held: the screen does not finish and its title shows the order
        // in progress.
        assertFalse(pnd.get().isFinishing());
        assertEquals("Processing order", text(pnd.get(), R.id.mbuy_closable_title_tv));

        TestSupport.waitFor(() -> shadowOf(pnd.get()).peekNextStartedActivity() != null);
        // Once the next screen starts, the server has recorded the order with credit_card as its
        // method.
        assertEquals("credit_card", serverOrders().get(0).getAsJsonObject("paymentMethod").get("method").getAsString());
    }

    @Test
    public void changedPriceAsksAndBuysAtTheNewPrice() {
        ActivityController<ProductActivity> product = Checkout.openProduct(103);
        // Delivery option 1 is chosen before buy, so the order is for that option.
        product.get().onSelect(ProductActivity.DELIVERY_KEY, 1);
        Checkout.payWithTestNonce(new MBPaymentMethod("4111111111111111", "Visa"));
        PaymentAndDetailsActivity pnd = Checkout.buy(product).get();
        Checkout.fillDetails(pnd);
        // The server price is raised after the details are filled, so the check at submit finds a
        // different price.
        TestSupport.server().product(103).addProperty("sellPrice", 30.0);
        try {
            submit(pnd);
            AlertDialog dialog = latestDialog();
            assertEquals("The price changed to 30.0. Do you want to buy it?", shadowOf(dialog).getMessage().toString());
            // The neutral button accepts the new price and places the order.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            TestSupport.waitFor(() -> shadowOf(pnd).peekNextStartedActivity() != null);
        } finally {
            // Restored in finally so a failed assertion does not leave the raised price for later
            // tests.
            TestSupport.server().product(103).addProperty("sellPrice", 25.0);
        }
        assertEquals(30.0, serverOrders().get(0).get("price").getAsDouble(), 0.001);
    }

    @Test
    public void otherServerErrorShowsOrderingFailedWithItsDescription() {
        PaymentAndDetailsActivity pnd = paidDetails(104).get();
        Checkout.fillDetails(pnd);
        JsonObject mug = TestSupport.server().product(104);
        int sold = mug.get("quantitySold").getAsInt();
        // A sold count of 10 makes the server refuse the order; the earlier count is kept to be
        // put back.
        mug.addProperty("quantitySold", 10);
        AlertDialog alert;
        try {
            submit(pnd);
            alert = latestDialog();
        } finally {
            mug.addProperty("quantitySold", sold);
        }
        assertEquals("Oh no", shadowOf(alert).getTitle().toString());
        // The alert shows the server's description; buy is enabled again and no screen is started,
        // so the order can be retried.
        assertEquals("Sold out.", shadowOf(alert).getMessage().toString());
        assertTrue(pnd.findViewById(R.id.mbuy_buy_button).isEnabled());
        assertNull(shadowOf(pnd).getNextStartedActivity());
    }
}
