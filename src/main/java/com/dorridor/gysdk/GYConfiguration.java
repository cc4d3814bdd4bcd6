/*
 * Holds the SDK option, auth token and sign key in one lazily created instance. Each value is
 * cached in memory and written through to PrefsHelper preferences. Getters return the cached value
 * and read preferences only when the cache is empty, so values survive a restart. The has...
 * checks look at the cache alone.
 */
package com.dorridor.gysdk;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dorridor.gysdk.entity.GYOption;

import app.util.PrefsHelper;

public class GYConfiguration {

    private String signKey;
    private String mAuthToken;
    private GYOption mGYOption;

    private static GYConfiguration sConfiguration;

    private GYConfiguration() {
    }

    public static GYConfiguration getInstance() {
        if (sConfiguration == null) {
            sConfiguration = new GYConfiguration();
        }
        return sConfiguration;
    }

    public void setGYOption(Context context, GYOption gyOption) {
        mGYOption = gyOption;
        PrefsHelper.getInstance(context).saveOption(mGYOption);
    }

    public GYOption getGYOption(Context context) {
        // An option already set is returned as is; otherwise the JSON stored under GY_OPTION is
        // parsed and kept.
        if (mGYOption == null) {
            mGYOption = JSONObject.parseObject(PrefsHelper.getInstance(context).preferences.getString("GY_OPTION", ""), GYOption.class);
        }
        // When nothing is stored or nothing could be parsed, a default GYOption is still created,
        // so this method never returns null.
        if (mGYOption == null) {
            mGYOption = new GYOption();
        }
        return mGYOption;
    }

    public void setAuthToken(Context context, String authToken) {
        mAuthToken = authToken;
        PrefsHelper.getInstance(context).putString("GY_AUTH_TOKEN", mAuthToken);
    }

    public String getAuthToken(Context context) {
        if (TextUtils.isEmpty(mAuthToken)) {
            mAuthToken = PrefsHelper.getInstance(context).preferences.getString("GY_AUTH_TOKEN", "");
        }
        return mAuthToken;
    }

    public boolean hasAuthToken() {
        // Checks only the in-memory token, so after a restart this is false until setAuthToken, or
        // a getAuthToken that finds a non-empty stored value, fills the field.
        if (TextUtils.isEmpty(mAuthToken)) {
            return false;
        }
        return true;
    }

    public void setSignKey(Context context, String signKey) {
        this.signKey = signKey;
        PrefsHelper.getInstance(context).putString("GY_SIGN_KEY", this.signKey);
    }

    public String getSignKey(Context context) {
        if (TextUtils.isEmpty(signKey)) {
            signKey = PrefsHelper.getInstance(context).preferences.getString("GY_SIGN_KEY", "");
        }
        return signKey;
    }

    /**
     * Like hasAuthToken, this ignores preferences until setSignKey or getSignKey has filled the
     * field with a non-empty key.
     */
    public boolean hasSignKey() {
        if (TextUtils.isEmpty(signKey)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the option through getGYOption, so a stored option is loaded after a restart.
     */
    public String getWxAppId(Context context) {
        return getGYOption(context).getWxAppId();
    }

    public String getThemeColor(Context context) {
        String colorStr = getGYOption(context).getThemeColor();
        // An empty or missing theme colour falls back to a fixed default colour string.
        if (TextUtils.isEmpty(colorStr)) {
            colorStr = "#FF2200EE";
        }
        return colorStr;
    }

    public boolean isShowAppBar(Context context) {
        GYOption gyOption = getGYOption(context);
        return gyOption.isShowAppBar();
    }
}
