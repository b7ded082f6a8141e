/*
 * Holds a server reply that lists mictures plus a map of named time values; Gson fills allMictures
 * from the JSON key "mictures".
 */
package com.renravel.sdk.mictures;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class AllMicturesMsg implements Serializable {

    @SerializedName("mictures")
    private List<Micture> allMictures;
    /**
     * Named time values; only "currentServerTime" is read in this class.
     */
    private HashMap<String, Integer> time;

    public List<Micture> getAllMictures() {
        return allMictures;
    }

    public void setAllMictures(List<Micture> mictures) {
        allMictures = mictures;
    }

    public HashMap<String, Integer> getTime() {
        return time;
    }

    public void setTime(HashMap<String, Integer> time) {
        this.time = time;
    }

    public int getCurrentServerTimeInSeconds() {
        // Unboxing the map value means a null time map or a missing "currentServerTime" entry
        // throws NullPointerException.
        int result = time.get("currentServerTime");
        return result;
    }

    @Override
    public String toString() {
        return "AllMicturesMsg{" +
                "allMictures=" + allMictures +
                ", time=" + time +
                '}';
    }
}
