/*
 * Clients read serviceRef and must expect null once the service has been collected.
 */
package com.lannedor.newalbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handing a bound client its service; the weak reference lets the service go.
 */
public class AudioServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
