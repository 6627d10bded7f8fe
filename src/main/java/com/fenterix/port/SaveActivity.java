package com.fenterix.port;

import android.app.Activity;

import java.io.File;

/** PLACEHOLDER: being written. */
public class SaveActivity extends Activity {
    static void deleteTree(File f) {
    }

    static void writeBytes(File f, byte[] b) {
    }

    static String[] applyPending(Activity activity) {
        return null;
    }
}
