package com.si.pillbox.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Static helpers for the main thread, toasts, the compact-screen check and the window of a
 * showing alarm.
 */
public class AlarmScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread after the given delay.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    /**
     * Shows a short toast and returns it, so the caller can cancel it.
     */
    public static Toast makeToast(Context context, int resId) {
        return makeToast(context, context.getString(resId));
    }

    public static Toast makeToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    /**
     * A compact screen is one in landscape: the list headers and dialog titles are left out.
     */
    public static boolean isCompact(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Whether the screen is on.
     */
    public static boolean isScreenOn(Activity activity) {
        return ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    /**
     * Turns the screen on and keeps it on, over the lock screen, while the activity shows.
     */
    public static void acquireWakeLock(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Focuses the dialog's input field and shows the soft keyboard for it.
     */
    public static void showKeyboard(Dialog dialog, View anchor) {
        anchor.requestFocus();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Closes the notification shade after a notification action opened a screen.
     */
    public static void collapseStatusBar(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        } catch (SecurityException e) {
            // Newer systems refuse this broadcast to apps; the shade then stays.
        }
    }
}
