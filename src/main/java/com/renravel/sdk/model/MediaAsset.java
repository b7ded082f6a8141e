/*
 * Turns JSON objects with a required "url" and an optional "name" into Serializable MediaAsset
 * values, one at a time or from an array. Entries that fail to parse are logged and left out
 * rather than ending the whole parse.
 */
package com.renravel.sdk.model;

import com.renravel.sdk.core.MbLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaAsset implements Serializable {
    private static final long serialVersionUID = 4242430037504406430L;
    private static final Class<?> clazz = MediaAsset.class;
    public String name;
    public String url;

    public static MediaAsset mediaAssetFrom(JSONObject JSON) {
        MediaAsset asset = new MediaAsset();
        try {
            if (JSON.has("name")) {
                asset.name = JSON.getString("name");
            }

            // "url" is required: if it is missing, the JSONException makes this method return
            // null. Example: {"name":"x"} gives null, while {"url":"u"} gives an asset whose name
            // is null.
            asset.url = JSON.getString("url");
        } catch (JSONException e) {
            MbLog.e(clazz, "mediaAssetFrom", "Exception occurred. JSON: " + JSON, e);
            asset = null;
        }
        return asset;
    }

    public static ArrayList<MediaAsset> mediaAssetsFrom(JSONArray array) {
        ArrayList<MediaAsset> mediaAssets = new ArrayList<>();
        int length = array.length();
        // An element that is not an object throws, is logged and skipped. Valid entries keep their
        // array order, and the returned list holds no nulls.
        for (int i = 0; i < length; i++) {
            MediaAsset asset = null;
            try {
                JSONObject obj = array.getJSONObject(i);
                if (obj != null) {
                    asset = mediaAssetFrom(obj);
                }
            } catch (JSONException e) {
                MbLog.e(clazz, "mediaAssetsFrom", "Exception occurred. array: " + array, e);
            }
            if (asset != null)
                mediaAssets.add(asset);
        }
        return mediaAssets;
    }

    @Override
    public String toString() {
        String s = "MediaAsset{" +
                "name='" + name + '\'' +
                ", url='" + url + '\'' +
                '}';
        return s;
    }
}
