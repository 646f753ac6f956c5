package com.talroro.raysdk.utils;

import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;

public class RayPath {
    public static final String PROXY_LOGIN = "%s/v4/login";

    public static String downloadUrl(String cloudPath) {
        // The path goes in as an argument, not into the format, so a '%' inside it stays as it is.
        return String.format("http://%s:%s%s?token=%s", CloudRequest.getInstance().getIp(),
                CloudRequest.getInstance().getDlPort(), cloudPath, CloudRequest.getInstance().getToken());
    }

    //v4 path:
    public static String CREATE_NEW_FOLDER = "%s/v4/dir/curd";
    public static String CHECK_UPLOAD = "%s/v4/file/check";
    /**
     * Unlike the other v4 paths this one carries its own scheme, host and port slots, so it needs
     * two arguments.
     */
    public static String UPLOAD_FILE = "http://%s:%s/v4/file/upload";
    /**
     * Content-Disposition value for a multipart part: first the field name, then the file name.
     */
    public static String UPLOAD_TYPE = "form-data; name=\"%s\";filename=\"%s\"";
    public static String QUERY_FILE = "%s/v4/sql/list";
    public static String QUERY_FILE_FOLDER = "%s/v4/file/list";
    public static String DELETE_RECYCLE_FILE = "%s/v4/recycle";
}
