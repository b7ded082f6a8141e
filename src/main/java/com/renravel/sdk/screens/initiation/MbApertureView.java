/*
 * Draws a full-view tinted overlay with a transparent rectangle cut out of its center. An animator
 * can also move a white, shadowed line up and down inside that rectangle. The rectangle is the
 * view's center point widened by the static FACTOR_X, FACTOR_UP and FACTOR_DOWN values, which
 * other code sets and resetFactors zeroes. onDraw computes the aperture edges and
 * startScanLineAnimation reads apertureTop from them, so a draw pass must happen before the
 * animation starts. The animator, its on flag and the current line height are static and shared by
 * every instance, and starting or stopping acts only in SCAN recognition mode.
 */
package com.renravel.sdk.screens.initiation;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.animation.CycleInterpolator;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.thirdparties.CraftarMgr;

/**
 * Draw the scan window (aperture) surface - entire rest of the scaning mode is uniform color
 * 
 */
public class MbApertureView extends View {

    /**
     * Half the extra width added on each side of the center; all three factors are static, so a
     * value set for one instance moves the aperture of every instance.
     */
    public static float FACTOR_X = 0;
    public static float FACTOR_UP = 0;
    public static float FACTOR_DOWN = 0;
    public static final int SCAN_LINE_THICKNESS = 5;

    private final static Class<?> clazz = MbApertureView.class;

    private static ValueAnimator scanLineAnim;

    /**
     * Current top of the scan line in pixels, fed by the animator; it is null whenever the
     * animation is stopped.
     */
    private static Float scanLineHeight = null;

    private static boolean doScanLineAnim = false;

    private Paint eraser;
    private Paint scanLine;
    private int overlayColor;
    private Point screenSize;

    private float apertureLeft;
    private float apertureRight;
    private float apertureTop;
    private float apertureBottom;

    public MbApertureView(Context context) {
	super(context);
	init();
    }

    public MbApertureView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init();
    }

    public MbApertureView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init();
    }

    private void init() {
	MbLog.i(clazz, "init", "start");
	eraser = new Paint();
	// CLEAR mode zeroes the pixels it covers, so a rect drawn with this paint cuts a transparent
	// hole through the overlay color.
	eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	scanLine = new Paint(Paint.ANTI_ALIAS_FLAG);
	int color = Color.argb(0x80, 0x00, 0x00, 0x00);
	scanLine.setShadowLayer(15, 0, 0, color);
	scanLine.setColor(Color.WHITE);
	// Shadow layers on shapes other than text draw only under software rendering on many Android
	// versions, hence the software layer type.
	setLayerType(View.LAYER_TYPE_SOFTWARE, scanLine);
	overlayColor = getResources().getColor(R.color.mbuy_scan_overlay);
	screenSize = new Point();
	MbLog.i(clazz, "init", "end");
    }

    @Override
    protected void onDraw(Canvas canvas) {

	super.onDraw(canvas);

	extractScreenSizeIfNeeded();

	canvas.drawColor(overlayColor);

	// Integer halving gives a one-pixel box at the center, which the factors then grow outward;
	// e.g. a 1080x1920 screen yields left 539, right 540, top 959, bottom 960.
	apertureLeft = screenSize.x / 2 - 1;
	apertureRight = screenSize.x / 2;
	apertureTop = screenSize.y / 2 - 1;
	apertureBottom = screenSize.y / 2;
	canvas.drawRect(apertureLeft - FACTOR_X, apertureTop - FACTOR_UP, apertureRight + FACTOR_X, apertureBottom + FACTOR_DOWN, eraser);
	drawScanLine(canvas, apertureLeft, apertureRight);
    }

    private void drawScanLine(Canvas canvas, float apertureLeft, float apertureRight) {
	// When the animation is off, any animator is ended and the height cleared, so no line is drawn
	// on this frame.
	if (doScanLineAnim) {
	    canvas.drawRect(apertureLeft - FACTOR_X, scanLineHeight, apertureRight + FACTOR_X, scanLineHeight + SCAN_LINE_THICKNESS, scanLine);

	} else {
	    stopScanLineAnim();
	}

    }

    private void extractScreenSizeIfNeeded() {
	// screenSize is created in init, so the zero checks decide; the display is queried until it
	// reports a nonzero size, and if the context is not an Activity the size stays 0 and the box
	// sits at the top-left corner.
	if (screenSize == null || screenSize.x == 0 || screenSize.y == 0) {
	    Context context = getContext();
	    if (context instanceof Activity) {
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		display.getSize(screenSize);
	    }
	}
    }

    public void startScanLineAnimation() {

	if (CraftarMgr.recognitionMode == CraftarMgr.RecognitionMode.SCAN) {
	    final View overlayView = findViewById(R.id.mbuy_overlay);

	    // the line oscillates around the lower half of the transparent window
	    final float finish = apertureTop - FACTOR_UP + (FACTOR_UP + FACTOR_DOWN);
	    // finish reduces to apertureTop + FACTOR_DOWN, and start is the midpoint between finish
	    // and the aperture's top edge; with top 959, FACTOR_UP 300 and FACTOR_DOWN 300, finish is
	    // 1259 and start is 959.
	    final float start = (finish + (apertureTop - FACTOR_UP)) / 2;
	    MbApertureView.scanLineAnim = ValueAnimator.ofFloat(start, finish);
	    MbApertureView.scanLineAnim.setDuration(40000000);
	    // CycleInterpolator yields a sine from -1 to 1, so the value swings from start to finish
	    // and back down to start minus the same span (659 in the example); 10000 cycles over
	    // 40,000,000 ms give one full swing every 4 seconds.
	    MbApertureView.scanLineAnim.setInterpolator(new CycleInterpolator(10000));
	    scanLineAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
		    if (doScanLineAnim) {
			MbApertureView.setScanLineHeight((Float) animation.getAnimatedValue());
			overlayView.invalidate();
		    }
		}
	    });
	    doScanLineAnim = true;
	    MbApertureView.scanLineAnim.start();
	}

    }

    public static void stopScanLineAnim() {
	if (CraftarMgr.recognitionMode == CraftarMgr.RecognitionMode.SCAN) {
	    // The flag is cleared before end() because end() delivers one last update; with the flag
	    // already false the listener ignores that update and the height stays null.
	    doScanLineAnim = false;
	    MbApertureView.scanLineHeight = null;
	    if (MbApertureView.scanLineAnim != null) {
		MbApertureView.scanLineAnim.end();
	    }
	}
    }

    public static void resetFactors() {
	FACTOR_X = 0;
	FACTOR_UP = 0;
	FACTOR_DOWN = 0;
    }

    public static void setScanLineHeight(Float scanLineHeight) {
	MbApertureView.scanLineHeight = scanLineHeight;
    }

}
