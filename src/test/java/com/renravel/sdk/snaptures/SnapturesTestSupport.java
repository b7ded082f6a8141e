package com.renravel.sdk.snaptures;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.volley.VolleyError;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Mobiliback;
import com.renravel.sdk.networking.MbServerListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Helpers of the snaptures tests: seed pictures as the user's gallery/camera gives them, and snaptures on the stand-in. */
final class SnapturesTestSupport {

    private SnapturesTestSupport() {
    }

    /** A copy of a seed picture (standin/img/<name>.png on the classpath) in a file of its own. */
    static File seedFile(String name) throws Exception {
        File file = File.createTempFile(name, ".png");
        file.deleteOnExit();
        Files.copy(SnapturesTestSupport.class.getResourceAsStream("/standin/img/" + name + ".png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Picks a seed picture in the gallery the activity opened: a file Uri comes back. */
    static void pickFromGallery(Activity activity, String name) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(seedFile(name))));
    }

    /** Takes a "photo" (a seed picture) with the camera app the activity opened: it goes to the file behind EXTRA_OUTPUT. */
    static void takePhoto(Activity activity, String name) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStoreProvider.URI, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Files.copy(seedFile(name).toPath(), new File(MediaStoreProvider.scanned).toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /**
     * The device's media store, as far as Intent needs it to turn the camera's file Uri of an app of target SDK 23 into
     * a content Uri (MediaStore.scanFile). Register with Robolectric.setupContentProvider(.., MediaStore.AUTHORITY).
     */
    public static class MediaStoreProvider extends ContentProvider {
        static final Uri URI = Uri.parse("content://media/external/images/media/1");
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, URI);
            return out;
        }

        // Nothing else of the media store is used.
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Starts the activity the given one asked for, keeping its controller. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The (only) shown fragment of the activity's android.app FragmentManager of the given type. */
    static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + fragments);
    }

    /** Uploads a snapture of this app instance to the stand-in, through the app's own upload call. */
    static JSONObject uploadSnapture(String title, String link, String image) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeFile(seedFile(image).getPath());
        Snapture snapture = new Snapture();
        snapture.setTitle(title);
        snapture.setPrice("19.5");
        snapture.setUrl(link);
        snapture.setDescription("About " + title);
        snapture.setEmail("tester@example.com");
        snapture.setNickname("tester");
        snapture.setIrImage(bitmap);
        snapture.setDisplayImage(bitmap);
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        Mobiliback.uploadSnapture(snapture, null, new MbServerListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                reply.set(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError("upload failed");
            }
        });
        TestSupport.waitFor(() -> reply.get() != null);
        return reply.get();
    }
}
