/*
 * Keeps the stored queue of unfinished upload and download tasks in the greenDAO TaskUndone table,
 * scoped to the cloud MAC and user id held in GlobalCacheBean. Callers insert tasks in a start
 * state, move rows between TaskState values with the single and batch update methods, and list the
 * rows still in EXECUTE_NO to drive transfers. When a transfer finishes, its row is removed and
 * TaskDoneHelper records it as done. Every method first checks that a current cloud MAC and a
 * positive user id exist; without them, queries return null or do nothing and the add methods
 * insert no rows. All state lives in the database, and every call does blocking database work on
 * the calling thread.
 */
package com.talroro.raysdk.utils.dataHelper;

import android.text.TextUtils;

import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.green.TaskUndone;
import com.talroro.raysdk.greendao.TaskUndoneDao;
import com.talroro.raysdk.manager.GreenHelper;
import com.talroro.raysdk.utils.RayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * 描述: 正在进行列表的辅助类
 * 使用指南: 由于该辅助类太多功能耦合(包括下载、上传功能),请按功能来谨慎使用
 */
public class TaskDoingHelper {

    //-------------------------正在进行列表----------------------------------------------------

    /**
     * 增加上传任务到正在进行列表({@link TaskUndone})
     * 使用指南: 此函数的作用是将一组任务以上传类型{@link TaskType#UPLOAD}写入正在执行列表
     *
     * @param fileList  任务列表(需要被保存的任务集合)
     * @param taskState 任务操作
     * @see TaskState
     */
    public static void addTaskToDataBase(ArrayList<LocalCloudPath> fileList, int taskState) {
        // Rows are collected first and written with one insertInTx call, so a batch of N paths
        // costs one transaction instead of N separate inserts.
        ArrayList<TaskUndone> tasks = new ArrayList<>();
        for (int i = 0; i < fileList.size(); i++) {
            //云盘id或者userid如果不存在,跳过该任务
            if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
                continue;
            }
            TaskUndone file = new TaskUndone();
            //关联云盘与用户
            file.setCloudId(GlobalCacheBean.getCurrentCloudMac());
            file.setUserId(GlobalCacheBean.getUserId());
            //设置任务类型
            file.setTaskType(TaskType.UPLOAD);
            //设置任务操作
            file.setTaskState(taskState);
            //根据本地路径设置文件类型
            file.setFileType(RayUtil.fileType(fileList.get(i).getLocalPath()));
            //设置文件名
            file.setFileName(RayUtil.getFileNameFromPath(fileList.get(i).getLocalPath()));
            //设置本地路径
            file.setLocalPath(fileList.get(i).getLocalPath());
            //设置云盘路径
            file.setCloudPath(fileList.get(i).getCloudPath());
            //设置文件大小
            file.setFileSize(new File(fileList.get(i).getLocalPath()).length());
            //添加到任务列表
            tasks.add(file);
        }
        // 用于事务插入数据
        GreenHelper.getIns().getTaskUndoneDao().insertInTx(tasks);
    }

    /**
     * 查看正在执行列表任务
     * 注意, 该数据库操作可能会有耗时
     * 任务状态包括未开始,手动停止
     *
     * @return 任务列表, 没有任务时为null
     */
    public static List<TaskUndone> selectDoingFile(int taskType) {
        // Returns null rather than an empty list, both here and when nothing matches, so callers
        // must null-check.
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return null;
        }
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // where() ANDs its conditions, so only rows of the current cloud and user whose type
        // equals taskType qualify.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(taskType));
        // whereOr adds one more AND term that is the OR of the four states, so the filter reads
        // cloud AND user AND type AND (state is EXECUTE_NO, EXECUTE_MANUAL_PAUSE,
        // EXECUTE_UPLOAD_RETURN_ONE or EXECUTE_UPLOAD_NO_FILE).
        qb.whereOr(TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_MANUAL_PAUSE), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_UPLOAD_RETURN_ONE), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_UPLOAD_NO_FILE));

        // Each qb.list() call runs the query again, so a non-empty result costs three database
        // reads, and the list from the last read is the one returned.
        if (qb.list() == null || qb.list().size() <= 0) {
            return null;
        } else {
            return qb.list();
        }
    }

    /**
     * 删除本地路径为空的任务
     * 注意, 该数据库操作可能会有耗时
     */
    public static void deleteLocalPathValid() {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // isNull matches SQL NULL only, so a row whose local path is an empty string is kept; task
        // type is not filtered, so upload and download rows both qualify.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.LocalPath.isNull());
        if (qb.list() != null && qb.list().size() > 0) {
            // The matched rows are deleted together in one transaction.
            GreenHelper.getIns().getTaskUndoneDao().deleteInTx(qb.list());
        }
    }

    /**
     * 删除云盘路径为空的任务
     */
    public static void deleteValidData() {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // Same cleanup as deleteLocalPathValid but on CloudPath, again across all task types and
        // states of the current cloud and user.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.CloudPath.isNull());
        if (qb.list() != null && qb.list().size() > 0) {
            GreenHelper.getIns().getTaskUndoneDao().deleteInTx(qb.list());
        }
    }

    /**
     * 从正在执行列表中删除对应文件的未执行任务，并将该任务添加到已完成列表中
     * 注意, 该数据库操作可能会有耗时
     *
     * @param local 本地路径
     * @param cloud 云盘路径
     */
    public static void deleteDoneExecuteAndAddDoneTask(String local, String cloud, int taskType) {
        // An empty local or cloud path could match nothing useful, so the call returns without
        // touching the database.
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0 || TextUtils.isEmpty(local) || TextUtils.isEmpty(cloud)) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = dao.queryBuilder();
        // Only EXECUTE_NO rows of the given type with exactly these two paths match; a row already
        // moved to another state is neither deleted nor recorded as done.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(taskType), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO), TaskUndoneDao.Properties.LocalPath.eq(local), TaskUndoneDao.Properties.CloudPath.eq(cloud));
        // qb.build() creates a new Query each time, so this check and the delete below run the
        // same SELECT three times.
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            dao.deleteInTx(qb.build().list());
            //添加到已完成任务列表
            LocalCloudPath localCloudPath = new LocalCloudPath();
            localCloudPath.setLocal(local);
            localCloudPath.setCloud(cloud);
            // The done entry is written in its own step after the delete transaction, and only
            // once per call even when several duplicate rows for the pair were deleted.
            TaskDoneHelper.addDoneTaskToDataBase(localCloudPath, taskType);
        }
    }

    /**
     * 删除当前云盘与用户下的上传、下载任务
     * 注意, 该数据库操作可能会有耗时
     */
    public static void deleteDoingTask() {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = dao.queryBuilder();
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()));
        qb.or(TaskUndoneDao.Properties.TaskType.eq(TaskType.UPLOAD), TaskUndoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD));
        // As in the other methods, each build().list() reruns the query, and the delete works on a
        // freshly fetched third result.
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            dao.deleteInTx(qb.build().list());
        }
    }

    /**
     * 删除特定任务
     *
     * @param localCloudPath 本地路径与云盘路径
     */
    public static void deleteSingleTask(LocalCloudPath localCloudPath) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        try {
            TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
            QueryBuilder<TaskUndone> qb = dao.queryBuilder();
            // The match uses both paths with no type or state filter, so a pending, paused or
            // failed row for this pair is removed, whether it is an upload or a download.
            qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.LocalPath.eq(localCloudPath.getLocalPath()), TaskUndoneDao.Properties.CloudPath.eq(localCloudPath.getCloudPath()));
            if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
                dao.deleteInTx(qb.build().list());
            }
        } catch (IllegalArgumentException e) {
            // If the two-path query throws IllegalArgumentException, the fallback below drops the
            // cloud-path term and deletes every row of this cloud and user with the same local
            // path, whatever its cloud path.
            e.printStackTrace();
            //按本地路径重新查询并删除
            TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
            QueryBuilder<TaskUndone> qb = dao.queryBuilder();
            qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.LocalPath.eq(localCloudPath.getLocalPath()));
            if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
                dao.deleteInTx(qb.build().list());
            }
        }
    }

    /**
     * 从正在执行列表查找任务
     * 上传
     *
     * @param localCloudPath 本地路径与云盘路径
     */
    public static TaskUndone getUploadTaskSomeone(LocalCloudPath localCloudPath) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return null;
        }
        try {
            TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
            QueryBuilder<TaskUndone> qb = dao.queryBuilder();
            // Only an upload still in EXECUTE_NO with both paths equal counts; a paused or failed
            // task for the same pair yields null.
            qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.UPLOAD), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO), TaskUndoneDao.Properties.LocalPath.eq(localCloudPath.getLocalPath()), TaskUndoneDao.Properties.CloudPath.eq(localCloudPath.getCloudPath()));
            if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
                // With duplicate rows for the same pair, the first row in query order is returned.
                return qb.build().list().get(0);
            } else {
                return null;
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException is logged and falls through to the final null, so
            // callers cannot tell it apart from no match.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 从执行中列表中获取未执行任务列表
     * 上传
     */
    public static ArrayList<LocalCloudPath> selectUploadExecuteNoList(int taskType) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return null;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = dao.queryBuilder();
        // The type comes from the parameter, so passing TaskType.DOWNLOAD returns pending download
        // rows with their stored full local paths, unlike selectDownloadExecuteNoList, which
        // converts them to folders.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(taskType), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            List<TaskUndone> list = qb.build().list();
            ArrayList<LocalCloudPath> uploads = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // Each row becomes a LocalCloudPath carrying the row's local path and cloud path
                // unchanged.
                LocalCloudPath localCloudPath = new LocalCloudPath();
                localCloudPath.setLocal(list.get(i).getLocalPath());
                localCloudPath.setCloud(list.get(i).getCloudPath());
                uploads.add(localCloudPath);
            }
            return uploads;
        } else {
            // Null, not an empty list, when nothing is pending, matching selectDoingFile.
            return null;
        }
    }

    /**
     * 更新单个任务的执行状态
     *
     * @param oldTaskState 执行前状态
     * @param toTaskState  执行后状态
     * @param localPath    本地路径
     * @param cloudPath    云盘路径
     * @param errorInfo    错误信息
     */
    public static void updateSingleExecuteState(int oldTaskState, int toTaskState, String localPath, String cloudPath, String errorInfo) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // The row must be an upload currently in oldTaskState with both paths equal; if its state
        // has already changed, nothing is updated and no error is raised.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.UPLOAD), TaskUndoneDao.Properties.TaskState.eq(oldTaskState), TaskUndoneDao.Properties.LocalPath.eq(localPath), TaskUndoneDao.Properties.CloudPath.eq(cloudPath));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            // Only the first match is changed; duplicate rows for the same pair keep their old
            // state and error text.
            TaskUndone taskUndone = qb.build().list().get(0);
            //设置任务操作
            taskUndone.setTaskState(toTaskState);
            //错误日志
            taskUndone.setErrorInfo(errorInfo);
            // updateInTx writes the changed entity back by its key in its own transaction.
            dao.updateInTx(taskUndone);
        }
    }


    /**
     * 上传批量更新执行状态
     *
     * @param oldTaskState 老的
     * @param toTaskState  下个状态
     */
    public static void updateUploadStateList(int oldTaskState, int toTaskState) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // Example: with three uploads in oldTaskState and one in another state, the three move to
        // toTaskState and the fourth keeps its state.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.UPLOAD), TaskUndoneDao.Properties.TaskState.eq(oldTaskState));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            List<TaskUndone> taskUndones = qb.build().list();
            for (int i = 0; i < taskUndones.size(); i++) {
                //批量设置任务状态
                taskUndones.get(i).setTaskState(toTaskState);
            }
            // All entities changed in memory are written back in one transaction.
            dao.updateInTx(taskUndones);
        }
    }


    /**
     * 批量更新上传状态
     *
     * @param toTaskState 下个状态
     */
    public static void updateUploadStateList(int toTaskState) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // There is no state filter: every upload row of this cloud and user, including rows in
        // EXECUTE_NO or any failed state, is set to toTaskState.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.UPLOAD));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            List<TaskUndone> taskUndones = qb.build().list();
            for (int i = 0; i < taskUndones.size(); i++) {
                //批量设置任务状态
                taskUndones.get(i).setTaskState(toTaskState);
            }
            dao.updateInTx(taskUndones);
        }
    }


    //------------------------------下载--------------------------------------------------------------------------

    /**
     * 增加下载任务到正在进行列表
     *
     * @param cloudPathList 本地路径与云盘路径列表
     * @param taskState     任务操作
     * @param isFromShare   是否来自分享
     */
    public static void addDownload(ArrayList<LocalCloudPath> cloudPathList, int taskState, boolean isFromShare) {
        //存储数据库
        ArrayList<TaskUndone> tasks = new ArrayList<>();
        // As in addTaskToDataBase, the guard is checked per entry but never varies, so without a
        // cloud or user the insert receives an empty list.
        for (int i = 0; i < cloudPathList.size(); i++) {
            //云盘id或者userid如果不存在,跳过该任务
            if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
                continue;
            }
            // Unlike uploads, the file type and name come from the cloud path, and the stored
            // local path is whatever RayUtil.getLocalPathFromDownload returns for the cloud path,
            // the given local path and isFromShare.
            TaskUndone file = new TaskUndone();
            //关联云盘与用户
            file.setCloudId(GlobalCacheBean.getCurrentCloudMac());
            file.setUserId(GlobalCacheBean.getUserId());
            //设置任务类型
            file.setTaskType(TaskType.DOWNLOAD);
            //设置任务操作
            file.setTaskState(taskState);
            //根据云盘路径设置文件类型
            file.setFileType(RayUtil.fileType(cloudPathList.get(i).getCloudPath()));
            //设置文件名
            file.setFileName(RayUtil.getFileNameFromPath(cloudPathList.get(i).getCloudPath()));
            //设置本地路径
            file.setLocalPath(RayUtil.getLocalPathFromDownload(cloudPathList.get(i).getCloudPath(), cloudPathList.get(i).getLocalPath(), isFromShare));
            //设置云盘路径
            file.setCloudPath(cloudPathList.get(i).getCloudPath());
            //文件大小未知
            file.setFileSize(-1L);

            //添加到任务列表
            tasks.add(file);
        }
        // 用于事务插入数据
        GreenHelper.getIns().getTaskUndoneDao().insertInTx(tasks);
    }

    /**
     * 从执行中列表获取某单个任务
     * 下载
     *
     * @param localCloudPath 本地路径与云盘路径
     * @return 未执行的下载任务, 不存在时为null
     */
    public static TaskUndone getDownloadTaskSomeone(LocalCloudPath localCloudPath) {
        // An empty cloud path returns null early, because the lookup below keys on the cloud path
        // alone.
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0 || TextUtils.isEmpty(localCloudPath.getCloudPath())) {
            return null;
        }
        //根据云盘路径查询未执行的下载任务
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = dao.queryBuilder();
        // Only the cloud path identifies the row, and the local path in the argument is ignored;
        // with several pending rows for the same cloud path, the first is returned.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO), TaskUndoneDao.Properties.CloudPath.eq(localCloudPath.getCloudPath()));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            return qb.build().list().get(0);
        } else {
            return null;
        }
    }


    /**
     * 更新单个任务的执行状态
     *
     * @param oldTaskState   执行前状态
     * @param toTaskState    执行后状态
     * @param localCloudPath 本地路径与云盘路径
     */
    public static void updateSingleDownloadState(int oldTaskState, int toTaskState, LocalCloudPath localCloudPath) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // Matches downloads by cloud path and oldTaskState only; the first such row moves to
        // toTaskState and any others keep their state, and unlike the upload version no error text
        // is stored.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD), TaskUndoneDao.Properties.TaskState.eq(oldTaskState), TaskUndoneDao.Properties.CloudPath.eq(localCloudPath.getCloudPath()));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            TaskUndone taskUndone = qb.build().list().get(0);
            //设置任务操作
            taskUndone.setTaskState(toTaskState);
            dao.updateInTx(taskUndone);
        }
    }


    /**
     * 从执行中列表中获取未执行任务列表
     * 下载
     */
    public static ArrayList<LocalCloudPath> selectDownloadExecuteNoList() {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return null;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = dao.queryBuilder();
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD), TaskUndoneDao.Properties.TaskState.eq(TaskState.EXECUTE_NO));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            List<TaskUndone> list = qb.build().list();
            ArrayList<LocalCloudPath> downloads = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                LocalCloudPath localCloudPath = new LocalCloudPath();
                localCloudPath.setCloud(list.get(i).getCloudPath());
                // The row keeps the whole file path; downloadFile takes the destination folder.
                localCloudPath.setLocal(new File(list.get(i).getLocalPath()).getParent());
                // Example: a row with local path /sdcard/Download/a.jpg yields local
                // /sdcard/Download, while a path with no separator gives a null parent.
                downloads.add(localCloudPath);
            }
            return downloads;
        } else {
            // Null, not an empty list, when no download is pending.
            return null;
        }
    }


    /**
     * 下载批量更新执行状态
     *
     * @param oldTaskState 老的
     * @param toTaskState  下个状态
     */
    public static void updateDownloadStateList(int oldTaskState, int toTaskState) {
        if (TextUtils.isEmpty(GlobalCacheBean.getCurrentCloudMac()) || GlobalCacheBean.getUserId() <= 0) {
            return;
        }
        TaskUndoneDao dao = GreenHelper.getIns().getTaskUndoneDao();
        QueryBuilder<TaskUndone> qb = GreenHelper.getIns().getTaskUndoneDao().queryBuilder();
        // Batch counterpart of updateSingleDownloadState: every download in oldTaskState for this
        // cloud and user moves to toTaskState, whatever its cloud path.
        qb.where(TaskUndoneDao.Properties.CloudId.eq(GlobalCacheBean.getCurrentCloudMac()), TaskUndoneDao.Properties.UserId.eq(GlobalCacheBean.getUserId()), TaskUndoneDao.Properties.TaskType.eq(TaskType.DOWNLOAD), TaskUndoneDao.Properties.TaskState.eq(oldTaskState));
        if (qb.build() != null && qb.build().list() != null && qb.build().list().size() > 0) {
            List<TaskUndone> taskUndones = qb.build().list();
            for (int i = 0; i < taskUndones.size(); i++) {
                //批量设置任务状态
                taskUndones.get(i).setTaskState(toTaskState);
            }
            // The whole batch is written back in a single transaction.
            dao.updateInTx(taskUndones);
        }
    }
}
