/*
 * Stand-in for the native game engine, which is not in this repository. The real engine reads
 * launch.txt in the app's home, loads the code library it names and runs the game from the
 * prepared folder. This stand-in reads the same launch.txt and shows a plain game screen that
 * holds its game, code and user lines.
 */
package com.fenterix.engine;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Engine {
    private Engine() {
    }

    /** Starts the game from the launch file inside the host activity. */
    public static void start(Activity host, File launch) {
        StringBuilder shown = new StringBuilder("GAME (engine stand-in)\n");
        try {
            for (String line : new String(Files.readAllBytes(launch.toPath()), StandardCharsets.UTF_8)
                    .split("\n")) {
                if (line.startsWith("game=") || line.startsWith("code=") || line.startsWith("user="))
                    shown.append('\n').append(line);
            }
        } catch (IOException e) {
            shown.append("\nno launch file: ").append(launch);
        }
        TextView screen = new TextView(host);
        screen.setText(shown);
        screen.setTextColor(Color.WHITE);
        screen.setBackgroundColor(Color.BLACK);
        screen.setGravity(Gravity.CENTER);
        host.setContentView(screen);
    }
}
