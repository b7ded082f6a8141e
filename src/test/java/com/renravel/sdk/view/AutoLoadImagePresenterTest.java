/*
 * Checks two behaviours of AutoLoadImagePresenter. First, a failed download ends the loading
 * exactly once, on the main thread, and hides the progress view. This must hold both for a URL the
 * test server has no image for and for a 200 answer whose three-byte body is not an image. Second,
 * its shared bitmap cache drops the oldest URLs before the summed bitmap size passes the heap
 * limit. load() wires the finish callback, starts the download and collects the finishes.
 */
package com.renravel.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoLoadImagePresenterTest {

    /** Loads the URL and returns, per finish callback, whether it ran on the main thread. */
    private static List<Boolean> load(AutoLoadImagePresenter presenter, String url) {
        List<Boolean> finishes = new ArrayList<>();
        // Each finish records whether it ran on the main looper, so the returned list both counts
        // the calls and tells on which thread each one ran.
        presenter.setOnFinishLoadingCallback(() -> finishes.add(Looper.myLooper() == Looper.getMainLooper()));
        presenter.handleImageUrl(url);
        // Waiting for the first finish and then idling 100 ms more gives a second, unwanted finish
        // time to land in the list before it is returned.
        TestSupport.waitFor(() -> !finishes.isEmpty());
        TestSupport.idleFor(100);
        return finishes;
    }

    @Test
    public void failedDownloadsEndTheLoadingOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoLoadImagePresenter presenter = new AutoLoadImagePresenter(activity, null);
        View progress = presenter.findViewById(R.id.mbuy_progress_holder_view);

        List<Boolean> finishes = load(presenter, TestSupport.server().url() + "img/none.png");
        assertEquals(Collections.singletonList(true), finishes);
        assertEquals(View.GONE, progress.getVisibility());

        HttpServer chunked = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        chunked.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked, with no Content-Length.
            // The three bytes that follow do not decode as an image.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[]{1, 2, 3});
            }
        });
        chunked.start();
        try {
            finishes = load(presenter, "http://localhost:" + chunked.getAddress().getPort() + "/a.png");
        } finally {
            // The finally block stops the server at once even when load throws, so no server
            // outlives the test.
            chunked.stop(0);
        }
        assertEquals(Collections.singletonList(true), finishes);
        assertEquals(View.GONE, progress.getVisibility());
        // The broken body must leave the image view without a drawable.
        assertNull(presenter.getImageView().getDrawable());
    }

    @Test
    public void sharedBitmapsAreDroppedBeforeMemoryRunsOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoLoadImagePresenter presenter = new AutoLoadImagePresenter(activity, null);
        Bitmap image = Bitmap.createBitmap(2048, 2048, Bitmap.Config.ARGB_8888);
        int shown = 0;
        // Shows a 2048 x 2048 ARGB_8888 image, 2048 * 2048 * 4 = 16,777,216 bytes by getByteCount,
        // under a new URL each turn until the summed size passes maxMemory. The same bitmap object
        // is passed every time, so real memory use stays flat while the counted total grows.
        for (long bytes = 0; bytes <= Runtime.getRuntime().maxMemory(); bytes += image.getByteCount()) {
            presenter.showImage(image, "http://images.example/" + shown++);
        }
        // The first URL must have been dropped, while the last one still maps to the very same
        // bitmap object, not a copy.
        assertNull(AutoLoadImagePresenter.getBitmap("http://images.example/0"));
        assertTrue(AutoLoadImagePresenter.getBitmap("http://images.example/" + (shown - 1)) == image);
    }
}
