/*
 * Holds a list of sellers and answers catalog-wide queries by walking that list in order. It
 * merges every seller's products into one new list, finds the first seller or category whose name
 * matches exactly, and forwards variant cleanup to each seller. setSellers must run before any
 * looping method, since the loops read the list without a null check.
 */
package com.renravel.sdk.screens.catalog;

import com.renravel.sdk.common.tos.Product;
import com.renravel.sdk.model.Seller;

import java.util.ArrayList;
import java.util.List;

public class Catalog {
    private List<Seller> sellers;

    public void removeVariantsCompletelyIfBadlyDefined() {


        for (Seller seller : sellers) {
            seller.removeVariantsCompletelyIfBadlyDefined();
        }
    }

    public List<Product> getProducts() {
        List<Product> result = new ArrayList<Product>();
        for (Seller seller : sellers) {
            List<Product> products = seller.getProducts();
            result.addAll(products);
        }
        return result;
    }

    /**
     * Returns the first seller whose name equals sellerName, or null when none matches. sellerName
     * is the receiver of equals, so it must not be null.
     */
    public Seller getSeller(String sellerName) {
        Seller result = null;
        for (Seller seller : sellers) {
            String name = seller.getName();
            if (sellerName.equals(name)) {
                result = seller;
                break;
            }
        }
        return result;
    }

    /**
     * Searches sellers in list order and returns the first category whose name matches. Both loops
     * break once it is found, sellers whose category list is null are skipped, and null comes back
     * when nothing matches.
     */
    public Category getCategory(String categoryName) {
        Category result = null;
        List<Category> categories;
        for (Seller seller : sellers) {
            categories = seller.getCategories();
            if (null != categories) {
                for (Category category : categories) {
                    String name = category.getName();
                    if (categoryName.equals(name)) {
                        result = category;
                        break;
                    }
                }
                if (null != result) {
                    break;
                }
            }
        }
        return result;
    }

    public List<Seller> getSellers() {
        return sellers;
    }

    public void setSellers(List<Seller> sellers) {
        this.sellers = sellers;
    }
}
