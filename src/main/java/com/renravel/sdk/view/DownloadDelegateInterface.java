/*
 * Receives a DownloadFileFromURL's reports on the main thread; returning true from
 * downloadProgress stops the download.
 */
package com.renravel.sdk.view;

public interface DownloadDelegateInterface
{
    void downloadComplete(byte[] imageAsBytes, int imageSize, String downloadURLString);
    boolean downloadProgress(Integer progress, String url);
    void downloadFail(DownloadFileFromURL task);
}
