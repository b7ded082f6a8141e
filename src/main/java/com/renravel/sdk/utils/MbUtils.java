package com.renravel.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.renravel.sdk.common.StoreActivity;
import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.model.MbStore;

import java.util.ArrayList;

/**
 * Product price helpers and navigation to urls and stores.
 */
public class MbUtils {
    private static final Class<?> clazz = MbUtils.class;

    /**
     * Shows the discount, e.g. "25% OFF", or hides the badge when there is none.
     */
    public static void buildDiscountBadge(TextView discountTv, Product product) {
        long discount = calcDiscount(product);
        if (discount > 0) {
            discountTv.setText(discount + "% OFF");
            discountTv.setVisibility(View.VISIBLE);
        } else {
            discountTv.setVisibility(View.GONE);
        }
    }

    /**
     * The discount from the original price to the sell price in whole percent, e.g. 40 to 30
     * gives 25. 0 when there is no original price or the sell price is not lower; a null sell
     * price counts as free.
     */
    public static long calcDiscount(Product product) {
        double originalPrice = product.getOriginalPrice();
        double sellPrice = product.getSellPrice() != null ? product.getSellPrice() : 0;
        if (originalPrice <= 0 || sellPrice >= originalPrice) {
            return 0;
        }
        return Math.round((originalPrice - sellPrice) * 100 / originalPrice);
    }

    /**
     * Opens the url in whatever app handles it, usually the browser.
     */
    public static void moveToUrl(Activity activity, String url) {
        MbLog.i(clazz, "moveToUrl", "url: " + url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }

    public static void showStore(Activity activity, String storeName, ArrayList<Product> products) {
        MbLog.i(clazz, "showStore", "storeName: " + storeName);
        Intent intent = new Intent(activity, StoreActivity.class);
        intent.putExtra("PRODUCTS_KEY", products);
        intent.putExtra("STORE_NAME_KEY", storeName);
        activity.startActivity(intent);
    }

    public static void showStore(Activity activity, MbStore mbStore) {
        showStore(activity, mbStore.getName(), new ArrayList<Product>(mbStore.getProducts()));
    }
}
