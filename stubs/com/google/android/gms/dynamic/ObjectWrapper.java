// Stand-in for Google Play Services: wraps an object as an IObjectWrapper and unwraps it again.
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;

public final class ObjectWrapper<T> extends Binder implements IObjectWrapper {
    private final T wrapped;

    private ObjectWrapper(T wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public static <T> IObjectWrapper wrap(T object) {
        return new ObjectWrapper<>(object);
    }

    @SuppressWarnings("unchecked")
    public static <T> T unwrap(IObjectWrapper remote) {
        // Any other wrapper gives null here; Play Services reads its field by reflection or
        // throws.
        if (remote instanceof ObjectWrapper) {
            return ((ObjectWrapper<T>) remote).wrapped;
        }
        return null;
    }
}
