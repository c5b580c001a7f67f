package com.mivorio.dev728034.app872487;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: gives the bound client the service itself.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
