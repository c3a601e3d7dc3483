// Stand-in for Google Mobile Ads internals: the video controller handed across the ads module
// (IVideoController).
package com.google.android.gms.internal.ads;

import android.os.IInterface;

public interface axh extends IInterface {
}
