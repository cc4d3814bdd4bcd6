/*
 * Serializable settings attached to a task: time limits, review type and time, device requirements
 * and priority. TaskData.priority reads the priority from here and uses 0 when no config is
 * present.
 */
package com.dorridor.gysdk.api.bean;

import java.io.Serializable;

/**
 * Serializable because TaskData, which is itself Serializable, holds an instance in a field, and
 * default serialization needs every non-transient field to be serializable.
 */
public class TaskConfig implements Serializable {

    /**
     * 每人每任务总时间限制
     */
    private int timeLimit;

    /**
     * 离线审核类型
     */
    private int reviewType;
    /**
     * 满期审核时间
     */
    private Long reviewTime;
    /**
     * 运行时间
     */
    private int runtime;

    /**
     * 设备系统版本
     */
    private String systemVersion;
    /**
     * 设备最小系统版本
     */
    private String systemVersionMin;
    /**
     * 指定设备型号集合
     */
    private String deviceModel;

    /**
     * 任务优先级
     */
    private int priority;

    /**
     * Unlike reviewTime, this and the other int fields read 0 when never set.
     */
    private int osLimit;

    public int getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    public int getReviewType() {
        return reviewType;
    }

    public void setReviewType(int reviewType) {
        this.reviewType = reviewType;
    }

    /**
     * Long rather than long, so an absent review time stays null; unboxing that result into a long
     * throws NullPointerException.
     */
    public Long getReviewTime() {
        return reviewTime;
    }

    public void setReviewTime(Long reviewTime) {
        this.reviewTime = reviewTime;
    }

    public int getRuntime() {
        return runtime;
    }

    public void setRuntime(int runtime) {
        this.runtime = runtime;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getSystemVersionMin() {
        return systemVersionMin;
    }

    public void setSystemVersionMin(String systemVersionMin) {
        this.systemVersionMin = systemVersionMin;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getOsLimit() {
        return osLimit;
    }

    public void setOsLimit(int osLimit) {
        this.osLimit = osLimit;
    }
}
