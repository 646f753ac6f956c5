package com.talroro.raysdk.entity.green;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * 任务管理： 已完成列表的数据库实体类
 */
@Entity
public class TaskDone {

    @Id(autoincrement = true)
    private Long id; // 主键id
    private String cloudId;
    private long userId;
    private int taskType; // 任务类型
    private int taskState; // 任务状态
    private long taskDoneTime; // 任务完成的时间
    private int fileType; // 文件类型 文件夹0 图片2 视频3 音乐4 文档5 其他6
    private String fileName; // 文件名称
    private String fileLocalPath; // 文件本地路径
    private String fileToCloudPath; // 文件上传云端路径
    private long fileSize; // 文件大小

    public TaskDone() {

    }

    @Generated(hash = 898509494)
    public TaskDone(String cloudId, long userId, int taskType, int taskState, long taskDoneTime, int fileType, String fileName,
                    String fileLocalPath, String fileToCloudPath, long fileSize) {
        this.cloudId = cloudId;
        this.userId = userId;
        this.taskType = taskType;
        this.taskState = taskState;
        this.taskDoneTime = taskDoneTime;
        this.fileType = fileType;
        this.fileName = fileName;
        this.fileLocalPath = fileLocalPath;
        this.fileToCloudPath = fileToCloudPath;
        this.fileSize = fileSize;
    }

    @Generated(hash = 496136214)
    public TaskDone(Long id, String cloudId, long userId, int taskType, int taskState, long taskDoneTime, int fileType, String fileName,
                    String fileLocalPath, String fileToCloudPath, long fileSize) {
        this.id = id;
        this.cloudId = cloudId;
        this.userId = userId;
        this.taskType = taskType;
        this.taskState = taskState;
        this.taskDoneTime = taskDoneTime;
        this.fileType = fileType;
        this.fileName = fileName;
        this.fileLocalPath = fileLocalPath;
        this.fileToCloudPath = fileToCloudPath;
        this.fileSize = fileSize;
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

    public long getTaskDoneTime() {
        return taskDoneTime;
    }

    public void setTaskDoneTime(long taskDoneTime) {
        this.taskDoneTime = taskDoneTime;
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

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileToCloudPath() {
        return fileToCloudPath;
    }

    public void setFileToCloudPath(String fileToCloudPath) {
        this.fileToCloudPath = fileToCloudPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "TaskDone{" +
                "id=" + id +
                ", cloudId='" + cloudId + '\'' +
                ", userId=" + userId +
                ", taskType=" + taskType +
                ", taskState=" + taskState +
                ", taskDoneTime=" + taskDoneTime +
                ", fileType=" + fileType +
                ", fileName='" + fileName + '\'' +
                ", fileLocalPath='" + fileLocalPath + '\'' +
                ", fileToCloudPath='" + fileToCloudPath + '\'' +
                ", fileSize=" + fileSize +
                '}';
    }
}
