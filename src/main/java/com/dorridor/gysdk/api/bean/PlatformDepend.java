/*
 * A serializable value holding an app's name, package name and download URL. It has getters only,
 * so the fields are filled from outside this class.
 */
package com.dorridor.gysdk.api.bean;

import java.io.Serializable;

/**
 * An app the task needs installed before it can be submitted.
 */
public class PlatformDepend implements Serializable {

    /**
     * 应用名称
     */
    private String name;
    /**
     * 应用包名
     */
    private String packageName;
    /**
     * 下载地址
     */
    private String url;

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }
}
