package com.ralronia.alkahefeslam1;

import android.os.Binder;

/**
 * The binder a service hands to its bound callers, through which they reach the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Works only for callers in the same process, since it hands back the service object itself.
     */
    public T getService() {
        return service;
    }
}
