/*
 * One Robolectric test that walks the catalog from the main screen's drawer. It goes through the
 * category grid and one category's products, then opens a product screen, using data from the
 * TestSupport server. Each step waits or idles, because the grids fill asynchronously.
 */
package com.renravel.sdk.screens.catalog;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.screens.product.ProductActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        TestSupport.behindKeyCheck();
    }

    @Test
    public void drawerCatalogShowsSortedCategoriesThenProductsThenProduct() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mbuy_menu_item_catalog).performClick();
        // startNext returns the activity that the drawer click started.
        CatalogActivity catalog = TestSupport.startNext(main);

        final GridView categories = catalog.findViewById(R.id.mbuy_main_grid_view);
        // Categories load asynchronously; the test waits for all three, then expects them in
        // alphabetical order.
        TestSupport.waitFor(() -> categories.getAdapter().getCount() == 3);
        assertEquals("Freebies", categories.getAdapter().getItem(0));
        assertEquals("Home", categories.getAdapter().getItem(1));
        assertEquals("Shoes", categories.getAdapter().getItem(2));
        // Cell 1 is "Home"; its image loads in the background from the server's base URL plus
        // img/p103.png.
        final AutoLoadImagePresenter image = categories.getChildAt(1).findViewById(R.id.mbuy_category_image);
        TestSupport.waitFor(() -> image.getBitmap() != null);
        assertEquals(TestSupport.server().url() + "img/p103.png", image.getUrl());

        // Clicking position 1 opens "Home"; the same view id is read again so it finds whichever
        // grid now shows that category's products.
        categories.performItemClick(categories.getChildAt(1), 1, 1);
        TestSupport.idleFor(100);
        GridView products = catalog.findViewById(R.id.mbuy_main_grid_view);
        assertEquals(2, products.getAdapter().getCount());
        TextView name = products.getChildAt(1).findViewById(R.id.mbuy_name_tv);
        assertEquals("Limited Edition Mug", name.getText().toString());

        products.performItemClick(products.getChildAt(1), 1, 1);
        ProductActivity product = TestSupport.startNext(catalog);
        // The product opened from the grid becomes Renravel's current product, with id 104.
        assertEquals(104, Renravel.getProduct().getId());
        assertEquals("Limited Edition Mug", ((TextView) product.findViewById(R.id.mbuy_product_title)).getText().toString());
    }
}
