package app.collections;

import android.os.IInterface;

/**
 * The in-app billing binder interface (descriptor
 * "com.android.vending.billing.IInAppBillingService"). The app calls no billing method on it.
 */
public interface InAppBillingService extends IInterface {
}
