/*
 * Robolectric tests of the order history screen, reached from the main screen's drawer. One test
 * places an order through Checkout and finds it in the history list. It then opens the order's
 * details and checks the contact mail. Finally it follows "Buy it again" back through history and
 * main to the same product. The other test uses a new app instance identifier and expects an empty
 * list and a "No orders" alert. openHistory is the shared entry point: it taps the drawer item,
 * starts the next screen and waits until the history fragment reports its data loaded.
 */
package com.renravel.sdk.screens.postorders;

import static com.renravel.sdk.screens.pnd.Checkout.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.pnd.Checkout;
import com.renravel.sdk.screens.pnd.PaymentAndDetailsActivity;
import com.renravel.sdk.screens.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrderHistoryActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    /**
     * Returns only once the fragment reports the history loaded, so callers can read the list
     * adapter at once.
     */
    private static ActivityController<OrderHistoryActivity> openHistory(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.mbuy_menu_item_orders_history).performClick();
        // Checkout.next turns the screen that the main screen asked to start into a controller,
        // here for OrderHistoryActivity.
        ActivityController<OrderHistoryActivity> history = Checkout.next(main);
        TestSupport.waitFor(() -> history.get().getHistoryFragment().isHistoryLoaded());
        return history;
    }

    @Test
    public void historyListsTheOrderAndBuyItAgainOpensTheProduct() {
        ActivityController<PaymentAndDetailsActivity> pnd = Checkout.buy(Checkout.openProduct(101));
        Checkout.fillDetails(pnd.get());
        Checkout.placeOrder(pnd);
        // Read after placeOrder, when the server holds this test's single order at index 0.
        String orderId = Checkout.serverOrders().get(0).get("id").getAsString();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<OrderHistoryActivity> history = openHistory(main);
        ListView list = history.get().findViewById(R.id.mbuy_orders_list);
        // One row, since this test placed a single order.
        assertEquals(1, list.getAdapter().getCount());
        // The row view is built from the adapter directly rather than found on screen, so it
        // exists even if the list has not been laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Free Sample Pack", ((TextView) row.findViewById(R.id.mbuy_name_tv)).getText().toString());

        // An item click at position 0 opens that order's details screen.
        list.performItemClick(row, 0, 0);
        ActivityController<OrderDetailsActivity> details = Checkout.next(history);
        assertEquals(orderId, text(details.get(), R.id.mbuy_order_no_tv));
        details.get().findViewById(R.id.mbuy_contact_us_btn).performClick();
        // The started intent carries the mail intent under EXTRA_INTENT, as a chooser intent does;
        // the mail's fields are read from there.
        Intent mail = shadowOf(details.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a SENDTO URI, the scheme-specific part is the recipient address.
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Order number: " + orderId));

        assertEquals("Buy it again", text(details.get(), R.id.mbuy_submitButton));
        details.get().findViewById(R.id.mbuy_submitButton).performClick();
        // Each screen on the way back finishes when restarted: first details, then history; main,
        // restarted and resumed, then opens the product of the order bought again.
        assertTrue(details.get().isFinishing());
        history.restart();
        assertTrue(history.get().isFinishing());
        main.restart().resume();
        ProductActivity again = Checkout.<ProductActivity>next(main).get();
        assertEquals("Free Sample Pack", text(again, R.id.mbuy_product_title));
    }

    @Test
    public void noOrdersShowsTheNoOrdersAlert() {
        // A new identifier, so the server sees an app instance that no test has ordered for.
        Renravel.generateNewAppInstanceIdentifier();
        TestSupport.behindKeyCheck();
        ActivityController<OrderHistoryActivity> history = openHistory(Robolectric.buildActivity(MainActivity.class).setup());
        // Lets queued work run so the alert is shown before it is read.
        TestSupport.idleFor(0);

        assertEquals(0, ((ListView) history.get().findViewById(R.id.mbuy_orders_list)).getAdapter().getCount());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No orders", shadowOf(alert).getTitle().toString());
        assertEquals("You have not ordered anything yet.", shadowOf(alert).getMessage().toString());
    }
}
