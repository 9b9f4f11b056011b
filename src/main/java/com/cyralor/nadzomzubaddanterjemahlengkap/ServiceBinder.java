package com.cyralor.nadzomzubaddanterjemahlengkap;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind. It hands the bound client the service itself.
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
