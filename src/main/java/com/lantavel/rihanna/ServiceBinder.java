package com.lantavel.rihanna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. Clients read the service with serviceRef.get();
 * the reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 *
 * @param <T> The service type.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
