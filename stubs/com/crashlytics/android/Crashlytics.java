// Stand-in for the Crashlytics kit of the Fabric crash-reporting service (see io.fabric.sdk.android.Fabric).
package com.crashlytics.android;

public class Crashlytics {
}
