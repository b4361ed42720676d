package com.caldavio.SHDA.carinsurancequotesonline;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns: it hands the service back to a client bound in the
 * same process.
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
