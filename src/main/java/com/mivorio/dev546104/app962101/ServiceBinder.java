/*
 * The service passes itself to the constructor and returns the binder from onBind. A bound client
 * reads serviceRef.get() and must handle null.
 */
package com.mivorio.dev546104.app962101;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<S extends Service> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
