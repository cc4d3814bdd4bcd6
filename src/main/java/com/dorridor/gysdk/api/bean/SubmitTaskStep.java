/*
 * Request body for one step of a task submission, holding the step order and the evidence gathered
 * for it.
 */
package com.dorridor.gysdk.api.bean;

public class SubmitTaskStep {

    /**
     * 步骤数
     */
    private int stepOrder;
    /**
     * 取证类型（1图片，2文字）
     */
    private int gatherType;
    /**
     * 图片地址
     */
    private String gatherUrl;
    /**
     * 文字取证信息
     */
    private String gatherText;

    /**
     * Copies order, gather type, text and image URL from a non-null TaskStep; instructions, links
     * and keyword are not carried over.
     */
    public static SubmitTaskStep fromTaskStep(TaskStep step) {
        SubmitTaskStep ts = new SubmitTaskStep();
        ts.setStepOrder(step.getStepOrder());
        ts.setGatherType(step.getGatherType());
        ts.setGatherText(step.getGatherText());
        ts.setGatherUrl(step.getGatherUrl());
        return ts;
    }

    public int getStepOrder() {
        return stepOrder;
    }

    public void setStepOrder(int stepOrder) {
        this.stepOrder = stepOrder;
    }

    public int getGatherType() {
        return gatherType;
    }

    public void setGatherType(int gatherType) {
        this.gatherType = gatherType;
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
}
