package com.renravel.sdk.mictures;

import java.io.Serializable;

/**
 * The product a micture was found to show ("product" in the mictures JSON).
 */
public class ProductOfMicture implements Serializable {
    private static final long serialVersionUID = 7374125408826655187L;
    private String title;
    private String brand;

    public String getTitle() {
        return title;
    }

    public String getBrand() {
        return brand;
    }

    @Override
    public String toString() {
        return "ProductOfMicture{" +
                "title='" + title + '\'' +
                ", brand='" + brand + '\'' +
                '}';
    }
}
