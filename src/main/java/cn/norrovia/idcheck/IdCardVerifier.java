/*
 * Sends a name and ID-card number to a cloud identity-verification API as a signed form POST and
 * reports the outcome through a callback. init must succeed first: it stores the secret id and key
 * and sets the flag that verify checks, and without it verify only logs an error and returns.
 * verify builds the parameter map and has sign compute an HMAC-SHA1 signature over the sorted
 * parameters. It then adds that signature and posts through HttpClient. The JSON reply reaches
 * either onResult, with the numeric Result and Description, or onError, with the server's error
 * Code and Message. A network failure or an unreadable reply both become code 1000, and
 * getErrorMessage and getMessageForCode turn codes into user-facing text.
 */
package cn.norrovia.idcheck;

import android.text.TextUtils;
import android.util.Base64;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import cn.norrovia.idcheck.util.Constants;
import cn.norrovia.idcheck.util.HttpClient;
import cn.norrovia.idcheck.util.Logger;

/**
 * 身份证认证（云API）
 */
public class IdCardVerifier {

    /**
     * Logger adds its own prefix in front of this tag, so log lines appear under the combined
     * name.
     */
    private static final String SERVICE_TAG = "ULTencentCloud";

    //腾讯云密钥信息
    private String secretId;
    /**
     * Set only by a successful init; the key is used solely to sign requests and is not placed in
     * the posted parameters.
     */
    private String secretKey;

    /**
     * The host, path and method are part of the string that sign hashes, and the host and path
     * also form the default URL, so editing one side alone makes the two disagree.
     */
    private static final String API_HOST = "faceid.tencentcloudapi.com";
    private static final String PATH_ROOT = "/";
    private static final String METHOD_POST = "POST";
    @SuppressWarnings("unused")
    private static final String METHOD_GET = "GET";
    /**
     * The same algorithm name builds the key spec and obtains the Mac, so the two cannot diverge.
     */
    private static final String HMAC_ALGORITHM = "HmacSHA1";
    private static final String ACTION_ID_CARD_VERIFICATION = "IdCardVerification";
    private static final String API_VERSION = "2018-03-01";
    /**
     * Sent as the Region parameter and so also covered by the signature.
     */
    private static final String REGION = "ap-chengdu";
    /**
     * 请求地址的设置项（系统属性），默认为 https:// + API_HOST + /
     */
    protected static final String URL_SETTING = "idcheck.idCardVerifyUrl";

    /**
     * Result code 0 is the only success value; getErrorMessage returns empty text for it.
     */
    protected static final int CODE_SUCCESS = 0;

    /**
     * 用户信息不否一致
     */
    protected static final int CODE_NAME_ID_MISMATCH = -1;

    /**
     * 二要素信息有误，身份证号码不合法
     */
    protected static final int CODE_ID_INVALID = -2;

    /**
     * 姓名格式有误
     */
    protected static final int CODE_NAME_FORMAT_INVALID = -3;

    /**
     * 无法提供验证服务
     */
    protected static final int CODE_SERVICE_ERROR = -4;

    /**
     * 权威数据源暂未收录此号码
     */
    protected static final int CODE_NO_RECORD = -5;

    /**
     * 网络异常导致无法完成二要素校验
     */
    protected static final int CODE_NETWORK_ERROR = 1000;

    /**
     * 系统时间不正确
     */
    private static final String SIGNATURE_EXPIRED_CODE = "AuthFailure.SignatureExpire";
    /**
     * Returned by getMessageForCode when the server reports a signature-expired error.
     */
    private static final String SIGNATURE_EXPIRED_MSG = "请检查本地时间是否和标准时间同步。";
    /**
     * Messages returned by getErrorMessage for result codes -1 to -5 and for the network code
     * 1000.
     */
    private static final String NAME_ID_MISMATCH_MSG = "姓名和身份证号不匹配";
    private static final String ID_INVALID_MSG = "身份证号无效";
    private static final String NAME_FORMAT_ERROR_MSG = "姓名格式错误";
    private static final String SERVICE_ERROR_MSG = "证件库服务异常";
    private static final String NO_RECORD_MSG = "证件库中无此身份证记录";
    private static final String NETWORK_ERROR_MSG = "网络异常，请检查网络设置";

