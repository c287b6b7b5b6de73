/*
 * Binder that lets bound clients reach the service that created it.
 */
package com.cylerio.radio.habibullahapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; they reach the service through serviceReference.get().
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // A weak reference does not keep the service alive, so clients must handle get() returning
        // null.
        serviceReference = new WeakReference<T>(service);
    }
}
