/*
 * Plain JUnit tests, without Robolectric, of a Catalog parsed from JSON by MbGson. They cover
 * lookups by category and seller name, the flat product list, and removal of badly defined
 * variants. GOOD is a product with one variant that has two options. BAD adds a second variant
 * whose option list is empty.
 */
package com.renravel.sdk.screens.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.networking.MbGson;

import org.junit.Test;

/** The catalog as the app parses GET catalog (Gson, as VolleyRequest does). */
public class CatalogTest {

    private static final String GOOD = "{'identifier':1,'variants':[{'name':'Size','type':'text','options':['S','M']}]}";
    private static final String BAD = "{'identifier':2,'variants':[{'name':'Size','type':'text','options':['S']},"
            + "{'name':'Color','type':'text','options':[]}]}";

    private static Catalog parse(String json) {
        // Fixtures are written with single quotes for readability and every one becomes a double
        // quote, so no fixture value may contain an apostrophe.
        return MbGson.gson.fromJson(json.replace('\'', '"'), Catalog.class);
    }

    @Test
    public void lookupsFindTheFirstMatchAcrossSellers() {
        Catalog catalog = parse("{'sellers':[{'name':'A','products':[" + GOOD + "]},"
                + "{'name':'B','products':[" + BAD + "],'categories':[{'name':'Home','products':[" + BAD + "]}]},"
                + "{'name':'C','products':[],'categories':[{'name':'Home','products':[]}]}]}");

        // Both B and C have a "Home" category; assertSame proves the lookup returns B's, the first
        // one met.
        assertSame(catalog.getSellers().get(1).getCategories().get(0), catalog.getCategory("Home"));
        assertNull(catalog.getCategory("Toys"));
        assertEquals("C", catalog.getSeller("C").getName());
        assertNull(catalog.getSeller("D"));
        // Two products: A's GOOD and B's seller-level BAD; products held only inside categories
        // are not counted.
        assertEquals(2, catalog.getProducts().size());
    }

    @Test
    public void badlyDefinedVariantsAreDroppedWholeInSellerAndCategoryLists() {
        Catalog catalog = parse("{'sellers':[{'name':'A','products':[" + GOOD + "," + BAD + "],"
                + "'categories':[{'name':'Home','products':[" + BAD + "]}]},{'name':'B','products':[]}]}");
        // Afterwards GOOD keeps its variant, while BAD loses both of its variants, including the
        // valid "Size", in the seller list and in the category alike.
        catalog.removeVariantsCompletelyIfBadlyDefined();

        assertEquals(1, catalog.getProducts().get(0).getProductVariants().size());
        assertEquals(0, catalog.getProducts().get(1).getProductVariants().size());
        Product inCategory = catalog.getCategory("Home").getProducts().get(0);
        assertEquals(0, inCategory.getProductVariants().size());
    }
}
