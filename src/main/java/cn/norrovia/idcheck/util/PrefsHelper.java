/*
 * Wraps SharedPreferences access behind a singleton so callers can read or write one key in one
 * call. Each method opens the preference file called name in MODE_PRIVATE from the given context
 * and works on a single key. Getters return the supplied default when the key is absent. Writers
 * create a fresh Editor per call and commit it with apply, so the change is visible to reads in
 * the same process at once while the disk write happens in the background. The helper keeps no
 * state other than its single instance, and every call resolves the file again.
 */
package cn.norrovia.idcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public class PrefsHelper {

    /**
     * Created on first request and then reused; it holds no per-file state.
     */
    private static PrefsHelper instance;

    private PrefsHelper() {
    }

    /**
     * Instance
     *
     * @return PrefsHelper
     */
    public static synchronized PrefsHelper getInstance() {
        if (instance == null) {
            instance = new PrefsHelper();
        }
        return instance;
    }

    public boolean contains(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).contains(key);
    }

    public Map<String, ?> getAll(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
    }

    /**
     * If the key holds a value of a different type, the SharedPreferences getter throws
     * ClassCastException instead of returning the default.
     */
    public boolean getBoolean(Context context, String name, String key, boolean defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public float getFloat(Context context, String name, String key, float defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getFloat(key, defValue);
    }

    public int getInt(Context context, String name, String key, int defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public long getLong(Context context, String name, String key, long defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getLong(key, defValue);
    }

    public String getString(Context context, String name, String key, String defValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public Set<String> getStringSet(Context context, String name, String key, Set<String> defValues) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getStringSet(key, defValues);
    }

    public void putBoolean(Context context, String name, String key, boolean value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        // apply reports no success or failure, so callers cannot tell whether the write reached
        // disk.
        editor.apply();
    }

    public void putFloat(Context context, String name, String key, float value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void putInt(Context context, String name, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void putLong(Context context, String name, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Passing a null value through SharedPreferences.Editor.putString removes the key.
     */
    public void putString(Context context, String name, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();

    }

    public void putStringSet(Context context, String name, String key, Set<String> values) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, values);
        editor.apply();
    }

    /**
     * Removing a key that is not present leaves the file unchanged.
     */
    public void remove(Context context, String name, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        editor.apply();
    }

}
