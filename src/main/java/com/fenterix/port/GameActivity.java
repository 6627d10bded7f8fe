package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenterix.engine.Engine;

import java.io.File;

/**
 * The game screen. GameFolderActivity sets {@link #entered} after its checks and gates; a
 * GameActivity created without it (the system brought the process straight back into the game)
 * hands back to the launch activity, so the checks run first.
 */
public class GameActivity extends Activity {

    /** Set by GameFolderActivity.startGame() just before it starts this activity. */
    static boolean entered;

    private boolean running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!entered) {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }
        running = true;
        Diag.watch(this);
        Diag.logToGame(this);
        Diag.event("game: started");
        Engine.start(this, new File(AppHome.home(this), "launch.txt"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (running) Diag.event("game: in front");
    }

    @Override
    protected void onPause() {
        if (running) Diag.event("game: left the front");
        super.onPause();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (running) Diag.event("memory trimmed: " + Diag.trimLevel(level));
    }

    @Override
    protected void onDestroy() {
        if (running) {
            Diag.event("game: closed");
            Diag.unwatch(this);
        }
        super.onDestroy();
    }
}
