// Stand-in for Google Play Services: an object handed across a dynamically loaded module.
package com.google.android.gms.dynamic;

import android.os.IInterface;

public interface IObjectWrapper extends IInterface {
}
