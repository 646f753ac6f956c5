/*
 * EventBus progress snapshot for one running task, identified by file id, cloud path and task
 * type. Every value is fixed in the constructor and read back through getters.
 */
package com.talroro.raysdk.entity.bus;

// 任务执行中进度和速度上报 EventBus
public class TaskProgress {

    private long id; // 文件id
    private String cloudPath; //云端路径
    private int taskType; // 任务类型
    private int progress; // 进度
    private long currentFileSize; // 当前进度文件大小
    private String speed; // 速度
    private long totalFileSize; // 文件总大小

    /**
     * Parameter order differs from field order: currentFileSize and speed come before progress.
     * Swapping currentFileSize and totalFileSize still compiles because both are long.
     */
    public TaskProgress(long id, String cloudPath, int taskType, long currentFileSize, String speed,  int progress, long totalFileSize) {
        this.id = id;
        this.cloudPath = cloudPath;
        this.taskType = taskType;
        this.progress = progress;
        this.currentFileSize = currentFileSize;
        this.speed = speed;
        this.totalFileSize = totalFileSize;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public long getId() {
        return id;
    }

    public int getProgress() {
        return progress;
    }

    public int getTaskType() {
        return taskType;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public String getSpeed() {
        return speed;
    }
}
