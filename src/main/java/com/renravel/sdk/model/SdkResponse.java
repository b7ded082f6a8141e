/*
 * Holds a server reply that Gson fills in: a success flag and an AppClass read from the JSON key
 * "app_class", each with a plain getter and setter.
 */
package com.renravel.sdk.model;

import com.google.gson.annotations.SerializedName;

public class SdkResponse {
    private boolean success;

    @SerializedName("app_class")
    private AppClass appClass;


    /* Getters & Setters */

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public AppClass getAppClass() {
        return appClass;
    }

    public void setAppClass(AppClass appClass) {
        this.appClass = appClass;
    }


    /* String representation */

    @Override
    public String toString() {
        // Only the success flag is printed; appClass is left out.
        return "SdkResponse{" +
                "success=" + success +
                '}';
    }

}
