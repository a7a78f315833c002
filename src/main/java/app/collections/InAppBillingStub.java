/*
 * Turns a binder into an InAppBillingService: a local implementation registers itself under the
 * descriptor and is returned directly, and any other binder is wrapped in InAppBillingProxy.
 */
package app.collections;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InAppBillingStub extends BinderBase implements InAppBillingService {

	/** Registers this object as its binder's local interface, which asInterface then returns. */
	protected InAppBillingStub() {
		attachInterface(this, "com.android.vending.billing.IInAppBillingService");
	}

	public static InAppBillingService asInterface(IBinder obj) {
		// A null binder yields null.
		if (obj == null) return null;
		final IInterface iin = obj.queryLocalInterface("com.android.vending.billing.IInAppBillingService");

		if (iin instanceof InAppBillingService)
			return (InAppBillingService) iin;

		return new InAppBillingProxy(obj);
	}

}
