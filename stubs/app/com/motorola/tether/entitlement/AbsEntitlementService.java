package com.motorola.tether.entitlement;

import android.app.IntentService;

/** Stand-in for the phone maker's tethering framework: the base of the entitlement service. */
public abstract class AbsEntitlementService extends IntentService {
    protected AbsEntitlementService(String name) {
        super(name);
    }
}
