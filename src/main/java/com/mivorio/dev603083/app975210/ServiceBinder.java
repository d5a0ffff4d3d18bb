/*
 * Wraps a service in a Binder so that a client bound in the same process can reach it through
 * service.get().
 */
package com.mivorio.dev603083.app975210;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so get() may return null once
 * the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
