/*
 * Keeps the service only through a weak reference, so serviceRef.get() can return null once the
 * service has been collected.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its bound clients: it leads them to the service.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
