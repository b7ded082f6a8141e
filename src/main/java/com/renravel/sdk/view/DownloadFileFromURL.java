/*
 * Downloads the body of one URL on an AsyncTask worker thread into a byte array and reports the
 * result to a DownloadDelegateInterface on the main thread. Progress percentages travel as strings
 * through publishProgress to onProgressUpdate. There they are passed to the delegate, whose return
 * value tells the loop to stop. The download ends through one of three paths: onPostExecute
 * reports completion or failure, it returns silently when the delegate asked to stop, or
 * onCancelled reports failure after cancel.
 */
package com.renravel.sdk.view;

import android.os.AsyncTask;

import com.renravel.sdk.core.MbLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Background Async Task to download file
 */
public class DownloadFileFromURL extends AsyncTask<String, String, String>
{
    private static final Class<?> clazz = DownloadFileFromURL.class;

    public enum DownloadStatus {
        DOWNLOAD_STATUS_UNKNOWN, DOWNLOAD_STATUS_DOWNLOADING, DOWNLOAD_STATUS_FAILED, DOWNLOAD_STATUS_SUCCESS
    }

    private DownloadDelegateInterface delegate;
    private String downloadUrl;
    private byte[] imageAsBytes;
    /**
     * onPostExecute checks only for FAILED; any other value there, including DOWNLOADING set by a
     * late progress report, counts as success.
     */
    private DownloadStatus status = DownloadStatus.DOWNLOAD_STATUS_UNKNOWN;
    private int totalImageSize;
    /**
     * Written on the main thread from the delegate's answer and read by the download loop. Once it
     * is true, the loop breaks and onPostExecute reports nothing.
     */
    private boolean urlChanged;

    public DownloadFileFromURL(DownloadDelegateInterface di)
    {
        delegate = di;
    }

    /**
     * Downloading file in background thread
     */
    @Override
    protected String doInBackground(String... downloadUrl)
    {
        try {
            // Only the first argument is used.
            URL url = new URL(downloadUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();

            // The delegate compares this string with its own URL in every progress and completion
            // report.
            this.downloadUrl = url.toString();
            MbLog.i(clazz, "doInBackground", "loading url: " + this.downloadUrl);
            // this will be useful so that you can show a typical 0-100% progress bar
            totalImageSize = connection.getContentLength();

            InputStream in = url.openStream();
            InputStream input = new BufferedInputStream(in, 8192);

            byte data[] = new byte[1024];

            // An unknown length (-1) ends the download here. The catch below logs it and sets
            // FAILED.
            if (totalImageSize < 0) {
                throw new NegativeArraySizeException("content length: " + totalImageSize);
            }
            // The initial capacity is capped at 8192, so a large declared length is not allocated
            // all at once; the buffer grows as chunks arrive.
            ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(Math.min(totalImageSize, 8192));
            int numberOfBytesRead = 0;
            int count;
            while ((count = input.read(data)) != -1) {

                if (urlChanged) { // check again if url conditions haven't
                    // changed - stop loading the image
                    break;
                }

                // The body must not exceed the declared length. With a declared length of 0, the
                // first chunk of 1 or more bytes throws here, which also keeps the division below
                // from ever dividing by zero.
                if (count > totalImageSize - numberOfBytesRead) {
                    throw new IOException("response longer than content length: " + totalImageSize);
                }

                // append the chunk to the image buffer
                imageBuffer.write(data, 0, count);

                numberOfBytesRead += count;

                // Percentage of the declared length read so far: with 4096 declared and 1024 read,
                // 1024*100/4096 sends "25".
                publishProgress("" + (int) ((numberOfBytesRead * 100) / totalImageSize));
            }

            input.close();

            imageAsBytes = imageBuffer.toByteArray();
            // From here totalImageSize holds the number of bytes actually read, which is what the
            // delegate decodes.
            totalImageSize = imageAsBytes.length;

            status = DownloadStatus.DOWNLOAD_STATUS_SUCCESS;

            // The result is always null; the outcome is carried by status and the fields.
            return null;
        } catch (InterruptedIOException | NegativeArraySizeException e) {
            //We were in the process of downloading an image while leaving the page
            MbLog.w(clazz, "doInBackground", "Exception occurred. probably because we stopped this task. " +
                    "Did you move quickly between images?" + e);
            status = DownloadStatus.DOWNLOAD_STATUS_FAILED;
        } catch (Exception e) {
            MbLog.e(clazz, "doInBackground", "Exception occurred. url: " + downloadUrl[0], e);

            status = DownloadStatus.DOWNLOAD_STATUS_FAILED;
        }
        return null;
    }

    /**
     * Updating progress bar
     */
    @Override
    protected void onProgressUpdate(String... progress)
    {
        status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;

        // The percentage is parsed back to a number because the progress type of this AsyncTask is
        // String.
        Integer prog = Integer.parseInt(progress[0]);

        urlChanged = delegate.downloadProgress(prog, downloadUrl);
    }

    @Override
    protected void onCancelled(String s)
    {
        super.onCancelled(s);
        MbLog.w(clazz, "onCancelled", "result: " + s);
        // AsyncTask calls this instead of onPostExecute for a cancelled task, so a cancelled
        // download is reported as a failure; the delegate decides whether it still matters.
        delegate.downloadFail(this);
        status = DownloadStatus.DOWNLOAD_STATUS_FAILED;
    }

    /**
     * After completing background task, report the result to the delegate
     **/
    @Override
    protected void onPostExecute(String fileUrl)
    {
        // The delegate asked to stop, so it gets neither a completion nor a failure.
        if (urlChanged) {
            return;
        }

        if (status == DownloadStatus.DOWNLOAD_STATUS_FAILED) {
            MbLog.w(clazz, "onPostExecute", "download failed. status: " + status + "  ,  fileUrl: " + fileUrl);
            delegate.downloadFail(this);
        } else {
            delegate.downloadComplete(imageAsBytes, totalImageSize, downloadUrl);
        }
    }
}
