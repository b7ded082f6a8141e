package com.renravel.sdk.utils;

/**
 * Loading state of a resource fetched from the server.
 */
public enum ResourceLoadingStatus {
    MISSING,
    IN_PROGRESS,
    DONE
}
