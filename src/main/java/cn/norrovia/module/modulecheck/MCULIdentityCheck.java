/*
 * Builds a panel for identity checks: a message view that shows the latest identity-check callback
 * text, and a row with a title and two buttons that dispatch events through EventCenter. initView
 * must run first, since it picks up the activity, registers the callback listener, builds the
 * views and then wires the buttons. Callback text is kept in lastMessage and appended to history;
 * the message view shows these on click and on long click. removeView unregisters the listener and
 * empties both layouts.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norrovia.base.Logger;
import event.bus.core.EventCenter;
import event.bus.core.EventMessage;

/**
 * 实名验证
 */
public class MCULIdentityCheck extends BaseModule {
    private static final String TAG = "MCULIdentityCheck";
    private LinearLayout container;
    private TextView messageView, titleView;
    private Button switchButton, checkButton;
    private Activity activity;
    private final String titleText = "云帆实名认证:", switchLabel = "切换实名信息", checkLabel = "检查实名状态";
    private LinearLayout buttonLayout;

    public MCULIdentityCheck() {
    }

    private void registerCallback(){
        // Each callback event replaces the shown text and appends one line to history. The payload
        // is cast to String, so a non-String payload would throw ClassCastException on the UI
        // thread.
        EventCenter.getInstance().addListener("eventIdentityCheckCallBack", -1, new EventMessage.Listener() {
            @Override
            public void onEvent(EventMessage ev) {
                ev.consume();
                // Uses activity, so this must be registered only after initView has set it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        lastMessage = (String)ev.data;
                        messageView.setText(lastMessage);

                        // History grows for the whole life of this instance, because nothing in
                        // this class clears it, even across removeView and initView.
                        history.append(lastMessage);
                        history.append("\n");

                    }
                });
            }
        });
    }

    private void unregisterCallback(){
        // Drops the entry stored under this event name in EventCenter's listeners collection.
        EventCenter.getInstance().listeners.remove("eventIdentityCheckCallBack");
    }

    @Override
    public void initData() {
    }

    @Override
    public void removeView() {
        Logger.log(TAG,"removeView:");
        unregisterCallback();
        // The null checks let removeView be called before initView has built the layouts.
        if(buttonLayout != null){
            buttonLayout.removeAllViews();
            buttonLayout.removeAllViewsInLayout();
        }
        if(container != null){
            container.removeAllViews();
            container.removeAllViewsInLayout();
        }
    }

    @Override
    public void initView() {
        Logger.log(TAG, "initView");
        // The activity is taken from MCULManager only on the first initView; later calls keep that
        // first activity.
        if (activity == null)
            activity = MCULManager.activity;
        registerCallback();

        initData();
        container = ViewHelper.createContainer(activity);

        messageView = ViewHelper.createMessageView(activity);
        messageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // lastMessage starts as "", so until a callback arrives, a click shows the
                // placeholder hint.
                if(lastMessage != null && !lastMessage.isEmpty()){
                    messageView.setText(lastMessage);
                }else{
                    messageView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }
            }
        });
        messageView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                // The handler returns true to consume the long press, so it is not also handled as
                // a click.
                String historyText = history.toString();
                if(!historyText.isEmpty()){
                    messageView.setText(historyText);
                }else{
                    messageView.setText("这里显示广告或者支付的回调信息(单击显示当前信息，长按显示历史信息)");
                }

                return true;
            }
        });
        ViewHelper.setupMessageView(messageView);
        container.addView(messageView);

        buttonLayout = ViewHelper.createRow(activity);
        titleView = ViewHelper.createTextView(activity, titleText);
        switchButton = ViewHelper.createButton(activity, switchLabel);
        checkButton = ViewHelper.createButton(activity, checkLabel);
        buttonLayout.addView(titleView);
        buttonLayout.addView(checkButton);
        buttonLayout.addView(switchButton);

        container.addView(buttonLayout);

        // The buttons get their listeners only here, after they are created above; calling onClick
        // earlier would hit null buttons.
        onClick();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public View getContainer() {
        return container;
    }

    @Override
    public void onClick() {
        switchButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dispatches the event with true as its data.
                        EventCenter.getInstance().dispatchEvent("eventShowIdentityDialog", true);
                    }
                });
        checkButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventCenter.getInstance().dispatchEvent("eventCheckIdentityStatus", null);
                    }
                });
    }

    /**
     * Both fields are initialized when the instance is constructed, before initView, so the click
     * handlers never see null here.
     */
    private String lastMessage = "";
    private StringBuilder history = new StringBuilder();
}
