/*
 * Process-wide static holder for two lists of LocalCloudPath items, one for uploads and one for
 * downloads. The getters return the live lists, so every caller shares and changes the same
 * objects.
 */
package com.talroro.raysdk.manager;

import com.talroro.raysdk.entity.bean.LocalCloudPath;

import java.util.ArrayList;

public class RaySuperJava {
    private static ArrayList<LocalCloudPath> localCloudUploadPathList = new ArrayList<>();
    private static ArrayList<LocalCloudPath> localCloudDownloadPathList = new ArrayList<>();

    public static ArrayList<LocalCloudPath> getLocalCloudUploadPathList() {
        return localCloudUploadPathList;
    }

    public static void setLocalCloudUploadPathList(ArrayList<LocalCloudPath> list) {
        // A null upload list becomes a new empty list, while the download setter stores its
        // argument as given, null included.
        if (list == null) {
            localCloudUploadPathList = new ArrayList<>();
        } else {
            localCloudUploadPathList = list;
        }
    }

    public static ArrayList<LocalCloudPath> getLocalCloudDownloadPathList() {
        return localCloudDownloadPathList;
    }

    public static void setLocalCloudDownloadPathList(ArrayList<LocalCloudPath> list) {
        localCloudDownloadPathList = list;
    }
}
