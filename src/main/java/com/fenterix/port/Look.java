/*
 * Gives the screens their shared colours and builds their views in code: dp sizes, text, outlined
 * plates, buttons and the notice dialog. button() and notice() both draw on plate() for their
 * backgrounds, and notice() builds one button per Choice through button(). Every member is static
 * and the class can't be instantiated.
 */
package com.fenterix.port;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** The look the screens share: their palette, text, plates and buttons, and the notice dialog. */
final class Look {
    /**
     * Shared colours: WINE and PANEL for backgrounds, CREAM for text, GOLD for headings and
     * primary labels, ALERT for problems.
     */
    static final int WINE = Color.rgb(38, 18, 14);
    static final int PANEL = Color.rgb(26, 12, 9);
    static final int CREAM = Color.rgb(240, 228, 200);
    static final int GOLD = Color.rgb(226, 182, 92);
    static final int ALERT = Color.rgb(255, 150, 120);
    /**
     * Used only here: BRONZE fills buttons, EDGE outlines every plate.
     */
    private static final int BRONZE = Color.rgb(62, 38, 22);
    private static final int EDGE = Color.rgb(196, 150, 70);

    /**
     * Only static helpers, so no instances are made.
     */
    private Look() {
    }

    /** One choice of a notice; a null action only closes the notice. */
    static final class Choice {
        final String label;
        final boolean primary;
        final Runnable action;

        Choice(String label, boolean primary, Runnable action) {
            this.label = label;
            this.primary = primary;
            this.action = action;
        }
    }

    /** True when the device speaks Spanish, whatever the region. */
    static boolean es() {
        // Only the language is compared, so Spanish from any region, such as es-MX or es-ES, gives
        // true.
        return "es".equals(Locale.getDefault().getLanguage());
    }

    static int dp(Context ctx, int dp) {
        // The cast drops the fraction, e.g. 14 dp at density 2.625 is 36.75 px and gives 36.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics());
    }

    static TextView text(Context ctx, String s, int sp, int color, boolean bold) {
        TextView view = new TextView(ctx);
        view.setText(s);
        // Sizes are in sp, so they also follow the user's font size setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    /** A rounded fill with the 2 dp EDGE outline. */
    static GradientDrawable plate(Context ctx, int fill, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(ctx, 2), EDGE);
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    /** A BRONZE button; the primary one has bold gold text, the others cream. */
    static Button button(Context ctx, String label, boolean primary) {
        Button b = new Button(ctx);
        b.setText(label);
        // Labels are shown as written instead of in the capitals a button style can apply.
        b.setAllCaps(false);
        b.setTextColor(primary ? GOLD : CREAM);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        if (primary) b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(plate(ctx, BRONZE, 6));
        b.setPadding(dp(ctx, 18), 0, dp(ctx, 18), 0);
        return b;
    }

    /** A dialog that stays until one of its choices is taken; the choice's action runs once the
     *  dialog has closed. */
    static Dialog notice(Activity activity, String title, String body, Choice... choices) {
        int pad = dp(activity, 14);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(plate(activity, PANEL, 8));
        col.setPadding(pad, pad, pad, pad);
        TextView head = text(activity, title, 17, GOLD, true);
        head.setGravity(Gravity.CENTER);
        col.addView(head);
        TextView words = text(activity, body, 14, CREAM, false);
        words.setPadding(0, dp(activity, 8), 0, dp(activity, 10));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(words);
        // Zero height with weight 1 lets the body's scroll take the space left over, so the
        // buttons below stay on screen with a long body.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        Dialog dlg = new Dialog(activity);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        Button first = null;
        for (Choice c : choices) {
            Button b = button(activity, c.label, c.primary);
            b.setOnClickListener(v -> {
                // The dialog closes on every click, also when the choice has no action.
                dlg.dismiss();
                if (c.action != null) c.action.run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 44));
            lp.setMargins(0, dp(activity, 3), 0, dp(activity, 3));
            row.addView(b, lp);
            // The first choice is remembered so it gets the focus once shown, for keys and D-pad.
            if (first == null) first = b;
        }
        col.addView(row);

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(col);
        // Neither Back nor a touch outside closes it; with no choices passed, nothing on screen
        // can close it.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window lets the plate's rounded corners and outline show instead of
            // the default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // At most 560 dp or 90 % of the screen width, e.g. 1080 px at density 2.625 gives
            // min(1470, 972) = 972 px.
            w.setLayout(Math.min(dp(activity, 560),
                    (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
        if (first != null) first.requestFocus();
        return dlg;
    }
}
