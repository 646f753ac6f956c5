/*
 * Process-wide holder for the greenDAO session. getIns returns one shared instance. initUtils must
 * run with a Context before either DAO getter, because the session stays null until then and a
 * getter would throw NullPointerException. Each initUtils call opens the fixed-name database again
 * and replaces the shared session.
 */
package com.talroro.raysdk.manager;

import android.content.Context;

import com.talroro.raysdk.greendao.DaoMaster;
import com.talroro.raysdk.greendao.DaoSession;
import com.talroro.raysdk.greendao.DevOpenHelper;
import com.talroro.raysdk.greendao.TaskDoneDao;
import com.talroro.raysdk.greendao.TaskUndoneDao;

public class GreenHelper {

    private static GreenHelper mInstance;
    /**
     * This field is static, so every GreenHelper instance shares the same session.
     */
    private static DaoSession mDaoSession;

    /**
     * Double-checked locking, without volatile on mInstance.
     */
    public static GreenHelper getIns() {
        if (mInstance == null) {
            synchronized (GreenHelper.class) {
                if (mInstance == null) {
                    mInstance = new GreenHelper();
                }
            }
        }
        return mInstance;
    }

    public void initUtils(Context context) {
        greenDaoInit(context);
    }

    private void greenDaoInit(Context context) {
        DevOpenHelper mHelper = new DevOpenHelper(context, "personCloudRaySdkToThirdParty1108");
        mDaoSession = new DaoMaster(mHelper.getWritableDatabase()).newSession();
    }

    public TaskUndoneDao getTaskUndoneDao() {
        return mDaoSession.getTaskUndoneDao();
    }

    public TaskDoneDao getTaskDoneDao() {
        return mDaoSession.getTaskDoneDao();
    }
}
