/*
 * EventBus message for removing an in-progress task, read only through getters. The constructor
 * takes cloudPath before taskType, which is not the order the fields are declared in.
 */
package com.talroro.raysdk.entity.bus;

// 正在进行中的任务被操作删除后上报 EventBus
public class BusTaskDoingDelete {

    private long id; // 文件id
    private int taskType; // 任务类型
    private String cloudPath; // 路径

    public BusTaskDoingDelete(long id, String cloudPath, int taskType) {
        this.id = id;
        this.taskType = taskType;
        this.cloudPath = cloudPath;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public long getId() {
        return id;
    }

    public int getTaskType() {
        return taskType;
    }
}
