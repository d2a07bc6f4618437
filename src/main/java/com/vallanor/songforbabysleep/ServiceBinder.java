/*
 * A generic Binder for local binding: onBind returns it, and the client casts it back and calls
 * getService to reach the service object in the same process.
 */
package com.vallanor.songforbabysleep;

import android.os.Binder;

/**
 * Handed to bound clients; it gives back the service that made it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
