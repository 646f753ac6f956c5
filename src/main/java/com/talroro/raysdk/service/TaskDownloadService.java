/*
 * Downloads queued cloud files to local paths one at a time and resumes each from the local file's
 * current length. onHandleIntent reads the WHERE_FROM code and the path list handed over through
 * RaySuperJava, updates task states through TaskDoingHelper, and passes the head of the static
 * queue to downloadFile. downloadFile opens the local file and requests bytes from its length
 * onward. The OkHttp callback writes the body, posts progress, records success or failure, and
 * calls nextFile, which drops the finished path and starts the new head. Pause flags are checked
 * between buffer reads, so a pause stops a transfer partway through the stream.
 */
package com.talroro.raysdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.BusTaskDoingDelete;
import com.talroro.raysdk.entity.bus.TaskClickPause;
import com.talroro.raysdk.entity.bus.TaskClickStart;
import com.talroro.raysdk.entity.bus.TaskDeleteDoing;
import com.talroro.raysdk.entity.bus.TaskDownloadPoint;
import com.talroro.raysdk.entity.bus.TaskErrorBus;
import com.talroro.raysdk.entity.bus.TaskProgress;
import com.talroro.raysdk.entity.bus.TaskShare;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.manager.RaySuperJava;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.OkHttpUtils.OkHttpCloudUtils;
import com.talroro.raysdk.utils.RayLog;
import com.talroro.raysdk.utils.RayUtil;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;
import com.talroro.raysdk.view.RayToast;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs one intent at a time on a worker thread, but the download itself continues in OkHttp
 * callbacks after onHandleIntent returns. Queue and pause flags are therefore static, so later
 * intents (pause, delete, single start) can reach the transfer that an earlier intent started;
 * each transfer keeps its own open file.
 */
public class TaskDownloadService extends IntentService {

    /**
     * onHandleIntent compares these codes with the WHERE_FROM extra; any other value, including
     * the -1 default, matches no branch and only clears the handed-over path list.
     */
    public static final int FROM_FIRST_COME_IN = 1;
    public static final int FROM_SELECT_DOWNLOAD = 2;
    public static final int FROM_CLICK_START = 3;
    public static final int FROM_CLICK_PAUSE = 4;
    public static final int FROM_START_SINGLE = 5;
    public static final int FROM_PAUSE_SINGLE = 6;
    public static final int FROM_DELETE_DOING = 7;
    public static final int FROM_SHARE = 9;


    /**
     * A NORMAL download chains to the next queued file through nextFile after success or failure.
     * A SHARE download never does: it resolves its local path with the share flag and posts
     * TaskShare when it finishes.
     */
    public static final int DOWNLOAD_TYPE_NORMAL = 10;
    public static final int DOWNLOAD_TYPE_SHARE = 11;


    /**
     * Set when a download starts and reset at each progress post; being static, one value is
     * shared by every transfer.
     */
    private static long startTime;

    /**
     * Queue of normal downloads, whose head is the file being fetched; nextFile removes finished
     * entries. It is static so it outlives each intent, and it stays null until a start branch
     * first assigns it.
     */
    private static ArrayList<LocalCloudPath> needDownloadPaths;
    /**
     * Per-intent copy of the handed-over paths, so clearing the shared list at the end of
     * onHandleIntent leaves this copy intact; the read loop also consults it for single pauses.
     */
    private ArrayList<LocalCloudPath> enterDownloadPaths;

    /**
     * True stops every running transfer at its next buffer read; it starts true, and each starting
     * branch sets it false.
     */
    public static boolean isAllPauseState = true;

    /**
     * Set only when a single pause targets the path currently being read; the read loop clears it
     * after stopping that transfer.
     */
    public static boolean isSinglePauseState = false;

    /**
     * Cloud path whose response body is being read; it is set when reading begins and reset to ""
     * on failure and in the finally block.
     */
    private static String currentDownloadPath;

