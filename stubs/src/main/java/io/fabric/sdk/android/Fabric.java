// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served here; its reporting service is
// shut down and no host service exists here): Fabric.with keeps the kits once per process and
// logs the start to android.util.Log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static volatile Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    singleton = new Fabric(new ArrayList<>(Arrays.asList(kits)));
                    Log.i("Fabric", "Initialized with " + kits.length + " kit(s) for " + context.getPackageName());
                }
            }
        }
        return singleton;
    }
}
