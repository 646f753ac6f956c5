package com.talroro.raysdk.constant;

/**
 * All the values are negative, so they stay apart from ordinary progress values of zero and above.
 */
public class ProgressState {

    /**
     * fail to pause task
     */
    public static int PROGRESS_PAUSE = -1;
    /**
     * getting md5 wrong or executing wrong
     */
    public static int PROGRESS_ERROR = -2;
    /**
     * execute done
     */
    public static int PROGRESS_100 = -3;
    /**
     * checking md5
     */
    public static int PROGRESS_CHECK_MD5 = -4;
}