    /**
     * Created eagerly, and the private constructor makes it the only instance, so the credentials
     * and init flag are shared by all callers.
     */
    private static IdCardVerifier INSTANCE = new IdCardVerifier();

    /**
     * Becomes true only after init receives a non-empty id and key, and nothing shown resets it.
     */
    private boolean initialized;

    private IdCardVerifier() {
    }

    protected static IdCardVerifier getInstance() {
        return INSTANCE;
    }

    /**
     * Maps a numeric result to its message, for example -2 gives the invalid-ID text; 0 and any
     * unlisted code fall through to Constants.EMPTY.
     */
    protected static String getErrorMessage(int code) {
        switch (code) {
            case CODE_NAME_ID_MISMATCH:
                return NAME_ID_MISMATCH_MSG;
            case CODE_ID_INVALID:
                return ID_INVALID_MSG;
            case CODE_NAME_FORMAT_INVALID:
                return NAME_FORMAT_ERROR_MSG;
            case CODE_SERVICE_ERROR:
                return SERVICE_ERROR_MSG;
            case CODE_NO_RECORD:
                return NO_RECORD_MSG;
            case CODE_NETWORK_ERROR:
                return NETWORK_ERROR_MSG;
        }
        return Constants.EMPTY;
    }

    /**
     * Only the signature-expired error code has a message here; every other server code maps to
     * Constants.EMPTY, and a null code makes the string switch throw NullPointerException.
     */
    protected static String getMessageForCode(String code) {
        switch (code) {
            case SIGNATURE_EXPIRED_CODE:
                return SIGNATURE_EXPIRED_MSG;
        }
        return Constants.EMPTY;
    }

    /**
     * 计算签名
     *
     * @param map       请求参数（除Signature外）
     * @param secretKey 密钥
     *
     * @return 签名
     */
    private static String sign(Map<String, String> map, String secretKey) {
        // Sorting by key with String.compareTo fixes the pair order regardless of HashMap
        // iteration order; uppercase letters sort before lowercase ones.
        List<Map.Entry<String, String>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        // Only the key names are collected for logging, so parameter values do not appear in this
        // log line.
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String> entry : list) {
            keys.add(entry.getKey());
        }
        Logger.info(SERVICE_TAG, keys.toString());

        // With verify's keys the string is "POST" + API_HOST +
        // "/?Action=…&IdCard=…&Name=…&Nonce=…&Region=…&SecretId=…&Timestamp=…&Version=…", with raw
        // values and no trailing "&".
        String stringToSign = METHOD_POST + API_HOST + PATH_ROOT + "?";
        for (int i = 0; i < list.size(); i++) {
            Map.Entry entry = list.get(i);
            stringToSign += entry.getKey() + "=";
            stringToSign += entry.getValue();
            if (i != list.size() - 1) {
                stringToSign += "&";
            }
        }

        try {
            // The key is taken as UTF-8 bytes, and NO_WRAP keeps the Base64 result on one line so
            // it fits in a single form value.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), HMAC_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(signingKey);
            byte[] hash = mac.doFinal(stringToSign.getBytes());
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Reached only after one of the caught exceptions; verify then posts this empty string as
        // the Signature.
        return "";
    }

