package com.drasanex.matter_sdk.matter.nsd.resolve;

import android.net.nsd.NsdManager;

/** Casts an object to the framework {@link NsdManager.ServiceInfoCallback} type. */
public abstract class NsdServiceInfoCallbacks {

    /**
     * Any non-null argument that is not a ServiceInfoCallback throws ClassCastException, and null
     * comes back as null.
     */
    public static NsdManager.ServiceInfoCallback asServiceInfoCallback(Object service) {
        return (NsdManager.ServiceInfoCallback) service;
    }
}
