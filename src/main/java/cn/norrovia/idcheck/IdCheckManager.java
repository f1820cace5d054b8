/*
 * Runs identity checks and minors' play-time limits for one host Activity through a lazily created
 * singleton. init2 validates the config and starts RealNameAuth, then fetches the server time;
 * checkRealName then either reports the saved identity's age to listeners or opens the verify
 * dialog, whose submit goes to verifyIdentity. An identity aged 0–17 gets a notice and a
 * one-second Timer that advances currentTimeMillis locally; through the TimeTicker, it shows an
 * end-of-play notice once canPlayNow turns false. onPause cancels that task, and for minors
 * onResume refetches server time before checkUpdate restarts it. The clock, holiday flag, current
 * identity and dialog fields are instance state shared by the UI thread, OkHttp callbacks and the
 * timer thread.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.norrovia.idcheck.ui.MessageDialog;
import cn.norrovia.idcheck.ui.ToastHelper;
import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.JsonUtils;
import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.ResourceUtils;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

/**
 * 实名认证管理类
 */
public class IdCheckManager {
    static final String TAG = "IdCheckManager";
    private static final String VERSION = "1.9.0";
    // 未成年人允许游戏的小时
    private static final int PLAY_HOUR = 20;

    /**
     * getInstance creates this on first use without locking. It is reached from the UI thread and
     * also from IdentityInfo.calcAge, which reads the server clock through it.
     */
    private static IdCheckManager instance;
    /**
     * 实名认证结果监听器
     */
    private List<CheckListener> listeners = new ArrayList<>();
    /**
     * 身份认证窗口
     */
    IdentityCheckDialog verifyDialog;
    /**
     * 游戏提醒窗口
     */
    AntiAddictionRulesDialog noticeDialog;
    /**
     * 游戏提醒小窗口
     */
    AntiAddictionQuestionDialog floatNoticeDialog;
    /**
     * 输入配置信息
     */
    IdentityCheckConfig config;

    /**
     * Set by init2. Several paths use this stored Activity rather than the one passed to them:
     * isRealNameVerified in checkRealName, the dismiss listeners that reopen the verify dialog,
     * the save in the limit-type-2 branch, and onResume.
     */
    private Activity activity;
    /**
     * 当前时间，服务器返回的时间
     */
    long currentTimeMillis;
    /**
     * 是否为节假日
     */
    private boolean holiday = false;

    /**
     * Built by createTimeTicker in init2. While it is null, onTick does nothing and
     * shouldStopTimer returns false, so a running timer keeps ticking.
     */
    private TimeTicker timeTicker;
    /**
     * The timer task consults this every second. It calls shouldStop first and calls onTick only
     * after the clock has advanced by one second.
     */
    public interface TimeTicker {
        void onTick();
        boolean shouldStop();
    }

    /**
     * Created on the first startTimer call and reused afterwards. Its tasks run on the Timer's own
     * background thread, not the UI thread.
     */
    private Timer timer;
    /**
     * Holds the one scheduled task. startTimer and onPause cancel it and set it to null, and the
     * task does the same to itself once shouldStopTimer returns true.
     */
    private TimerTask timerTask;

    /**
     * 当前实名信息
     */
    private IdentityInfo identityInfo;

    /**
     * onPause sets this to false and onResume sets it to true.
     */
    private boolean resumed;
    /**
     * 是否已调用init()
     */
    private boolean initialized = false;
    /**
     * These are defaults for the UI strings. After a successful init2, dialogTitle,
     * networkUnavailableMsg, antiAddictionTitle, exitLabel and confirmLabel are replaced from
     * string resources; the other strings keep these literals.
     */
    protected static String dialogTitle = "提示";
    protected static String networkUnavailableMsg = "网络无连接，请检查网络设置";
    protected static String promptChineseOnly = "请输入中文字符";
    protected static String namePromptHint = "姓名请输入有效字符，中文字符或间隔符·";
    protected static String idNumberPromptHint = "身份证号请输入有效字符，阿拉伯数字0-9或大写字母X";
    protected static String idFormatError = "身份证号码格式错误";
    protected static String antiAddictionTitle = "防沉迷提示";
    protected static String exitLabel = "退出";
    protected static String confirmLabel = "确认";
    protected static String idNumberEmptyMsg = "身份证号不能为空";
    protected static String nameEmptyMsg = "姓名不能为空";
    protected static String nameAndIdEmptyMsg = "姓名与身份证号不能为空";
    protected static String alreadyVerifiedMsg = "您已实名";
    protected static String verifySuccessMsg = "实名认证成功";
    protected static String nameMismatchMsg = "姓名与身份证号不匹配";
    protected static String identityVerifyErrorMsg = "身份信息验证出错";
    protected static String unsupported15DigitMsg = "不支持15位身份证号";
    protected static String pendingVerifyMsg = "您的身份信息成功通过初步校验，但仍处于认证状态中，后续将对您的身份信息重新进行认证";
    /**
     * The value is in milliseconds: 600000 ms is ten minutes. startQueryTimer uses it when the
     * configured delay is zero or negative.
     */
    private static final int DEFAULT_QUERY_DELAY = 600000;

    /**
     * Notifies every listener in the order they were registered. It is called only from the first
     * button of the forbidden-time and play-end notices.
     */
    private void notifyExit() {
        for (CheckListener listener : listeners) {
            listener.onExit();
        }
    }

