/*
 * The binder holds the service only weakly, so clients must expect get() to return null once the
 * service is collected.
 */
package com.mivorio.dev794332.app1024400;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services; clients read the service through the weak
 * reference.
 */
class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
