/*
 * Shows an image loaded from a URL inside a frame with a progress overlay, and keeps decoded
 * bitmaps in a process-wide LRU cache. handleImageUrl resets the view, then either shows the
 * cached bitmap or starts a DownloadFileFromURL with this view as its delegate. The task reports
 * progress, completion or failure back here. Each report is checked against the current url or
 * task, so results of an older request are dropped. The finish callback runs when loading ends by
 * a cache hit, a decoded download or a failure of the current task.
 */
package com.renravel.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renravel.sdk.R;
import com.renravel.sdk.core.appconfig.AppConfig;
import com.renravel.sdk.utils.UiUtils;

public class AutoLoadImagePresenter extends FrameLayout implements DownloadDelegateInterface
{
    private ImageView imageView;
    /**
     * Shown with a percentage once progress reports arrive; the indeterminate bar is shown until
     * the first report.
     */
    private ProgressBar progressBarDeterminate;
    private ProgressBar progressBarInDeterminate;
    private TextView progressTv;
    private View progressHolderView;
    /**
     * The URL most recently requested, or null after showNoPictureMessage. Completions and
     * progress reports for any other URL are ignored.
     */
    private String url;
    /**
     * The running download, or null. downloadFail compares tasks by identity against this field.
     */
    private DownloadFileFromURL downloadFileTask;
    private OnFinishLoadingCallback onFinishLoadingCallback;

