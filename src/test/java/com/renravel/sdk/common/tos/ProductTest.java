/*
 * Parses a product from server JSON through Product.productFrom and checks two things: a null
 * shipping price, and how each variant's defaultOption becomes its entry in the variants
 * dictionary.
 */
package com.renravel.sdk.common.tos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A product as productFrom reads it from the server's JSON. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    private static Product parse(String fields) throws Exception {
        // Each case adds its fields to id 5, title Mug and sellPrice 10.0, with apostrophes turned
        // into double quotes.
        return Product.productFrom(new JSONObject(("{'id':5,'title':'Mug','sellPrice':10.0," + fields + "}").replace('\'', '"')));
    }

    @Test
    public void nullShippingPriceGivesAProductWithoutOne() throws Exception {
        Product product = parse("'shippingPrice':null");
        assertNotNull(product);
        assertEquals(5, product.getId());
        // A JSON null shipping price still parses and leaves getShippingPrice null.
        assertNull(product.getShippingPrice());
    }

    @Test
    public void variantWithoutAChoiceHasNoDictionary() throws Exception {
        Product product = parse("'variants':[{'name':'Size','type':'text','options':['S','M']},"
                + "{'name':'Color','type':'text','options':['Red'],'defaultOption':'Blue'},"
                + "{'name':'Fit','type':'text','options':['Slim','Loose'],'defaultOption':'loose'}]");
        // Size has no defaultOption, so it keeps its key with a null entry; Color's default Blue
        // is not among its options, so it also maps to null.
        Map<String, Map<String, String>> variants = product.getVariantsDictionary();
        assertTrue(variants.containsKey("Size"));
        assertNull(variants.get("Size"));
        assertNull(variants.get("Color"));
        // Fit's default loose matches the option Loose despite the case; the entry holds the
        // option as listed and its position, 1, as a string.
        assertEquals("Loose", variants.get("Fit").get("value"));
        assertEquals("1", variants.get("Fit").get("index"));
    }
}