    /**
     * The verify dialog's onClose calls this with the dialog's play state, and the state is
     * forwarded unchanged to every listener.
     */
    final void notifyPlayState(boolean playState) {
        for (CheckListener listener : listeners) {
            listener.onPlayStateChanged(playState);
        }
    }

    /**
     * verifyIdentity passes result.toString() here for a failed result, and for a pending result
     * when the config does not allow provisional play.
     */
    private void notifyFailed(String message) {
        for (CheckListener listener : listeners) {
            listener.onFailed(message);
        }
    }

    /**
     * Listeners receive only the age. The age is -1 when the identity number was empty.
     */
    private void notifyResult(IdentityInfo info) {
        for (CheckListener listener : listeners) {
            listener.onAgeResult(info.getAge());
        }
    }

    /**
     * Runs on the UI thread once the first server time is known. When nothing valid is stored,
     * isRealNameVerified has already called IdentityInputUtil.showInputDialog before the else
     * branch calls showVerifyDialog.
     */
    final void checkRealName(final Activity activity) {
        Logger.info(TAG, "check");
        if (isRealNameVerified(this.activity)) {
            IdentityInfo info = IdentityInputUtil.loadIdentityInfo(activity);
            Logger.info(TAG, "已实名:\n" + info.toString());
            // When getIdReasonHidden is true, a verified player is sent back to the verify dialog
            // with no age reported and no timer started.
            if (config.getIdReasonHidden()) {
                showVerifyDialog(activity);
                return;
            }
            // The age-level gate applies only when the level is exactly AGE_LEVEL_8, AGE_LEVEL_12
            // or AGE_LEVEL_16; any other value, including 0, skips it. For example, with level 12
            // a stored age of 10 gets the notice, while an age of 12 passes.
            int ageLevel = getConfig().getAgeLevel();
            boolean ageLevelFlag = ageLevel == IdentityConstants.AGE_LEVEL_8 || ageLevel == IdentityConstants.AGE_LEVEL_12
                    || ageLevel == IdentityConstants.AGE_LEVEL_16;
            boolean ageLevelIsLess = info.getAge() < ageLevel;
            // 年龄是否小于设置的年龄等级
            if (ageLevelFlag && ageLevelIsLess) {
                String template = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_game_age_level_notice"));
                String message = String.format(template, ageLevel);
                // Any open verify dialog is closed before the notice. Dismissing the notice
                // reopens the verify dialog, so the player can only go on by entering another
                // identity.
                dismissVerifyDialog();

                MessageDialog.showSingleButton(activity, antiAddictionTitle, message, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showVerifyDialog(IdCheckManager.this.activity);
                    }
                }, -1);
            } else {
                // Listeners get the age first. updateAntiAddiction then stores the info as
                // identityInfo and, for ages 0–17, shows the notice and starts the timer.
                notifyResult(info);
                updateAntiAddiction(activity, info);
                // 上报数据
                RealNameAuth.report(RealNameAuth.REPORT_TYPE_SUCCESS, new RealNameAuth.AuthCallback() {
                    @Override
                    public void onResult(RealNameAuth.AuthResult result) {
                        Logger.info(TAG, "数据上报结果:" + result);
                    }
                });
            }
        } else {
            Logger.error(TAG, "未实名");
            showVerifyDialog(activity);
        }
    }

    /**
     * Called on the UI thread after updateGameTime has refreshed the server time. A time outside
     * the allowed play shows the forbidden notice, and otherwise the ticking restarts with a
     * single task.
     */
    final void checkUpdate(final Activity activity) {
        Logger.info(TAG, "checkUpdate");
        if (!canPlayNow()) {
            showForbiddenTimeNotice(activity);
        } else {
            startTimer();
        }
    }

    /**
     * 用于第一次进入游戏的网络检查
     */
    private void checkNetworkForInitTime(final Activity activity) {
        // With no connection, the dialog's dismissal calls this method again, so the flow loops
        // until a connection exists. After that, initGameTime fetches the server time and
        // continues into checkRealName.
        if (!JsonUtils.isNetworkConnected(activity)) {
            MessageDialog.showSingleButton(activity,
                    activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_warm_prompt")),
                    activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_network_required_by_anti_addiction")),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            checkNetworkForInitTime(activity);
                        }
                    }, -1);
        } else {
            initGameTime(activity);
        }
    }

    /**
     * 用于试玩结束后网络检查
     */
    private void checkNetworkForUpdateTime(final Activity activity) {
        // This follows the same retry loop as checkNetworkForInitTime but with its own message. It
        // ends in updateGameTime and then checkUpdate, not checkRealName.
        if (!JsonUtils.isNetworkConnected(activity)) {
            MessageDialog.showSingleButton(activity,
                    activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_warm_prompt")),
                    activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_network_required_by_anti_addiction2")),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            checkNetworkForUpdateTime(activity);
                        }
                    }, -1);
        } else {
            updateGameTime(activity);
        }
    }

    /**
     * 获取工具类的单例。
     *
     * @return 单例对象。
     */
    public static IdCheckManager getInstance() {
        // Creates the instance without synchronization; the first call fixes which instance every
        // later caller sees.
        if (instance == null) {
            instance = new IdCheckManager();
        }
        return instance;
    }

    /**
     * 获取 SDK 版本号。
     *
     * @return SDK 版本号。
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * 开启日志输出。
     *
     * @param debug 是否开启打印。
     */
    public static void setDebugMode(boolean debug) {
        // Logger gets the same flag for both of its settings.
        Logger.configure(debug, debug);
    }

    /**
     * 弹出非可玩时间提示
     */
    private void showForbiddenTimeNotice(final Activity activity) {
        // Shown when a minor is outside the allowed play time, either at the notice or when the
        // refreshed time is checked.
        Logger.info(TAG, "showForbiddenTimeNotice");

        String message = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_forbidden_time_notice"));
        // The button labels here are literal strings, not resources. The first button notifies
        // exit and then clears the saved identity; the second reopens the verify dialog so a
        // different identity can be entered.
        MessageDialog.showDoubleButton(activity, antiAddictionTitle, message, "确定", "修改实名信息", new MessageDialog.ClickListener() {
            @Override
            public void onClick() {
                notifyExit();
                IdentityInputUtil.clearIdentityInfo();
            }
        }, new MessageDialog.ClickListener() {
            @Override
            public void onClick() {
                showVerifyDialog(activity);
            }
        }, 0);
    }

    /**
     * 弹出可玩时间结束提示
     */
    private void showPlayTimeEndNotice(final Activity activity) {
        // The timer ticker's shouldStop calls this from the timer thread once canPlayNow turns
        // false. Its buttons behave as in showForbiddenTimeNotice; only the message and the final
        // argument differ.
        Logger.info(TAG, "showPlayTimeEndNotice");

        String message = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_play_time_end_notice"));
        MessageDialog.showDoubleButton(activity, antiAddictionTitle, message, "确定", "修改实名信息", new MessageDialog.ClickListener() {
            @Override
            public void onClick() {
                notifyExit();
                IdentityInputUtil.clearIdentityInfo();
            }
        }, new MessageDialog.ClickListener() {
            @Override
            public void onClick() {
                showVerifyDialog(activity);
            }
        }, 1);
    }

    /**
     * 弹出时间服务失败提示
     */
    final void showServerUnavailable(final Activity activity) {
        // Dismissing this dialog always retries initGameTime, even when the failure came from
        // updateGameTime. The retry path therefore ends in checkRealName rather than checkUpdate.
        MessageDialog.showSingleButton(activity,
                activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_warm_prompt")),
                activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_server_unavailable")),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        initGameTime(activity);
                    }
                }, -1);
    }

    /**
     * 弹出未成年防沉迷提示
     */
    private void showUnderAgeNotice(final Activity activity) {
        // Called only from updateAntiAddiction, for identity type 1 (ages 0–17).
        Logger.info(TAG, "showUnderAgeAntiAddictionNotice");

        // PaymentManager receives the identity before the time check, so payment checks use it
        // even when the forbidden notice is shown instead.
        PaymentManager.getInstance().setIdentityInfo(identityInfo);

        // Outside the play window, this shows the forbidden notice and returns without starting
        // the timer.
        if (!canPlayNow()) {
            showForbiddenTimeNotice(activity);
            return;
        }

        String remainMinutesTemplate = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_remain_game_time_notice"));
        // The minutes come from getRemainingMinutes at the current server time. For example, 20:15
        // fills the template with 45.
        String remainMinutes = String.format(remainMinutesTemplate, getRemainingMinutes());
        String rechargeNotice = "";

        // A recharge line is added only when getRechargeTipShown is true. Ages map to three
        // brackets: under 8, 8–15 and 16–17; for example, age 12 gets the 8-to-15 text. Any other
        // age leaves the line empty.
        if (getConfig().getRechargeTipShown()) {
            if (identityInfo.getAge() < 8) {
                rechargeNotice = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_below_8_years_old_charge_notice"));
            } else if (identityInfo.getAge() >= 8 && identityInfo.getAge() < 16) {
                rechargeNotice = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_8_to_15_years_old_charge_notice"));
            } else if (identityInfo.getAge() >= 16 && identityInfo.getAge() < 18) {
                rechargeNotice = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_anti_addiction_16_to_17_years_old_charge_notice"));
            }
        }

        // When the recharge notice is empty, the message ends with two bare newlines.
        String message = String.format("%s\n\n%s", remainMinutes, rechargeNotice);
        // The timer starts before the dialog is shown, and the dialog's dismiss listener does
        // nothing.
        startTimer();

        MessageDialog.showSingleButton(activity, antiAddictionTitle, message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        }, -1);
    }

    /**
     * 延时查询认证中的实名结果
     *
     * @param idNumber 身份证号
     */
    private void startQueryTimer(final String idNumber, final RealNameAuth.AuthCallback callback) {
        // The delay is read from config.getDialogType() and used as milliseconds by postDelayed;
        // zero or negative falls back to ten minutes. The query runs on the main looper with
        // verifyIdentity's own callback, so another pending result schedules another query in the
        // same way.
        Logger.error(TAG, "startQueryTimer");
        int queryDelay = getConfig().getDialogType();
        queryDelay = queryDelay <= 0 ? DEFAULT_QUERY_DELAY : queryDelay;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RealNameAuth.query(idNumber, callback);
            }
        }, queryDelay);
    }

    /**
     * 开始计时更新游戏时间
     */
    private void startTimer() {
        Logger.info(TAG, "timeRun");

        // Only one Timer is created; later calls schedule new tasks on it.
        if (timer == null) {
            timer = new Timer();
        }
        // Cancelling the previous task keeps repeated calls from checkUpdate and
        // showUnderAgeNotice down to one running task. Two tasks would advance the clock by 2000
        // ms per real second.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The stop check runs before the clock advances. When it returns true, the
                    // task cancels itself and clears the field, so the next startTimer call
                    // schedules a fresh task.
                    if (shouldStopTimer()) {
                        Logger.info(TAG, "timer run stop");
                        if (timerTask != null) {
                            timerTask.cancel();
                        }
                        timerTask = null;
                        return;
                    }
                    // The clock advances 1000 ms per tick from the last server time. It is reset
                    // only when initGameTime or updateGameTime fetches the server time again.
                    currentTimeMillis += 1000;

                    onTick();
                }
            };
        }
        // The first run comes after one second, then once every second. A new TimerTask is built
        // on each call because java.util.Timer will not schedule a task that has been cancelled.
        timer.schedule(timerTask, 1000, 1000);
    }

    /**
     * 更新防沉迷
     */
    private void updateAntiAddiction(Activity activity, IdentityInfo info) {
        // identityInfo is always replaced. Only identity type 1 (ages 0–17) gets the notice and
        // timer; adults and an unknown age (type 0) are only recorded.
        Logger.info(TAG, "updateAntiAddition");

        identityInfo = info;
        if (info.getIdentityType() == 1) {// 未成年
            showUnderAgeNotice(activity);
        }
    }

    /**
     * 初次获取服务器当前时间
     */
    private void initGameTime(final Activity activity) {
        // Sends a GET to RealNameAuth's base URL plus "/returntime". OkHttp delivers the callbacks
        // off the UI thread, which is why checkRealName is posted with runOnUiThread.
        Logger.info(TAG, "initGameTime");

        HttpClient.get(RealNameAuth.getBaseUrl() + "/returntime", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure shows the server-unavailable dialog, and its dismissal retries
                // this same request.
                Logger.error(TAG, "onFailure:" + e.getMessage());
                showServerUnavailable(activity);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        Logger.info(TAG, "initGameTime:onResponse:" + responseStr);
                        JsonObject jsonObject = JsonObject.readFrom(responseStr);

                        // A missing "date" leaves the clock at 0. canPlayNow then denies minors
                        // and getRemainingMinutes returns 0.
                        currentTimeMillis = JsonUtils.getLongOrDefault(jsonObject, "date", 0L);
                        // 秒级时间戳转换为毫秒
                        if (String.valueOf(currentTimeMillis).length() == 10) {
                            currentTimeMillis = currentTimeMillis * 1000;
                        }
                        Logger.info(TAG, "initGameTime:currentMillis:" + currentTimeMillis);
                        // A missing "isHoliday" field defaults to 1, so it counts as a holiday.
                        int isHoliday = JsonUtils.parseIntOrDefault(jsonObject, "isHoliday", 1);
                        Logger.info(TAG, "initGameTime:isHoliday:" + isHoliday);

                        // The holiday flag is set before checkRealName is posted, so canPlayNow
                        // already sees it.
                        setHoliday(isHoliday == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any parse error shows the server-unavailable dialog. The return skips
                        // checkRealName, so the flow waits for that dialog's retry.
                        showServerUnavailable(activity);
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkRealName(activity);
                        }
                    });
                } else {
                    // On success, body().string() reads and closes the body. This branch closes
                    // the unread response before showing the retry dialog.
                    response.close();
                    showServerUnavailable(activity);
                }

            }
        });

    }

    /**
     * 获取服务器当前时间
     */
    private void updateGameTime(final Activity activity) {
        // Parses the response the same way as initGameTime but continues with checkUpdate. It is
        // reached from onResume for minors.
        Logger.info(TAG, "updateGameTime");

        HttpClient.get(RealNameAuth.getBaseUrl() + "/returntime", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "updateGameTime:onFailure:" + e.getMessage());
                showServerUnavailable(activity);
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    try {
                        String responseStr = response.body().string();
                        Logger.info(TAG, "updateGameTime:onResponse:" + responseStr);
                        JsonObject jsonObject = JsonObject.readFrom(responseStr);

                        currentTimeMillis = JsonUtils.getLongOrDefault(jsonObject, "date", 0L);
                        if (String.valueOf(currentTimeMillis).length() == 10) {
                            currentTimeMillis = currentTimeMillis * 1000;
                        }
                        Logger.info(TAG, "updateGameTime:currentMillis:" + currentTimeMillis);
                        int isHoliday = JsonUtils.parseIntOrDefault(jsonObject, "isHoliday", 1);
                        Logger.info(TAG, "updateGameTime:isHoliday:" + isHoliday);

                        setHoliday(isHoliday == 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showServerUnavailable(activity);
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkUpdate(activity);
                        }
                    });
                } else {
                    response.close();
                    showServerUnavailable(activity);
                }

            }
        });

    }

    /**
     * Called once from init2. onTick only logs the clock, while shouldStop decides when the timer
     * ends.
     */
    private void createTimeTicker() {
        timeTicker= new TimeTicker() {
            @Override
            public void onTick() {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTimeMillis);
                // The clock is logged only when its whole seconds are a multiple of ten. For
                // example, 1234567890000 ms is 1234567890 s, whose remainder is 0, so it is
                // logged.
                if ((currentTimeMillis / 1000) % 10 == 0) {
                    Logger.info(TAG, "当前时间:" + currentTimeMillis);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Logger.info(TAG, "当前时间format:" + sdf.format(calendar.getTime()));
                }
            }

            @Override
            public boolean shouldStop() {

                // 未实名时不停止
                if (!isRealNameVerified(activity)) {
                    return false;
                }
                // Once the time leaves the allowed play, this shows the play-end notice and
                // returns true, which stops the task.
                if (!canPlayNow()) {// 不可玩时
                    showPlayTimeEndNotice(activity);
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Does nothing until createTimeTicker has run in init2.
     */
    protected void onTick() {
        if (timeTicker != null) {
            timeTicker.onTick();
        }
    }

    /**
     * Returns false before the ticker exists, so the timer keeps running.
     */
    protected boolean shouldStopTimer() {
        if (timeTicker != null) {
            return timeTicker.shouldStop();
        }

        return false;
    }

    /**
     * 进行身份验证
     *
     * @param name 姓名
     * @param id   身份证号
     */
    public void verifyIdentity(final Activity activity, final String name, final String id) {
        // The checks run in a fixed order: initialization, input validation, ID format, the
        // age-level gate, a matching saved identity, the network, then the limit type. Each early
        // return leaves the verify dialog open unless it dismisses it explicitly.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }

        if (!IdentityInputUtil.validateInput(activity, name, id)) return;

        if (!IdentityInputUtil.isValidIdNumber(id)) {
            ToastHelper.showToast(activity, idFormatError, Toast.LENGTH_SHORT);
            return;
        }

        // The age is computed at construction against the singleton's server clock.
        final IdentityInfo info = new IdentityInfo(id, name);

        int ageLevel = getConfig().getAgeLevel();
        boolean ageLevelFlag = ageLevel == IdentityConstants.AGE_LEVEL_8 || ageLevel == IdentityConstants.AGE_LEVEL_12
                || ageLevel == IdentityConstants.AGE_LEVEL_16;
        // This is the same gate as in checkRealName, applied to the entered number. Nothing is
        // saved when the gate rejects the identity.
        if (ageLevelFlag && info.getAge() < ageLevel) {
            String template = activity.getResources().getString(ResourceUtils.getStringId(activity, "ul_identity_check_game_age_level_notice"));
            String message = String.format(template, ageLevel);
            dismissVerifyDialog();

            MessageDialog.showSingleButton(activity, antiAddictionTitle, message, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showVerifyDialog(IdCheckManager.this.activity);
                }
            }, -1);
            return;
        }
        // 第一层
        IdentityInfo savedInfo = IdentityInputUtil.loadIdentityInfo(activity);

        // An exact match on both the number and the name skips the network entirely; any
        // difference in spacing or case is not a match.
        if (savedInfo != null && id.equals(savedInfo.getIdentityNumber()) && name.equals(savedInfo.getName())) {
            ToastHelper.showToast(activity, alreadyVerifiedMsg, Toast.LENGTH_SHORT);

            dismissVerifyDialog();
            notifyResult(savedInfo);
            updateAntiAddiction(activity, savedInfo);
            return;
        }

        // 检查网络连接
        if (!JsonUtils.isNetworkConnected(activity)) {
            ToastHelper.showToast(activity, networkUnavailableMsg, Toast.LENGTH_SHORT);
            Logger.error(TAG, networkUnavailableMsg);
            return;
        }

        // 第二层
        if (config.getLimitType() == 2) {
            Logger.info(TAG, "仅身份证号码校验格式");

            dismissVerifyDialog();
            IdentityInputUtil.saveIdentityInfo(this.activity, info);
            notifyResult(info);
            updateAntiAddiction(activity, info);

            ToastHelper.showToast(activity, verifySuccessMsg, Toast.LENGTH_SHORT);
        } else {// 第三层
            Logger.info(TAG, "使用政府官方实名认证");

            final RealNameAuth.AuthCallback callback = new RealNameAuth.AuthCallback() {
                @Override
                public void onResult(RealNameAuth.AuthResult result) {
                    Logger.info(TAG, "onResult:" + result.toString());
                    // A result code not listed in this switch is ignored: no toast and no listener
                    // call.
                    switch (result.getCode()) {
                        case RealNameAuth.STATUS_PASSED:// 实名认证成功
                            // The identity is rebuilt from the submitted id and name and saved.
                            // updateAntiAddiction runs before the dialog is dismissed, and
                            // listeners are notified last.
                            IdentityInfo info = new IdentityInfo(id, name);
                            IdentityInputUtil.saveIdentityInfo(activity, info);
                            updateAntiAddiction(activity, info);

                            dismissVerifyDialog();
                            ToastHelper.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                            notifyResult(info);
                            break;
                        case RealNameAuth.STATUS_NONE:// 实名认证失败
                            notifyFailed(result.toString());
                            ToastHelper.showToast(activity, result.getMsg(), Toast.LENGTH_SHORT);
                            break;
                        case RealNameAuth.STATUS_PROCESSING:// 实名信息成功通过初步校验，但仍处于认证状态中
                            // When needVerify is true, the player is admitted provisionally
                            // without saving the identity, and the query repeats after the delay.
                            // A later passed result then saves the identity through the branch
                            // above.
                            boolean needVerify = getConfig().getNeedVerify();
                            if (needVerify) {
                                dismissVerifyDialog();
                                ToastHelper.showToast(activity, pendingVerifyMsg, Toast.LENGTH_LONG);
                                IdentityInfo tempIdentity = new IdentityInfo(id, name);
                                updateAntiAddiction(activity, tempIdentity);
                                startQueryTimer(id, this);
                                notifyResult(tempIdentity);
                            } else {
                                ToastHelper.showToast(activity, result.getMsg(), Toast.LENGTH_LONG);
                                notifyFailed(result.toString());
                            }
                            break;
                    }
                }
            };

            // If an authentication for this number is already pending, the code queries its status
            // instead of starting a new verification.
            if (RealNameAuth.isInAuth(id)) {// 已经实名中
                RealNameAuth.query(id, callback);
            } else {// 开始新的实名认证
                RealNameAuth.verify(name, id, callback);
            }

        }
    }

    /**
     * 检查当前实名用户是否允许该金额的充值。
     */
    public boolean checkPayment(int amount) {
        // Returns false before init. With recharge tips off, every amount is allowed; otherwise
        // PaymentManager decides, using the identity handed over in showUnderAgeNotice.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return false;
        }
        if (!getConfig().getRechargeTipShown()) {
            Logger.error(TAG, "payment is disabled");
            return true;
        }
        return PaymentManager.getInstance().checkPayment(amount);
    }

    /**
     * 关闭实名认证窗口。
     */
    public void dismissVerifyDialog() {

        // Removal is queued on the main looper, so the null check runs later. A verify dialog
        // created on the UI thread before this runnable executes is the one that gets removed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (verifyDialog != null) {
                    verifyDialog.removeView();
                    verifyDialog = null;
                }

            }
        });
    }


    /**
     * 获取当前时间
     *
     * @return 当前时间
     */
    protected long getCurrentTime() {
        // This is 0 until the first server response; after that, it moves forward by one second
        // per timer tick.
        return currentTimeMillis;
    }

    /**
     * 获取组件配置信息
     */
    public IdentityCheckConfig getConfig() {
        return config;
    }

    /**
     * 获取当前已实名认证的信息。
     */
    protected IdentityInfo getIdentityInfo() {
        return identityInfo;
    }

    /**
     * 获取防沉迷剩余时间，unit:分钟。
     */
    protected int getRemainingMinutes() {
        // A clock of 0 means no server time yet, which gives 0 minutes.
        if (currentTimeMillis == 0) {
            return 0;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        if (hour == PLAY_HOUR) {
            // This counts down within the play hour, so 20:15 gives 45 and 20:59 gives 1. Any
            // other hour gives 0.
            return 60 - min;
        }
        return 0;
    }


    /**
     * 初始化时调用，仅调用一次。
     *
     * @param config       防沉迷配置信息。
     * @param callback 监听器。
     */
    public void init2(final Activity activity, final IdentityCheckConfig config, ResultCallback callback) {
        // Each guard reports its reason to the callback, if one is given, and returns without
        // storing anything.
        if (initialized) {
            Logger.info(TAG, "init:already init");
            if (callback != null) callback.onFailure("init:already init");
            return;
        }

        if (activity == null) {
            Logger.error(TAG, "init:Activity cannot be null");
            if (callback != null) callback.onFailure("init:Activity cannot be null");
            return;
        }

        if (config == null) {
            Logger.error(TAG, "init:ULIdCheckConfig cannot be null");
            if (callback != null) callback.onFailure("init:ULIdCheckConfig cannot be null");
            return;
        }

        // Limit type 0 means the check is turned off, and init is refused.
        if (config.getLimitType() == 0) {
            Logger.error(TAG, "init:id check is closed");
            if (callback != null) callback.onFailure("id check is closed");
            return;
        }

        if (config.getListener() == null) {
            Logger.error(TAG, "init:OfficialAuthenticationConfig cannot be null");
            if (callback != null) callback.onFailure("init:OfficialAuthenticationConfig cannot be null");
            return;
        }

        // Any limit type outside 0–3 is mapped to 3. For example, 5 becomes 3, which then takes
        // the RealNameAuth path in verifyIdentity.
        if(config.getLimitType() != 0 &&
            config.getLimitType() != 1 &&
            config.getLimitType() != 2 &&
            config.getLimitType() != 3) {

            config.setLimitType(3);
        }

        // The activity and config are stored before RealNameAuth.init. If RealNameAuth is then not
        // initialized, init2 returns with initialized still false, so a later call can try again.
        this.activity = activity;
        this.config = config;

        IdentityCheckConfig.ResultInfo authInfo = config.getListener();
        RealNameAuth.init(activity, authInfo.getMessage(), authInfo.getCode(), authInfo.getExtra(), callback);
        if (!RealNameAuth.isInitialized()) {
            return;
        }
        // The ticker is created before initialized is set. The timer can only start after init, so
        // it always finds a ticker.
        createTimeTicker();
        initialized = true;

        // Resource strings replace the defaults only after a successful init.
        dialogTitle = activity.getString(ResourceUtils.getStringId(activity, "ul_common_dialog_title"));
        networkUnavailableMsg = activity.getString(ResourceUtils.getStringId(activity, "ul_network_not_available"));
        antiAddictionTitle = activity.getString(ResourceUtils.getStringId(activity, "ul_identity_check_notice_title"));
        exitLabel = activity.getString(ResourceUtils.getStringId(activity, "ul_btn_exit"));
        confirmLabel = activity.getString(ResourceUtils.getStringId(activity, "ul_btn_confirm"));

        // The first identity check happens asynchronously: first the network check, then the
        // server time, then checkRealName on the UI thread.
        checkNetworkForInitTime(activity);

    }

    /**
     * 实名认证信息是否已备案。
     *
     * @param context 上下文。
     * @return 已备案结果。
     */
    public boolean isRealNameVerified(Context context) {
        // Besides answering, this has a side effect: whenever the answer is false after init, it
        // opens the input dialog through IdentityInputUtil.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return false;
        }

        IdentityInfo identityInfo = IdentityInputUtil.loadIdentityInfo(context);
        if (identityInfo != null) {
            String idNumber = identityInfo.getIdentityNumber();
            String name = identityInfo.getName();
            //如果没有姓名也认为没有实名
            boolean hasName = name != null && !"".equals(name);
            if (hasName && IdentityInputUtil.isValidIdNumber(idNumber)) {
                return true;
            }
        }
        IdentityInputUtil.showInputDialog(context);
        return false;
    }

    /**
     * 是否在活动时间段内。
     *
     * @return 是否。
     */
    protected boolean isWithinPlayWindow() {

        // Reads the config and clock through the singleton rather than this instance. Only the
        // calendar windows are checked; holidays and allowed types are not considered.
        return IdentityInputUtil.isInCalendarWindow(IdCheckManager.getInstance().getConfig().getCalendars(), IdCheckManager.getInstance().getCurrentTime());
    }

    /**
     * 判断是否是节假日。
     *
     * @return 是否是节假日。
     */
    protected boolean isHoliday() {
        return holiday;
    }


    /**
     * Used by checkUpdate, showUnderAgeNotice and the ticker's shouldStop. Only identities under
     * 18 are restricted.
     */
    protected boolean canPlayNow() {
        boolean canPlay = true;

        // 未成年
        if (identityInfo != null && identityInfo.getAge() < 18) {
            // A clock of 0 means no server time has arrived, so minors are denied.
            if (currentTimeMillis == 0) {
                canPlay = false;
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(currentTimeMillis);
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                boolean isInPlayWindow = isHoliday()
                        || IdentityInputUtil.isInCalendarWindow(config.getCalendars(), currentTimeMillis)
                        || IdentityInputUtil.isInAllowedWindow(config.getAllowedTypes(), currentTimeMillis);
                // A minor may play only when the server time is in an allowed window (holiday,
                // configured calendar, or allowed type) and the hour of day equals PLAY_HOUR. For
                // example, 20:15 passes if the window matches, but 19:59 and 21:00 fail. Adults,
                // and a null identityInfo, always get true.
                canPlay = isInPlayWindow && hour == PLAY_HOUR;
            }

        }

        return canPlay;
    }

    /**
     * 修改了屏幕方向，界面会重置，此方法用于设置屏幕方向改变后的窗口显示。
     * 在Activity的onConfigurationChanged() 方法内调用。
     *
     * @param newConfig 屏幕配置。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        // Each dialog is adjusted only if it is currently open.
        if (verifyDialog != null) verifyDialog.onConfigurationChanged(newConfig);
        if (noticeDialog != null) noticeDialog.onConfigurationChanged(newConfig);
        if (floatNoticeDialog != null) floatNoticeDialog.onConfigurationChanged(newConfig);
    }

    /**
     * 上报数据。
     */
    public void uploadData() {
        // Sends the failure report type; the result is only logged.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }

        // 上报数据
        RealNameAuth.report(RealNameAuth.REPORT_TYPE_FAILURE, new RealNameAuth.AuthCallback() {
            @Override
            public void onResult(RealNameAuth.AuthResult result) {
                Logger.info(TAG, "数据上报结果:" + result);
            }
        });
    }

    /**
     * 暂停游戏时，在Activity的 onPause() 中调用，暂停计时器。
     */
    public void onPause() {
        // The task is cancelled, but the Timer and the clock are kept. currentTimeMillis stops
        // advancing until a later startTimer call.
        resumed = false;
        Logger.info(TAG, "onPause");
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            Logger.info(TAG, "cancel Timer Run Task");
        }
    }

    /**
     * 记录充值金额。
     */
    public void recordPayment(int amount) {
        // Recording is skipped, with only a log line, when recharge tips are off.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        if (!getConfig().getRechargeTipShown()) {
            Logger.error(TAG, "payment is disabled");
            return;
        }
        PaymentManager.getInstance().recordPayment(amount);
    }

    /**
     * 恢复游戏时，在Activity的 onResume() 中调用，未成年时重新获取时间并恢复计时器。
     */
    public void onResume() {
        // Only minors (type 1) refetch the time, through the stored activity. Adults never had a
        // timer to resume.
        resumed = true;
        Logger.info(TAG, "onResume");
        if (identityInfo != null && identityInfo.getIdentityType() == 1) {
            checkNetworkForUpdateTime(activity);
        }
    }

    /**
     * 设置防沉迷结果监听器。
     *
     * @param listener 监听器对象。
     */
    public void addListener(CheckListener listener) {
        // Null is ignored, but duplicates are not checked: a listener added twice is notified
        // twice.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 设置监听器。
     */
    public interface CheckListener {
        /**
         * 防沉迷成功的回调。
         */
        void onAgeResult(int age);

        /**
         * 防沉迷失败的回调。
         *
         * @param msg 失败信息。
         */
        void onFailed(String msg);

        /**
         * 退出游戏的回调。
         */
        void onExit();

        /**
         * 实名窗口关闭的回调。
         */
        void onPlayStateChanged(boolean isActive);
    }

    /**
     * 实名信息。
     */
    public static class IdentityInfo {

        /**
         * -1 stands for an unknown age; getIdentityType maps it to type 0.
         */
        private int age = -1;
        private String identityNumber = "";
        private String name = "";

        public IdentityInfo() {
        }

        /**
         * The age is fixed when the object is built, using the server clock at that moment.
         */
        public IdentityInfo(String identityNumber, String name) {
            this.identityNumber = identityNumber;
            this.name = name;
            this.age = calcAge(identityNumber);
        }

        /**
         * Requires at least 14 characters with digits at indexes 6–13: year at 6–9, month at
         * 10–11, day at 12–13. Shorter or non-digit input throws from substring or parseInt; null
         * or empty input returns -1.
         */
        public static int calcAge(String identityNumber) {
            if (identityNumber == null || "".equals(identityNumber)) {
                return -1;
            }

            int year = Integer.parseInt(identityNumber.substring(6, 10));
            int month = Integer.parseInt(identityNumber.substring(10, 12));
            int day = Integer.parseInt(identityNumber.substring(12, 14));
            Calendar birthday = Calendar.getInstance();
            birthday.set(year, month, day, 0, 0, 0);
            // Age is measured against the server time held by the singleton, not the device clock.
            // A birthday after that time (as for any IdentityInfo built while currentTimeMillis is
            // still 0, measured against 1970) gives age 0.
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(IdCheckManager.getInstance().getCurrentTime());

            if (now.before(birthday)) {
                return 0;
            }

            int currentYear = now.get(Calendar.YEAR);
            int currentMonth = now.get(Calendar.MONTH) + 1;
            int currentDay = now.get(Calendar.DAY_OF_MONTH);
            // The age is the year difference, minus one if the birthday has not yet come this
            // year. For example, born month 6 day 15 and measured twelve years later on month 6
            // day 14 gives 12 − 1 = 11.
            int age = currentYear - year;
            if (currentMonth < month || (currentMonth == month && currentDay < day)) {
                age--;
            }

            return age;
        }

        public int getAge() {
            return age;
        }

        public String getIdentityNumber() {
            return identityNumber;
        }

        /**
         * The type map is: an age below 0 gives 0, ages 0–17 give 1, and 18 or more gives 2. Type
         * 1 is what triggers the minor notice, the timer and the refetch on resume.
         */
        public int getIdentityType() {
            if (age < 0) {
                return 0;
            }
            if (age < 18) {
                return 1;
            }
            return 2;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // The string includes the full ID number and name; checkRealName writes it to the log.
            String identityNumberStr = "identityNumber=" + getIdentityNumber();
            String nameStr = "name=" + getName();
            String ageStr = "age=" + getAge();
            String identityTypeStr = "identityType=" + getIdentityType();

            return identityNumberStr + ";" + nameStr + ";" + ageStr + ";" + identityTypeStr + ".";
        }
    }

    /**
     * 设置是否为节假日。
     *
     * @param isHoliday 是否在节假日。
     */
    protected void setHoliday(boolean isHoliday) {
        holiday = isHoliday;
    }

    /**
     * 设置当前时间。
     */
    protected void setCurrentTime(long currentTime) {
        // Replaces the clock that the timer advances and that canPlayNow and calcAge read.
        this.currentTimeMillis = currentTime;
    }

    /**
     * 获取Activity上下文。
     *
     * @return Activity上下文对象。
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * 显示提示框。
     *
     * @param activity         Activity。
     * @param bPassedOnVerify 关闭后是否显示实名认证框。
     */
    public void showPopupDialog(final Activity activity, final boolean bPassedOnVerify) {
        // An existing notice dialog is reused. Its dismissal clears the field, so the next call
        // builds a new one, and reopens the verify dialog when bPassedOnVerify is true.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (noticeDialog == null) {
                    noticeDialog = new AntiAddictionRulesDialog(activity, new AntiAddictionRulesDialog.OnRulesDismissListener() {
                        @Override
                        public void onDismiss() {
                            noticeDialog = null;
                            if (bPassedOnVerify) {
                                showVerifyDialog(activity);
                            }
                        }
                    });
                }
                noticeDialog.show();
            }
        });
    }

    /**
     * 显示悬浮框。
     *
     * @param activity         Activity。
     * @param bPassedOnVerify 关闭后是否显示实名认证框。
     */
    public void showFloatDialog(final Activity activity, final boolean bPassedOnVerify) {
        // Works like showPopupDialog, but with the float dialog and its own field.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (floatNoticeDialog == null) {
                    floatNoticeDialog = new AntiAddictionQuestionDialog(activity, new AntiAddictionQuestionDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            floatNoticeDialog = null;
                            if (bPassedOnVerify) {
                                showVerifyDialog(activity);
                            }
                        }
                    });
                }
                floatNoticeDialog.show();
            }
        });
    }

    /**
     * 显示实名窗口。
     *
     * @param activity Activity。
     */
    public void showVerifyDialog(final Activity activity) {
        // Any current verify dialog is removed, and a new one is always built with the config's
        // custom view. Its submissions go to verifyIdentity with the activity passed here.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (verifyDialog != null) {
                    verifyDialog.removeView();
                }
                IdentityCheckDialog.IdentityCheckListener listener = new IdentityCheckDialog.IdentityCheckListener() {
                    @Override
                    public void onClose(boolean playState) {
                        // Closing the dialog forwards its play state to every listener.
                        IdCheckManager.this.notifyPlayState(playState);
                    }

                    @Override
                    public void onSubmit(String name, String id) {
                        IdCheckManager.this.verifyIdentity(activity, name, id);
                    }
                };
                verifyDialog = new IdentityCheckDialog(activity, listener);
                verifyDialog.setCustomView(config.getView());
                verifyDialog.show();
            }
        });

    }

    /**
     * 移除已经添加的监听器。
     *
     * @param listener 监听器对象。
     */
    public void removeListener(CheckListener listener) {
        // Only one occurrence is removed; a listener added twice stays registered once.
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

}
