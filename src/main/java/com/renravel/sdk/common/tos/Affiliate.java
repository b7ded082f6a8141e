package com.renravel.sdk.common.tos;

import java.io.Serializable;

/**
 * Another merchant's offer for a product: the merchant name as title, a price shown as given, and
 * the url of the offer.
 */
public class Affiliate implements Serializable {
    private static final long serialVersionUID = -3405762294316908377L;
    private String id;
    private String title;
    private String price;
    private String url;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "Affiliate{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
