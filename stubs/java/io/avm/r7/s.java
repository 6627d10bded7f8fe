/*
 * Stand-in for the vendor's update-check SDK (io.avm.r7), which no registry serves. It holds the
 * one member that org.lorvolin.port135599.Entry calls and never finds an update: it only logs that
 * the check ran.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {
    private s() {
    }

    /** Starts the update check for the host activity; the stand-in has no server to ask. */
    public static void g(Activity host) {
        Log.i("AV-PORT-135599", "update check (stand-in): no update for " + host.getPackageName());
    }
}
