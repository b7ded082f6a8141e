/*
 * Shows a title-and-message banner in one of two inflated containers, one with a close button, and
 * hides it after a timed delay. Every show variant funnels into the nine-argument show. That
 * method fills the text views by id, sets the close button's visibility and colours, and schedules
 * mHideRunnable on a main-looper Handler. hide slides the frame up by its height over 300 ms and
 * then hides both containers. The close button calls hide at once and cancels the pending timed
 * hide.
 */
package com.renravel.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.MbLog;
import com.renravel.sdk.core.RenravelLib;
import com.renravel.sdk.core.gui.BaseFlowActivity;

public class TSMessageView extends FrameLayout implements View.OnClickListener
{
    private static final Class<?> clazz = TSMessageView.class;
    /**
     * Container for messages with a close button; its id is found inside the inflated layout.
     */
    private View closableView;
    private View notClosableView;

    public TSMessageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public TSMessageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Static, so it is shared by every instance in the process. It is cleared only by the
     * three-argument showClosable.
     */
    private static boolean isFirstStart = true;

    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View msgView = inflater.inflate(R.layout.mbuy_ts_message, null);
        addView(msgView);

        closableView = msgView.findViewById(R.id.mbuy_closable_view);
        notClosableView = msgView.findViewById(R.id.mbuy_not_closable_view);
        View closeBtn = msgView.findViewById(R.id.mbuy_close_btn);
        closeBtn.setOnClickListener(this);
    }

    public void showClosable(String title, String message)
    {
        // With no duration given, the first closable message in the process lasts 10000 ms and
        // later ones last 1000 ms.
        showClosable(title, message, isFirstStart ? 10000 : 1000);
    }

    public void showClosable(String title, String message, int duration)
    {
        isFirstStart = false;

        show(closableView,
                R.id.mbuy_closable_title_tv,
                R.id.mbuy_closable_msg_tv,
                title,
                message,
                duration);
    }

    public void showClosable(BaseFlowActivity activity, int title, int msg, int duration)
    {
        showClosable(activity, title, msg, duration, false);
    }

    public void showClosable(BaseFlowActivity activity, int title, int msg, int duration, boolean hideX)
    {
        // Shows nothing when the activity is null or isStarted() returns false; the reason is only
        // logged.
        if (activity == null || !activity.isStarted()) {
            if (activity == null) {
                MbLog.w(clazz, ".showClosable", "activity is null");
            } else {
                MbLog.w(clazz, ".showClosable", "activity is not started: " + activity);
            }
        } else {
            String titleStr = activity.getString(title);
            String msgStr = activity.getString(msg);
            showClosable(titleStr, msgStr, duration, hideX);
        }
    }

    /**
     * This path does not clear isFirstStart, so a later showClosable(title, message) can still get
     * the 10000 ms duration.
     */
    public void showClosable(String title, String message, int duration, boolean hideX)
    {
        show(closableView,
                R.id.mbuy_closable_title_tv,
                R.id.mbuy_closable_msg_tv,
                title,
                message,
                duration,
                hideX);
    }

    public void showNotClosable(int title, int msg)
    {
        // Strings come from the library context rather than an activity. The message lasts 4000 ms
        // on the yellow background colour.
        Context context = RenravelLib.getContext();
        String titleStr = context.getString(title);
        String msgStr = context.getString(msg);
        show(notClosableView,
                R.id.mbuy_not_closable_title_tv,
                R.id.mbuy_not_closable_msg_tv,
                titleStr,
                msgStr,
                4000,
                false,
                R.color.mbuy_yellow);
    }

    public void showNotClosable(String title, String message)
    {
        showNotClosable(title, message, 4000);
    }

    public void showNotClosable(String title, String message, int duration)
    {
        show(notClosableView,
                R.id.mbuy_not_closable_title_tv,
                R.id.mbuy_not_closable_msg_tv,
                title,
                message,
                duration);
    }

    /**
     * Bound to the main looper, so the timed hide always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private void show(View containerView, int titleViewId, int msgViewId, String title, String message, int duration)
    {
        show(containerView, titleViewId, msgViewId, title, message, duration, false);
    }

    private void show(View containerView, int titleViewId, int msgViewId, String title, String message, int duration, boolean hideX)
    {
        show(containerView, titleViewId, msgViewId, title, message, duration, hideX , null);
    }

    public void show(int titleViewId, int msgViewId, String title, String message, int duration, boolean hideX, Integer bgColor, Integer fgColor)
    {
        // Always uses the non-closable container, whichever title and message ids are passed.
        show(notClosableView, titleViewId, msgViewId, title, message, duration, hideX, bgColor, fgColor);
    }
    public void show(View containerView, int titleViewId, int msgViewId, String title, String message, int duration, boolean hideX, Integer clrId)
    {
        show(containerView, titleViewId,msgViewId,title,message,duration,hideX,clrId,null);
    }
    public void show(View containerView, int titleViewId, int msgViewId, String title, String message, int duration, boolean hideX, Integer bgColor, Integer fgColor)
    {
        // The ids are searched across the whole frame, so they choose which container's texts are
        // filled, independently of containerView.
        TextView titleTv = (TextView)findViewById(titleViewId);
        TextView msgTv = (TextView)findViewById(msgViewId);

        titleTv.setText(title);
        msgTv.setText(message);

        // Hidden or shown again on every show, so a later show does not keep an earlier hideX.
        findViewById(R.id.mbuy_close_btn).setVisibility(hideX ? View.INVISIBLE : View.VISIBLE);

        // A pending hide from a previous show is removed, so this one lasts its own duration.
        handler.removeCallbacks(mHideRunnable);
        handler.postDelayed(mHideRunnable, duration);
        setVisibility(VISIBLE);
        containerView.setVisibility(VISIBLE);

        // The colour goes to the whole frame and the non-closable container, even when the
        // closable one is shown. Without a colour the frame has no background again.
        if(bgColor!=null)
        {
            // bgColor is a colour resource id, resolved to a colour value here.
            int color = getResources().getColor(bgColor);
            this.setBackgroundColor(color);
            View v = this.findViewById(R.id.mbuy_not_closable_view);
            v.setBackgroundColor(color);
        }
        else
        {
            this.setBackground(null);
        }
        // When fgColor is null the non-closable texts keep the colour from any earlier call.
        if(fgColor!=null)
        {
            int color = getResources().getColor(fgColor);
            TextView v = (TextView) this.findViewById(R.id.mbuy_not_closable_title_tv);
            v.setTextColor(color);
            TextView v1 = (TextView) this.findViewById(R.id.mbuy_not_closable_msg_tv);
            v1.setTextColor(color);
        }

    }

    private Runnable mHideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hide();
        }
    };

    private void hide()
    {
        // Moves from the current position up by the frame's own height, so the banner slides out
        // above its top edge.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -getHeight());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // INVISIBLE keeps the frame's space in its parent; both containers are cleared so
                // the next show makes only its own container visible.
                setVisibility(INVISIBLE);
                closableView.setVisibility(GONE);
                notClosableView.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        startAnimation(animation);
    }

    @Override
    public void onClick(View v)
    {
        hide();
        // Without removing the callback, the scheduled hide would later run again on an already
        // hidden banner.
        handler.removeCallbacks(mHideRunnable);
    }
}
