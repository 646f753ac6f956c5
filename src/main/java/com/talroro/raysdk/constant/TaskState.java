/*
 * Integer return codes for task execution. They range from 1 for the plain or cancel result,
 * through pause, missing-file and out-of-range cases, to 10 when the whole file has been written
 * and 11 when the task had already ended.
 */
package com.talroro.raysdk.constant;

public class TaskState {

    /**
     * 执行文件上传的方法或取消的返回值
     */
    public static int EXECUTE_NO = 1;
    /**
     * 上传手动暂停
     */
    public static int EXECUTE_MANUAL_PAUSE = 2;
    /**
     * Exception in execute_upload
     */
    public static int EXECUTE_UPLOAD_NO_FILE = 5;
    /**
     * 1 in executeUpload,和普通返回区分
     */
    public static int EXECUTE_UPLOAD_RETURN_ONE = 6;
    /**
     * 文件不存在
     */
    public static int EXECUTE_FILE_NOT_EXIT = 7;
    /**
     * offset 超出范围
     */
    public static int EXECUTE_FILE_OUT_RANGE = 8;
    /**
     * 整个文件插入成功返回值(上传结束)
     */
    public static int EXECUTE_DONE = 10;
    /**
     * 上传任务已经结束
     */
    public static int EXECUTE_DONE_DELETED = 11;
}
