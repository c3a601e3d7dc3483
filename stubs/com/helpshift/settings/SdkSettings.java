// Stand-in for the Helpshift SDK: the SDK's settings; the logo is shown unless hideLogo is set.
package com.helpshift.settings;

public final class SdkSettings {
    private static final SdkSettings INSTANCE = new SdkSettings();

    public final Config config = new Config();

    private SdkSettings() {
    }

    public static SdkSettings getInstance() {
        return INSTANCE;
    }

    public static final class Config {
        public volatile Boolean hideLogo;
    }
}
