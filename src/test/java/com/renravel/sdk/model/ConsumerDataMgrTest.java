/*
 * Robolectric tests of ConsumerDataMgr's static state. One test covers which submitted details
 * make a consumer processable. Another checks that a server answer of null counts as a failed
 * load. A third checks that a confirmed first purchase survives a later init(). Details go in
 * through submit, which wraps them in a ConsumerData for onConsumerSubmittedDetails. The
 * null-answer test points MbEnvConfig at a local HTTP server and restores the usual server URL in
 * finally.
 */
package com.renravel.sdk.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.MBPaymentMethod;
import com.renravel.sdk.core.MbEnvConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ConsumerDataMgrTest {

    /**
     * A complete address with a non-empty phone; tests blank single fields of a copy to see which
     * one fails.
     */
    private static Address shipping() {
        return new Address("Jane Roe", "1 Main St", "Springfield", "Texas", "United States", "12345", "+15550001111");
    }

    private static void submit(String email, Address shipping, MBPaymentMethod payment) {
        ConsumerDataMgr.onConsumerSubmittedDetails(new ConsumerData("Jane Roe", email, shipping, null, payment));
    }

    @Test
    public void processableNeedsEmailValidShippingAndForPaidOrdersAPaymentWithIdOrNonce() {
        ConsumerDataMgr.init();
        MBPaymentMethod scanned = new MBPaymentMethod("4111111111111111", "Visa");

        submit("jane@example.com", shipping(), null);
        // With true no payment is needed; with false a payment method is required.
        assertTrue(ConsumerDataMgr.isProcessable(true));
        assertFalse(ConsumerDataMgr.isProcessable(false));

        // A scanned card with neither nonce nor id is not enough for a paid order; a nonce alone
        // or an id alone makes it processable.
        submit("jane@example.com", shipping(), scanned);
        assertFalse(ConsumerDataMgr.isProcessable(false));
        scanned.setNonce("nonce");
        assertTrue(ConsumerDataMgr.isProcessable(false));
        scanned.setNonce(null);
        scanned.setId("pm-1");
        assertTrue(ConsumerDataMgr.isProcessable(false));

        // An empty email fails even when no payment is needed.
        submit("", shipping(), scanned);
        assertFalse(ConsumerDataMgr.isProcessable(true));

        Address noPhone = shipping();
        // An empty phone number fails, as does a null shipping address.
        noPhone.phoneNumber = "";
        submit("jane@example.com", noPhone, scanned);
        assertFalse(ConsumerDataMgr.isProcessable(true));
        submit("jane@example.com", null, scanned);
        assertFalse(ConsumerDataMgr.isProcessable(true));
    }

    @Test
    public void answerWithoutConsumerDataLeavesTheConsumerNotLoaded() throws Exception {
        final AtomicInteger asked = new AtomicInteger();
        // Every request gets the body "null", and the counter records how many requests arrived.
        HttpServer server = TestSupport.answering(() -> {
            asked.incrementAndGet();
            return "null";
        });
        MbEnvConfig.configEnv("http://localhost:" + server.getAddress().getPort() + "/");
        try {
            TestSupport.behindKeyCheck();
            // The answer is taken as a failed load, so the consumer is asked for again.
            TestSupport.waitFor(() -> {
                // Idling inside the condition lets the main looper run the retry; a second request
                // proves the first answer was not accepted.
                TestSupport.idleFor(100);
                return asked.get() > 1;
            });
            assertFalse(ConsumerDataMgr.isConsumerWasLoaded());
        } finally {
            MbEnvConfig.configEnv(TestSupport.server().url());
            server.stop(0);
        }
    }

    @Test
    public void confirmedFirstPurchaseIsKeptForTheNextStart() {
        ConsumerDataMgr.init();
        submit("jane@example.com", shipping(), null);
        assertFalse(ConsumerDataMgr.isFirstPurchaseConfirmed());
        // Confirmation is given an empty ConsumerData; the re-init that follows reads the flag
        // back from storage.
        ConsumerDataMgr.onPurchaseConfirmed(new ConsumerData());

        ConsumerDataMgr.init();
        assertTrue(ConsumerDataMgr.isFirstPurchaseConfirmed());
    }
}
