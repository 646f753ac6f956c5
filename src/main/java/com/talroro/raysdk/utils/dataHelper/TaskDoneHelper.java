/*
 * Keeps a greenDAO table of finished transfer tasks, scoped to the current cloud device id and
 * user id read from GlobalCacheBean. Every method first requires a non-empty device id and a
 * positive user id, and otherwise does nothing or returns null, an empty list or 0.
 * addDoneTaskToDataBase writes records with state EXECUTE_DONE and posts a BusTaskAddDone event.
 * deleteDoneTaskState later flips upload and download records to EXECUTE_DONE_DELETED instead of
 * removing the rows. The path and count queries match both states, so marked records still count
 * there, while selectDoneFile sees only EXECUTE_DONE.
 */
package com.talroro.raysdk.utils.dataHelper;

import android.text.TextUtils;

import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.BusTaskAddDone;
import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.greendao.TaskDoneDao;
import com.talroro.raysdk.manager.GreenHelper;
import com.talroro.raysdk.utils.RayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.greendao.query.QueryBuilder;

public class TaskDoneHelper {

    /**
     * 从本地缓存中取出已完成任务
     */
    public static List<TaskDone> selectDoneFile() {
        if (!TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) && GlobalCacheBean.getUserId() > 0) {
            QueryBuilder<TaskDone> qb = GreenHelper.getIns().getTaskDoneDao().queryBuilder();

            qb.where(TaskDoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()),
                    TaskDoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()),
                    TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE));
            // Rows are ordered by TaskDoneTime descending, so the newest completion comes first.
            qb.orderDesc(TaskDoneDao.Properties.TaskDoneTime);

            return qb.build().list();
        }
        // Returns null, not an empty list, when no device or user is set, so callers must
        // null-check.
        return null;
    }

    /**
     * 查询已完成任务的本地文件路径
     */
    public static ArrayList<String> selectDoneFinishFile(int taskType, int fileType) {
        if (!TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) && GlobalCacheBean.getUserId() > 0) {
            QueryBuilder<TaskDone> qb = GreenHelper.getIns().getTaskDoneDao().queryBuilder();
            qb.where(TaskDoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()),
                    TaskDoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()),
                    TaskDoneDao.Properties.TaskType.eq(taskType),
                    TaskDoneDao.Properties.FileType.eq(fileType));
            // greenDAO joins this OR group to the earlier conditions with AND, so a row must match
            // device, user, task type and file type and be in either done state.
            qb.whereOr(TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE_DELETED),TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE));
            // Local paths are copied out in query order; no match, or no device or user, yields a
            // new empty list.
            if (qb.build().list().size() > 0) {
                List<TaskDone> doneTasks = qb.build().list();
                ArrayList<String> arrayList = new ArrayList<>();
                for (int i = 0; i < doneTasks.size(); i++) {
                    arrayList.add(doneTasks.get(i).getFileLocalPath());
                }
                return arrayList;
            }
        }
        return new ArrayList<>();
    }

    /**
     * 查询已完成任务的数量
     */
    public static int selectDoneFinishSize(int taskType, int fileType) {
        if (!TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) && GlobalCacheBean.getUserId() > 0) {
            QueryBuilder<TaskDone> qb = GreenHelper.getIns().getTaskDoneDao().queryBuilder();
            qb.where(TaskDoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()),
                    TaskDoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()),
                    TaskDoneDao.Properties.TaskType.eq(taskType),
                    TaskDoneDao.Properties.FileType.eq(fileType));
            qb.whereOr(TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE_DELETED),TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE));
            if (qb.build().list().size() > 0) {
                // Uses the same filter as selectDoneFinishFile, so the count equals the size of
                // the list that method returns.
                return qb.build().list().size();
            }
        }
        return 0;
    }

    /**
     * 添加一条任务执行完成数据库
     */
    public static void addDoneTaskToDataBase(LocalCloudPath filePath, int taskType) {
        if (!TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) && GlobalCacheBean.getUserId() > 0) {
            TaskDone taskDone = null;
            //先检查数据库中是否已经存在了同名文件
            TaskDoneDao taskDoneDao = GreenHelper.getIns().getTaskDoneDao();

            try {
                QueryBuilder<TaskDone> qb1 = taskDoneDao.queryBuilder();
                // A match needs the same device, user, task type, local path and cloud path in
                // state EXECUTE_DONE. Rows already marked EXECUTE_DONE_DELETED never match, so a
                // new row is inserted alongside them.
                qb1.where(TaskDoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()),
                        TaskDoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()),
                        TaskDoneDao.Properties.TaskType.eq(taskType),
                        TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE),
                        TaskDoneDao.Properties.FileLocalPath.eq(filePath.getLocalPath()),
                        TaskDoneDao.Properties.FileToCloudPath.eq(filePath.getCloudPath())
                );
                int qb1Length = qb1.build().list().size();
                if (qb1Length > 0) {
                    // Deletes matches from the last index down to 1, re-querying each time. With
                    // three matches it removes index 2, then index 1, leaving only index 0, whose
                    // time is refreshed below instead of inserting a duplicate.
                    for (int i = qb1Length - 1; i > 0; i--) {
                        taskDoneDao.deleteInTx(qb1.build().list().get(i));
                    }
                    taskDone = qb1.build().list().get(0);
                    taskDone.setTaskDoneTime(RayUtil.getCurrentTimeStamp());
                    taskDoneDao.updateInTx(taskDone);
                } else {
                    taskDone = new TaskDone();
                    taskDone.setCloudId(GlobalCacheBean.getCurrentCloudMac());
                    taskDone.setUserId(GlobalCacheBean.getUserId());
                    taskDone.setTaskType(taskType);
                    taskDone.setTaskState(TaskState.EXECUTE_DONE);
                    taskDone.setTaskDoneTime(RayUtil.getCurrentTimeStamp());
                    taskDone.setFileType(RayUtil.fileType(filePath.getLocalPath()));
                    taskDone.setFileName(RayUtil.getFileNameFromPath(filePath.getLocalPath()));
                    taskDone.setFileLocalPath(filePath.getLocalPath());
                    taskDone.setFileToCloudPath(filePath.getCloudPath());
                    // File.length() gives 0 when the local file does not exist, so a missing file
                    // is stored with size 0.
                    taskDone.setFileSize(new File(filePath.getLocalPath()).length());
                    GreenHelper.getIns().getTaskDoneDao().insertInTx(taskDone);
                }
            } catch (IllegalArgumentException e) {
                // If building or running the lookup throws IllegalArgumentException, the duplicate
                // check is dropped and a new row is inserted with the same fields as the else
                // branch.
                e.printStackTrace();
                taskDone = new TaskDone();
                taskDone.setCloudId(GlobalCacheBean.getCurrentCloudMac());
                taskDone.setUserId(GlobalCacheBean.getUserId());
                taskDone.setTaskType(taskType);
                taskDone.setTaskState(TaskState.EXECUTE_DONE);
                taskDone.setTaskDoneTime(RayUtil.getCurrentTimeStamp());
                taskDone.setFileType(RayUtil.fileType(filePath.getLocalPath()));
                taskDone.setFileName(RayUtil.getFileNameFromPath(filePath.getLocalPath()));
                taskDone.setFileLocalPath(filePath.getLocalPath());
                taskDone.setFileToCloudPath(filePath.getCloudPath());
                taskDone.setFileSize(new File(filePath.getLocalPath()).length());
                GreenHelper.getIns().getTaskDoneDao().insertInTx(taskDone);
            }
            // Posted after either the refresh or the insert, carrying the stored record; nothing
            // is posted when no device or user is set.
            EventBus.getDefault().post(new BusTaskAddDone(taskDone));
        }

    }

    /**
     * 将本地缓存中已完成任务的状态标记为
     * TaskState.EXECUTE_DONE_DELETED
     */
    public static void deleteDoneTaskState() {
        if (!TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) && GlobalCacheBean.getUserId() > 0) {
            TaskDoneDao taskDoneDao = GreenHelper.getIns().getTaskDoneDao();
            QueryBuilder<TaskDone> qb1 = taskDoneDao.queryBuilder();
            qb1.where(TaskDoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()),
                    TaskDoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()),
                    TaskDoneDao.Properties.TaskState.eq(TaskState.EXECUTE_DONE));
            // Only UPLOAD and DOWNLOAD records are marked; done rows of other task types keep
            // EXECUTE_DONE and still show in selectDoneFile.
            qb1.whereOr(TaskDoneDao.Properties.TaskType.eq(TaskType.UPLOAD), TaskDoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD));
            List<TaskDone> doneTasks = qb1.build().list();
            for (int i = 0; i < doneTasks.size(); i++) {
                doneTasks.get(i).setTaskState(TaskState.EXECUTE_DONE_DELETED);
            }
            // State changes are made on the loaded entities and written back in one updateInTx
            // call.
            taskDoneDao.updateInTx(doneTasks);
        }
    }
}
