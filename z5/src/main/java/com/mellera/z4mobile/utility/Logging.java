package com.mellera.z4mobile.utility;

import android.util.Log;

/**
 * This is a simple class that abstracts the Android logging framework.
 *
 * In most of my usages, particularly during development, I needed a level of detail better than
 * I was currently able to log with the Log class without using general slow reflection methods. So
 * to cut down on code I've implemented a simple inline logger request.
 */
public final class Logging {
    /**
     * Logs an information message prepended with file and line number
     * @param message A description or result of the current operation
     */
    public static void logInformation(String message) {
        // Frame 3 is the caller: frame 0 is the VM stack call, 1 is Thread.getStackTrace, and 2 is
        // this method. Calling through another wrapper would tag the wrapper instead.
        StackTraceElement [] stackTrace = Thread.currentThread().getStackTrace();
        Log.i(stackTrace[3].getFileName() + "(" + stackTrace[3].getLineNumber() + "):" + stackTrace[3].getClass() + ":" + stackTrace[3].getMethodName(), message);
    }

    /**
     * Logs a warning prepended with file and line number
     * @param warning An error condition that is non-fatal
     */
    public static void logWarning(String warning) {
        // Same frame index rule as logInformation: this must be called directly from the code
        // being logged.
        StackTraceElement [] stackTrace = Thread.currentThread().getStackTrace();
        Log.w(stackTrace[3].getFileName() + "(" + stackTrace[3].getLineNumber() + "):" + stackTrace[3].getClass() + ":" + stackTrace[3].getMethodName(), warning);
    }

    /**
     * Logs an error prepended with file and line number
     * @param message An error condition that is fatal
     */
    public static void logError(String message) {
        // Same frame index rule: a helper calling logError would appear in the tag instead of its
        // caller.
        StackTraceElement [] stackTrace = Thread.currentThread().getStackTrace();
        Log.e(stackTrace[3].getFileName() + "(" + stackTrace[3].getLineNumber() + "):" + stackTrace[3].getClass() + ":" + stackTrace[3].getMethodName(), message);
    }
}
