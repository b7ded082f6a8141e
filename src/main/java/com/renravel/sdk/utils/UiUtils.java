/*
 * Static helpers for Android screens: enabling or disabling a whole view tree, showing a
 * two-button alert, leaving one activity for another, converting between dp and pixels, fade,
 * slide, expand and collapse animations, swapping fragments into one container, and checking text
 * fields. The overloads that take an activity and an id look the view up and pass it to the
 * View-based version, so each behavior is written once. dpToPixels, pxToDp and getScreenHeight
 * read resources from the context held by RenravelLib, and moveView by dp and
 * adjustDialogFragmentWidthToParent go through dpToPixels, so that library must hold a context
 * before any of them run. The animation helpers start their animation at once, and moveView
 * returns its Animator so the caller can cancel it.
 */
package com.renravel.sdk.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.IsStartedIf;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.gui.BaseActivity;

import java.io.Serializable;

public final class UiUtils {

	/**
	 * Passed to MbLog as the source class of every log line written here.
	 */
	private static final Class<?> clazz = UiUtils.class;

	public static final long THUMBNAIL_ANIM_DURATION = 500;
	
	public static final long ENLARGE_PHOTO_DURATION = 300;

	/**
	 * Starts at the content frame rather than the decor view, so the views from the activity's
	 * layout and their descendants are toggled.
	 */
	public static void setEnabledForAllActivitiesView(Activity activity, boolean enabled) {
		View viewRoot = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		UiUtils.setEnabledForAllActivitiesView(viewRoot, enabled);
	}

