/*
 * Integer codes that tell upload tasks (1) from download tasks (2).
 */
package com.talroro.raysdk.constant;

public class TaskType {

    /**
     * 上传任务类型
     */
    public static int UPLOAD = 1;

    /**
     * 下载任务类型
     */
    public static int DOWNLOAD = 2;
}
