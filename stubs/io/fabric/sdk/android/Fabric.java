// Stand-in for the Fabric SDK: the crash-reporting service is not served by any registry here,
// so starting it does nothing and no report is ever sent.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
