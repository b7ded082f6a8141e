/*
 * Unchecked exception for fatal SDK errors; its four constructors only forward the message and/or
 * cause to RuntimeException, so callers need not declare it.
 */
package com.renravel.sdk.core;

/**
 * Runtime exception for fatal Renravel SDK errors.
 */
public class MbException extends RuntimeException {

    public MbException() {
        super();
    }

    public MbException(String detailMessage) {
        super(detailMessage);
    }

    public MbException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public MbException(Throwable throwable) {
        super(throwable);
    }
}
