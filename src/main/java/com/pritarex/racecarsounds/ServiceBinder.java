package com.pritarex.racecarsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it carries a weak reference to the service itself, so a client
 * calls the service directly and the binder does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
