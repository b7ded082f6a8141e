/*
 * Checks how calcHowManyProductsLeft combines the per-user quantityLimit with the stock still for
 * sale, parsing each case through the shared Gson instance.
 */
package com.renravel.sdk.common.tos;

import static org.junit.Assert.assertEquals;

import com.renravel.sdk.networking.MbGson;

import org.junit.Test;

/** How many of a product can still be bought, from the fields the server sends. */
public class ProductStockTest {

    private static int left(String fields) {
        // Quotes are written as apostrophes for readability and swapped for double quotes before
        // parsing; every case gets identifier 1.
        return MbGson.gson.fromJson(("{'identifier':1," + fields + "}").replace('\'', '"'), Product.class)
                .calcHowManyProductsLeft();
    }

    @Test
    public void leftIsTheSmallerOfStockAndThePerUserLimit() {
        // With the limit flag off, stock is ignored and a limit of 0 means no limit, so the result
        // is Integer.MAX_VALUE even though all 5 were sold.
        assertEquals(Integer.MAX_VALUE, left("'quantityLimit':0,'enableQuantityLimit':false,'quantityForSale':5,'quantitySold':5"));
        assertEquals(2, left("'quantityLimit':2,'enableQuantityLimit':false"));
        // Limit 0 with the flag on leaves only stock: 10 for sale minus 3 sold gives 7.
        assertEquals(7, left("'quantityLimit':0,'enableQuantityLimit':true,'quantityForSale':10,'quantitySold':3"));
        // Stock 10 - 9 = 1 is below the limit 2, so 1 is returned; with all 10 sold, 0.
        assertEquals(1, left("'quantityLimit':2,'enableQuantityLimit':true,'quantityForSale':10,'quantitySold':9"));
        assertEquals(0, left("'quantityLimit':2,'enableQuantityLimit':true,'quantityForSale':10,'quantitySold':10"));
    }
}