    /**
     * Asynchronous: it returns before any result, and the callback is invoked later from the HTTP
     * Callback; when init has not succeeded the callback is never called.
     */
    protected void verify(final String name, final String idCard, final VerifyCallback callback) {
        if (!initialized) {
            Logger.error(SERVICE_TAG, "call init first");
            return;
        }

        // Signature is left out until after sign, because the signed string must not contain it.
        Map<String, String> map = new HashMap<>();

        //基本参数
        map.put("Action", ACTION_ID_CARD_VERIFICATION);
        map.put("IdCard", idCard);
        map.put("Name", name);
        map.put("Region", REGION);

        //系统参数
        map.put("Timestamp", "" + System.currentTimeMillis() / 1000);
        // nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1, so adding 1 gives 1 to MAX_VALUE
        // without overflow.
        map.put("Nonce", "" + (new Random().nextInt(Integer.MAX_VALUE) + 1));
        map.put("Version", API_VERSION);
        map.put("SecretId", secretId);

        // Called while the map holds every parameter except Signature, which is added right after.
        String signature = sign(map, secretKey);
        Logger.info(SERVICE_TAG, "signature:" + signature);

        //添加签名
        map.put("Signature", signature);

        //请求
        HttpClient.post(System.getProperty(URL_SETTING, "https://" + API_HOST + PATH_ROOT), map, new Callback() {
            // A transport failure is reported as the network code 1000, with the exception message
            // as the description.
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                callback.onResult(CODE_NETWORK_ERROR, e.getMessage());
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                ResponseBody body = response.body();

                try {
                    // A missing body, missing Response, Result or Description, or a Result string
                    // that is not a number all throw and fall into the catch below; a Result of
                    // "-1" parses to -1.
                    JsonObject jsonObject = JsonObject.readFrom(body.string());
                    Logger.info(SERVICE_TAG, jsonObject.toString());
                    jsonObject = jsonObject.get("Response").asObject();

                    // The presence of an Error member selects the error path; only its absence
                    // leads to reading Result.
                    JsonValue error = jsonObject.get("Error");
                    if (error == null) {
                        int result = Integer.parseInt(jsonObject.get("Result").asString());
                        String message = jsonObject.get("Description").asString();
                        callback.onResult(result, message);
                    } else {
                        // On this path only onError runs, carrying the server's string code such
                        // as the signature-expired one.
                        JsonObject errorObject = error.asObject();
                        String code = errorObject.get("Code").asString();
                        String message = errorObject.get("Message").asString();
                        callback.onError(code, message);
                    }
                } catch (Exception e) {
                    // 返回内容不是预期的格式，按请求失败处理
                    Logger.error(SERVICE_TAG, "onResponse:" + e);
                    // An unreadable reply is reported like a network failure, with code 1000.
                    callback.onResult(CODE_NETWORK_ERROR, e.getMessage());
                }
            }
        });
    }

    /**
     * Checks both values before touching any state, so a failed call leaves earlier credentials
     * and the flag as they were; with both empty the message is "secretId and secretKey cannot be
     * null or empty".
     */
    protected void init(String secretId, String secretKey, ResultCallback callback) {
        StringBuilder msgBuilder = new StringBuilder();
        if (TextUtils.isEmpty(secretId)) {
            msgBuilder.append("secretId");
        }

        if (TextUtils.isEmpty(secretKey)) {
            if (msgBuilder.length() > 0) {
                msgBuilder.append(" and ");
            }
            msgBuilder.append("secretKey");
        }

        if (msgBuilder.length() > 0) {
            msgBuilder.append(" cannot be null or empty");
            Logger.error(SERVICE_TAG, "init:" + msgBuilder.toString());
            if (callback != null) {
                callback.onFailure(msgBuilder.toString());
            }
            return;
        }

        this.secretId = secretId;
        this.secretKey = secretKey;
        // Set only after both fields are stored, so verify never sees the flag without
        // credentials; a later valid init overwrites them.
        initialized = true;

        if (callback != null) {
            callback.onSuccess();
        }
    }

    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * Receives a verify outcome either as a numeric result through onResult or as a server error
     * string through onError.
     */
    protected interface VerifyCallback {

        /**
         * 回调身份验证结果。身份验证结果包括 -1、-2、-3、-4、-5、0；请求失败时为 1000。
         *
         * @param code    结果码
         * @param message 结果描述
         */
        void onResult(int code, String message);

        /**
         * 服务端返回错误
         *
         * @param code    错误码
         * @param message 错误描述
         */
        void onError(String code, String message);
    }

}
