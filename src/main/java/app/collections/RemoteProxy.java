package app.collections;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Common base class for a proxy that communicates with a remote binder
 * object.
 */
public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    /**
     * Constructs a new proxy for a remote binder object.
     * 
     * @param remote The remote binder.
     * @param descriptor The remote interface's descriptor.
     */
    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Sends some data to the remote service and recycles the sent parcel.
     * 
     * @param code The action code.
     * @param data The parcel of data being sent.
     * @return The result of the remote call.
     */
    protected final Parcel transactRemote(int code, Parcel data)
            throws RemoteException {
        // data is always recycled here, so callers must not reuse it. On success the caller owns
        // the returned reply and must recycle it. readException rethrows an exception that the
        // remote side wrote into the reply.
        final Parcel reply = Parcel.obtain();

        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
        return reply;
    }

    /**
     * Obtains a new Parcel ready for writing data.
     * 
     * @return The parcel.
     */
    protected final Parcel obtainRequestParcel() {
        final Parcel data = Parcel.obtain();
        // The interface token must be written before any argument so that the remote side can
        // check the descriptor first.
        data.writeInterfaceToken(descriptor);
        return data;
    }
}
