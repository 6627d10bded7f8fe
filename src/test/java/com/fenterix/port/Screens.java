package com.fenterix.port;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests read off the screens that the app builds in code, and the main thread's turns. */
final class Screens {
    private Screens() {
    }

    /**
     * Does the phone's part that Robolectric leaves out: a primary shared storage (a fresh
     * folder), and all-files access given to the app or not, as the player left it.
     */
    static File phone(boolean allFiles) {
        File storage = ShadowEnvironment.addExternalDir(
                new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "sdcard").getAbsolutePath());
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                allFiles ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // The day's release check counts as done, so no start reaches for the network.
        app.getSharedPreferences("notices", Context.MODE_PRIVATE).edit()
                .putLong("checked_at", System.currentTimeMillis()).commit();
        return storage;
    }

    /** Runs the main thread's queue until the condition holds, while worker threads go on. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every TextView (Buttons included) under the view, in order. */
    static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static View content(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** All the text that the view shows, one view a line. */
    static String shown(View root) {
        StringBuilder s = new StringBuilder();
        for (TextView t : texts(root))
            if (t.getVisibility() == View.VISIBLE) s.append(t.getText()).append('\n');
        return s.toString();
    }

    /** The visible button whose label contains the words, or null. */
    static Button findButton(View root, String words) {
        for (TextView t : texts(root))
            if (t instanceof Button && t.isShown() && t.getText().toString().contains(words)) return (Button) t;
        return null;
    }

    static Button button(View root, String words) {
        Button b = findButton(root, words);
        assertNotNull("no button '" + words + "' in:\n" + shown(root), b);
        return b;
    }

    /** The dialog that is showing now, or null. */
    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static View dialogView() {
        Dialog d = dialog();
        assertNotNull("no dialog is showing", d);
        return d.getWindow().getDecorView();
    }

    /** Clicks the button and lets the main thread run what it posted. */
    static void click(Button b) {
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
