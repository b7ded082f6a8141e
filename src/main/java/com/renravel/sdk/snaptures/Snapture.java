/*
 * A mutable holder for what the user enters for a new product: six text fields and two bitmaps.
 * Each field has a plain getter and setter with no checks, so any field may be null or hold any
 * text until set. toString lists every field, showing the bitmaps through their own toString
 * rather than their pixels.
 */
package com.renravel.sdk.snaptures;

import android.graphics.Bitmap;

/**
 * A draft of a user-made product before it is uploaded. The price is kept as text.
 */
public class Snapture {
    private String title;
    /**
     * Not parsed or validated here, so it may hold any text the caller gives.
     */
    private String price;
    private String url;
    private String description;
    private String email;
    private String nickname;
    /**
     * Both bitmaps are kept by reference; the setters neither copy nor recycle them.
     */
    private Bitmap irImage;
    private Bitmap displayImage;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Bitmap getIrImage() {
        return irImage;
    }

    public void setIrImage(Bitmap irImage) {
        this.irImage = irImage;
    }

    public Bitmap getDisplayImage() {
        return displayImage;
    }

    public void setDisplayImage(Bitmap displayImage) {
        this.displayImage = displayImage;
    }

    @Override
    public String toString() {
        // The email and nickname appear in full, so this string carries what the user typed.
        return "Snapture{" +
                "title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", url='" + url + '\'' +
                ", description='" + description + '\'' +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", irImage=" + irImage +
                ", displayImage=" + displayImage +
                '}';
    }
}
