/*
 * Checks how an Order is built from a server answer by Order.orderFrom, and from order history
 * through MbGson plus calcDateTime. It also checks when an order counts as free against the
 * consumer's credit.
 */
package com.renravel.sdk.common.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.networking.MbGson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private static Order parse(String json) throws Exception {
        return Order.orderFrom(new JSONObject(json));
    }

    @Test
    public void orderFromNeedsIdAndPriceAndReadsOlderForms() throws Exception {
        // The older form uses identifier for the id and gives dateTime in seconds since the epoch,
        // which becomes 1500000000000 milliseconds.
        Order older = parse("{\"identifier\":\"9\",\"price\":12.5,\"dateTime\":\"1500000000\",\"useShippingAsBilling\":true,\"billingAddress\":{},"
                + "\"consumer\":{\"id\":\"7\",\"creditAmount\":3.5}}");
        assertEquals("9", older.getId());
        assertEquals(12.5, older.getTotalPrice(), 0.001);
        assertEquals(Double.valueOf(0), older.getShippingPrice());
        assertEquals(new Date(1500000000000L), older.getDateTimeDate());
        // With useShippingAsBilling true, the billing address given is not kept.
        assertNull(older.getBillingAddress());
        assertEquals("7", older.getConsumerData().getId());
        assertEquals(3.5, older.getConsumerCreditAmount(), 0.001);

        // An answer without an id or without a price gives null, as does a separate billing
        // address that has only a name.
        assertNull(parse("{\"price\":10}"));
        assertNull(parse("{\"id\":\"1\"}"));
        assertNull(parse("{\"id\":\"1\",\"price\":10,\"useShippingAsBilling\":false,\"billingAddress\":{\"billingName\":\"Jane\"}}"));
    }

    @Test
    public void orderFromKeepsASeparateBillingAddress() throws Exception {
        Order order = parse("{\"id\":\"1\",\"price\":10,\"useShippingAsBilling\":false,\"billingAddress\":{\"billingName\":\"Jane\","
                + "\"billingAddress\":\"2 Bank St\",\"billingCity\":\"Shelbyville\",\"billingZipCode\":\"54321\",\"billingState\":\"\","
                + "\"billingCountry\":\"United States\",\"billingPhoneNumber\":\"+15550002222\"}}");
        assertFalse(order.isUseShippingForBilling());
        assertEquals("Shelbyville", order.getBillingAddress().city);
    }

    @Test
    public void createdAtIsReadAsUtcInAnyTimeZone() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // New York is used so that reading createdAt in the device zone instead of UTC would shift
        // the date by hours and fail the check.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            Date expected = new Date(1500000000000L); // 2017-07-14T02:40:00.000Z
            assertEquals(expected, parse("{\"id\":\"1\",\"price\":10,\"createdAt\":\"2017-07-14T02:40:00.000Z\"}").getDateTimeDate());

            // An order parsed by Gson gets its date only after calcDateTime is called, and that
            // call must also read createdAt as UTC.
            Order fromHistory = MbGson.gson.fromJson("{\"id\":\"1\",\"createdAt\":\"2017-07-14T02:40:00.000Z\"}", Order.class);
            fromHistory.calcDateTime();
            assertEquals(expected, fromHistory.getDateTimeDate());
        } finally {
            // Restores the device zone so other tests run in it.
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void orderIsFreeWhenCreditCoversItsTotal() {
        Order order = new Order();
        order.setTotalPrice(20.0);
        // Credit of 25 covers a total of 20, so the order is free; credit of 5 does not, and an
        // order with no credit at all is not free either.
        ConsumerDataMgr.setCredit(25.0);
        assertTrue(order.isFreeOrder());
        ConsumerDataMgr.setCredit(5.0);
        assertFalse(order.isFreeOrder());
        ConsumerDataMgr.setCredit(null);
        assertFalse(order.isFreeOrder());
        // A zero total is free even with no credit.
        order.setTotalPrice(0.0);
        assertTrue(order.isFreeOrder());
    }
}
