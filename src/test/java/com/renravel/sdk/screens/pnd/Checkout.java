package com.renravel.sdk.screens.pnd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbServerListener;
import com.renravel.sdk.screens.product.ProductActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Steps of the buy flow that several tests take. */
public final class Checkout {
    private Checkout() {
    }

    /** Behind the key check, as a new consumer: a new order of the product loaded from the stand-in. */
    public static void startOrder(int productId) {
        Renravel.generateNewAppInstanceIdentifier();
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(() -> ConsumerDataMgr.getSavedConsumerData().getId() != null);
        Renravel.getInstance().startNewOrder();
        final Product[] loaded = new Product[1];
        Mobiliback.getProductById(String.valueOf(productId), new MbServerListener<Product>() {
            @Override
            public void onResponse(Product product) {
                loaded[0] = product;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        });
        TestSupport.waitFor(() -> loaded[0] != null);
        Renravel.getInstance().getOrder().setProduct(loaded[0]);
    }

    public static ActivityController<ProductActivity> openProduct(int productId) {
        startOrder(productId);
        return Robolectric.buildActivity(ProductActivity.class).setup();
    }

    /** Starts the activity the screen asked for; the screen goes to the background, as on a device. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(ActivityController<?> from) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started by " + from.get());
        }
        from.pause().stop();
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static ActivityController<PaymentAndDetailsActivity> buy(ActivityController<ProductActivity> product) {
        product.get().findViewById(R.id.mbuy_buy_button).performClick();
        return next(product);
    }

    /** Taps "place order" and, once the order is placed, opens the screen the app asked for. */
    public static <T extends Activity> ActivityController<T> placeOrder(ActivityController<PaymentAndDetailsActivity> pnd) {
        pnd.get().findViewById(R.id.mbuy_buy_button).performClick();
        TestSupport.waitFor(() -> shadowOf(pnd.get()).peekNextStartedActivity() != null);
        return next(pnd);
    }

    /** What only a test may do, as Braintree answers unpaid here: the consumer's payment method carries a nonce. */
    public static void payWithTestNonce(MBPaymentMethod method) {
        method.setNonce("test-paid-nonce");
        ConsumerDataMgr.getConsumerData().setPaymentMethod(method);
    }

    public static List<JsonObject> serverOrders() {
        return TestSupport.server().orders(Renravel.getInstance().getAppInstanceIdentifier());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity screen, int fieldId, String text) {
        ((TextView) screen.findViewById(fieldId)).setText(text);
    }

    /** Valid shipping details with the first state of the list. */
    public static void fillDetails(Activity pnd) {
        type(pnd, R.id.mbuy_name_et, "Jane Roe");
        type(pnd, R.id.mbuy_email_et, "jane@example.com");
        type(pnd, R.id.mbuy_phone_et, "+15550001111");
        type(pnd, R.id.mbuy_address_et, "1 Main St");
        type(pnd, R.id.mbuy_city_et, "Springfield");
        type(pnd, R.id.mbuy_zip_et, "12345");
        ((Spinner) pnd.findViewById(R.id.mbuy_state_sp)).setSelection(1);
    }

    /** Switches "use shipping as billing" off and fills a valid billing address, state left unchosen. */
    public static void fillBilling(Activity pnd) {
        pnd.findViewById(R.id.mbuy_use_shipping_swch).performClick();
        TestSupport.idleFor(1000);
        type(pnd, R.id.mbuy_name_ba_et, "Jane Roe");
        type(pnd, R.id.mbuy_phone_ba_et, "+15550002222");
        type(pnd, R.id.mbuy_address_ba_et, "2 Bank St");
        type(pnd, R.id.mbuy_city_ba_et, "Shelbyville");
        type(pnd, R.id.mbuy_zip_ba_et, "54321");
    }
}
