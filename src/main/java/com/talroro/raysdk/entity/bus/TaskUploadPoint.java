/*
 * EventBus message carrying the upload queue's new task count, fixed at construction with no
 * setter.
 */
package com.talroro.raysdk.entity.bus;

// 上传队列的任务数变化 上报 EventBus
public class TaskUploadPoint {

    private int uploadTaskSize;

    public TaskUploadPoint(int uploadTaskSize) {
        this.uploadTaskSize = uploadTaskSize;
    }

    public int getUploadTaskSize() {
        return uploadTaskSize;
    }
}
