/*
 * Tests SnapturesActivity, the list of this app instance's snaptures. It covers opening the list
 * from the drawer, tapping a row to open SnaptureViewActivity, and swiping a row left so that a
 * tap removes it. Touches are built by hand with touch() and dispatched to the RecyclerView at a
 * row's vertical centre. The main looper is run with runFor() so the row's slide animation can
 * finish. Removal is checked both in the adapter's item count and on the server.
 */
package com.renravel.sdk.snaptures;

import static com.renravel.sdk.snaptures.SnapturesTestSupport.next;
import static com.renravel.sdk.snaptures.SnapturesTestSupport.uploadSnapture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.TestSupport;
import com.renravel.sdk.common.Renravel;
import com.renravel.sdk.model.ConsumerDataMgr;
import com.renravel.sdk.screens.initiation.MainActivity;
import com.renravel.sdk.view.AutoLoadImagePresenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SnapturesActivityTest {

    @Before
    public void setUp() {
        TestSupport.server();
        TestSupport.grantPermissions();
        Renravel.generateNewAppInstanceIdentifier(); // a fresh app instance: the stand-in keeps earlier tests' snaptures
        TestSupport.behindKeyCheck();
        TestSupport.waitFor(ConsumerDataMgr::isConsumerWasLoaded);
    }

    @Test
    public void drawerListsMySnapturesTapOpensOneAndRemoveDeletesIt() throws Exception {
        JSONObject mug = uploadSnapture("Red mug", "http://example.com/mug", "p101");
        JSONObject vase = uploadSnapture("Green vase", null, "p102");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.mbuy_menu_item_snaptures).performClick();
        SnapturesActivity list = next(main, SnapturesActivity.class).get();
        // There are two rows in upload order, and both counters of a new snapture start at 0.
        RecyclerView rv = waitForRows(list, 2);
        assertEquals("Red mug", text(rv.getChildAt(0), R.id.mbuy_snapture_title));
        assertEquals("0", text(rv.getChildAt(0), R.id.mbuy_snapture_snaps_value));
        assertEquals("0", text(rv.getChildAt(0), R.id.mbuy_snapture_clicks_value));
        AutoLoadImagePresenter image = rv.getChildAt(0).findViewById(R.id.mbuy_snapture_presenter);
        TestSupport.waitFor(() -> image.getBitmap() != null);

        // A tap at x 50 on a closed row opens that snapture.
        tap(rv, rv.getChildAt(0), 50);
        SnaptureViewActivity view = next(list, SnaptureViewActivity.class).get();
        assertEquals("Red mug", text(view.getWindow().getDecorView(), R.id.mbuy_snapture_title));

        View row = rv.getChildAt(1);
        // After the 150 px drag the content stays open at least 100 px to the left, and a tap at x
        // 300 on the open row removes that snapture while the mug is kept.
        swipeLeft(rv, row);
        assertTrue(row.findViewById(R.id.mbuy_snapture_item_content).getX() <= -100);
        tap(rv, row, 300);
        assertEquals(1, rv.getAdapter().getItemCount());
        StandInServer server = TestSupport.server();
        // The adapter drops the row at once; the server delete is polled for until product(id)
        // turns null.
        TestSupport.waitFor(() -> server.product(vase.getInt("id")) == null);
        assertNotNull(server.product(mug.getInt("id")));
    }

    @Test
    public void scrolledListTapAndRemoveActOnTheRowUnderTheFinger() throws Exception {
        List<JSONObject> snaptures = new ArrayList<>();
        for (int i = 1; i <= 6; i++) {
            // The seed names cycle by i % 4, so i = 1 to 6 gives p102, p103, p104, p101, p102,
            // p103.
            snaptures.add(uploadSnapture("Item " + i, null, "p10" + (1 + i % 4)));
        }
        SnapturesActivity list = Robolectric.buildActivity(SnapturesActivity.class).setup().get();
        RecyclerView rv = waitForRows(list, 6);
        // Scrolls down 1000 px so the last attached child is Item 6. Tap and remove are then
        // checked to act on the row under the finger, whatever its child index.
        rv.scrollBy(0, 1000);
        View last = rv.getChildAt(rv.getChildCount() - 1);
        assertEquals("Item 6", text(last, R.id.mbuy_snapture_title));
        assertTrue(rv.indexOfChild(last) != 5); // the attached rows no longer start at the first snapture

        tap(rv, last, 50);
        SnaptureViewActivity view = next(list, SnaptureViewActivity.class).get();
        assertEquals("Item 6", text(view.getWindow().getDecorView(), R.id.mbuy_snapture_title));

        swipeLeft(rv, last);
        tap(rv, last, 300);
        StandInServer server = TestSupport.server();
        // Only Item 6 is deleted on the server: the five others remain and the adapter holds 5.
        TestSupport.waitFor(() -> server.product(snaptures.get(5).getInt("id")) == null);
        for (int i = 0; i < 5; i++) {
            assertNotNull(server.product(snaptures.get(i).getInt("id")));
        }
        assertEquals(5, rv.getAdapter().getItemCount());
    }

    @Test
    public void rowDraggedPartlyOpenClosesBackOnRelease() throws Exception {
        uploadSnapture("Red mug", null, "p101");
        SnapturesActivity list = Robolectric.buildActivity(SnapturesActivity.class).setup().get();
        RecyclerView rv = waitForRows(list, 1);
        View row = rv.getChildAt(0);
        long time = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, 300, row, time, time);
        // A 60 px drag moves the content to x = -60. Releasing below the threshold brings it back
        // to 0 within the 500 ms of runFor.
        touch(rv, MotionEvent.ACTION_MOVE, 240, row, time, time + 500); // 60 px open, under the 100 px threshold
        assertEquals(-60, row.findViewById(R.id.mbuy_snapture_item_content).getX(), 0);
        touch(rv, MotionEvent.ACTION_UP, 240, row, time, time + 1000);
        runFor(500);
        assertEquals(0, row.findViewById(R.id.mbuy_snapture_item_content).getX(), 0);
    }

    /**
     * Waits until the adapter is set and at least one row is attached, then compares the adapter's
     * item count, not the number of attached rows, with count.
     */
    private static RecyclerView waitForRows(SnapturesActivity list, int count) {
        RecyclerView rv = list.findViewById(R.id.mbuy_snaptures);
        TestSupport.waitFor(() -> rv.getAdapter() != null && rv.getChildCount() > 0);
        assertEquals(count, rv.getAdapter().getItemCount());
        return rv;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(RecyclerView rv, int action, float x, View row, long downTime, long eventTime) {
        // y is the row's vertical centre in RecyclerView coordinates, e.g. top 0 and height 120
        // give y = 60. The fixed downTime ties moves and up to one gesture, and recycle returns
        // the event to the pool.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, row.getTop() + row.getHeight() / 2f, 0);
        rv.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(RecyclerView rv, View row, float x) {
        long time = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, x, row, time, time);
        // Up comes at the same x 50 ms after down, with no move in between, and runFor then runs
        // what the tap posted.
        touch(rv, MotionEvent.ACTION_UP, x, row, time, time + 50);
        runFor(500);
    }

    /**
     * Runs the main looper as a device does, where time passes while tasks run: a row's animation re-posts its steps
     * until its time is up, so idling a stopped clock would never end.
     */
    private static void runFor(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each pass runs at most one pending task and then sleeps 1 ms. The loop ends when uptime
        // reaches the start time plus millis.
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            if (!looper.isIdle()) {
                looper.runOneTask();
            }
            SystemClock.sleep(1);
        }
    }

    /** Drags the row 150 px to the left, slowly (no fling). */
    private static void swipeLeft(RecyclerView rv, View row) {
        long time = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, 300, row, time, time);
        for (int step = 1; step <= 3; step++) {
            // Moves to x 250, 200 and 150, 50 px every 500 ms, keeping the speed far below a
            // fling, and up comes at x 150 at 2000 ms.
            touch(rv, MotionEvent.ACTION_MOVE, 300 - 50 * step, row, time, time + 500 * step);
        }
        touch(rv, MotionEvent.ACTION_UP, 150, row, time, time + 2000);
        runFor(500);
    }
}
