package com.renravel.sdk.mictures;

import java.io.Serializable;

/**
 * The store a micture was found to show ("storeFront" in the mictures JSON).
 */
public class StoreOfMicture implements Serializable {
    private static final long serialVersionUID = -1829391702563940751L;
    private String title;

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "StoreOfMicture{" +
                "title='" + title + '\'' +
                '}';
    }
}
