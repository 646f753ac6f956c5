/*
 * Immutable EventBus message describing one failed task. The file id and task type locate the
 * task, while the name, size and error text describe the failure. All five values are set once in
 * the constructor and only read afterwards.
 */
package com.talroro.raysdk.entity.bus;

/**
 *  任务性错误注册 EventBus
 *  1.上报文件名
 *  2.上报文件大小
 *  3.上报错误信息
 */
public class TaskErrorBus {

    private long id; // 文件id
    private int taskType; // 任务类型
    private String fileName; // 文件名
    private long fileSize; // 文件大小
    private String errorInfo; // 错误信息

    /**
     * Arguments go id, taskType, fileName, fileSize, errorInfo; swapping the two long values id
     * and fileSize would still compile.
     */
    public TaskErrorBus(long id, int taskType, String fileName, long fileSize, String errorInfo) {
        this.id = id;
        this.taskType = taskType;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.errorInfo = errorInfo;
    }

    public long getId() {
        return id;
    }

    public int getTaskType() {
        return taskType;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
