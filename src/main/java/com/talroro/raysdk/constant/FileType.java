/*
 * Integer flags for file categories. Values 1 to 7 are the same numbers documented for whichType
 * in RayLib.getFilesByType, 0 stands for all files, and 10 marks a type that is not yet known.
 */
package com.talroro.raysdk.constant;

public class FileType {

    /**
     * 0,flag为0,全部文件
     */
    public static int TYPE_DA_ALL = 0;
    /**
     * 1,flag为1,文件夹
     */
    public static int TYPE_DIRECTORY = 1;

    /**
     * 2,flag为2,照片
     */
    public static int TYPE_PHOTO = 2;

    /**
     * 3,flag为3,视频
     */
    public static int TYPE_VIDEO = 3;

    /**
     * 4,flag为4,音乐
     */
    public static int TYPE_MUSIC = 4;

    /**
     * 5,flag为5,文档
     */
    public static int TYPE_DOCUMENT = 5;

    /**
     * 6,flag为6,其他
     */
    public static int TYPE_OTHER = 6;

    /**
     * 7,flag为7,收藏
     */
    public static int TYPE_COLLECTION = 7;

    /**
     * 还不知道
     */
    public static int TYPE_DO_NOT_KNOWN = 10;
}
