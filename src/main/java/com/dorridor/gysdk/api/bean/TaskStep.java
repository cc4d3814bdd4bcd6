/*
 * Describes one step of a task: its instructions, an optional keyword to copy, an open URL or
 * website link, a sample image, the kind of evidence to gather and whether runtime must be
 * watched. The boolean helpers turn these fields into display decisions. needShowButtonV2 and
 * buttonTextV2 agree: whenever the first is true, the second returns non-empty text.
 */
package com.dorridor.gysdk.api.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class TaskStep implements Serializable {

    /**
     * gatherType 1 asks for an image and 2 for text; any other value means nothing is gathered.
     */
    public boolean isGather() {
        return isGatherText() || isGatherImage();
    }

    /**
     * Returns the same flag as isNeedCopyKeyword.
     */
    public boolean isCopy() {
        return needCopyKeyword;
    }

    /**
     * The copy flag alone is not enough; an empty keyword hides the button.
     */
    public boolean showCopyButton() {
        return isCopy() && !TextUtils.isEmpty(keyword);
    }

    /**
     * The sample image comes from stepWebUrl, not from gatherUrl, which holds the gathered image.
     */
    public boolean hasSampleImage() {
        return !TextUtils.isEmpty(stepWebUrl);
    }

    public boolean isGatherImage() {
        return gatherType == 1;
    }

    public boolean isGatherText() {
        return gatherType == 2;
    }

    public boolean hasWebsiteUrl() {
        return !TextUtils.isEmpty(websiteUrl);
    }

    public boolean hasOpenUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * @return 是否需要显示按钮
     */
    public boolean needShowButtonV2() {
        return showCopyButton() || hasWebsiteUrl() || hasOpenUrl();
    }

    /**
     * The order is open URL, then website link, then copy, so a step with both a keyword to copy
     * and a url gets the open text. websiteType 1 is a web link, and any other value means a
     * download.
     */
    public String buttonTextV2() {
        String t = "";
        if (showCopyButton()) {
            t = "点击复制";
        }
        if (hasOpenUrl()) {
            return "点击打开";
        }
        if (hasWebsiteUrl()) {
            if (websiteType == 1) {
                return "打开链接";
            } else {
                return "点击下载";
            }
        }
        return t;
    }

    /**
     * 步骤数
     */
    private int stepOrder;
    /**
     * 步骤说明
     */
    private String stepExplain;
    /**
     * 跳转平台类型
     */
    private int jumpType;
    /**
     * 跳转地址
     */
    private String url;
    /**
     * 是否需要复制关键词
     */
    private boolean needCopyKeyword;
    /**
     * 关键词
     */
    private String keyword;
    /**
     * 取证类型（1图片，2文字）
     */
    private int gatherType;
    /**
     * 示例图片地址
     */
    private String stepWebUrl;
    /**
     * 图片地址
     */
    private String gatherUrl;
    /**
     * 文字取证信息
     */
    private String gatherText;
    /**
     * 网址链接
     */
    private String websiteUrl;
    /**
     * 网址类型（1网址，其他为下载）
     */
    private int websiteType;
    /**
     * 大于0时需要监听运行时
     */
    private int runtimeWatch;

    public int getStepOrder() {
        return stepOrder;
    }

    public void setStepOrder(int stepOrder) {
        this.stepOrder = stepOrder;
    }

    public String getStepExplain() {
        return stepExplain;
    }

    public void setStepExplain(String stepExplain) {
        this.stepExplain = stepExplain;
    }

    public int getJumpType() {
        return jumpType;
    }

    public void setJumpType(int jumpType) {
        this.jumpType = jumpType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isNeedCopyKeyword() {
        return needCopyKeyword;
    }

    public void setNeedCopyKeyword(boolean needCopyKeyword) {
        this.needCopyKeyword = needCopyKeyword;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public int getGatherType() {
        return gatherType;
    }

    public void setGatherType(int gatherType) {
        this.gatherType = gatherType;
    }

    public String getStepWebUrl() {
        return stepWebUrl;
    }

    public void setStepWebUrl(String stepWebUrl) {
        this.stepWebUrl = stepWebUrl;
    }

    public String getGatherUrl() {
        return gatherUrl;
    }

    public void setGatherUrl(String gatherUrl) {
        this.gatherUrl = gatherUrl;
    }

    public String getGatherText() {
        return gatherText;
    }

    public void setGatherText(String gatherText) {
        this.gatherText = gatherText;
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    public void setWebsiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public int getWebsiteType() {
        return websiteType;
    }

    public void setWebsiteType(int websiteType) {
        this.websiteType = websiteType;
    }

    /**
     * Any positive stored value counts, so a stored 2 also turns watching on.
     */
    public boolean isRuntimeWatch() {
        return runtimeWatch > 0;
    }

    /**
     * The boolean is stored as 1 or 0 in the int field.
     */
    public void setRuntimeWatch(boolean runtimeWatch) {
        this.runtimeWatch = runtimeWatch ? 1 : 0;
    }

    @Override
    public String toString() {
        // Prints only order and gathered evidence: every field SubmitTaskStep carries except
        // gatherType.
        return "TaskStep{" +
                "stepOrder=" + stepOrder +
                ", gatherUrl='" + gatherUrl + '\'' +
                ", gatherText='" + gatherText + '\'' +
                '}';
    }
}
