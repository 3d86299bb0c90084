package com.jalmelin.gematakbiridulfitri;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service in this process: the client reaches the service through serviceRef.
 */
public class LocalBinder extends Binder {

    /** The service; get() gives null once it is gone. */
    public final WeakReference<Service> serviceRef;

    public LocalBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
