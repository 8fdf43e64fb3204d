// Stand-in for Fabric (not served here): with() accepts the kits and starts nothing; no crash
// reporting.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Kit... kits) {
    }
}
