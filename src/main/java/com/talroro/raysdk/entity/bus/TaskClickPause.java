/*
 * Pause message whose fileId matters only when isAll is false. Unlike the other messages here,
 * both fields can be changed after construction through setters.
 */
package com.talroro.raysdk.entity.bus;

// 点击暂停任务上报 EventBus
public class TaskClickPause {

    private boolean isAll; // 是否是点击的全部暂停
    private long fileId; // 文件id 单个文件暂停使用

    public TaskClickPause(boolean isAll, long fileId) {
        this.isAll = isAll;
        this.fileId = fileId;
    }

    public boolean isAll() {
        return isAll;
    }

    public void setAll(boolean all) {
        isAll = all;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }
}
