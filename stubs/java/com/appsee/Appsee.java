// Stand-in for the Appsee analytics SDK (com.appsee.Appsee), which no registry serves.
// It records nothing: the app's calls simply run.
package com.appsee;

public class Appsee {
    public static void start(String apiKey) {
    }

    public static void setUserId(String userId) {
    }

    public static void startScreen(String screenName) {
    }
}