    public TaskDownloadService() {
        super("TaskDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Defaults to -1 when the extra is absent, and -1 falls through every branch.
        int mWhereFrom = intent.getIntExtra(RayConstant.WHERE_FROM, -1);
        enterDownloadPaths = new ArrayList<>(RaySuperJava.getLocalCloudDownloadPathList());

        if (mWhereFrom == FROM_SELECT_DOWNLOAD) {

            // Rejects an empty hand-over, or one with any empty cloud path, before any state
            // changes.
            if (judgeNullPoint()) return;

            isAllPauseState = false;
            // Every selected path is recorded as a not-yet-executed task before duplicates are
            // filtered out, with the share flag false.
            TaskDoingHelper.addDownload(enterDownloadPaths, TaskState.EXECUTE_NO, false);

            // Each queued path removes the selected entries that share its cloud path, and x
            // counts them. Example: queue [a,b] and selection [b,c] remove b with x=1, and the
            // queue becomes [a,b,c].
            if (needDownloadPaths != null && needDownloadPaths.size() != 0) {
                int x = 0;
                for (int i = 0; i < needDownloadPaths.size(); i++) {
                    for (int j = 0; j < enterDownloadPaths.size(); j++) {
                        if (TextUtils.equals(needDownloadPaths.get(i).getCloudPath(), enterDownloadPaths.get(j).getCloudPath())) {
                            enterDownloadPaths.remove(j);
                            x++;
                        }
                    }
                }
                if (x > 0) RayToast.showShort("有" + x + "个重复任务正在下载中");
                needDownloadPaths.addAll(enterDownloadPaths);
            } else {
                // With no queue yet, the selection list itself becomes the queue.
                needDownloadPaths = enterDownloadPaths;
            }

            if (needDownloadPaths != null && needDownloadPaths.size() > 0) {
                downloadFile(DOWNLOAD_TYPE_NORMAL, needDownloadPaths.get(0));
            }

        } else if (mWhereFrom == FROM_CLICK_START) {

            isAllPauseState = false;

            // Manually paused tasks go back to not-executed first, so the list rebuilt below
            // includes them.
            TaskDoingHelper.updateDownloadStateList(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_NO);

            if (needDownloadPaths != null) needDownloadPaths.clear();

            needDownloadPaths = TaskDoingHelper.selectDownloadExecuteNoList();

            EventBus.getDefault().post(new TaskClickStart());

            if (needDownloadPaths != null && needDownloadPaths.size() > 0) {
                downloadFile(DOWNLOAD_TYPE_NORMAL, needDownloadPaths.get(0));
            }

        } else if (mWhereFrom == FROM_CLICK_PAUSE) {

            isAllPauseState = true;

            // Cancelling comes before clearing because cancelRequest is given the queued paths;
            // clearing first would leave nothing to cancel.
            OkHttpCloudUtils.getInstance().cancelRequest(needDownloadPaths);

            if (needDownloadPaths != null) needDownloadPaths.clear();

            // Marks the remaining not-executed tasks as manually paused, which is the state that
            // FROM_CLICK_START turns back.
            TaskDoingHelper.updateDownloadStateList(TaskState.EXECUTE_NO, TaskState.EXECUTE_MANUAL_PAUSE);

            EventBus.getDefault().post(new TaskClickPause(true, 0));

        } else if (mWhereFrom == FROM_DELETE_DOING) {

            isAllPauseState = true;

            // The queue is cancelled and cleared as in a pause, but the tasks are then deleted
            // instead of marked paused.
            if (needDownloadPaths != null) {
                OkHttpCloudUtils.getInstance().cancelRequest(needDownloadPaths);
                needDownloadPaths.clear();
            }

            TaskDoingHelper.deleteDoingTask();

            EventBus.getDefault().post(new TaskDeleteDoing());

            // By this point the list is either null or cleared, so the posted count is 0.
            EventBus.getDefault().post(new TaskDownloadPoint(needDownloadPaths == null ? 0 : needDownloadPaths.size()));

        } else if (mWhereFrom == FROM_FIRST_COME_IN) {

            isAllPauseState = false;

            // Unlike FROM_CLICK_START, manual pauses are not reset here, so tasks the user paused
            // stay out of this queue.
            needDownloadPaths = TaskDoingHelper.selectDownloadExecuteNoList();

            if (needDownloadPaths != null && needDownloadPaths.size() > 0) {
                downloadFile(DOWNLOAD_TYPE_NORMAL, needDownloadPaths.get(0));
            }

        } else if (mWhereFrom == FROM_START_SINGLE) {

            if (judgeNullPoint()) return;

            isAllPauseState = false;

            // The path joins the queue only when the queue is non-empty; either way it starts at
            // once below, outside queue order.
            if (needDownloadPaths != null && needDownloadPaths.size() > 0)
                needDownloadPaths.add(enterDownloadPaths.get(0));
            // Only this one path goes from manually paused to not-executed.
            TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_NO, enterDownloadPaths.get(0));
            downloadFile(DOWNLOAD_TYPE_NORMAL, enterDownloadPaths.get(0));

        } else if (mWhereFrom == FROM_PAUSE_SINGLE) {

            if (judgeNullPoint()) return;
            // The flag is raised only if the paused path is the one being read now; otherwise the
            // task is only marked paused.
            if (TextUtils.equals(enterDownloadPaths.get(0).getCloudPath(), currentDownloadPath))
                isSinglePauseState = true;
            else
                isSinglePauseState = false;

            TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_NO, TaskState.EXECUTE_MANUAL_PAUSE, enterDownloadPaths.get(0));

        } else if (mWhereFrom == FROM_SHARE) {

            isAllPauseState = false;

            // isAllPauseState is already false when this check rejects the input.
            if (judgeNullPoint()) return;

            // Share downloads never join needDownloadPaths, and only the first handed-over path is
            // fetched.
            if (enterDownloadPaths != null && enterDownloadPaths.size() > 0) {
                TaskDoingHelper.addDownload(enterDownloadPaths, TaskState.EXECUTE_NO, true);
                downloadFile(DOWNLOAD_TYPE_SHARE, enterDownloadPaths.get(0));
            }
        }

