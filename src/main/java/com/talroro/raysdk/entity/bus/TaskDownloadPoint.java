/*
 * EventBus message carrying the new size of the download queue as an int fixed at construction.
 */
package com.talroro.raysdk.entity.bus;

// 下载队列的任务数变化 上报 EventBus
public class TaskDownloadPoint {

    private int downloadTaskSize;

    public TaskDownloadPoint(int downloadTaskSize) {
        this.downloadTaskSize = downloadTaskSize;
    }

    public int getDownloadTaskSize() {
        return downloadTaskSize;
    }
}
