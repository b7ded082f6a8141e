/*
 * Checks the store screen with the products the test server gives for a store. The test builds
 * StoreActivity from the same PRODUCTS_KEY and STORE_NAME_KEY extras that MbUtils.showStore puts.
 * It then checks the title, one grid cell per product with its name and discount badge, and the
 * image loading. Finally it checks that tapping a product opens the product screen with that
 * product selected.
 */
package com.renravel.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.behindKeyCheck();
    }

    @Test
    public void storeShowsItsProductsAndTapOpensProduct() throws Exception {
        // The store as a scan of its picture gives it to MbUtils.showStore (see MainActivityScanTest).
        String storeJson;
        try (InputStream in = new URL(TestSupport.server().url() + "stores/201").openStream()) {
            // The \\A delimiter makes Scanner return the whole response as one token.
            storeJson = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        ArrayList<Product> products = Product.productsFrom(new JSONObject(storeJson).getJSONArray("products"));
        Intent intent = new Intent().putExtra("PRODUCTS_KEY", products).putExtra("STORE_NAME_KEY", "Corner Shop");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        // Lets the grid lay out its cells before they are counted.
        TestSupport.idleFor(1000);

        assertEquals("Corner Shop", ((TextView) store.findViewById(R.id.mbuy_bar_title_tv)).getText().toString());
        GridView grid = store.findViewById(R.id.mbuy_main_grid_view);
        assertEquals(2, grid.getChildCount());
        View sneakers = grid.getChildAt(0);
        View lamp = grid.getChildAt(1);
        assertEquals("Canvas Sneakers", ((TextView) sneakers.findViewById(R.id.mbuy_name_tv)).getText().toString());
        assertEquals("Desk Lamp", ((TextView) lamp.findViewById(R.id.mbuy_name_tv)).getText().toString());
        TextView sneakersBadge = sneakers.findViewById(R.id.mbuy_discount_badge);
        assertEquals(View.VISIBLE, sneakersBadge.getVisibility());
        // The badge text comes from MbUtils.calcDiscount, the drop from the original price to the
        // sell price in whole percent, rounded. The lamp's prices give no discount, so its badge
        // is gone.
        assertEquals("27% OFF", sneakersBadge.getText().toString());
        assertEquals(View.GONE, lamp.findViewById(R.id.mbuy_discount_badge).getVisibility());
        AutoLoadImagePresenter image = sneakers.findViewById(R.id.mbuy_img_presenter);
        // The image loads off the main thread, so the test waits for it instead of asserting once.
        TestSupport.waitFor(() -> image.getBitmap() != null);

        // Position 1 is the lamp, the second product, and its identifier, 103, becomes Renravel's
        // current product.
        grid.performItemClick(lamp, 1, 1);
        Intent next = shadowOf(store).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ProductActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, Renravel.getProduct().identifier);
    }
}
