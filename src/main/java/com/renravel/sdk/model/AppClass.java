/*
 * Holds five string settings that Gson fills from the snake_case JSON keys named in each
 * @SerializedName. Any key missing from the JSON leaves its field null. The getters and setters
 * only read and write the fields, with no defaults or checks.
 */
package com.renravel.sdk.model;

import com.google.gson.annotations.SerializedName;

public class AppClass {
    @SerializedName("craftar_key")
    private String craftarKey;

    @SerializedName("craftar_od_collection")
    private String craftarOdCollection;

    @SerializedName("craftar_cloud_collection")
    private String craftarCloudCollection;

    @SerializedName("craftar_od_token")
    private String craftarOdToken;

    @SerializedName("craftar_cloud_token")
    private String craftarCloudToken;

    public String getCraftarKey() {
        return craftarKey;
    }


    public void setCraftarKey(String craftarKey) {
        this.craftarKey = craftarKey;
    }


    public String getCraftarOdCollection() {
        return craftarOdCollection;
    }


    public void setCraftarOdCollection(String craftarOdCollection) {
        this.craftarOdCollection = craftarOdCollection;
    }


    public String getCraftarCloudCollection() {
        return craftarCloudCollection;
    }


    public void setCraftarCloudCollection(String craftarCloudCollection) {
        this.craftarCloudCollection = craftarCloudCollection;
    }


    public String getCraftarOdToken() {
        return craftarOdToken;
    }


    public void setCraftarOdToken(String craftarOdToken) {
        this.craftarOdToken = craftarOdToken;
    }


    public String getCraftarCloudToken() {
        return craftarCloudToken;
    }


    public void setCraftarCloudToken(String craftarCloudToken) {
        this.craftarCloudToken = craftarCloudToken;
    }
}
