package com.torlelor.ThunderandLighting;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it stops.
 */
public class LocalServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
