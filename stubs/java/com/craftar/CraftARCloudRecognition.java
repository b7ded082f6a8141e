// Stand-in for the CraftAR SDK's cloud image recognition (com.craftar.CraftARCloudRecognition); the SDK is not served.
// It asks the stand-in server (system property renravel.serverUrl) on one background thread, in call order,
// and answers on the main looper. The server holds the collection and does the matching.
package com.craftar;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CraftARCloudRecognition {
    private static final CraftARCloudRecognition instance = new CraftARCloudRecognition();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "craftar-cloud");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger pendingSearches = new AtomicInteger();
    private final AtomicInteger requestCodes = new AtomicInteger();
    private String collectionToken; // only touched on the worker thread
    private CraftARSearchResponseHandler responseHandler;

    public static CraftARCloudRecognition Instance() {
        return instance;
    }

    public void setCollection(final String token, final ImageRecognition.SetCollectionListener listener) {
        worker.execute(() -> {
            CraftARError error = null;
            try {
                if (token == null || connect("craftar/collections/" + URLEncoder.encode(token, "UTF-8"), null).getResponseCode() != 200) {
                    error = new CraftARError(CraftARError.ERROR_CODES.COLLECTION_NOT_FOUND, "No collection for token " + token);
                }
            } catch (IOException e) {
                error = new CraftARError(CraftARError.ERROR_CODES.REQUEST_FAILED, e.toString());
            }
            collectionToken = error == null ? token : null;
            final CraftARError failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) {
                    listener.collectionReady();
                } else {
                    listener.setCollectionFailed(failure);
                }
            });
        });
    }

    public void setCraftARSearchResponseHandler(CraftARSearchResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public int getPendingSearchRequestsCount() {
        return pendingSearches.get();
    }

    public void search(CraftARQueryImage query) {
        final CraftARSearchResponseHandler handler = responseHandler;
        final int requestCode = requestCodes.incrementAndGet();
        final long start = System.currentTimeMillis();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        query.toBitmap().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        final byte[] body = jpeg.toByteArray();
        pendingSearches.incrementAndGet();
        worker.execute(() -> {
            ArrayList<CraftARResult> results = null;
            CraftARError error = null;
            try {
                HttpURLConnection connection = collectionToken == null ? null
                        : connect("craftar/search?token=" + URLEncoder.encode(collectionToken, "UTF-8"), body);
                int status = connection == null ? 404 : connection.getResponseCode();
                if (status == 200) {
                    results = parseResults(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                } else {
                    error = new CraftARError(status == 404 ? CraftARError.ERROR_CODES.COLLECTION_NOT_FOUND
                            : CraftARError.ERROR_CODES.REQUEST_FAILED, "Search answered HTTP " + status);
                }
            } catch (IOException | JSONException e) {
                error = new CraftARError(CraftARError.ERROR_CODES.REQUEST_FAILED, e.toString());
            }
            pendingSearches.decrementAndGet();
            final long searchTimeMillis = System.currentTimeMillis() - start;
            final ArrayList<CraftARResult> found = results;
            final CraftARError failure = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (failure == null) {
                    handler.searchResults(found, searchTimeMillis, requestCode);
                } else {
                    handler.searchFailed(failure, requestCode);
                }
            });
        });
    }

    private static HttpURLConnection connect(String path, byte[] jpeg) throws IOException {
        String serverUrl = System.getProperty("renravel.serverUrl", "http://localhost:8765/");
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        if (jpeg != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jpeg);
            }
        }
        return connection;
    }

    private static ArrayList<CraftARResult> parseResults(String json) throws JSONException {
        ArrayList<CraftARResult> results = new ArrayList<>();
        JSONArray array = new JSONObject(json).getJSONArray("results");
        for (int i = 0; i < array.length(); i++) {
            JSONObject result = array.getJSONObject(i);
            JSONObject item = result.getJSONObject("item");
            results.add(new CraftARResult(result.getInt("score"),
                    new CraftARItem(item.getString("url"), item.getString("id"), item.getString("name")),
                    new CraftARImage(result.getString("imageUuid"))));
        }
        return results;
    }
}
