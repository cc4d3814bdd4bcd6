/*
 * Holds the options the host app supplies at setup: device identifiers, app keys, a target id, the
 * page title, the theme colour and display switches. It is a plain mutable bean with no
 * validation; the only logic is in the two dark-mode getters, which turn an unset value into a
 * default.
 */
package com.dorridor.gysdk.entity;

/**
 * 初始化配置类
 */
public class GYOption {

    private String imei;
    private String oaid;
    private String title; // 页面顶部的标题文本
    private String wxAppId;
    private String appKey;
    private String themeColor;
    private String targetId;
    /**
     * Defaults to true, so the app bar shows unless turned off; showBottomNavigation defaults to
     * false.
     */
    private boolean showAppBar = true;
    /**
     * Boxed Booleans so that null can mean "not set"; callers read them through the getters, which
     * never return null.
     */
    private Boolean forceDarkMode; // 暗黑模式开关
    private Boolean followSystemDarkMode; // 跟随系统的暗黑模式
    private boolean showBottomNavigation; // 底部导航栏

    public Boolean getFollowSystemDarkMode() {
        // Unset means follow the system: a fresh GYOption returns true here, and setting null
        // restores that default.
        if (followSystemDarkMode != null) return followSystemDarkMode;
        return true;
    }

    public void setFollowSystemDarkMode(Boolean followSystemDarkMode) {
        this.followSystemDarkMode = followSystemDarkMode;
    }

    public Boolean getForceDarkMode() {
        // Unset means false, so dark mode is not forced unless a caller sets it.
        if (forceDarkMode != null) return forceDarkMode;
        return false;
    }

    public void setForceDarkMode(Boolean forceDarkMode) {
        this.forceDarkMode = forceDarkMode;
    }

    public String getOaid() {
        return oaid;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getWxAppId() {
        return wxAppId;
    }

    public void setWxAppId(String wxAppId) {
        this.wxAppId = wxAppId;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public boolean isShowAppBar() {
        return showAppBar;
    }

    public void setShowAppBar(boolean showAppBar) {
        this.showAppBar = showAppBar;
    }

    public boolean isShowBottomNavigation() {
        return showBottomNavigation;
    }

    public void setShowBottomNavigation(boolean showBottomNavigation) {
        this.showBottomNavigation = showBottomNavigation;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
