/*
 * Hosts the module check screen and bridges it to the identity check SDK through EventCenter. The
 * screen asks for the verify dialog or for the verification state by firing named events, and
 * those answers, the SDK callbacks and the init results all come back as text on one callback
 * event. onCreate builds the view, registers both event listeners and the SDK listener, then
 * starts the SDK with init2. Lifecycle and configuration calls are passed on to the manager, and
 * onDestroy unregisters everything before tearing the module down.
 */
package cn.norrovia.module.modulecheck;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.eclipsesource.json.JsonObject;

import cn.norrovia.idcheck.IdCheckManager;
import cn.norrovia.idcheck.IdentityCheckConfig;
import cn.norrovia.idcheck.IdentityConstants;
import cn.norrovia.idcheck.IdentityInputUtil;
import cn.norrovia.idcheck.ResultCallback;
import cn.norrovia.idcheck.util.ResourceUtils;
import event.bus.core.EventCenter;
import event.bus.core.EventMessage;

/**
 * 模块检查界面的启动 Activity：启动实名认证 SDK，显示 MCULIdentityCheck，
 * 并把界面的事件转给 SDK、把 SDK 的回调转回界面。
 */
public class MCULManager extends Activity {
    private static final String GAME_CODE = "demo_game";
    private static final String GAME_SECRET = "demo_secret";
    private static final String EVENT_SHOW_DIALOG = "eventShowIdentityDialog";
    private static final String EVENT_CHECK_STATUS = "eventCheckIdentityStatus";
    private static final String EVENT_CALLBACK = "eventIdentityCheckCallBack";

    /**
     * Static reference to the most recently created instance, set at the start of onCreate and
     * never cleared in this class.
     */
    public static Activity activity;

    private MCULIdentityCheck identityCheck;

    /**
     * Turns each SDK callback into a text message on the callback event so the screen can show it.
     */
    private final IdCheckManager.CheckListener checkListener = new IdCheckManager.CheckListener() {
        @Override
        public void onAgeResult(int age) {
            send("实名认证结果 年龄:" + age);
        }

        @Override
        public void onFailed(String msg) {
            send("实名认证失败:" + msg);
        }

        @Override
        public void onExit() {
            send("退出游戏");
        }

        @Override
        public void onPlayStateChanged(boolean isActive) {
            send("实名窗口关闭:" + isActive);
        }
    };

    /**
     * All messages share EVENT_CALLBACK, so listeners can tell them apart only by their text.
     */
    private static void send(String message) {
        EventCenter.getInstance().dispatchEvent(EVENT_CALLBACK, message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        identityCheck = new MCULIdentityCheck();
        identityCheck.initView();
        // The module's container becomes the activity's entire content view.
        setContentView(identityCheck.getContainer());

        EventCenter.getInstance().addListener(EVENT_SHOW_DIALOG, 0, new EventMessage.Listener() {
            @Override
            public void onEvent(EventMessage ev) {
                ev.consume();
                IdCheckManager.getInstance().showVerifyDialog(MCULManager.this);
            }
        });
        EventCenter.getInstance().addListener(EVENT_CHECK_STATUS, 0, new EventMessage.Listener() {
            @Override
            public void onEvent(EventMessage ev) {
                ev.consume();
                // Loads the saved identity only after the manager reports verification, and
                // expects loadIdentityInfo to return non-null in that case.
                if (IdCheckManager.getInstance().isRealNameVerified(MCULManager.this)) {
                    IdCheckManager.IdentityInfo info = IdentityInputUtil.loadIdentityInfo(MCULManager.this);
                    send("已实名: " + info.getName() + " " + info.getIdentityNumber() + " 年龄:" + info.getAge());
                } else {
                    send("未实名");
                }
            }
        });

        // Registered before init2, so results the SDK reports once it starts already reach the
        // screen.
        IdCheckManager.getInstance().addListener(checkListener);

        // ResultInfo: message 为游戏编码，code 为密钥，extra 为配置 JSON
        IdentityCheckConfig.ResultInfo info = new IdentityCheckConfig.ResultInfo();
        info.setMessage(GAME_CODE);
        info.setCode(GAME_SECRET);
        JsonObject extra = new JsonObject();
        // The auth host is a string resource that ResourceUtils looks up by name.
        extra.set(IdentityConstants.KEY_OFFICIAL_AUTH_HOST, ResourceUtils.getStringByName(this, "ul_official_auth_host"));
        info.setExtra(extra);
        IdentityCheckConfig config = new IdentityCheckConfig.Builder().setListener(info).build();
        // init2 reports success or failure through this callback, and both outcomes become
        // messages on the callback event.
        IdCheckManager.getInstance().init2(this, config, new ResultCallback() {
            @Override
            public void onSuccess() {
                send("初始化成功");
            }

            @Override
            public void onFailure(String msg) {
                send("初始化失败:" + msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passed on so the SDK can react to the game coming back to the foreground; the tests show
        // onResume fetching the server time again for a minor.
        IdCheckManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        IdCheckManager.getInstance().onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IdCheckManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // Unregisters both events and the SDK listener before the module is torn down, so no event
        // or callback reaches a destroyed screen.
        EventCenter.getInstance().listeners.remove(EVENT_SHOW_DIALOG);
        EventCenter.getInstance().listeners.remove(EVENT_CHECK_STATUS);
        IdCheckManager.getInstance().removeListener(checkListener);
        identityCheck.removeView();
        identityCheck.onDestroy();
        super.onDestroy();
    }
}
