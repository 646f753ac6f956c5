/*
 * Runs a cloud upload queue as an IntentService: each intent carries a WHERE_FROM code that loads,
 * starts, pauses or deletes tasks, and the upload path works on the head of the static queue
 * filePaths. For each file, checkUploadFile opens it, hashes it in the background and asks the
 * server whether it is needed. uploadFile then streams the rest of the file from the offset the
 * server returns, and nextFile drops the finished or failed entry and checks the new head. The
 * static flags isPauseState and isSinglePauseState, with currentLocalPath and
 * currentEnterFileInfo, are shared between intent handling and the streaming sink so that a pause
 * can stop a running upload. Task states go to the database helpers and UI changes go out as
 * EventBus events.
 */
package com.talroro.raysdk.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.blankj.utilcode.util.CloseUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.BaseCloudBean;
import com.talroro.raysdk.entity.bean.CheckFileBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bean.ThreadTask;
import com.talroro.raysdk.entity.bus.BusDeleteDone;
import com.talroro.raysdk.entity.bus.BusTaskDoingDelete;
import com.talroro.raysdk.entity.bus.TaskCheckMd5;
import com.talroro.raysdk.entity.bus.TaskClickPause;
import com.talroro.raysdk.entity.bus.TaskClickStart;
import com.talroro.raysdk.entity.bus.TaskDeleteDoing;
import com.talroro.raysdk.entity.bus.TaskErrorBus;
import com.talroro.raysdk.entity.bus.TaskProgress;
import com.talroro.raysdk.entity.bus.TaskUploadPoint;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.manager.RaySuperJava;
import com.talroro.raysdk.utils.MD5Util;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.OkHttpUtils.HttpResult;
import com.talroro.raysdk.utils.OkHttpUtils.OkHttpCloudUtils;
import com.talroro.raysdk.utils.RayPath;
import com.talroro.raysdk.utils.RayUtil;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;
import com.talroro.raysdk.view.RayToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Source;

import org.greenrobot.eventbus.EventBus;

/**
 * Intents are handled one at a time on the IntentService worker thread, but hashing and network
 * callbacks run on other threads, so the static fields below are the state these paths share.
 */
