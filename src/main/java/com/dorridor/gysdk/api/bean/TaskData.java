/*
 * A Serializable task record with raw fields plus derived views: numeric type and id, label set,
 * dates, status text and drawable, timeout checks and remaining-stock percentage. The derived
 * methods read only this object's fields, steps and config. labelSet is the only one that writes
 * state, caching parsed labels in the labels field. Equality and hashing use taskId, taskName and
 * bundleId alone, and taskIntId reuses that hash.
 */
package com.dorridor.gysdk.api.bean;

import android.text.TextUtils;

import com.dorridor.gysdk.R;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class TaskData implements Serializable {

    /**
     * @return 任务优先级，无配置时为0
     */
    public int priority() {
        // Without a TaskConfig the priority is 0, the same as a config whose priority was never
        // set.
        if (config != null) {
            return config.getPriority();
        }
        return 0;
    }

    /**
     * The id is hashCode, so equal tasks share it, and it changes if taskId, taskName or bundleId
     * change.
     */
    public int taskIntId() {
        return this.hashCode();
    }

    public int intType() {
        final String ASO_COM = "COM";
        final String CPA = "CPA";
        // A null taskType is treated as empty, and matching ignores case. So "cpa" gives 2 and
        // "COM" gives 1; every other value, ASO included, gives 0.
        String upCaseType = taskType == null ? "" : taskType.toUpperCase();
        switch (upCaseType) {
            case ASO_COM: {
                return 1;
            }
            case CPA: {
                return 2;
            }
        }
        return 0;
    }

    /**
     * @return 任务标签集合
     */
    public Set<String> labelSet() {
        // A non-empty cached set is returned as is, even if setTaskLabels later changed the raw
        // string. An empty result is recomputed on each call.
        if (labels != null && !labels.isEmpty()) {
            return labels;
        }
        Set<String> s = new HashSet<>();
        if (TextUtils.isEmpty(taskLabels)) {
            return s;
        }
        // Commas and underscores both split, and empty pieces are skipped, so "game,rpg__idle"
        // gives {game, rpg, idle}.
        String[] ls = TextUtils.split(taskLabels, Pattern.compile("[,_]"));
        for (int i = 0; i < ls.length; i++) {
            String t = ls[i];
            if (TextUtils.isEmpty(t)) {
                continue;
            }
            s.add(t);
        }
        // The parsed set is kept in labels, a plain field, so it is serialized along with the
        // task.
        labels = s;
        return labels;
    }

    /**
     * @return 是否为关键词搜索ASO
     */
    public boolean isAso() {
        // Matches exactly "ASO" in any case; intType returns 0 for such tasks.
        return "ASO".equalsIgnoreCase(taskType);
    }

    /**
     * @return 是否为通用类型
     */
    public boolean isComm() {
        return "COM".equalsIgnoreCase(taskType);
    }

    /**
     * @return {@link Date}过期时间 or null
     */
    public Date expirationDateTime() {
        // Null or non-positive milliseconds mean there is no expiration, and the result is null.
        if (expirationTime == null || expirationTime <= 0) {
            return null;
        }
        return new Date(expirationTime);
    }

    /**
     * @return {@link Date}完成时间 or null
     */
    public Date completeDateTime() {
        // Uses the same rule as expirationDateTime, applied to the submit time.
        if (submitTime == null || submitTime <= 0) {
            return null;
        }
        return new Date(submitTime);
    }

    /**
     * @return 当前时间是否超过时间限制
     */
    public boolean isTimeout() {
        // Only a null expiration means no limit here. Any value not after the current epoch
        // milliseconds, zero included, counts as timed out.
        return expirationTime != null && expirationTime <= System.currentTimeMillis();
    }

    /**
     * @return 是否超时或禁用
     */
    public boolean isTimeoutOrDisabled() {
        // Every status other than 1 (in progress) counts as disabled, whatever the expiration.
        return getTaskStatus() != 1 || isTimeout();
    }

    /**
     * @return 任务状态文字描述
     */
    public String statusToStr() {
        switch (taskStatus) {
            case 0:
                // Status 0 depends on stock: with items left it offers the task, otherwise it
                // shows sold out. Unknown statuses give an empty string.
                return taskResidueCount > 0 ? "马上抢" : "已抢完";
            case 1:
                return "进行中";
            case 2:
                return "审核中";
            case 3:
                return "已完成";
            case 4:
                return "未通过";
            default:
                return "";
        }
    }

    /**
     * @return 任务状态图片 or 0
     */
    public int statusToResId() {
        switch (taskStatus) {
            case 0:
                // Matches statusToStr case by case. An unknown status returns 0, which is not a
                // valid drawable resource.
                return taskResidueCount > 0 ? R.drawable.gy_task_status_receivable : R.drawable.gy_task_status_sold_out;
            case 1:
                return R.drawable.gy_task_status_doing;
            case 2:
                return R.drawable.gy_task_status_approving;
            case 3:
                return R.drawable.gy_task_status_resolved;
            case 4:
                return R.drawable.gy_task_status_rejected;
        }
        return 0;
    }

    /**
     * @return 是否显示描述
     */
    public boolean showTaskDescribe() {
        return !TextUtils.isEmpty(taskDescribe);
    }

    /**
     * @return 是否有任意一步骤需要监听运行时
     */
    public boolean runtimeWatch() {
        // Null steps mean no watching; one watched step is enough for true.
        if (steps == null) {
            return false;
        }
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).isRuntimeWatch()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return 库存占比（百分比）
     */
    public int inventoryRatio() {
        // A zero or negative count returns 0 before the division. Otherwise the ratio is
        // truncated, so 37 left of 120 gives 30.83 and then 30; more left than published gives
        // over 100.
        if (taskCount <= 0) {
            return 0;
        }
        float ratio = taskResidueCount * 1.0f / taskCount * 100.0f;
        return (int) ratio;
    }

    /**
     * Uses the same in-progress status 1 that isTimeoutOrDisabled tests.
     */
    public boolean isOnDoing() {
        return taskStatus == 1;
    }

    /**
     * A null list and an empty list both count as no dependencies.
     */
    public boolean hasDepends() {
        return depends != null && !depends.isEmpty();
    }

    /**
     * 任务Id
     */
    private String taskId;
    /**
     * 任务类型（ASO/COM/CPA）
     */
    private String taskType;
    /**
     * 任务名称
     */
    private String taskName;
    /**
     * 任务描述
     */
    private String taskDescribe;
    /**
     * 应用标签--多个用逗号或下划线隔开
     */
    private String taskLabels;
    /**
     * 应用Icon
     */
    private String appIcon;
    /**
     * 应用Bundle_Id
     */
    private String bundleId;
    /**
     * 应用名称
     */
    private String productName;
    /**
     * 货币数量
     */
    private double currencyCount;
    /**
     * 货币单位
     */
    private String currencyUnit;
    /**
     * 发布数量
     */
    private int taskCount;
    /**
     * 剩余数量
     */
    private int taskResidueCount;
    /**
     * 开发者名称
     */
    private String storeName;

    /**
     * 标签集合缓存
     */
    private Set<String> labels;

    /**
     * 任务数据ID
     */
    private String taskDataId;
    /**
     * 任务状态：0 可领取，1 进行中，2 审核中，3 已完成，4 未通过
     */
    private int taskStatus;

    private Long checkoutTime;

    private Long approveTime;

    /**
     * 提交时间
     */
    private Long submitTime;

    /**
     * 截止时间
     */
    private Long expirationTime;

    /**
     * 拒绝原因
     */
    private String rejectedReason;

    /**
     * 任务配置
     */
    private TaskConfig config;

    /**
     * 任务步骤
     */
    private List<TaskStep> steps;
    /**
     * 应用详情
     */
    private TaskDataDetail info;

    /**
     * 任务依赖
     */
    private List<PlatformDepend> depends;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskDescribe() {
        return taskDescribe;
    }

    public void setTaskDescribe(String taskDescribe) {
        this.taskDescribe = taskDescribe;
    }

    public String getTaskLabels() {
        return taskLabels;
    }

    public void setTaskLabels(String taskLabels) {
        this.taskLabels = taskLabels;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getCurrencyCount() {
        return currencyCount;
    }

    public void setCurrencyCount(double currencyCount) {
        this.currencyCount = currencyCount;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }

    public void setCurrencyUnit(String currencyUnit) {
        this.currencyUnit = currencyUnit;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getTaskResidueCount() {
        return taskResidueCount;
    }

    public void setTaskResidueCount(int taskResidueCount) {
        this.taskResidueCount = taskResidueCount;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getTaskDataId() {
        return taskDataId;
    }

    public void setTaskDataId(String taskDataId) {
        this.taskDataId = taskDataId;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Long getCheckoutTime() {
        return checkoutTime;
    }

    public void setCheckoutTime(Long checkoutTime) {
        this.checkoutTime = checkoutTime;
    }

    public Long getApproveTime() {
        return approveTime;
    }

    public void setApproveTime(Long approveTime) {
        this.approveTime = approveTime;
    }

    public Long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(Long submitTime) {
        this.submitTime = submitTime;
    }

    public Long getExpirationTime() {
        return expirationTime;
    }

    public void setExpirationTime(Long expirationTime) {
        this.expirationTime = expirationTime;
    }

    public String getRejectedReason() {
        return rejectedReason;
    }

    public void setRejectedReason(String rejectedReason) {
        this.rejectedReason = rejectedReason;
    }

    public TaskConfig getConfig() {
        return config;
    }

    public void setConfig(TaskConfig config) {
        this.config = config;
    }

    public List<TaskStep> getSteps() {
        return steps;
    }

    public void setSteps(List<TaskStep> steps) {
        this.steps = steps;
    }

    public TaskDataDetail getInfo() {
        return info;
    }

    public void setInfo(TaskDataDetail info) {
        this.info = info;
    }

    public List<PlatformDepend> getDepends() {
        return depends;
    }

    public void setDepends(List<PlatformDepend> depends) {
        this.depends = depends;
    }

    @Override
    public boolean equals(Object o) {
        // Only taskId, taskName and bundleId are compared, so two records of the same task with
        // different taskDataId or status are equal. The three fields are expected non-null on this
        // object.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TaskData taskData = (TaskData) o;
        return taskId.equals(taskData.taskId)
                && taskName.equals(taskData.taskName)
                && bundleId.equals(taskData.bundleId);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the multiplier 31, so equal objects have
        // equal hashes.
        int result = taskId.hashCode();
        result = 31 * result + taskName.hashCode();
        result = 31 * result + bundleId.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists identifiers, status and counts only; steps, config and other nested data are left
        // out.
        return "TaskData{" +
                "taskId=" + taskId +
                ", taskDataId=" + taskDataId +
                ", taskType=" + taskType +
                ", taskName=" + taskName +
                ", bundleId=" + bundleId +
                ", taskStatus=" + taskStatus +
                ", taskCount=" + taskCount +
                ", taskResidueCount=" + taskResidueCount +
                '}';
    }
}
