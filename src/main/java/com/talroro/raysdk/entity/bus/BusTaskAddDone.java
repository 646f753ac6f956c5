/*
 * Immutable EventBus message that hands one finished TaskDone record to subscribers; it has no
 * setter and keeps the reference as passed.
 */
package com.talroro.raysdk.entity.bus;

import com.talroro.raysdk.entity.green.TaskDone;

// 一键下载文件完成后上报 或者 一键上传文件完成后上报  EventBus
public class BusTaskAddDone {

    private TaskDone taskDone;

    public BusTaskAddDone(TaskDone taskDone) {
        this.taskDone = taskDone;
    }

    public TaskDone getTaskDone() {
        return taskDone;
    }
}