public class TaskUploadService extends IntentService {
    public static ArrayList<String> mSelectPaths = new ArrayList<>();
    /**
     * Upload queue: index 0 is the file being checked or uploaded, and nextFile removes it before
     * moving on. It is null until an intent loads it, and static so it outlives each intent and is
     * reachable from the async callbacks.
     */
    private static ArrayList<LocalCloudPath> filePaths;
    /**
     * Starts true, so nothing streams until a start intent clears it; the request body's sink
     * tests it on every write and closes the file streams when it is set.
     */
    public static boolean isPauseState = true;
    /**
     * Set by the single-pause branch only when the paused file is the one being streamed; the sink
     * consumes it once, closing the streams and resetting it to false.
     */
    public static  boolean isSinglePauseState = false;
    /**
     * Codes read from the RayConstant.WHERE_FROM extra; a missing extra reads as -1, which matches
     * none of them, so such an intent does nothing.
     */
    public static int FROM_FIRST_COME_IN = 1;//第一次进入程序
    public static int FROM_SELECT_UPLOAD = 2;//选择上传之后
    public static int FROM_START_ALL = 3;   //从暂停到开始
    public static int FROM_PAUSE_ALL = 4;   //暂停
    public static int FROM_START_SINGLE = 5; // 单个开始
    public static int FROM_PAUSE_SINGLE = 6;// 单个暂停
    public  static  int FROM_DELETE_DOING = 7;// 删除正在上传或者下载
    public  static int FROM_DELETE_DONE =8 ; //删除完成的任务
    /**
     * IntentService uses this name for its worker thread.
     */
    public TaskUploadService() {
        super("TaskUploadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        /**
         * browseFragment那   选择完之后，把选择上传的路径 和 ID 存进数据库
         *
         */
        int mWhereFrom = intent.getIntExtra(RayConstant.WHERE_FROM, -1);
        if (mWhereFrom == FROM_SELECT_UPLOAD) {  // 从选择上传过来的
            // Must be cleared before any upload starts, or the sink's first write would still see
            // the initial true and close the file.
            isPauseState = false; // 设置为启动状态
            ArrayList<LocalCloudPath> tempFilePath = new ArrayList<>();
            // Copied into a list the queue owns, since the shared list in RaySuperJava is set to
            // null below.
            tempFilePath.addAll(RaySuperJava.getLocalCloudUploadPathList());
            TaskDoingHelper.addTaskToDataBase(tempFilePath, TaskState.EXECUTE_NO);

            if (filePaths != null &&  filePaths.size() != 0) {
                filePaths.addAll(tempFilePath);
            } else {
                filePaths = tempFilePath;
            }
            // Starts from the queue head; when the queue already held items, the head is an older
            // entry and the new paths wait behind it.
            checkUploadFile(filePaths.get(0));
            RaySuperJava.setLocalCloudUploadPathList(null); // 使用了一次以后吧他置为空

        } else if (mWhereFrom == FROM_START_ALL) { // 从全部开始          // 并且设置暂停状态位为  false
            isPauseState = false; // 设置为启动状态
            /**  把没有开始的，和暂停的，全部置为 没有开始*/
            TaskDoingHelper.updateUploadStateList(TaskState.EXECUTE_NO);
            // Replaces the in-memory queue with the list reloaded from the database rather than
            // resuming the old one.
            filePaths = TaskDoingHelper.selectUploadExecuteNoList(TaskType.UPLOAD);

            EventBus.getDefault().post(new TaskClickStart());   //UI 变化

            if (filePaths != null && filePaths.size() > 0) {
                checkUploadFile(filePaths.get(0));
            }

        } else if (mWhereFrom == FROM_PAUSE_ALL) { // 暂停                     // 并且设置暂停状态位为  TRUE
            // Set before cancelling so a body still streaming sees the flag on its next write and
            // closes its streams.
            isPauseState = true; // 设置为辍停状态
            if (filePaths != null) {
                OkHttpCloudUtils.getInstance().cancelRequest(filePaths);
                // With the queue emptied, a late nextFile call from a cancelled request's callback
                // finds nothing to start and only posts a count of 0.
                filePaths.clear();
            }
            /**  把没有开始的，和暂停的，全部置为 暂停*/
            TaskDoingHelper.updateUploadStateList(TaskState.EXECUTE_NO,TaskState.EXECUTE_MANUAL_PAUSE);
            EventBus.getDefault().post(new TaskClickPause(true,0L));   //UI 变化
        } else if (mWhereFrom == FROM_DELETE_DOING) { // 删除正在进行中的任务
            // Same cancel-and-clear sequence as pausing all, run before the database rows are
            // deleted.
            isPauseState = true; // 设置为辍停状态
            if (filePaths != null) {
                OkHttpCloudUtils.getInstance().cancelRequest(filePaths);
                filePaths.clear();
            }
            /** 删除数据库数据，正在进行数据*/
            TaskDoingHelper.deleteDoingTask();

            /** 实时UI变化 更新文件数量*/
            EventBus.getDefault().post(new TaskDeleteDoing());
            // After the clear above, filePaths is either empty or null, so this always reports 0.
            EventBus.getDefault().post(new TaskUploadPoint(filePaths == null?0 :filePaths.size()));   //UI 变化
        } else if (mWhereFrom == FROM_DELETE_DONE) { // 删除完成的任务
            /** 删除数据库数据*/
            TaskDoneHelper.deleteDoneTaskState();

            // Leaves the queue and both pause flags as they are.
            EventBus.getDefault().post(new BusDeleteDone());

        }else if (mWhereFrom == FROM_FIRST_COME_IN) { // 从第一次进入
            isPauseState = false; // 设置为启动状态
            // Unlike FROM_START_ALL, no state update runs first, so the queue is exactly what
            // selectUploadExecuteNoList returns for UPLOAD.
            filePaths = TaskDoingHelper.selectUploadExecuteNoList(TaskType.UPLOAD);

            if (filePaths!= null && filePaths.size()>0 ) {
                checkUploadFile(filePaths.get(0));
            }

        } else if (mWhereFrom == FROM_START_SINGLE) { // 单个开始
            isPauseState = false; // 设置为启动状态
            // Kept in the static field so the sink and the single-pause branch can compare it with
            // currentLocalPath.
            currentEnterFileInfo = (LocalCloudPath) intent.getSerializableExtra(RayConstant.INTENT_UPLOAD_PATH);

            // The task joins the queue only when the queue already has items; with an empty or
            // null queue it runs alone, and the nextFile call after it only posts the count.
            if (filePaths != null && filePaths.size() > 0){
                filePaths.add(currentEnterFileInfo);
            }

            // Passes EXECUTE_MANUAL_PAUSE then EXECUTE_NO, the reverse of the call in the
            // single-pause branch.
            TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_NO,
                    currentEnterFileInfo.getLocalPath(),currentEnterFileInfo.getCloudPath(),"");

            checkUploadFile(currentEnterFileInfo);
        } else if (mWhereFrom == FROM_PAUSE_SINGLE) { // 单个暂停
            currentEnterFileInfo = (LocalCloudPath) intent.getSerializableExtra(RayConstant.INTENT_UPLOAD_PATH);

            if (filePaths != null && filePaths.size() > 0){
                // Taking it out of the queue keeps nextFile from checking it again once the
                // current file ends.
                filePaths.remove(currentEnterFileInfo);
            }

            // The request is cancelled by cloud path, while the queue removal and the test below
            // match on the object and the local path.
            OkHttpCloudUtils.getInstance().cancelRequest(currentEnterFileInfo.getCloudPath());

            // 判断当前本地上传地址 是不是  当前全局要暂停任务的文件地址  如果是 ：则设置暂停状态
            if (TextUtils.equals(currentEnterFileInfo.getLocalPath(),currentLocalPath)) {
                isSinglePauseState = true;
            } else {
                // A pause for a file that is only waiting in the queue leaves the flag false, so
                // the running upload keeps going.
                isSinglePauseState = false;
            }
            TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_MANUAL_PAUSE,
                    currentEnterFileInfo.getLocalPath(),currentEnterFileInfo.getCloudPath(),"");
        }
    }


    /**
     * 检测文件是否需要上传
     * @param filepath
     */
    private void checkUploadFile(LocalCloudPath filepath) {

        // fileId is -1 when the task has no database row; the callbacks below keep this file's id
        // and handle, whatever file is checked next.
        final long fileId;    // 当前文件的 TaskId
        if ( TaskDoingHelper.getUploadTaskSomeone(filepath) == null) {
            fileId = -1;
        } else {
            fileId = TaskDoingHelper.getUploadTaskSomeone(filepath).getId();
        }

        try {
            // An empty local path cannot be opened, so the entry is dropped from the queue before
            // the helper is asked to delete invalid paths.
            if (TextUtils.isEmpty(filepath.getLocalPath())) { // 本地地址无效，跳过并且删除地址
                nextFile(filepath);
                TaskDoingHelper.deleteLocalPathValid();
                return;
            }
            // Throws if the file is missing, which lands in the IOException catch: the task is
            // marked and the queue moves on.
            final RandomAccessFile randomAccessFile = new RandomAccessFile(filepath.getLocalPath(),"r");
            // The handle is opened before hashing and handed to the callbacks, which close it when
            // they end this file's check or pass it on to uploadFile; its length goes with the
            // check request and with error events.
            final long fileLength = randomAccessFile.length();

            ThreadUtils.executeByCached(new ThreadTask<String>() {
                @Override
                public String doInBackground() {
                    // Posted from the background task before hashing starts, so the UI can show
                    // this task as computing its MD5 while the file is read.
                    EventBus.getDefault().post(new TaskCheckMd5(fileId,TaskType.UPLOAD));
                    // The whole file's MD5 as hex goes to the server's check call and is reused as
                    // the md5 parameter of the upload.
                    return MD5Util.bufferToHex(FileUtils.getFileMD5(filepath.getLocalPath()));
                }

                @Override
                public void onSuccess(@Nullable String md5) {
                    final String cloudPath = filepath.getCloudPath();
                    // The server's ret decides the branch: 1 means the file is already there, -7
                    // is a disk error, and any other value leads to uploadFile.
                    CloudRequest.getInstance().checkUpload(filepath, md5, fileLength, TaskUploadService.this, new HttpResult<CheckFileBean>() {
                        @Override
                        public void onResponseString(String s) {
                            Gson gson = new Gson();
                            CheckFileBean checkFileBean = gson.fromJson(s, CheckFileBean.class);
                            if (checkFileBean == null) return;
                            if (TextUtils.equals(checkFileBean.getRet(), "1")) {   // 文件存在
                                CloseUtils.closeIO(randomAccessFile);
                                // Finishes the task without sending any bytes: the doing row moves
                                // to done and the UI is told to drop the task.
                                TaskDoingHelper.deleteDoneExecuteAndAddDoneTask(filepath.getLocalPath(),filepath.getCloudPath(),TaskType.UPLOAD);
                                EventBus.getDefault().post(new BusTaskDoingDelete(fileId,cloudPath, TaskType.UPLOAD));
                                /** 检查下一个文件 */
                                nextFile(filepath);
                            } else if (TextUtils.equals(checkFileBean.getRet(), "-7")) { //硬盘错误
                                CloseUtils.closeIO(randomAccessFile);
                                // Only the handle is closed and a toast shown; no task state is
                                // written here.
                                RayToast.showShort("errorCode:"+checkFileBean.getRet() + "硬盘错误");
                            } else {
                                // The still-open handle is passed on so uploadFile can seek it to
                                // the server's offset.
                                uploadFile(cloudPath, checkFileBean, md5,filepath,fileId,randomAccessFile);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String error) {
                            // ret 1 and 2 come here first and then to onResponseString, which
                            // handles them; any other error fails the task and the queue moves on.
                            if (errorCode == 1 || errorCode == 2) return;
                            CloseUtils.closeIO(randomAccessFile);
                            TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_RETURN_ONE,
                                    filepath.getLocalPath(),filepath.getCloudPath(),error);
                            EventBus.getDefault().post(new TaskErrorBus(fileId, TaskType.UPLOAD, RayUtil.getFileNameFromPath(filepath.getLocalPath()), fileLength, error));
                            nextFile(filepath);
                        }
                    });
                }
            });
        } catch (IOException e) {

            e.printStackTrace();
            // Records the exception text under EXECUTE_UPLOAD_NO_FILE and reports a size of 0,
            // since the length was never read.
            TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_NO_FILE,
                    filepath.getLocalPath(),filepath.getCloudPath(),e.toString());
            EventBus.getDefault().post(new TaskErrorBus(fileId, TaskType.UPLOAD, RayUtil.getFileNameFromPath(filepath.getLocalPath()), 0, e.toString()));
            nextFile(filepath);
        }

    }

    /**
     * 递归调用 下一个文件
     */
    private void nextFile(LocalCloudPath filepath) {
        // Removes the given entry rather than index 0, then checks whatever is at index 0.
        // Synchronous failures in checkUploadFile (empty path, open error) call back in here
        // directly, so a run of unreadable files nests the calls.
        if (filePaths != null && filePaths.size() > 0) {
            filePaths.remove(filepath);
            if (filePaths.size()>0) {
                checkUploadFile(filePaths.get(0));
            }
        }
        // Posted on every call, even with a null queue; e.g. a queue of 3 whose head finishes
        // posts 2.
        EventBus.getDefault().post(new TaskUploadPoint(filePaths == null? 0:filePaths.size()));  //设置全部任务个数
    }

    /**
     * Streams one file from the server's offset: it checks the handle and offset, builds the query
     * parameters, wraps the remaining bytes in a multipart body whose sink reports progress and
     * watches the pause flags, and sends it unless a request for this file is already registered.
     */
    private void uploadFile(final String cloudPath, final CheckFileBean checkFileBean, final String md5, final LocalCloudPath filepath, final long fileId, final RandomAccessFile randomAccessFile) {
        long offset = 0;
        // ret 2 carries in data.offset how many bytes the server already holds; ret 0 and any
        // other value start from byte 0. A non-numeric offset throws before the try below and so
        // leaves uploadFile.
        if (TextUtils.equals(checkFileBean.getRet(), "2")) {
            offset = Long.parseLong(checkFileBean.getData().getOffset());
        } else if (TextUtils.equals(checkFileBean.getRet(), "0")) {
            offset = 0;
        }
        // The full file length, used as the denominator of the progress percentage.
        final long totalFileSize = new File(filepath.getLocalPath()).length();

        final String fileName = RayUtil.getFileNameFromPath(filepath.getLocalPath());
        final String filePrefix = RayUtil.getFilePrefixFromFileName(fileName);
        try {

            if (randomAccessFile == null ) {
                String errorInfo = "本地文件已经不存在";
                TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO,TaskState.EXECUTE_FILE_NOT_EXIT,
                        filepath.getLocalPath(),filepath.getCloudPath(),errorInfo);

                EventBus.getDefault().post(new TaskErrorBus(fileId,
                        TaskType.UPLOAD,
                        fileName,
                        new File(filepath.getLocalPath()).length(),
                        errorInfo));
                nextFile(filepath);
                return;
            }
            // An offset past the end, e.g. 5,000 bytes held on the server for a file now 4,000
            // long, cannot be resumed, so the task fails with EXECUTE_FILE_OUT_RANGE.
            if (offset > randomAccessFile.length()) {
                String errorInfo = "offset:" + offset + " 大于文件大小:" + randomAccessFile.length();
                CloseUtils.closeIO(randomAccessFile);
                TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO,TaskState.EXECUTE_FILE_OUT_RANGE,
                        filepath.getLocalPath(),filepath.getCloudPath(),errorInfo);
                EventBus.getDefault().post(new TaskErrorBus(fileId,
                        TaskType.UPLOAD,
                        fileName,
                        new File(filepath.getLocalPath()).length(),
                        errorInfo));
                nextFile(filepath);
                return;
            }
            // The FileInputStream built below shares this file descriptor, so seeking here also
            // makes the body start reading at offset.
            randomAccessFile.seek(offset);
            // Resets the shared progress window for this upload.
            startTime = System.currentTimeMillis();

            long lastModifiedTime = new File(filepath.getLocalPath()).lastModified();
            // A millisecond timestamp becomes whole seconds for ctime; a value not above
            // ONE_SECOND_MILLS, such as the 0 File.lastModified gives for a missing file, is sent
            // unchanged.
            if (lastModifiedTime > RayConstant.ONE_SECOND_MILLS) {
                lastModifiedTime = lastModifiedTime / RayConstant.ONE_SECOND_MILLS;
            }
            // Marks this file as the one being streamed for the single-pause comparison; it is set
            // back to an empty string when the request ends.
            currentLocalPath = filepath.getLocalPath();

            Map<String, String> params = new HashMap<>();
            params.put("path", cloudPath);
            params.put("ctime", String.valueOf(lastModifiedTime));
            params.put("pid", "0");
            params.put("token", CloudRequest.getInstance().getToken());
            params.put("fname", fileName);
            params.put("md5", md5);
            // size is always the full length, and offset is added only when resuming; e.g. a
            // 10,000-byte file resumed at 4,000 sends size 10000 and offset 4000.
            params.put("size", String.valueOf(randomAccessFile.length()));
            if (offset > 0) {
                params.put("offset", String.valueOf(offset));
            }
            // UPLOAD_FILE is filled with the server IP and V4 port, then controlParams combines it
            // with the params map.
            String url = RayUtil.controlParams(
                    String.format(RayPath.UPLOAD_FILE,
                            CloudRequest.getInstance().getIp(),
                            CloudRequest.getInstance().getV4Port())
                    , params);

            final FileInputStream fis = new FileInputStream(randomAccessFile.getFD());
            // The body length is what remains to send: 10,000 - 4,000 = 6,000 bytes in the example
            // above.
            final long fileSize = randomAccessFile.length() - offset;
                // Copied into a final local so the anonymous sink can add it to the bytes written.
                final long offsetTemp = offset;
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", String.format(RayPath.UPLOAD_TYPE, filePrefix, fileName)),
                            new RequestBody() {
                                @Override
                                public MediaType contentType() {
                                    return MediaType.parse("application/octet-stream");
                                }

                                @Override
                                public long contentLength() {
                                    return fileSize;
                                }

                                @Override
                                public void writeTo(BufferedSink sink) throws IOException {
                                    Source source = null;
                                    // ForwardingSink passes each chunk through to OkHttp's sink
                                    // and counts it afterwards.
                                    BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
                                        long byteHasWritten = 0;
                                        long byteWriteOneMoment = 0;

                                        @Override
                                        public void write(Buffer source, long byteCount) throws IOException {
                                            // The chunk is forwarded before the pause checks, so a
                                            // pause lets the current chunk go out and stops the
                                            // reads after it.
                                            super.write(source, byteCount);

                                            /** 判断当前本地地址 是不是 当前单个文件需要暂停的 文件 */
                                            if (isSinglePauseState && TextUtils.equals(currentEnterFileInfo.getLocalPath(),currentLocalPath)) {
                                                // Closing the streams makes the next read in
                                                // writeAll fail; the catch below prints the
                                                // exception and the body ends early.
                                                CloseUtils.closeIO(randomAccessFile,fis);
                                                isSinglePauseState = false;
                                                return;
                                            }
                                            /** 判断是否全局要暂停，关闭资源 */
                                            if (isPauseState) {
                                                // Unlike the single pause, the global flag is not
                                                // reset here; it stays set until a start intent
                                                // clears it.
                                                CloseUtils.closeIO(randomAccessFile,fis);
                                                return;
                                            }

                                            byteHasWritten += byteCount;
                                            byteWriteOneMoment += byteCount;
                                            long curTime = System.currentTimeMillis();
                                            // Bytes the server holds so far: the resume offset
                                            // plus what this body has written.
                                            long curLength = offsetTemp + byteHasWritten;
                                            // Progress is posted at most once per window; e.g.
                                            // offset 4,000, 2,000 bytes written and total 10,000
                                            // give curLength 6,000 and 100 * 6,000 / 10,000 = 60
                                            // percent.
                                            if (curTime - startTime > RayConstant.ONE_SECOND_MILLS) {    // 超过1秒更新一次
                                                // The elapsed time is truncated by integer division,
                                                // so a window of one and a half seconds counts as
                                                // one.
                                                String speed = RayUtil.uploadSpeed(byteWriteOneMoment, (curTime - startTime) / RayConstant.ONE_SECOND_MILLS);
                                                EventBus.getDefault()
                                                        .post(new TaskProgress(fileId, cloudPath,
                                                                TaskType.UPLOAD,
                                                                curLength,
                                                                speed,
                                                                (int) (100 * curLength / totalFileSize),
                                                                totalFileSize));
                                                // startTime is static, so this window belongs to
                                                // whichever upload is streaming.
                                                startTime = curTime;
                                                byteWriteOneMoment = 0;
                                            }
                                        }
                                    });
                                    try {
                                        source = Okio.source(fis);
                                        bufferedSink.writeAll(source);
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        // The finally flushes what reached the buffer and closes
                                        // the source, which also closes fis.
                                        bufferedSink.flush();
                                        Util.closeQuietly(source);
                                    }
                                }
                            }).build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // If OkHttpCloudUtils already holds a request for this file, the handle is closed and
            // nothing is sent, so a second check of a file already uploading ends here.
            if (OkHttpCloudUtils.getInstance().getObjectRequestList(filepath) != null && OkHttpCloudUtils.getInstance().getObjectRequestList(filepath).size() > 0 ) {
                CloseUtils.closeIO(randomAccessFile);
                return;
            }
            OkHttpCloudUtils.getInstance().toNormalRequest(request, new HttpResult<BaseCloudBean>() {
                @Override
                public void onResponseString(String s) {
                    Gson gson = new Gson();
                    BaseCloudBean baseCloudBean = gson.fromJson(s, BaseCloudBean.class);
                    // Only ret 0 counts as success: the row moves to done, currentLocalPath is
                    // cleared and the next file starts.
                    if (TextUtils.equals(baseCloudBean.getRet(), "0")) {
                        TaskDoingHelper.deleteDoneExecuteAndAddDoneTask(filepath.getLocalPath(),filepath.getCloudPath(),TaskType.UPLOAD);
                        EventBus.getDefault().post(new BusTaskDoingDelete(fileId,cloudPath, TaskType.UPLOAD));
                        currentLocalPath = "";
                        nextFile(filepath);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_UPLOAD_RETURN_ONE,
                            filepath.getLocalPath(),filepath.getCloudPath(),error);
                    // Both outcomes record EXECUTE_UPLOAD_RETURN_ONE first; errorCode -500 then
                    // posts TaskClickPause(false, fileId) instead of an error event.
                    if (errorCode == -500){
                        EventBus.getDefault().post(new TaskClickPause(false, fileId));
                    } else {
                        EventBus.getDefault().post(new TaskErrorBus(fileId, TaskType.UPLOAD, fileName, new File(filepath.getLocalPath()).length(),error));
                    }
                    currentLocalPath = "";
                    nextFile(filepath);
                }
            },filepath);
        } catch (Exception e) {
            
            // Exceptions here, such as an IOException from seek or length, are only printed: no
            // state change, no event and no nextFile call.
            e.printStackTrace();
        }

    }


    private static String currentLocalPath; // 当前本地地址 ，用来判断当前单个暂停的地址 和 当前正在执行的地址是否是同一个
    /**
     * Written by both single-start and single-pause intents and read by the sink, so the latest
     * single intent decides which file a single pause applies to.
     */
    private static LocalCloudPath currentEnterFileInfo; // 当前进入的 文件信息 （用来判断当前要暂停的文件是不是 当前正在执行的文件）
    private static long startTime; //记录当前时间
}
