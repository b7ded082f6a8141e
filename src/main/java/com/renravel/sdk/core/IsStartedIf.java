/*
 * Contract for objects that can report whether they have started.
 */
package com.renravel.sdk.core;

public interface IsStartedIf {

    public boolean isStarted();

}
