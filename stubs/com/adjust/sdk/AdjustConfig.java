// Stand-in for the Adjust SDK: the app token and environment Adjust starts with.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_PRODUCTION = "production";

    /**
     * The arguments are dropped here, while Adjust keeps them.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
    }
}
