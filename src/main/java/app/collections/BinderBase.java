/*
 * Subclasses serve a binder interface in the same process, and asBinder returns the object itself.
 */
package app.collections;

import android.os.Binder;
import android.os.IBinder;

/**
 * Local side of a binder interface: the object is its own binder.
 */
public abstract class BinderBase extends Binder {

    public IBinder asBinder() {
        return this;
    }
}
