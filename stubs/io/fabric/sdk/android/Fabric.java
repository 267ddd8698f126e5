// Stand-in for io.fabric.sdk.android.Fabric (Fabric, not to be had here): a plain crash-reporting
// stand-in that logs which kits were started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i("Fabric", "Started kit " + kit.getClass().getSimpleName());
            }
        }
        return singleton;
    }
}
