/*
 * Drives Renravel.orderProduct end to end against local servers. Each case starts an order with
 * Checkout.startOrder and fills the consumer details through submitDetails. It then calls order(),
 * which waits on the main looper for the first PRODUCT_ORDER broadcast. Success is checked both in
 * the broadcast and in serverOrders, the order bodies the test server received, and failures are
 * checked by the broadcast's value text. Cases that point MbEnvConfig elsewhere restore the test
 * server's address in a finally block, so later cases do not inherit the other address.
 */
package com.renravel.sdk.common;

import static com.renravel.sdk.screens.pnd.Checkout.serverOrders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.tos.Order;
import com.renravel.sdk.core.MbEnvConfig;
import com.renravel.sdk.model.Address;
import com.renravel.sdk.model.ConsumerData;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.pnd.Checkout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Renravel.orderProduct: the request it posts and the results it broadcasts to the order screens. */
@RunWith(RobolectricTestRunner.class)
public class RenravelOrderProductTest {
    /**
     * The receiver registered in setUp fills this list on the main looper, and order() clears it
     * before each request.
     */
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() {
        TestSupport.server();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("MSG_TYPE").startsWith("PRODUCT_ORDER")) {
                    results.add(intent);
                }
            }
        }, new IntentFilter(AppEvents.class.toString()));
    }

    /** The details as the details screen hands them over, with a card the test gave a nonce. */
    private static MBPaymentMethod submitDetails(Address billing) {
        MBPaymentMethod card = new MBPaymentMethod("4111111111111111", "Visa");
        card.setNonce("test-paid-nonce");
        // The shipping country given here is not what reaches the server; the first case expects
        // the request to carry United States.
        Address shipping = new Address("Jane Roe", "1 Main St", "Springfield", "Texas", "Elsewhere", "12345", "+15550001111");
        ConsumerDataMgr.onConsumerSubmittedDetails(new ConsumerData("Jane Roe", "jane@example.com", shipping, billing, card));
        Renravel.getInstance().getOrder().setConsumerData(ConsumerDataMgr.getConsumerData());
        return card;
    }

    private Intent order() {
        results.clear();
        // orderProduct must return true even in the failing cases below, whose outcome shows only
        // in the broadcast.
        assertTrue(Renravel.getInstance().orderProduct());
        TestSupport.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void orderRequestCarriesQuantityAddressesAndPayment() {
        Checkout.startOrder(104);
        Order order = Renravel.getInstance().getOrder();
        order.setGuidToken("guid-1");
        order.setQuantity(2);
        MBPaymentMethod card = submitDetails(new Address("Jane Roe", "2 Bank St", "Shelbyville", "", "", "54321", "+15550002222"));

        assertEquals("PRODUCT_ORDER_SUCCESS", order().getStringExtra("MSG_TYPE"));
        JsonObject sent = serverOrders().get(0);
        assertEquals(2, sent.get("quantity").getAsInt());
        assertEquals("guid-1", sent.get("orderGuidToken").getAsString());
        assertEquals("United States", sent.getAsJsonObject("shippingAddress").get("country").getAsString());
        assertEquals("Texas", sent.getAsJsonObject("shippingAddress").get("state").getAsString());
        assertFalse(sent.get("useShippingAsBilling").getAsBoolean());
        assertEquals("Shelbyville", sent.getAsJsonObject("billingAddress").get("billingCity").getAsString());
        assertEquals("Visa", sent.getAsJsonObject("paymentMethod").get("creditCardName").getAsString());

        // After success, the local Order holds the id the server recorded and a total of 28 for
        // quantity 2, and the card takes the payment method id the server recorded.
        assertEquals(sent.get("id").getAsString(), order.getId());
        assertEquals(28.0, order.getTotalPrice(), 0.001);
        assertEquals(sent.getAsJsonObject("paymentMethod").get("id").getAsString(), card.getId());
    }

    @Test
    public void failuresBroadcastTheServersDescriptionOrTheGeneralError() {
        Checkout.startOrder(104);
        MBPaymentMethod unknown = submitDetails(null);
        // With no nonce and an id the server does not know, the server refuses, and its
        // description is broadcast as the value.
        unknown.setNonce(null);
        unknown.setId("pm-unknown");
        Intent noPayment = order();
        assertEquals("PRODUCT_ORDER_FAILED", noPayment.getStringExtra("MSG_TYPE"));
        assertEquals("A valid payment method is needed.", noPayment.getStringExtra("value"));
        // The refused payment method is also dropped from the order.
        assertNull(Renravel.getInstance().getOrder().getPaymentMethod());

        // Fresh details restore a card with a nonce, so only the unreachable address can make this
        // attempt fail.
        submitDetails(null);
        // Nothing listens on port 1 of localhost, so the request fails to connect and the general
        // error is broadcast.
        MbEnvConfig.configEnv("http://localhost:1/");
        try {
            Intent unreachable = order();
            assertEquals("PRODUCT_ORDER_FAILED", unreachable.getStringExtra("MSG_TYPE"));
            assertEquals("Something went wrong. Please try again.", unreachable.getStringExtra("value"));
        } finally {
            MbEnvConfig.configEnv(TestSupport.server().url());
        }
        // Neither failure reached the test server as a recorded order.
        assertTrue(serverOrders().isEmpty());
    }

    @Test
    public void answerThatGivesNoOrderBroadcastsTheGeneralError() throws Exception {
        Checkout.startOrder(104);
        // A one-element array lets the handler lambda read whichever body the loop sets next.
        final String[] answer = new String[1];
        HttpServer server = TestSupport.answering(() -> answer[0]);
        MbEnvConfig.configEnv("http://localhost:" + server.getAddress().getPort() + "/");
        try {
            // Each of the three answers lacks a usable order: a non-JSON page, JSON without an id,
            // and an errors list whose only entry is null, which leaves no description to show.
            for (String body : new String[] {"<html>Bad gateway</html>", "{\"price\":10}", "{\"errors\":[null]}"}) {
                answer[0] = body;
                submitDetails(null);
                Intent failed = order();
                // The body is the assertion message, so a failure names the answer that caused it.
                assertEquals(body, "PRODUCT_ORDER_FAILED", failed.getStringExtra("MSG_TYPE"));
                assertEquals(body, "Something went wrong. Please try again.", failed.getStringExtra("value"));
            }
        } finally {
            MbEnvConfig.configEnv(TestSupport.server().url());
            server.stop(0);
        }
    }
}
