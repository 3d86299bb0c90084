package com.jalmelin.gematakbiridulfitri;

import android.app.Service;

/**
 * The binder that the app's services return from onBind.
 */
public class ServiceBinder<S extends Service> extends LocalBinder {

    public ServiceBinder(S service) {
        super(service);
    }
}
