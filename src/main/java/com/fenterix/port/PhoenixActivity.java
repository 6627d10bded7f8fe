package com.fenterix.port;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

// Relanza la app: espera a que el proceso indicado por EXTRA_PID termine (o lo mata si no
// termina a tiempo), abre de nuevo la actividad de lanzamiento y cierra este proceso.
public class PhoenixActivity extends Activity {

    static final String EXTRA_PID = "com.fenterix.native.PID";

    private static final String TAG = "MH4U";
    private static final long MIN_WAIT_MS = 300;   // espera antes de mirar el proceso por primera vez
    private static final long POLL_MS = 50;        // ritmo con que se mira si el proceso se fue
    private static final long MAX_WAIT_MS = 3000;  // si en esto no se fue, se lo mata

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int pid;
    private long start;

    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // -1 when the extra is missing. Any pid <= 0 skips both the wait and the kill.
        pid = getIntent().getIntExtra(EXTRA_PID, -1);
        // Uptime does not move with wall-clock changes, so the 3 s limit holds.
        start = SystemClock.uptimeMillis();
        handler.postDelayed(this::relaunch, MIN_WAIT_MS);
    }

    private void relaunch() {
        // The process counts as alive while its /proc entry exists.
        boolean ajenoVivo = pid > 0 && new File("/proc/" + pid).exists();
        if (ajenoVivo && SystemClock.uptimeMillis() - start < MAX_WAIT_MS) {
            handler.postDelayed(this::relaunch, POLL_MS);
            return;
        }
        // This process is never killed here; it exits at the end instead.
        if (pid > 0 && pid != android.os.Process.myPid()) {
            if (ajenoVivo) Log.w(TAG, "phoenix: el proceso " + pid + " no terminó a tiempo: se lo mata");
            android.os.Process.killProcess(pid);
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Starts the launch activity in a fresh task, clearing the task this activity is in.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
            Log.i(TAG, "phoenix: app lanzada de nuevo");
        } else {
            Log.e(TAG, "phoenix: sin intent de lanzamiento");
        }
        finish();
        // Ends this process after the launch, so none of its state carries into the relaunched
        // app.
        Runtime.getRuntime().exit(0);
    }

    // Mientras espera no se puede salir con atrás.
    @Override
    public void onBackPressed() {}
}
