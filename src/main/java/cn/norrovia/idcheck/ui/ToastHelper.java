/*
 * Shows a short message as a toast with a custom inflated layout, placed at the top of the screen.
 * The work is posted with runOnUiThread, so callers may use it from any thread.
 */
package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrovia.idcheck.util.ResourceUtils;

/**
 * custom toast tipping help class
 *
 * <p>ToastHelper.java
 */
public class ToastHelper {
    /**
     * Holds the toast from the most recent call. Each call builds a fresh Toast and overwrites
     * this reference without cancelling the previous toast.
     */
    private static Toast toast;

    /**
     * show toast tipping
     *
     * @param activity activity
     * @param message toast msg
     * @param duration {@link Toast#LENGTH_LONG} & {@link Toast#LENGTH_SHORT}
     */
    public static void showToast(final Activity activity, final String message,
            final int duration) {
        activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toast = new Toast(activity);
                        toast.setDuration(duration);
                        // Top gravity with a 48-pixel vertical offset keeps the toast below the
                        // top screen edge.
                        toast.setGravity(Gravity.TOP, 0, 48);
                        LayoutInflater inflater = activity.getLayoutInflater();
                        View view = inflater.inflate(ResourceUtils.getLayoutId(
                                        activity, "ul_message_toast"), null);
                        TextView text = view.findViewById(ResourceUtils.
                                getViewId(activity, "ul_message_toast_text"));
                        text.setText(message);
                        toast.setView(view);
                        toast.show();
                    }
                });
    }
}
