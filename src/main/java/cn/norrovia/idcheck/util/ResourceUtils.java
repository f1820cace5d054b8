/*
 * Looks up resource IDs by name and type in the app's own package through Resources.getIdentifier,
 * which returns 0 when no resource matches. getStringByName combines getStringId with
 * Context.getString, so an unknown name reaches getString(0), which throws
 * Resources.NotFoundException.
 */
package cn.norrovia.idcheck.util;

import android.content.Context;

public class ResourceUtils {

    public static int getArrayId(Context context, String key) {
        return context.getResources().getIdentifier(key, "array", context.getPackageName());
    }

    public static int getColorId(Context context, String key) {
        return context.getResources().getIdentifier(key, "color", context.getPackageName());
    }

    public static int getDrawableId(Context context, String key) {
        return context.getResources().getIdentifier(key, "drawable", context.getPackageName());
    }

    public static int getViewId(Context context, String key) {
        return context.getResources().getIdentifier(key, "id", context.getPackageName());
    }

    public static int getLayoutId(Context context, String key) {
        return context.getResources().getIdentifier(key, "layout", context.getPackageName());
    }

    public static int getStringId(Context context, String key) {
        return context.getResources().getIdentifier(key, "string", context.getPackageName());
    }

    public static int getStyleId(Context context, String key) {
        return context.getResources().getIdentifier(key, "style", context.getPackageName());
    }

    /**
     * Goes through getStringId, so a missing name turns into an ID of 0 before the string lookup.
     */
    public static String getStringByName(Context context, String key) {
        return context.getString(getStringId(context, key));
    }
}
