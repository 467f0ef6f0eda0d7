package com.mivorio.dev546104.app962101;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service returns from onBind: its clients reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
