package cn.norrovia.idcheck.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class JsonUtils {

    /**
     * @param object object
     * @param name   参数名
     * @param def    默认值
     *
     * @return 解析
     */
    public static int parseIntOrDefault(JsonObject object, String name, int def) {
        try {
            return Integer.parseInt(object.get(name).asString());
        } catch (Exception e) {
            try {
                return Integer.parseInt(object.get(name).toString());
            } catch (Exception e2) {
                return def;
            }
        }
    }

    /**
     * @param object object
     * @param name   参数名
     * @param def    默认值
     *
     * @return 解析
     */
    public static long getLongOrDefault(JsonObject object, String name, long def) {
        if (object == null || name == null) {
            return def;
        }

        JsonValue value = object.get(name);
        if (value == null) {
            return def;
        }
        if (value.isNumber()) {
            return value.asLong();
        } else if (value.isString()) {
            try {
                return Long.parseLong(value.asString());
            } catch (Exception e) {
                return def;
            }
        }
        return def;
    }

    /**
     * 解析
     *
     * @param value value
     * @param def   默认值
     *
     * @return 解析
     */
    public static JsonArray asArrayOrDefault(JsonValue value, JsonArray def) {
        if (value == null || !value.isArray()) {
            return def;
        }
        return value.asArray();
    }

    /**
     * 解析
     *
     * @param value value
     * @param def   默认值
     *
     * @return 解析
     */
    public static boolean asBooleanOrDefault(JsonValue value, boolean def) {
        if (value == null || !value.isBoolean()) {
            return def;
        }
        return value.asBoolean();
    }

    /**
     * 解析
     *
     * @param def   默认值
     * @param value value
     *
     * @return 解析
     */
    public static int asIntOrDefault(JsonValue value, int def) {
        if (value == null) {
            return def;
        }
        if (value.isNumber()) {
            return value.asInt();
        } else if (value.isString()) {
            try {
                return Integer.parseInt(value.asString());
            } catch (Exception e) {
                e.printStackTrace();
                return def;
            }
        }
        return def;
    }

    /**
     * 解析
     *
     * @param value value
     * @param def   默认值
     *
     * @return 解析
     */
    public static JsonObject asObjectOrDefault(JsonValue value, JsonObject def) {
        if (value == null || !value.isObject()) {
            return def;
        }
        return value.asObject();
    }

    /**
     * 解析
     *
     * @param value value
     * @param def   默认值
     *
     * @return 解析
     */
    public static String asStringOrDefault(JsonValue value, String def) {
        if (value == null) {
            return def;
        }
        if (value.isString()) {
            return value.asString();
        }
        return value.toString();
    }

    /**
     * 检查网络连接
     *
     * @param context context
     *
     * @return 网络连接状态
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo currentNetwork = manager.getActiveNetworkInfo();
            return currentNetwork != null && currentNetwork.isConnected() && currentNetwork.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }
}
