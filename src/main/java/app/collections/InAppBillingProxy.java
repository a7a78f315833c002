/*
 * Wraps the given binder as an InAppBillingService, passing RemoteProxy the billing descriptor
 * string.
 */
package app.collections;

import android.os.IBinder;

/**
 * Proxy for an {@link InAppBillingService} that lives in another process.
 */
class InAppBillingProxy extends RemoteProxy implements InAppBillingService {

    InAppBillingProxy(IBinder remote) {
        super(remote, "com.android.vending.billing.IInAppBillingService");
    }
}
