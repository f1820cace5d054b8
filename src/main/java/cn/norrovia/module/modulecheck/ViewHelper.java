/*
 * Builds the plain widgets the module screens use, namely vertical containers, horizontal rows,
 * text views and buttons. Each one takes the given activity as its context and is returned without
 * layout params.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 模块界面的视图工厂
 */
public class ViewHelper {

    public static LinearLayout createContainer(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static TextView createMessageView(Activity activity) {
        return new TextView(activity);
    }

    /**
     * Padding is in pixels; the view is only marked clickable and long-clickable, and this method
     * attaches no listeners.
     */
    public static void setupMessageView(TextView messageView) {
        messageView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
        messageView.setPadding(16, 16, 16, 16);
        messageView.setClickable(true);
        messageView.setLongClickable(true);
    }

    public static LinearLayout createRow(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    public static TextView createTextView(Activity activity, String text) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        return textView;
    }

    public static Button createButton(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        return button;
    }
}
