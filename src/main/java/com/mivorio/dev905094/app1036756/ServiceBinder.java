/*
 * Lets a bound service hand itself to in-process clients through a weak reference.
 */
package com.mivorio.dev905094.app1036756;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by this app's bound services. The services run in the app's process, so a
 * client casts the binder and takes the service from serviceRef. The reference is weak, so a
 * binder kept by a client does not keep a destroyed service alive; get() then gives null.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Set once in the constructor; callers must check get() for null before use.
     */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
