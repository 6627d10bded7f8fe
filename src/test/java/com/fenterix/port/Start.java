package com.fenterix.port;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android would, for the README's start command: the launch intent from
 * the manifest creates the launch activity under Robolectric, and the texts and buttons of its
 * first screen are printed. The phone's part (shared storage, all-files access) comes from
 * Screens.phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Screens.phone(true);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GameFolderActivity a = Robolectric.buildActivity(GameFolderActivity.class, launch).setup().get();
        Screens.until(() -> Screens.findButton(Screens.content(a), "Exit") != null || Screens.dialog() != null);
        StringBuilder out = new StringBuilder("\n==== " + launch.getComponent().getShortClassName() + " ====\n");
        for (TextView t : Screens.texts(Screens.dialog() != null ? Screens.dialogView() : Screens.content(a))) {
            if (!t.isShown() || t.getText().length() == 0) continue;
            out.append(t instanceof Button ? "[ " + t.getText() + " ]" : t.getText()).append('\n');
        }
        System.out.println(out);
    }
}
