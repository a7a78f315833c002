/*
 * Checks the binder plumbing of InAppBillingStub and InAppBillingProxy against a local Binder. One
 * test covers how asInterface picks its result. The other makes a round trip through the proxy and
 * checks that the request parcel is recycled.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingStubTest {
    static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** A remote side that checks the token and answers the code it got. */
    static class Remote extends Binder {
        @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // The call fails unless the request starts with the interface token, so the proxy must
            // write the token before the caller's data.
            data.enforceInterface(DESCRIPTOR);
            reply.writeNoException();
            // The answer is code times ten plus the request's int, so code 3 with 7 gives 37,
            // proving both values arrived.
            reply.writeInt(code * 10 + data.readInt());
            return true;
        }
    }

    @Test
    public void asInterfaceGivesNullLocalObjectOrProxy() {
        assertNull(InAppBillingStub.asInterface(null));
        InAppBillingStub local = new InAppBillingStub() {};
        // A stub object passed in comes back as itself, with no proxy around it.
        assertSame(local, InAppBillingStub.asInterface(local));
        Remote remote = new Remote();
        InAppBillingService proxy = InAppBillingStub.asInterface(remote);
        assertTrue(proxy instanceof InAppBillingProxy);
        // The proxy must hand back the same binder it wraps.
        assertSame(remote, proxy.asBinder());
    }

    @Test
    public void proxyWritesTokenSendsAndRecycles() throws Exception {
        InAppBillingProxy proxy = new InAppBillingProxy(new Remote());
        Parcel data = proxy.obtainRequestParcel();
        data.writeInt(7);
        Parcel reply = proxy.transactRemote(3, data);
        assertEquals(37, reply.readInt());
        reply.recycle();
        // The test takes a zero data size as proof that the proxy recycled the request after
        // sending it.
        assertEquals(0, data.dataSize());
    }
}