        // The early returns after judgeNullPoint skip this line, so the handed-over list stays set
        // in those cases.
        RaySuperJava.setLocalCloudDownloadPathList(null);
    }

    /**
     * Returns true, after a toast, when the list is null or empty or any entry has an empty cloud
     * path; every caller returns on true.
     */
    private boolean judgeNullPoint() {
        if (enterDownloadPaths == null || enterDownloadPaths.size() <= 0) {
            RayToast.showLong("下载路径有空路径,出现异常");
            return true;
        } else {
            for (int i = 0; i < enterDownloadPaths.size(); i++) {
                if (TextUtils.isEmpty(enterDownloadPaths.get(i).getCloudPath())) {
                    RayToast.showLong("下载路径有空路径,出现异常");
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Runs on the intent worker thread, or on an OkHttp callback thread when reached through
     * nextFile. Every outcome after the request is sent is handled in the callback.
     */
    private void downloadFile(final int downloadType, final LocalCloudPath cloudPath) {

        try {
            if (TextUtils.isEmpty(cloudPath.getCloudPath())) {
                RayToast.showShort("找不到下载路径, 此文件下载停止");
                return;
            }

            // Id of the stored task for this path, or -1 when none exists; it tags each posted
            // event.
            final long fileId;
            if (TaskDoingHelper.getDownloadTaskSomeone(cloudPath) == null) {
                fileId = -1;
            } else {
                fileId = TaskDoingHelper.getDownloadTaskSomeone(cloudPath).getId();
            }

            startTime = System.currentTimeMillis();

            final String localPath;
            if (downloadType == DOWNLOAD_TYPE_SHARE) {
                localPath = RayUtil.getLocalPathFromCloudPath(cloudPath.getCloudPath(), cloudPath.getLocalPath(), true);
            } else {
                localPath = RayUtil.getLocalPathFromCloudPath(cloudPath.getCloudPath(), cloudPath.getLocalPath(), false);
            }

            // The resume offset is the bytes already on disk. Example: a 4096-byte local file
            // requests from byte 4096, and writes start there.
            long currentLength = 0;
            RandomAccessFile randomAccessFile;
            try {
                randomAccessFile = new RandomAccessFile(localPath, "rw");
                currentLength = randomAccessFile.length();
            } catch (FileNotFoundException e) {
                new File(localPath).getParentFile().mkdirs();
                currentLength = 0;
                randomAccessFile = new RandomAccessFile(localPath, "rw");

                e.printStackTrace();
            }
            randomAccessFile.seek(currentLength);

            final RandomAccessFile file = randomAccessFile;
            final long cLength = currentLength;

            // currentLength is sent as the start offset of the requested range.
            CloudRequest.getInstance().downloadFile(cloudPath, currentLength, new Callback() {

                @Override
                public void onFailure(Call call, final IOException e) {
                    RayLog.e("onDownloadFailed:" + e.getMessage());
                    // Marks the task with EXECUTE_UPLOAD_RETURN_ONE, the same state the other
                    // failure paths use.
                    TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_RETURN_ONE, cloudPath);
                    EventBus.getDefault().post(new TaskErrorBus(fileId, TaskType.DOWNLOAD, RayUtil.getFileNameFromPath(cloudPath.getCloudPath()), 0, "download fail"));
                    currentDownloadPath = "";
                    if (downloadType == DOWNLOAD_TYPE_NORMAL)
                        nextFile(downloadType, cloudPath);
                }

                @Override
                public void onResponse(Call call, Response response) {

                    RayLog.httpI("返回:\n" + response.request().url().toString() + "\n" + RayUtil.unicodeToString(response.body().toString()));

                    long total = 0;
                    InputStream is = null;
                    byte[] buff = new byte[2048];
                    int len;
                    long sum = 0;
                    long writeOneSecSum = 0;
                    long currentLength = cLength;
                    try {
                        is = response.body().byteStream();

                        if (response.body().contentLength() > 0) {
                            // Total is the remaining bytes plus the bytes already on disk; for
                            // example, 4096 on disk and 6000 sent give 10096. It stays 0 when the
                            // length is unknown.
                            total = response.body().contentLength() + currentLength;
                        }

                        long contentLength = 0;

                        // Set before the loop so a FROM_PAUSE_SINGLE intent arriving mid-read can
                        // match this path.
                        currentDownloadPath = cloudPath.getCloudPath();

                        RayLog.e("onDownload before: contentLength:" + response.body().contentLength() + ", code : " + response.code());

                        if (response.code() == 200 || response.code() == 206) {
                            // A 200 carries the whole file, so it is written from byte 0.
                            if (response.code() == 200) file.setLength(0);
                            while ((len = is.read(buff)) != -1) {
                                // This compares against the path most recently handed to this
                                // service. A match closes the file and stream, moves the queue on,
                                // and returns without recording the task as done.
                                if (isSinglePauseState && TextUtils.equals(enterDownloadPaths.get(0).getCloudPath(), currentDownloadPath)) {
                                    close(file, is, response.body());
                                    nextFile(DOWNLOAD_TYPE_NORMAL, enterDownloadPaths.get(0));
                                    isSinglePauseState = false;
                                    return;
                                }

                                // Closes and returns without nextFile; the pausing branch has
                                // already set the task states and cleared the queue.
                                if (isAllPauseState) {
                                    close(file, is, response.body());
                                    return;
                                }
                                file.write(buff, 0, len);
                                sum += len;
                                writeOneSecSum += len;
                                long currentTime = System.currentTimeMillis();
                                // Absolute position in the file, used for progress.
                                currentLength = cLength + sum;
                                // Speed and progress are posted at most about once a second.
                                // writeOneSecSum holds the bytes since the last post. Progress is
                                // a percent of total; for example, 5000 of 10000 gives 50, and 0
                                // while total is unknown.
                                if (currentTime - startTime > RayConstant.ONE_SECOND_MILLS) {
                                    // Elapsed time is in whole seconds by integer division; for
                                    // example, 1500 ms counts as 1.
                                    String speed = RayUtil.uploadSpeed(writeOneSecSum, (currentTime - startTime) / RayConstant.ONE_SECOND_MILLS);
                                    int progress = total > 0 ? (int) ((currentLength * 100) / total) : 0;
                                    EventBus.getDefault().post(new TaskProgress(fileId, cloudPath.getCloudPath(), TaskType.DOWNLOAD,
                                            currentLength, speed, progress, total));
                                    RayLog.e("bytesWrite:"+len+", contentLength:" + contentLength + ", progress: " + progress +" , totalSize:"+total);
                                    startTime = currentTime;
                                    writeOneSecSum = 0;
                                }
                            }
                        } else if (response.code() == 416) {
                            // A 416 means the offset lies past the server's file. deleteBrokenFile
                            // compares sizes on its own request, and this task is still recorded
                            // as done below.
                            deleteBrokenFile(cloudPath, localPath);
                        } else if (downloadType == DOWNLOAD_TYPE_NORMAL || response.code() != 404) {
                            // Nothing came: the task fails below, as a broken transfer does.
                            throw new IOException("download status " + response.code());
                        }

                        RayLog.e("onDownload  success");
                        // Reached after a full read, after 416, and after a share's 404. In each
                        // case the task moves from doing to done.
                        TaskDoingHelper.deleteDoneExecuteAndAddDoneTask(localPath, cloudPath.getCloudPath(), TaskType.DOWNLOAD);

                        EventBus.getDefault().post(new BusTaskDoingDelete(fileId, cloudPath.getCloudPath(), TaskType.DOWNLOAD));

                        if (downloadType == DOWNLOAD_TYPE_NORMAL) {
                            RayToast.showShort("下载成功");
                            nextFile(downloadType, cloudPath);
                        } else if (downloadType == DOWNLOAD_TYPE_SHARE) {
                            // Only share downloads react to 404. A normal download fails on it
                            // above.
                            if (response.code() == 404) {
                                RayToast.showShort("分享的文件不存在， 没有下载下来");
                                RayLog.e("分享的文件不存在， 没有下载下来");
                            } else {
                                EventBus.getDefault().post(new TaskShare(localPath));
                            }
                        }
                        // Releases this path's request once the task is recorded.
                        OkHttpCloudUtils.getInstance().cancelRequest(cloudPath);
                    } catch (Exception e) {
                        // Any error while reading, including the thrown status, ends the task the
                        // same way onFailure does, and normal downloads move on.
                        RayLog.e("onDownload  Failed:" + e.getMessage());
                        TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_RETURN_ONE, cloudPath);
                        EventBus.getDefault().post(new TaskErrorBus(fileId, TaskType.DOWNLOAD, RayUtil.getFileNameFromPath(cloudPath.getCloudPath()), 0, "download fail"));

                        if (downloadType == DOWNLOAD_TYPE_NORMAL)
                            nextFile(downloadType, cloudPath);

                    } finally {
                        // Also runs after the pause returns above, which have already closed the
                        // file and stream.
                        try {
                            if (is != null)
                                is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        close(file);
                        currentDownloadPath = "";
                    }
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            // The local file could not be opened or positioned: the task fails and the queue moves on.
            TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_RETURN_ONE, cloudPath);
            if (downloadType == DOWNLOAD_TYPE_NORMAL)
                nextFile(downloadType, cloudPath);
        }
    }

    /**
     * 删除断点文件
     */
    private void deleteBrokenFile(final LocalCloudPath cloudPath, final String localPath) {

        //416 要进行大小校验， 如果文件大小大于自身， 就将文件删除，
        CloudRequest.getInstance().downloadFile(cloudPath, 0, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The second request, from offset 0, serves only to learn the full size. A local
                // file larger than that is deleted, so a later download of this path starts at
                // byte 0. A failed request is ignored.
                if (response != null && response.body() != null && response.body().contentLength() > 0) {
                    File file = new File(localPath);
                    if (file.exists()) {
                        if (file.length() > response.body().contentLength()) {
                            FileUtils.deleteFile(file);
                        }
                    }
                }
                response.close();
            }
        });
    }


    /**
     * 下一个任务
     */
    private void nextFile(int downloadType, LocalCloudPath cloudPath) {
        // Removes the finished path, starts the new head, and always posts the remaining count.
        // Example: queue [a,b,c] after a finishes becomes [b,c], b starts, and 2 is posted.
        if (needDownloadPaths != null && needDownloadPaths.size() > 0) {
            needDownloadPaths.remove(cloudPath);
            if (needDownloadPaths.size() > 0) {
                downloadFile(downloadType, needDownloadPaths.get(0));
            }
        }
        EventBus.getDefault().post(new TaskDownloadPoint(needDownloadPaths == null ? 0 : needDownloadPaths.size()));
    }

    /**
     * 关闭文件
     */
    private void close(Closeable... closeables) {

        // Closes each non-null entry; an IOException ends the loop and is only printed. Nulling
        // the slots clears the varargs array only, not the callers' variables.
        int length = closeables.length;
        try {
            for (int i = 0; i < length; i++) {
                Closeable c = closeables[i];
                if (null != c)
                    closeables[i].close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            for (int i = 0; i < length; i++) {
                closeables[i] = null;
            }
        }
    }
}
