/*
 * EventBus message carrying one local file path, stored as given and never changed.
 */
package com.talroro.raysdk.entity.bus;

// 对任务中的文件进行分享 上报 EventBus
public class TaskShare {
    private String localPath;

    public TaskShare(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }
}
