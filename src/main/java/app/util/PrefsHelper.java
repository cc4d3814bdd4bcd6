/*
 * Wraps the app's private SharedPreferences file named after the package. The constructor sets the
 * static preferences field, so getInstance must run once before any static method. Later
 * getInstance calls reuse the first instance and ignore their context. Writes use apply(), which
 * updates memory at once and writes to disk in the background. saveOption stores its option as
 * fastjson JSON under GY_OPTION.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.dorridor.gysdk.entity.GYOption;

import java.util.HashSet;
import java.util.Set;

public final class PrefsHelper {
    public static PrefsHelper instance;
    public static SharedPreferences preferences;

    public PrefsHelper(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public static Set<String> getStringSet(String key, HashSet<String> defaultValue) {
        return preferences.getStringSet(key, defaultValue);
    }

    public static void putFalse(String key) {
        preferences.edit().putBoolean(key, false).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putStringSet(String key, HashSet<String> values) {
        preferences.edit().putStringSet(key, values).apply();
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public static void saveOption(GYOption option) {
        String json = JSONObject.toJSONString(option);
        preferences.edit().putString("GY_OPTION", json).apply();
    }
}
