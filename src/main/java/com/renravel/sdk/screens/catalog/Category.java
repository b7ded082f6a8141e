/*
 * A catalog category holding a name, an image URL and its products, and ordered by name.
 */
package com.renravel.sdk.screens.catalog;

import com.renravel.sdk.common.tos.Product;

import java.util.List;

/**
 * A catalog category. Categories sort by name.
 */
public class Category implements Comparable<Category> {
    private String name;
    private String imageUrl;
    private List<Product> products;

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public int compareTo(Category other) {
        // Uses String.compareTo, which is case-sensitive, so "Zoo" sorts before "apple". A null
        // name throws.
        return name.compareTo(other.name);
    }
}
