package com.renravel.sdk.core.appconfig;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's texts, feature flags and policy URLs, filled by AppConfigMgr from the shipped defaults,
 * the last kept server answer and new server answers. Texts are templates with "%@" placeholders.
 */
public final class AppConfig {
    private static final String PLACEHOLDER = "%@";

    public static boolean isMicturesEnabled;
    public static boolean isSnapturesEnabled;
    public static boolean isShareEnabled;
    public static int minSupportedVersion;
    public static Map<String, String> policiesUrls = new HashMap<>();
    static Map<String, String> texts = new HashMap<>();

    /**
     * The text of key with the params put in its placeholders, in order. An unknown key gives the
     * key itself.
     */
    public static String mbText(String key, Object... params) {
        AppConfigMgr.initIfNotInitializedYet();
        String text = texts.get(key);
        if (text == null) {
            return key;
        }
        return placeParams(text, params);
    }

    /**
     * Puts each param, in order, in place of the next "%@" of template. Placeholders left without a
     * param stay as they are; so do params left without a placeholder.
     */
    public static String placeParams(String template, Object... params) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        for (Object param : params) {
            int index = template.indexOf(PLACEHOLDER, start);
            if (index < 0) {
                break;
            }
            result.append(template, start, index).append(param);
            start = index + PLACEHOLDER.length();
        }
        return result.append(template.substring(start)).toString();
    }

    public static void assignMbText(Activity activity, int viewId, String key) {
        assignMbText((TextView) activity.findViewById(viewId), key);
    }

    public static void assignMbText(View container, int viewId, String key) {
        assignMbText((TextView) container.findViewById(viewId), key);
    }

    /**
     * Does nothing while the fragment has no view yet.
     */
    public static void assignMbText(Fragment fragment, int viewId, String key) {
        View view = fragment.getView();
        if (view != null) {
            assignMbText(view, viewId, key);
        }
    }

    /**
     * Does nothing for a missing view.
     */
    public static void assignMbText(TextView textView, String key) {
        if (textView != null) {
            textView.setText(mbText(key));
        }
    }

    public static void assignMbHint(Activity activity, int viewId, String key) {
        assignMbHint((TextView) activity.findViewById(viewId), key);
    }

    public static void assignMbHint(View container, int viewId, String key) {
        assignMbHint((TextView) container.findViewById(viewId), key);
    }

    private static void assignMbHint(TextView textView, String key) {
        if (textView != null) {
            textView.setHint(mbText(key));
        }
    }
}
