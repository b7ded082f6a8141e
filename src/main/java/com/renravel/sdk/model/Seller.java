package com.renravel.sdk.model;

import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.screens.catalog.Category;

import java.util.List;

/**
 * One seller of the catalog, with its products and its categories (null when it has none).
 */
public class Seller {
    private String name;
    private List<Product> products;
    private List<Category> categories;

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Cleans the variants of every product, both in the seller's list and in its categories, since
     * Gson gives each list its own instances.
     */
    public void removeVariantsCompletelyIfBadlyDefined() {
        removeVariants(products);
        if (categories != null) {
            for (Category category : categories) {
                removeVariants(category.getProducts());
            }
        }
    }

    private static void removeVariants(List<Product> productList) {
        if (productList != null) {
            for (Product product : productList) {
                product.removeVariantsCompletelyIfBadlyDefined();
            }
        }
    }
}
