/*
 * Models one micture, either a bitmap built through the package-private constructor or a record
 * filled from JSON with status, description, submitter details, product and store. Gson maps
 * several JSON keys to differently named fields, as the SerializedName annotations show. The
 * constructor gives a local entry a fresh random id and no status yet.
 */
package com.renravel.sdk.mictures;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

public class Micture implements Serializable {
    private String id;
    private Bitmap image;
    private String imageUrl;
    /**
     * JSON consumerDescription fills this field, which getDescription returns.
     */
    @SerializedName("consumerDescription")
    private String description;
    private MictureStatus status;
    /**
     * Boxed like storeId, so an absent JSON value stays null rather than 0.
     */
    private Integer productId;
    /**
     * Maps JSON storeFrontId; the nested storeFront object maps to store below, so both the id and
     * the object can be present.
     */
    @SerializedName("storeFrontId")
    private Integer storeId;
    private String email;
    private String nickname;
    /**
     * Boxed, so null means the value was never set, which is distinct from false.
     */
    private Boolean isVisited;
    /**
     * Primitive, so a record without createdAt reads as 0 rather than null.
     */
    @SerializedName("createdAt")
    // resolution in seconds
    private int createdAtInSeconds;
    private ProductOfMicture product;
    @SerializedName("storeFront")
    private StoreOfMicture store;

    Micture(Bitmap bitmap) {
        image = bitmap;
        // Each construction gets a new random UUID string, so local entries get distinct ids;
        // setId can replace it.
        id = UUID.randomUUID().toString();
        status = null; // unknown state
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MictureStatus getStatus() {
        return status;
    }

    public void setStatus(MictureStatus status) {
        this.status = status;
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

    public Boolean getVisited() {
        return isVisited;
    }

    public void setVisited(Boolean visited) {
        isVisited = visited;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Integer getProductId() {
        return productId;
    }

    public Integer getStoreId() {
        return storeId;
    }

    public int getCreatedAtInSeconds() {
        return createdAtInSeconds;
    }

    public void setCreatedAtInSeconds(int createdAtInSeconds) {
        this.createdAtInSeconds = createdAtInSeconds;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public void setStoreId(Integer storeId) {
        this.storeId = storeId;
    }

    public ProductOfMicture getProduct() {
        return product;
    }

    public void setProduct(ProductOfMicture product) {
        this.product = product;
    }

    public StoreOfMicture getStore() {
        return store;
    }

    public void setStore(StoreOfMicture store) {
        this.store = store;
    }

    @Override
    public String toString() {
        // Includes the Bitmap's own toString and the nested product and store, so logs show those
        // objects' string forms.
        return "Micture{" +
                "id='" + id + '\'' +
                ", image=" + image +
                ", imageUrl='" + imageUrl + '\'' +
                ", description='" + description + '\'' +
                ", status=" + status +
                ", productId=" + productId +
                ", storeId=" + storeId +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", isVisited=" + isVisited +
                ", createdAtInSeconds=" + createdAtInSeconds +
                ", product=" + product +
                ", store=" + store +
                '}';
    }
}
