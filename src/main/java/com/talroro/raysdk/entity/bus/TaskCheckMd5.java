/*
 * EventBus message naming a task by file id and task type; both values are fixed at construction
 * and have no setters.
 */
package com.talroro.raysdk.entity.bus;

// 任务有获取到redis中有文件的相关信息或者没有获取到文件的相关信息 上报 EventBus
public class TaskCheckMd5 {

    private long id;
    private int taskType;

    public TaskCheckMd5(long id, int taskType) {
        this.id = id;
        this.taskType = taskType;
    }

    public long getId() {
        return id;
    }

    public int getTaskType() {
        return taskType;
    }
}
