/*
 * Lets the user drag the content view of a row in the RecyclerView (fetched from parentActivity)
 * horizontally between -350 and 0, animates it on fling or release, and sends taps to the remove
 * or select handler of SnapturesActivity. onTouch moves the row itself and then passes every event
 * to gDetector, which calls back onDown, onFling and onSingleTapUp. lastTouchedItem is the view
 * that onFling and onTouch hand to onAnimateMove. onAnimateMove stores the timing fields that
 * onAnimateStep reads as it reposts itself on a Handler until the duration has passed.
 */
package com.renravel.sdk.snaptures;

import android.graphics.Matrix;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.renravel.sdk.R;
import com.renravel.sdk.core.gui.BaseActivity;

class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * onFling skips a fling only when vertical travel is at most this many pixels and horizontal
     * speed is also under SWIPE_THRESHOLD_VELOCITY.
     */
    static final int SWIPE_MAX_OFF_PATH = 250;
    static final int SWIPE_THRESHOLD_VELOCITY = 200;
    GestureDetector gDetector;
    private BaseActivity parentActivity;
    /**
     * Stamped by onDown and read by onSingleTapUp to measure how long the press lasted.
     */
    private Long lastOnDownTime;
    private Matrix animateStart;
    private Interpolator animateInterpolator;
    private float totalAnimDx;
    private long startTime;
    private long endTime;
    private int lastTouchX;
    private Matrix translate = new Matrix();
    /**
     * On release, a row dragged less than this far left (x above -100) is animated back to 0.
     */
    static final int CLOSE_BACK_THRESHOLD = 100;
    /**
     * Shared with onAnimateMove, which always animates this view rather than taking one as an
     * argument.
     */
    private View lastTouchedItem;
    private VelocityTracker mVelocityTracker;

    public SwipeGestureListener(BaseActivity parentActivity) {
        this(parentActivity, null);
    }

    /**
     * With no detector given, one is built that reports back to this listener, so onTouch's
     * forwarding reaches onDown, onFling and onSingleTapUp.
     */
    public SwipeGestureListener(BaseActivity parentActivity, GestureDetector gDetector) {
        if (gDetector == null)
            gDetector = new GestureDetector(parentActivity, this);

        this.parentActivity = parentActivity;
        this.gDetector = gDetector;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        lastOnDownTime = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		RecyclerView snapturesRv = (RecyclerView) parentActivity.getViewById(R.id.mbuy_snaptures);
        if (e1 != null && e2 != null) {
			int e1X = Math.round(e1.getX());
			int e1Y = Math.round(e1.getY());

            View snaptureItem = snapturesRv.findChildViewUnder(e1X, e1Y);
            if (snaptureItem != null) {
                lastTouchedItem = snaptureItem.findViewById(R.id.mbuy_snapture_item_content);
                // The fling is skipped only when both tests pass; a fast horizontal fling or a
                // large vertical drift still animates.
                if (Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH && Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY) {
                    return false;
                }
                float factor = 0.4f;
                // The travel is a fifth of the velocity, run over 400 ms; for example, -1000 px/s
                // gives dx -200, which onAnimateStep slides left, while +1000 gives dx 200, which
                // it clamps so the row closes to 0.
                float totalDx = (factor * velocityX / 2);
                onAnimateMove(totalDx, (long) (1000 * factor));
            }
        }

		return super.onFling(e1, e2, velocityX, velocityY);
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getActionMasked();
        final int currentTouchX = (int) event.getX();
        // The delta is measured against the previous event seen by this listener, since lastTouchX
        // is updated on every call before any row lookup.
        final int deltaX = currentTouchX - lastTouchX;
        lastTouchX = currentTouchX;
		RecyclerView snapturesRv = (RecyclerView) parentActivity.getViewById(R.id.mbuy_snaptures);

        int e1X = Math.round(event.getX());
        int e1Y = Math.round(event.getY());

        View snaptureItem = snapturesRv.findChildViewUnder(e1X, e1Y);
        if (snaptureItem != null) {
            View view = snaptureItem.findViewById(R.id.mbuy_snapture_item_content);
            // One tracker per gesture: obtained here when none is held, recycled on up or cancel.
            if (mVelocityTracker == null)
                mVelocityTracker = VelocityTracker.obtain();
            float x = view.getX();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Reset the velocity tracker back to its initial state.
				if (mVelocityTracker == null) {
					mVelocityTracker = VelocityTracker.obtain();

				} else {
					mVelocityTracker.clear();
				}
				mVelocityTracker.addMovement(event);
				break;

			case MotionEvent.ACTION_MOVE: {
				mVelocityTracker.addMovement(event);

				mVelocityTracker.computeCurrentVelocity(1000);
                if (deltaX < 15 || deltaX > 15) {
                    float newX = x + deltaX;
                    // The drag is applied only when it keeps the row inside the open range of -350
                    // to 0; a step that would leave the range is dropped, so the row is not moved
                    // to the edge.
                    if ((newX <= 0) && (newX >= -350))
                        view.setX(newX);
                }
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.recycle();
				mVelocityTracker = null;
                // Example: a row released at x = -60 is not past -100, so it is animated with dx
                // 100 over 300 ms, which onAnimateStep clamps to 0 to close it; a row at -200
                // stays open.
                if (x > -CLOSE_BACK_THRESHOLD) {
                    lastTouchedItem = view;
                    onAnimateMove(CLOSE_BACK_THRESHOLD, 300);
                }
				break;
			}
		}
        // Every event reaches the detector, even when no row is under the finger, so flings and
        // taps are still reported.
        return gDetector.onTouchEvent(event); // standard listeners
    }

	@Override
    public boolean onSingleTapUp(MotionEvent e1) {
        // onDown is called by the detector before any single tap, so lastOnDownTime is set by
        // then.
        long eventDownToUpInterval = System.currentTimeMillis() - lastOnDownTime;
        // only presses shorter than 350ms count as taps
        if (eventDownToUpInterval < 350) {
            int e1X = Math.round(e1.getX());
            int e1Y = Math.round(e1.getY());
			RecyclerView snapturesRv = (RecyclerView) parentActivity.getViewById(R.id.mbuy_snaptures);
            View snaptureItem = snapturesRv.findChildViewUnder(e1X, e1Y);

            if (snaptureItem != null) {
                View removeIcon = snaptureItem.findViewById(R.id.mbuy_remove_icon);
                View snaptureNameTv = snaptureItem.findViewById(R.id.mbuy_snapture_item_content);

                boolean isThisTheRemoveIconView = isPointInsideViewItem(e1X, removeIcon);
                boolean isThisTheSnaptureView = isPointInsideViewItem(e1X, snaptureNameTv);

                // The remove action fires only when x falls inside the icon's span and outside the
                // content's span; for example, while the content covers the icon, a tap there
                // selects the row.
                if (isThisTheRemoveIconView && !isThisTheSnaptureView) {
                    // The row's adapter position, not its index among the attached children.
                    int itemPosition = snapturesRv.getChildAdapterPosition(snaptureItem);
					((SnapturesActivity) parentActivity).onRemoveItemClickHandler(itemPosition);
                } else {
                    // item selected
					((SnapturesActivity) parentActivity).onItemClickHandler(snaptureItem);
                }
            }
        }

        return false;
    }

    /**
     * Tests only the horizontal axis, with bounds that exclude both edges: width comes from right
     * minus left, and the start comes from the on-screen location, so a view at screen x 600 with
     * width 120 matches 600 < x < 720.
     */
    public boolean isPointInsideViewItem(float x, View view) {

        int left =  view.getLeft();
        int right = view.getRight();
        int deltaX = right - left;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int viewStartX = location[0];
        int viewEndX = viewStartX + deltaX;
        boolean result = x > viewStartX && x < viewEndX;

        return result;
    }

    /**
     * Animate the last touched view by "dx" over "duration" milliseconds
     */
    public void onAnimateMove(float dx, long duration) {
        View view = lastTouchedItem;
        // Every call overwrites the shared timing fields, so any step chain still posted from an
        // earlier call also follows the new timing.
        animateStart = new Matrix(translate); //start from current matrix!
        animateInterpolator = new OvershootInterpolator();
        startTime = SystemClock.elapsedRealtime();
        endTime = startTime + duration;
        totalAnimDx = dx;

        // A positive dx means closing: onAnimateStep then sets x every frame, while a negative dx
        // only ever moves the view further left.
        final boolean direction = dx > 0;

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onAnimateStep(view, direction);
            }
        });
    }

    private void onAnimateStep(View view, boolean direction) {
        long curTime = SystemClock.elapsedRealtime();
        // Elapsed fraction of the duration; OvershootInterpolator can map it above 1 near the end,
        // which is why curDx is clamped below.
        float percentTime = (float) (curTime - startTime)
                / (float) (endTime - startTime);
        float percentDistance = animateInterpolator
                .getInterpolation(percentTime);
        float curDx = percentDistance * totalAnimDx;
        translate.set(animateStart);

        // Limits the offset to the draggable range 0 to -350, the same range onTouch allows.
        if (curDx > 0) {
            curDx = 0;
        } if (curDx < -350) {
            curDx = -350;
        }

        if (view != null) {
            float beforeAnimX = view.getX();
            if (direction) {
                view.setX((int)curDx);
            } else {
                if (beforeAnimX > curDx)
					view.setX((int) curDx);
            }
        }

        // Reposts a step until the whole duration has passed, then invalidates the view once so it
        // redraws.
        if (percentTime < 1.0f) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onAnimateStep(view, direction);
                }
            });
        }
        else{
            if (view != null)
                view.invalidate();
        }
    }
}
