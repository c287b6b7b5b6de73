/*
 * Hands out increasing request codes starting at 1000.
 */
package com.cylerio.radio.habibullahapp;

// Request codes for PendingIntents, unique within the process.
public final class RequestCodes {
    private static int counter = 1000;

    /**
     * Synchronized so concurrent callers never get the same code.
     */
    static synchronized int next() {
        return counter++;
    }
}
