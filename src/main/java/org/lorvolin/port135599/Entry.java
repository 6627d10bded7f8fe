package org.lorvolin.port135599;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    /** Starts the update check for the given activity; failures are logged and ignored. */
    public static void show(Activity host) {
        // Only RuntimeException is caught, so an Error still reaches the caller.
        try {
            s.g(host);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-135599", "Update check unavailable", e);
        }
    }
}
