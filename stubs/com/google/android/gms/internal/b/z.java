// Stand-in for Google Play Services internals: reads a parcelable written with a presence flag.
package com.google.android.gms.internal.b;

import android.os.Parcel;
import android.os.Parcelable;

public final class z {
    private z() {
    }

    public static <T extends Parcelable> T a(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
    }
}
