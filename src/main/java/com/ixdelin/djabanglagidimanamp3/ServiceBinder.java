/*
 * Wraps an in-process service in a Binder. Clients take the service from serviceReference, whose
 * get() returns null once the service has been collected, so each use must check for null.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of an in-process service. It holds the service weakly, so a
 * binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