    public AutoLoadImagePresenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoLoadImagePresenter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Inflated with this frame as parent so the root gets FrameLayout layout params, then
        // added by hand because attachToRoot is false.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mbuy_auto_load_image_presenter, this, false);
        addView(view);
        progressHolderView = view.findViewById(R.id.mbuy_progress_holder_view);
        imageView = (ImageView)view.findViewById(R.id.mbuy_auto_load_image);
        progressBarDeterminate = (ProgressBar)view.findViewById(R.id.mbuy_progress_bar_determinate);
        progressBarInDeterminate = (ProgressBar)view.findViewById(R.id.mbuy_progress_bar_indeterminate);
        progressTv = (TextView) view.findViewById(R.id.mbuy_progress_tv);
        alreadyShown = false;
    }


    /**
     * The determinate bar replaces the spinner on the first report. The task sends 0 to 100, so 25
     * shows "25%".
     */
    @SuppressLint("SetTextI18n")
    private void setProgress(int progress)
    {
        progressBarInDeterminate.setVisibility(GONE);
        progressBarDeterminate.setVisibility(VISIBLE);
        progressBarDeterminate.setProgress(progress);
        progressTv.setText(progress + "%");
    }

    /**
     * Static and keyed by URL, so every instance in the process shares it. Sized in bytes, an
     * eighth of the heap; the least recently used bitmaps are dropped beyond that.
     */
    private static LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8))
    {
        // Counts a bitmap by its pixel bytes: 100x100 in ARGB_8888 is 40,000 bytes, so a 256 MB
        // heap's 32 MB cache holds about 838 of them.
        @Override
        protected int sizeOf(String url, Bitmap bitmap)
        {
            return bitmap.getByteCount();
        }
    };
    /**
     * Cache key for bitmaps passed to showImage without a URL. All such bitmaps share this one
     * entry, each replacing the last.
     */
    private static final String NO_URL = "NO_URL";
    private boolean alreadyShown = false;

    /**
     * Any running download is cancelled first, so at most one task per view is live. The view then
     * shows the loading state before choosing between the cache and a download.
     */
    public void handleImageUrl(String url)
    {
        this.url = url;
        stopTask();
        Bitmap bitmap = getBitmap(url);
        imageView.setImageDrawable(null);
        progressHolderView.setVisibility(VISIBLE);
        progressBarInDeterminate.setVisibility(VISIBLE);
        progressBarDeterminate.setVisibility(GONE);
        progressTv.setText("");
        // An empty or null url also takes the else branch: getBitmap returns null, the image is
        // cleared, the overlay is hidden and the finish callback still fires.
        if (bitmap == null && !TextUtils.isEmpty(url)) {
            downloadFileTask = new DownloadFileFromURL(this);
            downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            progressHolderView.setVisibility(INVISIBLE);
            imageView.setImageBitmap(bitmap);
            progressHolderView.setVisibility(GONE);

            // UiUtils.fade gets 500 and 100 only for the first cached image this view shows; later
            // ones pass 1 and 0. The flag is reset only when the view is constructed.
            if (alreadyShown) {
                UiUtils.fade(imageView, 1, true, 0);
            } else {
                UiUtils.fade(imageView, 500, true, 100);
                alreadyShown = true;
            }

            if (onFinishLoadingCallback != null) {
                onFinishLoadingCallback.onFinish();
            }
        }
    }

    @Override
    public void downloadComplete(final byte[] imageAsBytes, final int imageSize, final String downloadURLString)
    {
        // A result for a URL other than the current one is dropped, and the task field is left as
        // it is.
        if (downloadURLString.equals(url)) {
            downloadFileTask = null;
            // loadImage returns null when the bytes cannot be decoded. showImage then shows
            // nothing and caches nothing, and the finish callback still runs.
            Bitmap imageBitmap = loadImage(imageAsBytes, imageSize);
            showImage(imageBitmap, downloadURLString);
            if (onFinishLoadingCallback != null) {
                onFinishLoadingCallback.onFinish();
            }
        }
    }

    public void showImage(Bitmap image)
    {
        showImage(image, NO_URL);
    }

    /**
     * Caches the bitmap under the given key before showing it, so getBitmap and click callbacks
     * can find it later. A null image only clears the view.
     */
    public void showImage(Bitmap image, String downloadURLString)
    {
        if (image != null) {
            putBitmap(downloadURLString, image);
        }
        progressHolderView.setVisibility(GONE);
        imageView.setImageBitmap(image);
        UiUtils.fade(imageView, 500, true, 0);
    }

    @Override
    public boolean downloadProgress(final Integer progress, final String url)
    {
        // Returns true when this view's url is null or differs from the task's URL. The task then
        // stops reading and reports nothing more.
        boolean urlChanged = true;
        if (this.url != null && this.url.equals(url)) {
            setProgress(progress);
            urlChanged = false;
        }
        return urlChanged;
    }

    @Override
    public void downloadFail(DownloadFileFromURL task)
    {
        // A task cancelled by stopTask reports here too; only the current task ends the loading.
        if (task == downloadFileTask) {
            downloadFileTask = null;
            progressHolderView.setVisibility(GONE);
            if (onFinishLoadingCallback != null) {
                onFinishLoadingCallback.onFinish();
            }
        }
    }

    /**
     * Decodes only the first imageSize bytes, as ARGB_8888, which uses four bytes per pixel.
     */
    private Bitmap loadImage(byte[] imageAsBytes, int imageSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageSize, options);
    }

    public void stopTask()
    {
        // cancel(true) interrupts the download thread. The task's onCancelled runs later on the
        // main thread, when this field is already null, so downloadFail ignores it.
        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
            downloadFileTask = null;
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // A download still running when the view leaves its window is cancelled, and the finish
        // callback does not run for it.
        super.onDetachedFromWindow();
        stopTask();
    }

    public Bitmap getBitmap()
    {
        Bitmap result = getBitmap(url);
        return result;
    }

    public static Bitmap getBitmap(String url)
    {
        // The empty check keeps a null key away from LruCache.get, which throws on null.
        return TextUtils.isEmpty(url) ? null : mBitmaps.get(url);
    }

    private static void putBitmap(String url, Bitmap bitmap)
    {
        mBitmaps.put(url, bitmap);
    }

    public void showNoPictureMessage()
    {
        // Clearing url makes progress reports from a running download return true, which stops it,
        // and makes any completion be dropped.
        url = null;
        imageView.setAlpha(0);
        progressHolderView.setVisibility(VISIBLE);
        progressBarDeterminate.setVisibility(INVISIBLE);
        progressBarInDeterminate.setVisibility(INVISIBLE);
        progressTv.setText(AppConfig.mbText("mbuy_common_no_picture"));
    }

    public void setOnClickCallback(final OnClickCallback onClickCallback)
    {
        // A null callback leaves any existing click listener in place.
        if (onClickCallback != null) {
            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Looked up at click time: nothing is delivered while the image is still
                    // loading, after a failure, or for images cached under NO_URL.
                    Bitmap bitmap = getBitmap(url);
                    if (bitmap != null) {
                        onClickCallback.onClick(bitmap);
                    }
                }
            });
        }
    }

    public void configScaleType(ImageView.ScaleType scaleType)
    {
        ImageView imageView = (ImageView) findViewById(R.id.mbuy_auto_load_image);
        imageView.setScaleType(scaleType);
    }

    public void configLoadingIconSize(int sizeInDp)
    {
        View loadingIcon1 = findViewById(R.id.mbuy_progress_bar_indeterminate);
        View loadingIcon2 = findViewById(R.id.mbuy_progress_bar_determinate);
        configLoadingIconSize(loadingIcon1, sizeInDp);
        configLoadingIconSize(loadingIcon2, sizeInDp);
    }

    public void configLoadingIconSize(View view, int sizeInDp)
    {
        // The view must already have layout params; both progress bars get them from the inflated
        // layout. The dp value is converted to pixels for both width and height.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        int sizeInPx = (int) UiUtils.dpToPixels(sizeInDp);
        layoutParams.width = sizeInPx;
        layoutParams.height = sizeInPx;
        view.setLayoutParams(layoutParams);
    }

    public void setOnFinishLoadingCallback(OnFinishLoadingCallback onFinishLoadingCallback)
    {
        this.onFinishLoadingCallback = onFinishLoadingCallback;
    }

    public String getUrl() {
        return url;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Receives the bitmap cached for the current url when the view is clicked.
     */
    public interface OnClickCallback
    {
        void onClick(Bitmap bitmap);
    }

    /**
     * Called after a cached image is shown, after a download for the current url is decoded, or
     * after the current task fails.
     */
    public interface OnFinishLoadingCallback {
        void onFinish();
    }
}
