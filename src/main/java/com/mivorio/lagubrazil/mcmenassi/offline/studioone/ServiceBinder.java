package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service hands to its clients; they reach the service through serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak so clients holding the binder don't keep the service alive; get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
