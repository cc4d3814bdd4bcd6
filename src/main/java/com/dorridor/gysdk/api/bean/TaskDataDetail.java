/*
 * A serializable value with one content string, readable only through its getter.
 */
package com.dorridor.gysdk.api.bean;

import java.io.Serializable;

/**
 * 应用详情
 */
public class TaskDataDetail implements Serializable {

    /**
     * 搜索内容
     */
    private String content;

    public String getContent() {
        return content;
    }
}
