package com.talroro.raysdk.entity.green;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * 任务管理： 正在进行列表的数据库实体类
 */
@Entity
public class TaskUndone {

    @Id(autoincrement = true)
    private Long id; // 主键id
    private String cloudId;
    private long userId;
    private int taskType; // 任务类型
    private int taskState; // 任务状态
    private int fileType; // 文件类型
    private String fileName; // 文件名称
    private String localPath; // 文件本地路径
    private String cloudPath; // 文件云端路径
    private long fileSize; // 文件大小
    private String errorInfo; // 错误信息

    public TaskUndone() {

    }

    @Generated
    public TaskUndone(Long id, String cloudId, long userId, int taskType, int taskState, int fileType, String fileName,
                      String localPath, String cloudPath, long fileSize, String errorInfo) {
        this.id = id;
        this.cloudId = cloudId;
        this.userId = userId;
        this.taskType = taskType;
        this.taskState = taskState;
        this.fileType = fileType;
        this.fileName = fileName;
        this.localPath = localPath;
        this.cloudPath = cloudPath;
        this.fileSize = fileSize;
        this.errorInfo = errorInfo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }
}
