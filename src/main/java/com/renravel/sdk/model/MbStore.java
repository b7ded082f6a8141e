package com.renravel.sdk.model;

import com.renravel.sdk.common.tos.Product;

import java.util.List;

/**
 * A store as returned by GET stores/<id>: its name and products.
 */
public class MbStore {
    private String name;
    private List<Product> products;

    public String getName() {
        return name;
    }

    public List<Product> getProducts() {
        return products;
    }

    @Override
    public String toString() {
        return "MbStore{" +
                "name='" + name + '\'' +
                ", products=" + products +
                '}';
    }
}