	// A helper for *setEnabledForAllActivitiesView*
	private static void setEnabledForAllActivitiesView(View view, boolean enabled) {
		// The parent is set before its children are visited. Disabling a ViewGroup does not
		// disable its children, which is why the method recurses through every level.
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
		    ViewGroup viewGroup = (ViewGroup) view;
		    for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
		        View child = viewGroup.getChildAt(idx);
		        UiUtils.setEnabledForAllActivitiesView(child, enabled);
		    }
		}
	}
	
	public static void showDialog(Context context, String title, String message, String okBtn, String cancelBtn, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnKeyListener onKeyListener) {

		// Because the dialog is not cancelable, back presses and outside touches do not dismiss
		// it, and the optional key listener is the only hook for key events. The OK text goes in
		// the neutral slot, not the positive one.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setNeutralButton(okBtn, okListener);
		builder.setNegativeButton(cancelBtn, cancelListener);
		if (onKeyListener != null) {
			builder.setOnKeyListener(onKeyListener);
		}
		builder.setTitle(title);
		builder.setMessage(message);
		builder.show();
		
	}
	
	public static void finish(Activity activity) {
		activity.finish();
	}
	
	public static void moveToAnotherActivityAndFinish(BaseActivity activityToFinish, Class<? extends Activity> activityClassToStart) {
		// Defaults clear to false, so the existing task and back stack are kept.
		moveToAnotherActivityAndFinish(activityToFinish, activityClassToStart, false);
	}
	
	
	// activity to finish, activity to move to
	public static void moveToAnotherActivityAndFinish(BaseActivity activityToFinish, Class<? extends Activity> activityClassToStart, boolean clear) {
		moveToAnotherActivityAndFinish(activityToFinish, activityClassToStart, null, null, clear);
	}
	
	// activity to finish, activity to move to, a tag to keep, value of tag  
	public static void moveToAnotherActivityAndFinish(BaseActivity activityToFinish, Class<? extends Activity> activityClassToStart, String tag, Serializable value, boolean clear) {
		MbLog.i(clazz, "moveToAnotherActivityAndFinish", "moving from: " + activityToFinish.getClass().getSimpleName() + "  to: " + activityClassToStart);
		Intent i = new Intent(activityToFinish, activityClassToStart);
		// The extra is added only when both tag and value are non-null. If either is null, the
		// activity starts with no extras.
		if (tag != null && value != null) {
			i.putExtra(tag, value);
		}
		if (clear) {
			// Together these flags remove every activity already in the task, so the started
			// activity becomes the task's only entry.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		// If BaseActivity reports that it is not started, no new activity is launched, but the
		// current one is still finished.
		if (activityToFinish.isStarted()) {
			activityToFinish.startActivity(i);
		}
		UiUtils.finish(activityToFinish);
		
	}
	
	public static float dpToPixels(float valueInDp) {
		Context c = RenravelLib.getContext();
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// For example, at density 2, 10dp gives 20px. This needs RenravelLib to hold a context.
		float valueInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
		return valueInPixels;
	}

	public static float pxToDp(float pixels) {
		Context c = RenravelLib.getContext();
		Resources resources = c.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so the divisor is the scale factor. For example, at 480 dpi the
		// factor is 3 and 90px gives 30dp.
		float dp = pixels / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		return dp;
	}

	public static void fade(final Activity activity, final int viewId, final long durationInMillis, final boolean fadeIn, final long startOffset) {
		View view = activity.findViewById(viewId);
		fade(view, durationInMillis, fadeIn, startOffset);
	}
	
	public static void fade(final Activity activity, final int viewId, final long durationInMillis, final boolean fadeIn, final long startOffset, final boolean goneAtEndOfFadeOut) {
		View view = activity.findViewById(viewId);
		fade(view, durationInMillis, fadeIn, startOffset, goneAtEndOfFadeOut); 
	}
	
	public static void fade(final View view, final long durationInMillis, final boolean fadeIn, final long startOffset) {
		// Defaults to hiding the view with GONE when a fade-out ends.
		fade(view, durationInMillis, fadeIn, startOffset, true);
	}
	
	public static void fade(final View view, final long durationInMillis, final boolean fadeIn, final long startOffset, final boolean goneAtEndOfFadeOut) {
		AlphaAnimation animation = null;
		if (fadeIn) {
			animation = new AlphaAnimation(0f, 1f);
		} else {
			animation = new AlphaAnimation(1f, 0f);
		}
		animation.setDuration(durationInMillis);
		animation.setStartOffset(startOffset);
		
		// this is set to true, so device will not return to previous alpha when animation ended.
		// view will keep the alpha which was set in onAnimationEnd
		animation.setFillAfter(true);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// This runs for both directions. It resets the real alpha to 1 and shows the view,
				// so a view left at alpha 0 or GONE by an earlier fade-out becomes visible again.
				// The animation's own alpha then drives what is drawn.
				view.setAlpha(1f);
				// make sure is visible at the beginning.
				view.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (fadeIn) {
					view.setAlpha(1f);
					view.setVisibility(View.VISIBLE);
				} else {
					// The real alpha is set to 0 before clearAnimation drops the fill-after
					// transform, so the view stays invisible. When goneAtEndOfFadeOut is false, it
					// still takes its layout space.
					view.setAlpha(0f);
					if (goneAtEndOfFadeOut) {
						view.setVisibility(View.GONE);
					}
					view.clearAnimation();
				}				
			}
		});
		
		view.startAnimation(animation);
	}
	
	public enum AnimDirection {
		UP, DOWN, LEFT, RIGHT
	}
	
	// notice: different movement will effect different axis, where up/down moves Y, and left/right moves X.
	public static Animator moveView(final Activity activity, final int viewId, final AnimDirection direction, final long movingInDp, final int durationInMillis, final long startDelay) {
		// Up and down move Y, left and right move X. The dp distance is converted to pixels and
		// then added to or subtracted from the view's current position.
		View view = activity.findViewById(viewId);

		float startValue = 0f;
		// find the starting axis
		if (direction == AnimDirection.LEFT || direction == AnimDirection.RIGHT) {
			startValue = view.getX();
		} else {
			startValue = view.getY();
		}

		float movingInPixels = UiUtils.dpToPixels(movingInDp);
		float endValue = 0f;

		// find the end axis which is also the distance
		if (direction == AnimDirection.UP || direction == AnimDirection.LEFT) {
			// For example, with a view at x=100, LEFT by 20dp at density 2 gives 40px, so the
			// animation runs from 100 to 60.
			endValue = startValue - movingInPixels;
		} else {
			endValue = startValue + movingInPixels;
		}
		
		return moveView(activity, view, direction, startValue, endValue, durationInMillis, startDelay);
	}

	public static Animator moveView(final Activity activity, final int viewId, final AnimDirection direction, final float startValue, final float endValue, final int durationInMillis, final long startDelay) {
		View view = activity.findViewById(viewId);
		return moveView(activity, view, direction, startValue, endValue, durationInMillis, startDelay);
	}
	
	
	public static Animator moveView(final Activity activity, final View view, final AnimDirection direction, final float startValue, final float endValue, final int durationInMillis, final long startDelay) {
		// the animation doesn't require the info of whether X or Y axis is being changed, as it goes from value A to value B.
		// so we just define a value that changes from A to B, and according to the value we can define axis. we do this
		// later in the listener. 
		ValueAnimator animator = ValueAnimator.ofFloat(startValue, endValue);
		animator.setDuration(durationInMillis);
		animator.setStartDelay(startDelay);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The activity must implement IsStartedIf, or the cast fails on the first frame.
				// While the activity is not started, frames change nothing but the animator keeps
				// running.
				if (((IsStartedIf) activity).isStarted()) {
					float animatedValue = (Float)animation.getAnimatedValue();
					if (direction == AnimDirection.LEFT || direction == AnimDirection.RIGHT) {
						view.setX(animatedValue);					
					} else {
						view.setY(animatedValue);
					}
					// a must so change on screen will be updated.
					view.invalidate();
				}
			}
		});
		
	
		animator.start();
		return animator;
	}
	
	public static void setText(Activity activity, int controlId, int stringId) {
		TextView tv = (TextView) activity.findViewById(controlId);
		String value = activity.getString(stringId);
		UiUtils.setText(tv, value);
	}
	
	public static void setText(TextView tv, String value) {
		tv.setText(value);
	}
	
	public static void displayFragment(Activity activity, Fragment newFragment, boolean addToBackStack) {
		MbLog.i(clazz, "displayFragment", "start. activity: " +  activity.getClass().getSimpleName() + "  ,  fragment: " + newFragment.getClass().getSimpleName() + "  ,  addToBackStack: " + addToBackStack);
		FragmentManager fragmentManager = activity.getFragmentManager();				
		// The pop is queued before the replace, so the last back-stacked transaction is undone
		// first. Repeated calls with addToBackStack therefore replace that entry instead of
		// stacking new ones.
		fragmentManager.popBackStack();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The tag is the fragment's simple class name, so findFragmentByTag with that name finds
		// it. Two fragments of the same class share a tag.
		String tag = newFragment.getClass().getSimpleName();
		// The activity's layout must contain R.id.mbuy_content_container, or the commit has no
		// container to place the fragment in.
		ft.replace(R.id.mbuy_content_container, newFragment, tag);
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		ft.commit();
		
		MbLog.i(clazz, "displayFragment", "end");
	}

	// currently a no-op
	public static void switchToRtl(Activity activity) {
	}

	// currently a no-op
	public static void setupBackArrow(Activity activity) {
	}

	public static int getScreenHeight() {
		Context c = RenravelLib.getContext();
		Configuration configuration = c.getResources().getConfiguration();
		// screenHeightDp is in dp units, not pixels.
		int screenHeight = configuration.screenHeightDp;
		return screenHeight;
	}

	public static void expand(Activity activity, int layoutId) {
		View v = activity.findViewById(layoutId);
		expand(v);
	}

	public static void expand(final View v) {

		// The full height is measured before the layout height is forced down to 1.
		final int targetHeight = calcViewHeight(v);

		// The view is shrunk to 1px before it is made visible, so it appears nearly closed and
		// grows from there.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// When the animation ends, the layout height is left at the fixed pixel value
				// targetHeight, not at wrap_content.
				v.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		int durationMs = (int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density);
		a.setDuration(durationMs);

		v.startAnimation(a);
	}

	public static int calcViewHeight(View v) {
		// Measured at the parent's width with no height limit, as a match_parent width and
		// wrap_content height lay it out.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int calculatedHeight = v.getMeasuredHeight();
		return calculatedHeight;
	}

	public static void collapse(final View v) {
		// This uses the height from the last measure pass. A view that was never measured gives 0,
		// which makes both the height and the duration zero.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					// On the final frame the view is hidden instead of being sized to 0, and its
					// layout height keeps the last interpolated value. A later expand re-measures
					// it, so that value is not reused.
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}

	public static boolean hasHomeAndBackAsSoftKeys(Activity activity) {

		Display d = activity.getWindowManager().getDefaultDisplay();

		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		d.getRealMetrics(realDisplayMetrics);

		int realHeight = realDisplayMetrics.heightPixels;
		int realWidth = realDisplayMetrics.widthPixels;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		d.getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		// The real metrics give the full panel, while getMetrics gives the area the app can use.
		// For example, real 1080x1920 against usable 1080x1794 returns true.
		return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
	}
	
	public static void adjustDialogFragmentWidthToParent(DialogFragment dialogFragment, int widthInDp) {
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// getDialog returns null until the fragment has created its dialog, so calls made before
		// then only log a warning.
		Dialog dialog = dialogFragment.getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();
			if (window != null) {
				WindowManager.LayoutParams parentLayoutParams = window.getAttributes();
				// The current attributes are copied so that only the width changes. For example,
				// 300dp at density 2 sets 600px.
				lp.copyFrom(parentLayoutParams);
				lp.width = (int) UiUtils.dpToPixels(widthInDp);
				window.setAttributes(lp);
			}
			
		} else {
			MbLog.w(clazz, "adjustDialogFragmentWidthToParent", "dialog is null. dialogFragment: " + dialogFragment.getClass().getSimpleName());
		}
	}

	public static boolean isEditTextFilled(Activity activity, int editTextId) {
		// The id must belong to a TextView or a subclass such as EditText, or the cast throws.
		TextView tv = (TextView) activity.findViewById(editTextId);
		return isEditTextFilled(tv);
	}

	public static boolean isEditTextFilled(View parent, int editTextId) {
		TextView tv = (TextView) parent.findViewById(editTextId);
		return isEditTextFilled(tv);
	}

	// filled means the text is not empty and not only white spaces
	public static boolean isEditTextFilled(TextView tv) {
		boolean filled = true;
		CharSequence text = tv.getText();
		if (text == null || text.length() == 0) {
			filled = false;
		} else {
			String check = text.toString();
			// trim removes leading and trailing characters up to space, which covers tabs and
			// newlines. So "  \n" counts as not filled, while " a " counts as filled.
			if (TextUtils.isEmpty(check.trim())) {
				filled = false;
			}
		}

		return filled;
	}

}
