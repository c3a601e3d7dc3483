// Stand-in for Google Mobile Ads internals: an annotation the library marks its classes with.
package com.google.android.gms.internal.ads;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ep {
}
