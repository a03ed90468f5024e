/*
 * Gives bound clients a path back to a local service object. serviceRef.get() returns null once
 * the service object has been collected, so callers have to check the result before using it.
 */
package com.welletec.biblia.nvi.emportugues;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Bound screens cast the IBinder to this class
 * and take the service from serviceRef; the reference is weak, so a held binder does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
