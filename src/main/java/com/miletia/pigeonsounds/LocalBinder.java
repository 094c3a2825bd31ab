/*
 * Hands a client the service object itself, so calls through the binder are direct method calls
 * within the same process.
 */
package com.miletia.pigeonsounds;

import android.os.Binder;

/**
 * The Binder a bound service returns to clients in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
