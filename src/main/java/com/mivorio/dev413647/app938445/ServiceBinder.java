/*
 * Holds the service only weakly, so a client keeping the binder does not keep the service alive;
 * reference.get() gives null once it is collected.
 */
package com.mivorio.dev413647.app938445;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service hands its bound clients: a weak reference to the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
