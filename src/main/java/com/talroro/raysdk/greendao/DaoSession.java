/*
 * greenDAO session that owns one DAO for TaskDone rows and one for TaskUndone rows over a single
 * Database. The constructor clones each shared DaoConfig, so the identity scope chosen by
 * IdentityScopeType belongs to this session alone. It then builds both DAOs and registers them by
 * entity class, so the base session's generic entity operations can find them. clear() empties
 * both identity caches.
 */
package com.talroro.raysdk.greendao;

import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.entity.green.TaskUndone;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig taskDoneDaoConfig;
    private final DaoConfig taskUndoneDaoConfig;

    private final TaskDoneDao taskDoneDao;
    private final TaskUndoneDao mTaskUndoneDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
                              daoConfigMap) {
        super(db);

        // daoConfigMap must hold a config for both DAO classes; a missing entry makes get return
        // null, and the clone call then throws NullPointerException.
        taskDoneDaoConfig = daoConfigMap.get(TaskDoneDao.class).clone();
        taskDoneDaoConfig.initIdentityScope(type);

        taskUndoneDaoConfig = daoConfigMap.get(TaskUndoneDao.class).clone();
        taskUndoneDaoConfig.initIdentityScope(type);

        taskDoneDao = new TaskDoneDao(taskDoneDaoConfig, this);
        mTaskUndoneDao = new TaskUndoneDao(taskUndoneDaoConfig, this);

        registerDao(TaskDone.class, taskDoneDao);
        registerDao(TaskUndone.class, mTaskUndoneDao);
    }
    
    public void clear() {
        taskDoneDaoConfig.clearIdentityScope();
        taskUndoneDaoConfig.clearIdentityScope();
    }

    public TaskDoneDao getTaskDoneDao() {
        return taskDoneDao;
    }

    public TaskUndoneDao getTaskUndoneDao() {
        return mTaskUndoneDao;
    }

}
