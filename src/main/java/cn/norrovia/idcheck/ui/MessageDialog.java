/*
 * Shows modal in-app dialogs with one or two buttons, always building and showing them through the
 * activity's runOnUiThread. A static map keyed by a caller-chosen dialog id keeps at most one
 * tracked dialog per id. Showing a new dialog with an id already in the map dismisses the old one
 * first, and pressing any button dismisses the dialog and drops it from the map. Negative ids are
 * never stored, so such dialogs are neither replaced nor tracked. The layout, view ids and dialog
 * style are looked up by resource name through ResourceUtils.
 */
package cn.norrovia.idcheck.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import cn.norrovia.idcheck.util.ResourceUtils;

/** show dialog to remind user and get some operation result. */
public class MessageDialog {
    /**
     * Used whenever the given title is null or empty.
     */
    private static final String DEFAULT_TITLE = "提示";

    /**
     * Maps a dialog id to the dialog currently shown for it. In this class it is only read and
     * written inside the runnables posted to the UI thread, so the plain HashMap is touched from
     * that one thread.
     */
    private static Map<Integer, Dialog> dialogs = new HashMap<>();

    /**
     * Same as showSingleButton with no dismiss listener, so closing the dialog triggers no
     * callback.
     */
    public static void showMessage(Activity activity, String title, String message, int dialogId) {
        showSingleButton(activity, title, message, null, dialogId);
    }

    /**
     * 提示信息框
     *
     * @param activity activity
     * @param title dialog title
     * @param message dialog message content
     * @param onDismissListener onDismiss Listener
     * @param dialogId dialog id
     */
    public static void showSingleButton(
            final Activity activity,
            final String title,
            final String message,
            final DialogInterface.OnDismissListener onDismissListener,
            final int dialogId) {
        // All view work is posted to the UI thread, so callers may use this from any thread. If
        // the caller is already on the UI thread, the runnable runs at once; otherwise the dialog
        // appears later.
        activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replacement rule: two calls with id 3 leave only the second dialog
                        // visible and mapped to 3. Dismissing the old one also fires its own
                        // dismiss listener, if it had one.
                        Dialog dialog = dialogs.get(dialogId);
                        if (dialog != null) {
                            dialog.dismiss();
                            dialogs.remove(dialogId);
                        }
                        final Dialog newDialog =
                                new Dialog(
                                        activity,
                                        ResourceUtils.getStyleId(
                                                activity, "ul_identity_check_dialog_style"));
                        // A negative id skips tracking, so that dialog can only be closed by its
                        // own button.
                        if (dialogId >= 0) {
                            dialogs.put(dialogId, newDialog);
                        }
                        View view =
                                activity.getLayoutInflater()
                                        .inflate(
                                                ResourceUtils.getLayoutId(
                                                        activity,
                                                        "ul_message_single_button_dialog"),
                                                null);

                        TextView textTitle =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_title"));
                        // Falls back to DEFAULT_TITLE for a null or "" title.
                        textTitle.setText(title == null || "".equals(title) ? DEFAULT_TITLE : title);
                        TextView textMessage =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_message"));
                        // The scrolling movement method lets a long message scroll inside the text
                        // view instead of being cut off.
                        MovementMethod movementMethod = ScrollingMovementMethod.getInstance();
                        textMessage.setMovementMethod(movementMethod);
                        textMessage.setText(message);
                        Button buttonConfirm =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_confirm"));
                        buttonConfirm.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        newDialog.dismiss();
                                        // Removes by value rather than by id. If this id has
                                        // already been re-mapped to a newer dialog, that newer
                                        // entry stays in place; for a negative id nothing matches
                                        // and the map is unchanged.
                                        dialogs.values().remove(newDialog);
                                    }
                                });
                        // The listener runs on every dismissal, whether it comes from the confirm
                        // button or from a later call with the same id replacing this dialog.
                        if (onDismissListener != null) {
                            newDialog.setOnDismissListener(onDismissListener);
                        }
                        newDialog.setContentView(view);
                        // Because the dialog is not cancelable, the back key and outside touches
                        // do not close it. Only a button press or a replacing call dismisses it.
                        newDialog.setCancelable(false);
                        newDialog.show();
                    }
                });
    }

    /**
     * two button dialog tipping
     *
     * @param activity activity
     * @param title dialog title
     * @param message dialog message content
     * @param cancel cancel button text
     * @param confirm confirm button text
     * @param cancelListener  cancel button click callback
     * @param confirmListener confirm button click callback
     * @param dialogId dialog id
     */
    public static void showDoubleButton(
            final Activity activity,
            final String title,
            final String message,
            final String cancel,
            final String confirm,
            final ClickListener cancelListener,
            final ClickListener confirmListener,
            final int dialogId) {
        // Follows the same threading and id-replacement rules as showSingleButton. Unlike it,
        // there is no dismiss listener and the message gets no scrolling movement method.
        activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = dialogs.get(dialogId);
                        if (dialog != null) {
                            dialog.dismiss();
                            dialogs.remove(dialogId);
                        }
                        final Dialog newDialog =
                                new Dialog(
                                        activity,
                                        ResourceUtils.getStyleId(
                                                activity, "ul_identity_check_dialog_style"));
                        if (dialogId >= 0) {
                            dialogs.put(dialogId, newDialog);
                        }
                        View view =
                                activity.getLayoutInflater()
                                        .inflate(
                                                ResourceUtils.getLayoutId(
                                                        activity,
                                                        "ul_message_double_button_dialog"),
                                                null);

                        TextView textTitle =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_title"));
                        textTitle.setText(TextUtils.isEmpty(title) ? DEFAULT_TITLE : title);
                        TextView textMessage =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_message"));
                        textMessage.setText(message);
                        Button buttonCancel =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_cancel"));
                        // A null or empty label keeps whatever text the layout defines for this
                        // button.
                        if (cancel != null && !"".equals(cancel)) {
                            buttonCancel.setText(cancel);
                        }
                        buttonCancel.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The dialog is dismissed and untracked before the
                                        // callback runs, so a callback that shows another dialog
                                        // with the same id finds no stale entry for this one.
                                        newDialog.dismiss();
                                        dialogs.values().remove(newDialog);
                                        if (cancelListener != null) {
                                            cancelListener.onClick();
                                        }
                                    }
                                });
                        Button buttonConfirm =
                                view.findViewById(
                                        ResourceUtils.getViewId(
                                                activity, "ul_message_dialog_confirm"));
                        // Same label rule as the cancel button: a null or empty value keeps the
                        // layout's text.
                        if (confirm != null && !"".equals(confirm)) {
                            buttonConfirm.setText(confirm);
                        }
                        buttonConfirm.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        newDialog.dismiss();
                                        dialogs.values().remove(newDialog);
                                        if (confirmListener != null) {
                                            confirmListener.onClick();
                                        }
                                    }
                                });

                        newDialog.setContentView(view);
                        newDialog.setCancelable(false);

                        newDialog.show();
                    }
                });
    }

    /**
     * Callback for a button press. It runs on the UI thread after the dialog has already been
     * dismissed and removed from the map.
     */
    public interface ClickListener {
        /** click event handler */
        void onClick();
    }
}
