/*
 * Prepares every SDK test. Before each test it starts RealNameStandInServer if needed, clears the
 * server's memory, puts the SDK's static fields back to fixed starting values and builds a fresh
 * Activity. Tests start the SDK through start or startAndCheck, using a config from builder that
 * carries the server's own game code and secret. Listener and init callbacks become strings in
 * events. The await helpers step Robolectric's main looper while network threads run in real time,
 * until an event, toast, dialog or request count appears. View helpers find SDK views by resource
 * name and press them as a player would.
 */
package cn.norrovia.idcheck;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.norrovia.idcheck.ui.MessageDialog;
import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.ResourceUtils;
import standin.RealNameStandInServer;

/**
 * Runs the SDK as a game does, in a plain Activity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * The server binds only the loopback address, so the SDK under test talks to this process
     * alone.
     */
    public static final String HOST = "http://127.0.0.1:" + RealNameStandInServer.DEFAULT_PORT;
    /** Closed port: nothing answers there. */
    public static final String DEAD_HOST = "http://127.0.0.1:1";
    /**
     * Each ID passes the server's isResidentId check. Characters 6 to 13 are the birth part, which
     * decides the age band a test relies on.
     */
    public static final String ADULT_ID = "110101199001011237";
    public static final String CHILD_ID = "11010120160505123X";
    public static final String TEEN_ID = "110101200903031232";
    public static final String KID_ID = "110101202001011231";
    public static final String NAME = "张三";

    /**
     * Static, so the server is started only once, on the first resetSdk, and later tests reuse it
     * after reset(). Starting it again on the same port would fail to bind.
     */
    public static RealNameStandInServer server;

    public Activity activity;
    /** What the SDK told the game: "init:ok", "init:fail:...", "age:N", "failed:...", "exit", "play:...". */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public final IdCheckManager.CheckListener recorder = new IdCheckManager.CheckListener() {
        @Override
        public void onAgeResult(int age) {
            events.add("age:" + age);
        }

        @Override
        public void onFailed(String msg) {
            events.add("failed:" + msg);
        }

        @Override
        public void onExit() {
            events.add("exit");
        }

        @Override
        public void onPlayStateChanged(boolean isActive) {
            events.add("play:" + isActive);
        }
    };

    public final ResultCallback initCallback = new ResultCallback() {
        @Override
        public void onSuccess() {
            events.add("init:ok");
        }

        @Override
        public void onFailure(String msg) {
            events.add("init:fail:" + msg);
        }
    };

    @Before
    public void resetSdk() throws Exception {
        if (server == null) {
            // HttpServer.create throws if the port is already taken, and that fails every test.
            server = new RealNameStandInServer().start(RealNameStandInServer.DEFAULT_PORT);
        }
        server.reset();
        // The SDK keeps its state in statics, as one app run does; each test is a new run.
        setStatic(IdCheckManager.class, "instance", null);
        setStatic(PaymentManager.class, "instance", null);
        setStatic(RealNameAuth.class, "initialized", false);
        setStatic(RealNameAuth.class, "lastRequestTime", 0L);
        setStatic(RealNameAuth.class, "authenticating", false);
        setStatic(RealNameAuth.class, "thirdPartyMode", true);
        setStatic(RealNameAuth.class, "baseUrl", RealNameAuth.DEFAULT_BASE_URL);
        setStatic(RealNameAuth.class, "appId", null);
        setStatic(RealNameAuth.class, "bizId", null);
        setStatic(RealNameAuth.class, "userId", null);
        setStatic(Logger.class, "enabled", false);
        setStatic(Logger.class, "fileLogging", false);
        setStatic(Logger.class, "logThread", null);
        setStatic(Logger.class, "logHandler", null);
        ((Map<?, ?>) getStatic(MessageDialog.class, "dialogs")).clear();
        // CountLimiter's in-memory caches are cleared so payment and count limits are not carried
        // over from the previous test.
        CountLimiter.countCache.clear();
        CountLimiter.maxCountCache.clear();
        CountLimiter.timeCache.clear();
        CountLimiter.intervalModeCache.clear();
        CountLimiter.intervalCache.clear();
        // setup() takes the Activity through create, start and resume, so SDK dialogs can attach
        // to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopTimer() {
        IdCheckManager.getInstance().onPause();
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // A renamed or removed field makes getDeclaredField throw NoSuchFieldException, which
        // fails the test in resetSdk.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static IdCheckManager manager() {
        return IdCheckManager.getInstance();
    }

    /** A config for the stand-in's game code and secret, with officialAuthHost = host. */
    public static IdentityCheckConfig.Builder builder(String host) {
        IdentityCheckConfig.ResultInfo info = new IdentityCheckConfig.ResultInfo();
        info.setMessage(server.gameCode);
        info.setCode(server.secret);
        JsonObject extra = new JsonObject();
        extra.set(IdentityConstants.KEY_OFFICIAL_AUTH_HOST, host);
        info.setExtra(extra);
        return new IdentityCheckConfig.Builder().setListener(info);
    }

    /** Sets the stand-in's clock to a local time, "yyyy-MM-dd HH:mm:ss". */
    public static void serverTime(String time) throws Exception {
        // Parsed in the JVM's default time zone. The server reports this instant from /returntime
        // and uses that zone's day for its holiday check until reset() clears it.
        server.fixedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
    }

    public void start(IdentityCheckConfig config) {
        manager().addListener(recorder);
        manager().init2(activity, config, initCallback);
    }

    /** Starts and waits until the server time has arrived and checkRealName has run. */
    public void startAndCheck(IdentityCheckConfig config) {
        start(config);
        await("server time", new Check() {
            @Override
            public boolean ok() {
                return manager().getCurrentTime() != 0;
            }
        });
        settle();
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the main looper (and its delayed tasks) until the check holds, for at most 10 s. */
    public static void await(String what, Check check) {
        // The 10-second limit is real time. Each round advances the main looper's clock by 50 ms
        // and runs the tasks then due, and the 20 ms sleep gives network threads real time to
        // finish.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (check.ok()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the check, such as a NullPointerException, fails the test at
            // once instead of being retried.
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets work already under way on other threads land on the main looper. */
    public static void settle() {
        // Ten rounds give 500 ms of looper time and about 200 ms of real sleep. Work that takes
        // longer needs one of the await methods.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void awaitEvent(final String event) {
        await(event, new Check() {
            @Override
            public boolean ok() {
                return events.contains(event);
            }
        });
    }

    public void awaitToast(final String text) {
        await("toast " + text, new Check() {
            @Override
            public boolean ok() {
                return text.equals(toastText());
            }
        });
    }

    public void awaitDialog(final String text) {
        await("dialog " + text, new Check() {
            @Override
            public boolean ok() {
                return dialogMessage().contains(text);
            }
        });
    }

    public void awaitIdentityDialog() {
        await("identity dialog", new Check() {
            @Override
            public boolean ok() {
                return identityDialogShown();
            }
        });
    }

    public void awaitRequest(final String path, final int count) {
        await(path, new Check() {
            @Override
            public boolean ok() {
                return requests(path) >= count;
            }
        });
    }

    /**
     * Counts exact path matches. The server records only the URI path, so a query string never
     * changes the count.
     */
    public static int requests(String path) {
        int count = 0;
        for (String request : server.requests) {
            if (request.equals(path)) {
                count++;
            }
        }
        return count;
    }

    public boolean identityDialogShown() {
        // findViewById gives null when the name field is not in the Activity's view tree, so this
        // is false once the dialog is gone.
        return view("ul_et_identity_name") != null;
    }

    public <T extends View> T view(String name) {
        // The result is cast to whatever type the caller's context expects, so a wrong type fails
        // with ClassCastException at the call site.
        return activity.findViewById(ResourceUtils.getViewId(activity, name));
    }

    public void click(String name) {
        view(name).performClick();
        // Lets work started by the click reach the looper before the caller checks anything.
        settle();
    }

    /** Types into the identity dialog and presses submit. */
    public void submit(String name, String id) {
        ((TextView) view("ul_et_identity_name")).setText(name);
        ((TextView) view("ul_et_identity_number")).setText(id);
        click("ul_btn_identity_check_submit");
    }

    public String toastText() {
        // Only the newest toast is read; an earlier toast from the same action is not seen.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // Reads the text from the SDK's own toast layout, through the view named
        // ul_message_toast_text.
        TextView text = toast.getView().findViewById(ResourceUtils.getViewId(activity, "ul_message_toast_text"));
        return text.getText().toString();
    }

    /** The message of the newest MessageDialog still showing, or "". */
    public String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none. Returning "" instead of null keeps contains() in
        // awaitDialog from throwing while no dialog is up.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        return ((TextView) dialog.findViewById(ResourceUtils.getViewId(activity, "ul_message_dialog_message"))).getText().toString();
    }

    /** Clicks a button of the newest MessageDialog. */
    public void clickDialog(String name) {
        ShadowDialog.getLatestDialog().findViewById(ResourceUtils.getViewId(activity, name)).performClick();
        settle();
    }

    public String string(String name) {
        return ResourceUtils.getStringByName(activity, name);
    }

    public void saveIdentity(String id) {
        // Stores an identity under NAME as though it had been verified before, so a test can start
        // the SDK with it already saved.
        IdentityInputUtil.saveIdentityInfo(activity, new IdCheckManager.IdentityInfo(id, NAME));
    }
}
