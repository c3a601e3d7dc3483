// Stand-in for Fabric: the base of a kit (such as Crashlytics) that Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
