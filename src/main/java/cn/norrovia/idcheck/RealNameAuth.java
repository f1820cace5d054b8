/*
 * Runs a real-name identity check against a remote registration service. init stores the activity
 * and credentials, chooses between two parameter sets and two endpoint families, and creates a
 * session id. verify submits a name and ID number, query checks a pending result, and report posts
 * an outcome record. Each request body starts from buildBaseParams, is serialized to JSON, passed
 * through HexUtils.xorEncode and posted with the headers from buildHeaders; each reply becomes an
 * AuthResult handed to the caller's callback. All state sits in static fields and the
 * "officialAuth" preferences store, so init must succeed before any request method acts.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import cn.norrovia.idcheck.ui.ToastHelper;
import cn.norrovia.idcheck.util.HexUtils;
import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.JsonUtils;
import cn.norrovia.idcheck.util.Logger;
import cn.norrovia.idcheck.util.PrefsHelper;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RealNameAuth {
    private static final String TAG = "RealNameAuth";
    protected static final String DEFAULT_BASE_URL = "https://rnregister.example";
    private static String baseUrl = DEFAULT_BASE_URL;

    private static final String PATH_USER_REGISTER = "/userregister";
    private static final String PATH_REGISTER_QUERY = "/registerquery";
    private static final String PATH_POST_DATA = "/postdata";
    private static final String PATH_THIRD_USER_REGISTER = "/thirduserregister";
    private static final String PATH_THIRD_REGISTER_QUERY = "/thirdregisterquery";
    private static final String PATH_THIRD_POST_DATA = "/thirdpostdata";

    /**
     * Sent by report as the string value of "bt", so a success report carries "1" and a failure
     * report "0".
     */
    public static final int REPORT_TYPE_SUCCESS = 1;
    public static final int REPORT_TYPE_FAILURE = 0;
    /**
     * Compared against the integer "code" of each reply: 2 means still pending, 1 means passed,
     * and anything else goes to the error branch. That includes the default 0 used when the reply
     * has no readable code.
     */
    protected static final int STATUS_PASSED = 1;
    protected static final int STATUS_PROCESSING = 2;
    protected static final int STATUS_NONE = 0;
    /**
     * verify drops a call that arrives under 3000 ms after the last accepted timestamp. For
     * example, calls at 10000 and 12500 differ by 2500, so the second only shows a toast.
     */
    private static final int QUERY_INTERVAL_MS = 3000;
    private static final String MSG_TOO_FREQUENT = "请求太过频繁，请稍后再试";
    private static final String MSG_ALREADY_IN_PROGRESS = "正在实名认证中...请勿重复操作";

    private static final String STATUS_OK = "OK";
    /**
     * These four strings are matched exactly against the reply's "msg" field by mapErrorMessage;
     * any other text yields the service-unavailable message.
     */
    private static final String ERR_ID_ILLEGAL = "BUS AUTH IDNUM ILLEGAL";
    private static final String ERR_NO_AUTH_RECORD = "BUS AUTH CODE NO AUTH RECODE";
    private static final String ERR_ALREADY_IN_USE = "BUS AUTH CODE ALREADY IN USE";
    private static final String ERR_AUTH_FAILED = "authentication failed";

    private static final String MSG_SYSTEM_AUTHENTICATING = "您的身份信息实名系统正在认证中，请稍后重试";
    private static final String MSG_SERVICE_UNAVAILABLE = "当前认证服务不可用，请稍后再试";
    private static final String MSG_ID_FORMAT_ERROR = "身份证号格式校验失败";
    private static final String MSG_CHECK_NAME_ID_MATCH = "检查姓名与身份证号是否匹配";
    private static final String MSG_SESSION_INVALID = "会话无效，请尝试重启应用后再试";
    private static final String MSG_INVALID_PARAMS = "所用参数无效，拒绝访问";
    private static final String MSG_AUTH_SUCCESS = "实名认证成功";
    private static final String MSG_AUTH_FAILED = "实名认证失败,请检查姓名及身份证号是否填写正确";

    /**
     * Holds the time of the last verify call that passed the throttle. Starting at 0 lets the
     * first call through, since the current epoch millis far exceed 3000.
     */
    private static long lastRequestTime = 0;
    private static boolean initialized = false;
    /**
     * Set true once verify starts a request and cleared by either network outcome or by a
     * synchronous post exception, so overlapping verify calls are refused meanwhile.
     */
    private static boolean authenticating = false;
    private static Activity activity;
    private static String gameCode;
    private static String secret;
    private static String appId;
    private static String bizId;
    /**
     * Shared by verify, query and report: the first two refresh it from preferences, and report
     * sends whatever value it currently holds.
     */
    private static String userId;
    /**
     * Regenerated on each successful init and sent by report as "si".
     */
    private static String sessionId;
    /**
     * init switches this to false when gameCode or secret is empty but appId and bizId are both
     * present; buildBaseParams and every path choice read it.
     */
    private static boolean thirdPartyMode = true;

    protected interface AuthCallback {
        void onResult(AuthResult result);
    }

    /**
     * Carries the reply code, the user-facing message and, on a passed check, the pi value taken
     * from the reply.
     */
    protected static class AuthResult {
        private int code;
        private String msg;
        private String pi;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public String getPi() {
            return pi;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public void setPi(String pi) {
            this.pi = pi;
        }

        @Override
        public String toString() {
            // Puts the three fields in a HashMap only for logging; the printed key order follows
            // HashMap, not insertion order.
            Map<String, Object> data = new HashMap<>();
            data.put("code", code);
            data.put("msg", msg);
            data.put("pi", pi);
            return data.toString();
        }
    }

    // 查询实名状态
    protected static void query(final String idNumber, final AuthCallback callback) {
        // Before init succeeds this returns without calling the callback, so callers get no result
        // at all.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        Logger.info(TAG, "查询实名状态...");

        // Refreshing the static userId here means a report triggered by a passed result sends the
        // same id that was queried.
        userId = loadUserId(idNumber);
        String path = thirdPartyMode ? PATH_THIRD_REGISTER_QUERY : PATH_REGISTER_QUERY;
        final JsonObject object = buildBaseParams();
        object.set("userId", userId);
        final RequestBody body = HttpClient
                .createBody(HexUtils.xorEncode(object.toString()));
        final String url = baseUrl + path;
        Callback listener = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG,
                        String.format("query:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));
                AuthResult result = new AuthResult();
                result.setCode(0);
                result.setMsg(MSG_SERVICE_UNAVAILABLE);
                if(callback!=null){
                    callback.onResult(result);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the whole body as text; a body that is not JSON is caught below and turned
                // into a code-0 result.
                String res = response.body().string();
                Logger.info(TAG, res);
                AuthResult result = new AuthResult();
                JsonObject json;

                try {
                    json = JsonObject.readFrom(res);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.info(TAG, "query:onResponse:服务器返回格式错误");
                    result.setCode(0);
                    result.setMsg(MSG_SERVICE_UNAVAILABLE);
                    if(callback!=null){
                        callback.onResult(result);
                    }
                    return;
                }
                // A missing or non-integer code becomes 0, and a missing msg becomes "", which
                // mapErrorMessage turns into the service-unavailable message.
                int code = JsonUtils
                        .asIntOrDefault(json.get("code"), 0);
                String codeStr = JsonUtils.asStringOrDefault(json.get("msg"), "");
                result.setCode(code);
                // The per-ID pending flag is cleared first and set again only for code 2, so every
                // other outcome leaves it false.
                setInAuth(idNumber, false);
                if (code == STATUS_PROCESSING) {
                    setInAuth(idNumber,true);
                    result.setMsg(MSG_SYSTEM_AUTHENTICATING);
                } else if (code == STATUS_PASSED) {
                    setInAuth(idNumber,false);
                    result.setMsg(MSG_AUTH_SUCCESS);
                    // 存储 PI
                    String pi = JsonUtils.asStringOrDefault(json.get("pi"), "");
                    // Stored even when empty. report then sees an empty pi and sends userId under
                    // "di" instead of "pi".
                    savePi(pi);
                    // 数据上报
                    result.setPi(pi);
                    // The report runs on its own and its result is only logged; the caller's
                    // callback below fires without waiting for it.
                    report(REPORT_TYPE_SUCCESS, new AuthCallback() {
                        @Override
                        public void onResult(AuthResult result) {
                            Logger.info(TAG,"report:数据上报结果:" + result);
                        }
                    });
                } else {
                    setInAuth(idNumber, false);
                    result.setMsg(mapErrorMessage(codeStr));
                }
                if(callback!=null){
                    callback.onResult(result);
                }
            }
        };
        // A synchronous exception from HttpClient.post goes through the same path as a network
        // failure: code 0 and the service-unavailable message.
        try {
            HttpClient.post(url,buildHeaders(),body, listener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(TAG, String.format("query:访问出错:url:%s", url));
            AuthResult result = new AuthResult();
            result.setCode(0);
            result.setMsg(MSG_SERVICE_UNAVAILABLE);
            if(callback!=null){
                callback.onResult(result);
            }
        }
    }

    // 上报用户数据
    public static void report(int status, final AuthCallback callback) {
        // Like query, this returns silently before init succeeds, without calling the callback.
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        Logger.info(TAG, "实名认证上报用户数据:" + status);
        String path = thirdPartyMode ? PATH_THIRD_POST_DATA : PATH_POST_DATA;
        final JsonObject object = buildBaseParams();
        // Uses the static userId left by the latest verify or query, so calling report before
        // either sends an id that has not yet been loaded.
        object.set("userId", userId);
        object.set("si", sessionId);
        object.set("bt", String.valueOf(status));
        String pi = loadPi();
        // An empty stored pi selects the "di" field carrying userId; otherwise the stored pi goes
        // under "pi". Only one of the two keys is ever set.
        boolean offline = TextUtils.isEmpty(pi);
        if(offline){
            pi = userId;
            object.set("di",pi);
        } else{
            object.set("pi",pi);
        }
        final RequestBody body = HttpClient
                .createBody(HexUtils.xorEncode(object.toString()));
        final String url = baseUrl + path;
        Callback listener = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG,
                        String.format("report:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));
                AuthResult result = new AuthResult();
                result.setCode(0);
                result.setMsg(MSG_SERVICE_UNAVAILABLE);
                if(callback!=null){
                    callback.onResult(result);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                Logger.info(TAG, "report:onResponse:" + res);
                AuthResult result = new AuthResult();
                JsonObject json;

                try {
                    json = JsonObject.readFrom(res);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG, "report:onResponse:服务器返回格式错误");
                    result.setCode(0);
                    result.setMsg(MSG_SERVICE_UNAVAILABLE);
                    if(callback!=null){
                        callback.onResult(result);
                    }
                    return;
                }

                int code = JsonUtils
                        .asIntOrDefault(json.get("code"), 0);
                String codeStr = JsonUtils.asStringOrDefault(json.get("msg"), "");
                String msg = codeStr;
                // On code 1 the server's own msg text is passed through unchanged; only other
                // codes are mapped to a local message.
                if(code != STATUS_PASSED){
                    msg = mapErrorMessage(codeStr);
                }

                // code & msg
                result.setCode(code);
                result.setMsg(msg);
                // 回调
                if(callback!=null){
                    callback.onResult(result);
                }
            }
        };
        try {
            HttpClient.post(url, buildHeaders(), body, listener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, String.format("report:访问出错:url:%s", url));
            AuthResult result = new AuthResult();
            result.setCode(0);
            result.setMsg(MSG_SERVICE_UNAVAILABLE);
            if(callback!=null){
                callback.onResult(result);
            }
        }
    }

    // 游戏实名认证
    protected static void verify(final String name, String idNumber, final AuthCallback callback) {
        if (!initialized) {
            Logger.error(TAG, "call init() first");
            return;
        }
        long now = System.currentTimeMillis();
        // lastRequestTime is updated before the in-progress check, so a call refused because a
        // request is running still restarts the 3000 ms window.
        if (now - lastRequestTime < QUERY_INTERVAL_MS) {
            ToastHelper.showToast(activity, MSG_TOO_FREQUENT, Toast.LENGTH_SHORT);
            return;
        }
        lastRequestTime = now;
        if (authenticating) {
            Logger.error(TAG, MSG_ALREADY_IN_PROGRESS);
            ToastHelper.showToast(activity, MSG_ALREADY_IN_PROGRESS, Toast.LENGTH_SHORT);
            return;
        }
        authenticating = true;
        Logger.info(TAG,"实名认证中...");
        // If no stored id exists, a new one is made from the MD5 of a random UUID plus the current
        // time and saved, so later verify and query calls reuse it.
        userId = loadUserId(idNumber);
        if(TextUtils.isEmpty(userId)){
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.info(TAG,"androidId:" + androidId);
            userId = HexUtils.md5Hex(UUID.randomUUID().toString() + System.currentTimeMillis());
            saveUserId(idNumber, userId);
        }

        String path = thirdPartyMode ? PATH_THIRD_USER_REGISTER : PATH_USER_REGISTER;

        final JsonObject object = buildBaseParams();
        object.set("userId", userId);
        object.set("userName", name);
        object.set("idNumber", idNumber);
        // The body carries the name and ID number as entered, on top of the base parameters and
        // userId.
        final RequestBody body = HttpClient
                .createBody(HexUtils.xorEncode(object.toString()));
        final String url = baseUrl + path;
        Logger.info(TAG,"url:" + url);
        Callback listener = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cleared first in both callbacks so a later verify is allowed even when the reply
                // cannot be parsed.
                authenticating = false;
                Logger.error(TAG,
                        String.format("check:onFailure:访问出错:url:%s,Exception:%s", url, e.getMessage()));
                AuthResult result = new AuthResult();
                result.setCode(0);
                result.setMsg(MSG_SERVICE_UNAVAILABLE);
                if(callback!=null){
                    callback.onResult(result);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                authenticating = false;
                String res = response.body().string();
                Logger.info(TAG,"check:onResponse:" + res);
                AuthResult result = new AuthResult();
                JsonObject json;

                try {
                    json = JsonObject.readFrom(res);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error(TAG,"check:onResponse:onFailure服务器返回格式错误");
                    result.setCode(0);
                    result.setMsg(MSG_SERVICE_UNAVAILABLE);
                    if(callback!=null){
                        callback.onResult(result);
                    }
                    return;
                }
                int code = JsonUtils
                        .asIntOrDefault(json.get("code"), 0);
                String codeStr = JsonUtils.asStringOrDefault(json.get("msg"), "");
                result.setCode(code);
                // Same pending-flag handling as query: cleared, then set again only for code 2.
                setInAuth(idNumber, false);
                if (code == STATUS_PROCESSING) {
                    result.setMsg(MSG_SYSTEM_AUTHENTICATING);
                    setInAuth(idNumber, true);
                } else if (code == STATUS_PASSED) {
                    result.setMsg(MSG_AUTH_SUCCESS);
                    // 存储 PI
                    String pi = JsonUtils.asStringOrDefault(json.get("pi"), "");
                    // The pi is saved before report runs, so report's loadPi sees it and sends
                    // "pi" rather than "di".
                    savePi(pi);
                    setInAuth(idNumber,false);
                    result.setPi(pi);
                    // 数据上报
                    report(REPORT_TYPE_SUCCESS, new AuthCallback() {
                        @Override
                        public void onResult(AuthResult result) {
                            Logger.info(TAG,"report:数据上报结果:" + result);
                        }
                    });
                } else {
                    // 校验失败或其他错误
                    result.setMsg(mapErrorMessage(codeStr));
                }
                if(callback!=null){
                    callback.onResult(result);
                }
            }
        };
        try {
            HttpClient.post(url, buildHeaders(),body, listener);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset here too, since no callback will arrive when post throws synchronously.
            authenticating = false;
            Logger.error(TAG, String.format("访问出错:url:%s", url));
            AuthResult result = new AuthResult();
            result.setCode(0);
            result.setMsg(MSG_SERVICE_UNAVAILABLE);
            if(callback!=null){
                callback.onResult(result);
            }
        }
    }

    private static String mapErrorMessage(String error) {
        // A Java string switch uses equals, so matching is exact and case-sensitive. For example,
        // "BUS AUTH IDNUM ILLEGAL" gives the ID-format message, while "" gives the
        // service-unavailable message.
        switch (error) {
            case ERR_ALREADY_IN_USE:
                return MSG_SESSION_INVALID;
            case ERR_NO_AUTH_RECORD:
                return MSG_CHECK_NAME_ID_MATCH;
            case ERR_ID_ILLEGAL:
                return MSG_ID_FORMAT_ERROR;
            case ERR_AUTH_FAILED:
                return MSG_AUTH_FAILED;
            default:
                return MSG_SERVICE_UNAVAILABLE;
        }
    }

    /**
     * A new map is built per request; the isEncrypt header goes with the body produced by
     * HexUtils.xorEncode.
     */
    private static Map<String, String> buildHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/octet-stream");
        map.put("isEncrypt", "1");
        return map;
    }

    /**
     * Third-party mode sends gameCode, secret and the activity's package name; the other mode
     * sends appId and bizId. It reads the activity field, so init must have stored it.
     */
    private static JsonObject buildBaseParams() {
        JsonObject jsonObject = new JsonObject();
        if (thirdPartyMode) {
            jsonObject.set("gameCode", gameCode);
            jsonObject.set("secret", secret);
            jsonObject.set("pkg", activity.getPackageName());
        } else {
            jsonObject.set("appId", appId);
            jsonObject.set("bizId", bizId);
        }
        return jsonObject;
    }

    private static String loadUserId(String idNumber) {
        // Reads the single "userId" key of the "officialAuth" store and returns "" when it is
        // absent, which tells verify to generate one.
        return PrefsHelper.getInstance().getString(activity,"officialAuth", "userId", "");
    }

    private static boolean isValidated() {
        return PrefsHelper.getInstance().getBoolean(activity,"officialAuth", "isValidated", false);
    }

    private static void setValidated(boolean v) {
        PrefsHelper.getInstance().putBoolean(activity,"officialAuth", "isValidated", v);
    }

    private static String loadPi() {
        return PrefsHelper.getInstance().getString(activity,"officialAuth", "pi", "");
    }

    /**
     * The key is the ID number followed by "_inAuth", so each ID number keeps its own pending flag
     * in the same store.
     */
    protected static void setInAuth(String idNumber, boolean v) {
        PrefsHelper.getInstance().putBoolean(activity,"officialAuth" , idNumber + "_inAuth", v);
    }

    protected static boolean isInAuth(String idNumber) {
        return PrefsHelper.getInstance().getBoolean(activity,"officialAuth" , idNumber + "_inAuth", false);
    }

    private static void savePi(String pi) {
        PrefsHelper.getInstance().putString(activity,"officialAuth" , "pi", pi);
    }

    private static void saveUserId(String idNumber,String userId) {
        PrefsHelper.getInstance().putString(activity,"officialAuth", "userId", userId);
    }

    /**
     * A null activity fails at once through callback.onFailure and leaves all fields unchanged.
     */
    protected static void init(Activity activity, String gameCode, String secret, JsonObject config, ResultCallback callback) {
        if (activity == null) {
            Logger.error(TAG, "init:Activity cannot be null");
            if(callback != null){
                callback.onFailure("Activity cannot be null");
            }
            return;
        }
        RealNameAuth.activity = activity;
        RealNameAuth.gameCode = gameCode;
        RealNameAuth.secret = secret;
        // Without a config, appId and bizId keep their earlier values, so an empty gameCode or
        // secret then fails the check below unless a previous init filled them.
        if(config!=null){
            appId = JsonUtils.asStringOrDefault(config.get(IdentityConstants.KEY_OFFICIAL_AUTH_APP_ID), "");
            bizId = JsonUtils.asStringOrDefault(config.get(IdentityConstants.KEY_OFFICIAL_AUTH_BIZ_ID), "");
            String host = JsonUtils.asStringOrDefault(config.get(IdentityConstants.KEY_OFFICIAL_AUTH_HOST), "");
            // A host without an http or https prefix is ignored and the current base URL is kept.
            if(!TextUtils.isEmpty(host)){
                if(host.startsWith("http://") || host.startsWith("https://")){
                    baseUrl = host;
                }
            }
        }

        // gameCode and secret take priority. Only when either is empty are appId and bizId needed.
        // For example, an empty gameCode with both appId and bizId set gives non-third-party mode
        // and the "/userregister", "/registerquery" and "/postdata" paths.
        if (TextUtils.isEmpty(RealNameAuth.gameCode) || TextUtils.isEmpty(RealNameAuth.secret)) {
            if(TextUtils.isEmpty(appId) || TextUtils.isEmpty(bizId)){
                Logger.error(TAG, "init:any official authentication params cannot be null or empty");
                if(callback != null){
                    callback.onFailure("any official authentication params cannot be null or empty");
                }
                return;
            }
            thirdPartyMode = false;
        }

        String androidId = "";
        try {
            androidId = Settings.Secure.getString(RealNameAuth.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If the Android ID lookup threw, androidId stays "" and the session id comes from the
        // time alone; each init call yields a new value.
        sessionId = HexUtils.md5Hex(androidId + System.currentTimeMillis());
        Logger.info(TAG,"SESSION_ID:" + sessionId);
        // Set only after every check passes, just before onSuccess, so the request methods run
        // only with stored credentials and a session id.
        initialized = true;

        if(callback != null){
            callback.onSuccess();
        }
    }

    protected static boolean isInitialized(){
        return initialized;
    }

    /**
     * Reflects any host override from the last init config.
     */
    protected static String getBaseUrl(){
        return baseUrl;
    }

}
