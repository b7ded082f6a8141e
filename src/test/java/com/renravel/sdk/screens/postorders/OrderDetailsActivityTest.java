/*
 * Robolectric tests of the order confirmation screen, driven end to end through the Checkout
 * helpers: a product is opened, variants and payment are chosen, details are filled, the order is
 * placed, and the resulting OrderDetailsActivity is checked field by field. The first test covers
 * a shipped order with its own billing address and the "Snap another product" button. The second
 * covers a self-pickup order. The third covers "Buy it again" when no order is held. Each test
 * relies on setUp having run before any screen is built.
 */
package com.renravel.sdk.screens.postorders;

import static com.renravel.sdk.screens.pnd.Checkout.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.core.FlowMgr;
import com.renravel.sdk.screens.pnd.Checkout;
import com.renravel.sdk.screens.pnd.PaymentAndDetailsActivity;
import com.renravel.sdk.screens.product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailsActivityTest {

    @Before
    public void setUp() {
        // Server first, then permissions; both run before each test builds its screens.
        TestSupport.server();
        TestSupport.grantPermissions();
    }

    @Test
    public void confirmationShowsTheShippedOrderAndSnapAnotherGoesBackToMain() {
        ActivityController<ProductActivity> product = Checkout.openProduct(102);
        // Index 2 for Size and 1 for Color give the "L" and "Blue" that the variants line checks
        // below.
        product.get().onSelect("Size", 2);
        product.get().onSelect("Color", 1);
        // A method of the PP_METHOD kind with an email set, so the payment line below is expected
        // as the method's label, a colon and that email.
        MBPaymentMethod paypal = new MBPaymentMethod(MBPaymentMethod.PP_METHOD);
        paypal.setEmail("jane@paypal.example");
        Checkout.payWithTestNonce(paypal);
        ActivityController<PaymentAndDetailsActivity> pnd = Checkout.buy(product);
        Checkout.fillDetails(pnd.get());
        // The billing state spinner is set after fillBilling fills the other billing fields; the
        // billing address checked below reflects that selection.
        Checkout.fillBilling(pnd.get());
        ((Spinner) pnd.get().findViewById(R.id.mbuy_state_ba_sp)).setSelection(3);
        // placeOrder takes the controller, not the activity, and returns a controller for the
        // screen it leads to; the type argument names that screen as OrderDetailsActivity.
        OrderDetailsActivity details = Checkout.<OrderDetailsActivity>placeOrder(pnd).get();

        // The order number shown must equal the id of the first order the server recorded, so this
        // test must be the only one placing an order on that server.
        assertEquals(Checkout.serverOrders().get(0).get("id").getAsString(), text(details, R.id.mbuy_order_no_tv));
        // Only the shape dd/dd/dd dd:dd:dd is checked, since the time the order is placed is not
        // fixed.
        assertTrue(text(details, R.id.mbuy_date_tv).matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("PayPal: jane@paypal.example", text(details, R.id.mbuy_pay_tv));
        assertEquals("1 Main St\nSpringfield\nCalifornia\n12345", text(details, R.id.mbuy_shipping_addr_tv));
        assertEquals("2 Bank St\nShelbyville\nTexas\n54321", text(details, R.id.mbuy_billing_addr_tv));
        // With a billing address filled, its view is visible; the pickup test below checks the
        // opposite case for the shipping address.
        assertEquals(View.VISIBLE, details.findViewById(R.id.mbuy_billing_addr_tv).getVisibility());
        // Product price $40 plus $5 shipping gives the $45 total checked two lines down for
        // quantity 1.
        assertEquals("$40", text(details, R.id.mbuy_product_price_tv));
        assertEquals("1", text(details, R.id.mbuy_quantity_tv));
        assertEquals("$45", text(details, R.id.mbuy_price_tv));
        assertEquals("Canvas Sneakers", text(details, R.id.mbuy_name_tv));
        // Either order of the two variants is accepted, so the check does not depend on the order
        // in which they are joined.
        assertTrue(text(details, R.id.mbuy_variants_tv).matches("(Size: L, Color: Blue|Color: Blue, Size: L)"));
        // The photo pager has a single page, and its title counts the current page over the total
        // as "1/1".
        assertEquals(1, ((ViewPager) details.findViewById(R.id.mbuy_pager)).getAdapter().getCount());
        assertEquals("1/1", text(details, R.id.mbuy_pager_title_tv));

        assertEquals("Snap another product", text(details, R.id.mbuy_submitButton));
        // Tapping finishes the details screen; the product screen, once restarted, finishes itself
        // too, so no screen of this order stays open.
        details.findViewById(R.id.mbuy_submitButton).performClick();
        assertTrue(details.isFinishing());
        product.restart();
        assertTrue(product.get().isFinishing());
    }

    @Test
    public void pickupOrderShowsPickupNotesInsteadOfAddresses() {
        ActivityController<ProductActivity> product = Checkout.openProduct(103);
        // On the DELIVERY_KEY row, index 1 is the choice the product tests show as "Self pickup".
        product.get().onSelect(ProductActivity.DELIVERY_KEY, 1);
        // A card method built from a number and a label; no billing is filled for this order.
        Checkout.payWithTestNonce(new MBPaymentMethod("4111111111111111", "Visa"));
        ActivityController<PaymentAndDetailsActivity> pnd = Checkout.buy(product);
        Checkout.fillDetails(pnd.get());
        OrderDetailsActivity details = Checkout.<OrderDetailsActivity>placeOrder(pnd).get();

        // The pickup details take the place of the addresses: the pickup view is visible and the
        // shipping address view is gone.
        assertEquals("Pick up at Corner Shop, 1 Main St, Mon-Fri 9-17.", text(details, R.id.mbuy_pickup_details_tv));
        assertEquals(View.VISIBLE, details.findViewById(R.id.mbuy_pickup_details_tv).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.mbuy_shipping_addr_tv).getVisibility());
        // No shipping is added for pickup, so the product price and the total are both $25.
        assertEquals("$25", text(details, R.id.mbuy_product_price_tv));
        assertEquals("$25", text(details, R.id.mbuy_price_tv));
    }

    @Test
    public void buyItAgainWithNoCurrentOrderClosesTheScreenWithNothingToBuy() {
        // With no order held, "Buy it again" has nothing to act on.
        Renravel.getInstance().setOrder(null);
        // The screen is built directly, with no checkout before it, and the extra puts the submit
        // button in its buy-it-again mode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                .putExtra(OrderDetailsActivity.SUBMIT_BUTTON_CODE_KEY, OrderDetailsActivity.BUY_IT_AGAIN_CODE);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        // Expected outcome: the screen finishes and FlowMgr holds no tag.
        details.findViewById(R.id.mbuy_submitButton).performClick();
        assertTrue(details.isFinishing());
        assertNull(FlowMgr.getTag());
    }
}
