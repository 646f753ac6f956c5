/*
 * Drives each RayLib job in turn against a RayCloudDevice, under Robolectric. First it writes
 * random-byte files into a device folder and a phone folder, starts the device, points the scan at
 * loopback, and sets the global mac and user id. Results come back three ways:
 * ConnectCloudListener callbacks (Listener), HttpResult callbacks (Result), and EventBus events
 * that onEvent gathers into events. Each is polled through AndroidHost.waitFor by await. Connect
 * uses the code the scan kept, so the scan must run first. The finally block unregisters from
 * EventBus and stops the device even when a job times out.
 */
package com.talroro.raysdk.example;

import android.app.Application;
import android.content.Context;

import com.talroro.raysdk.RayLib;
import com.talroro.raysdk.constant.FileType;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.BusTaskAddDone;
import com.talroro.raysdk.entity.bus.TaskClickPause;
import com.talroro.raysdk.entity.bus.TaskShare;
import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.entity.green.TaskUndone;
import com.talroro.raysdk.listener.ConnectCloudListener;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.OkHttpUtils.HttpResult;
import com.talroro.raysdk.utils.RayUtil;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;
import com.talroro.stub.AndroidHost;
import com.talroro.stub.RayCloudDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The library's start: does the host app's part, starts a stand-in device, and runs every job in
 * order, printing one line for each job's result.
 */
@RunWith(RobolectricTestRunner.class)
public class RayLibExample {

    /**
     * The device is started under this mac and the same mac is set as the current cloud mac; the
     * scanned code is then kept under it in CloudRequest and in the "spUtils" preferences.
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";
    /**
     * The device is started with this code, but connect here passes the code the scan returned
     * rather than this constant.
     */
    private static final String AUTH_CODE = "735921";
    /**
     * Set globally as a long and passed to connectCloud as its decimal string, "1001".
     */
    private static final long USER_ID = 1001;

    /**
     * Copy-on-write, so the await lambdas can iterate it while onEvent appends from whichever
     * thread posts, without a ConcurrentModificationException.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Assigned at the start of runEveryJob; await and Result.await use it, so it must be set
     * before any wait.
     */
    private AndroidHost host;

    /**
     * The parameter type is Object, so every event posted on the default bus while this is
     * registered is recorded, in arrival order; last and awaitDone read it back.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    @Test
    public void runEveryJob() throws Exception {
        // host wraps the Robolectric application; runServices and waitFor later drive its queued
        // services and main looper.
        Application app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        File work = app.getDir("example", Context.MODE_PRIVATE);
        File cloud = new File(work, "device");
        write(new File(cloud, "photos/beach.jpg"), 40 * 1024);
        write(new File(cloud, "photos/alps.png"), 12 * 1024);
        write(new File(cloud, "music/song.mp3"), 30 * 1024);
        write(new File(cloud, "docs/notes.txt"), 2 * 1024);
        // The pause-all download step needs clip.mp4 still coming in once its first bytes exist; a
        // much smaller file can finish before the pause lands.
        write(new File(cloud, "video/clip.mp4"), 1024 * 1024);
        File local = new File(work, "phone");
        File report = write(new File(local, "report.pdf"), 64 * 1024);
        // Likewise, the 2 MiB movie has to still be uploading when pause all is sent straight
        // after it is added.
        File movie = write(new File(local, "movie.mp4"), 2 * 1024 * 1024);
        File downloads = new File(local, "Download");

        // The device must be running before the scan and the connect below.
        RayCloudDevice device = RayCloudDevice.start(MAC, AUTH_CODE, cloud);
        // The UDP scan goes to loopback, where the device just started listens.
        RayUtil.scanAddress = "127.0.0.1";
        GlobalCacheBean.setCurrentCloudMac(MAC);
        GlobalCacheBean.setUserId(USER_ID);
        // Registered before the first job, so no event from any job is missed.
        EventBus.getDefault().register(this);
        try {
            // init
            RayLib.init(app);
            print("init: task database ready, doing " + TaskDoingHelper.selectDoingFile(TaskType.UPLOAD)
                    + ", done " + TaskDoneHelper.selectDoneFile());

            // scan for the auth code
            Listener scan = new Listener();
            // The listener gets the outcome, while the found code is stored in CloudRequest and
            // under MAC in the "spUtils" preferences; the print reads back both.
            RayLib.getDeviceCodeByUdp(app, scan);
            await("scan", () -> scan.result != null);
            print("scan: " + scan.result + ", code " + CloudRequest.getInstance().getCurrentCode() + " kept under " + MAC
                    + " (SPUtils: " + app.getSharedPreferences("spUtils", Context.MODE_PRIVATE).getString(MAC, null) + ")");

            // connect
            Listener connect = new Listener();
            // Uses the code the scan stored; if the scan stored none, connect gets null.
            RayLib.connectCloud(app, MAC, String.valueOf(USER_ID), CloudRequest.getInstance().getCurrentCode(), "example-phone", connect);
            await("connect", () -> connect.result != null);
            print("connect: " + connect.result + ", proxy " + CloudRequest.getInstance().getIp() + ":"
                    + CloudRequest.getInstance().getV4Port() + ", token kept " + (CloudRequest.getInstance().getToken() != null));

            // new folder
            Result folder = new Result();
            // Arguments are the new name, the context and the parent folder; the print checks the
            // folder on the device side.
            RayLib.createNewFolderInCloud("Holiday", app, "/photos", folder);
            print("new folder: " + folder.await("new folder") + ", on the device: " + device.file("/photos/Holiday").isDirectory());

            // list by type
            Result photos = new Result();
            RayLib.getFilesByType(FileType.TYPE_PHOTO, 30, 1, RayConstant.SORT_NAME_ASC, 1, app, photos);
            print("photos: " + photos.await("list by type"));

            // list a folder / favourites
            Result root = new Result();
            // The first argument 0 lists a folder; the favourites call below passes 1 for the same
            // root.
            RayLib.getFilesByDirectory(0, "/", 1, 30, RayConstant.SORT_NAME_ASC, 0, app, root);
            print("folder /: " + root.await("list a folder"));

            // collect, delete, restore
            Result collect = new Result();
            // The first argument picks the action: "2" collects, "0" deletes and "1" restores,
            // matching the prints. The file is given as the JSON that files builds.
            RayLib.deleteAndRestoreFile("2", files("notes.txt", "/docs/notes.txt"), app, collect);
            Result favourites = new Result();
            // The collect reply is awaited first, so the favourites list is requested only after
            // the device answered the collect.
            collect.await("collect, delete, restore");
            RayLib.getFilesByDirectory(1, "/", 1, 30, RayConstant.SORT_NAME_ASC, 0, app, favourites);
            print("collect: " + collect.response + ", favourites: " + favourites.await("collect, delete, restore"));
            Result delete = new Result();
            RayLib.deleteAndRestoreFile("0", files("song.mp3", "/music/song.mp3"), app, delete);
            Result afterDelete = new Result();
            // Same ordering: /music is listed only after the delete reply, so the listing shows
            // the state after the delete.
            delete.await("collect, delete, restore");
            RayLib.getFilesByDirectory(0, "/music", 1, 30, RayConstant.SORT_NAME_ASC, 0, app, afterDelete);
            print("delete: " + delete.response + ", /music after it: " + afterDelete.await("collect, delete, restore"));
            Result restore = new Result();
            RayLib.deleteAndRestoreFile("1", files("song.mp3", "/music/song.mp3"), app, restore);
            print("restore: " + restore.await("collect, delete, restore") + ", song.mp3 back: " + device.file("/music/song.mp3").isFile());

            // upload
            RayLib.addNewUpload(app, paths(report.getPath(), "/docs"), TaskUploadService.FROM_SELECT_UPLOAD);
            // For uploads, the cloud path of the done row is the target folder, so the upload is
            // matched by "/docs" and not by the file path.
            TaskDone uploaded = awaitDone("upload", "/docs", TaskType.UPLOAD);
            print("upload: done " + uploaded + ", on the device " + device.file("/docs/report.pdf").length() + " bytes");

            // control uploads: pause all while the upload starts, then start all
            RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
            // Sent straight after adding, before runServices runs the queued services, so the
            // pause meets the upload as it starts.
            RayLib.controlUpload(app, TaskUploadService.FROM_PAUSE_ALL, null);
            host.runServices();
            // Waits until the latest TaskClickPause recorded is one whose isAll is false.
            await("control uploads", () -> last(TaskClickPause.class) != null && !last(TaskClickPause.class).isAll());
            print("uploads pause all: doing " + states(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD))
                    + ", on the device " + device.file("/video/movie.mp4").length() + " of " + movie.length() + " bytes");
            // Start all resumes the paused upload; it counts as resumed once a done row for
            // "/video" appears.
            RayLib.controlUpload(app, TaskUploadService.FROM_START_ALL, null);
            TaskDone resumed = awaitDone("control uploads", "/video", TaskType.UPLOAD);
            print("uploads start all: doing " + states(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD)) + ", done "
                    + resumed.getFileName() + ", on the device " + device.file("/video/movie.mp4").length() + " bytes");

            // download
            RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/photos/beach.jpg"));
            // Download done rows carry the full cloud file path, so the match uses
            // "/photos/beach.jpg".
            TaskDone downloaded = awaitDone("download", "/photos/beach.jpg", TaskType.DOWNLOAD);
            print("download: " + downloaded.getFileLocalPath() + " " + new File(downloaded.getFileLocalPath()).length() + " bytes");

            // control downloads: pause all while the file comes in, then start all
            File clip = new File(downloads, "clip.mp4");
            RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/video/clip.mp4"));
            // Pause is sent only after the first bytes land, so the download is really running
            // when it is paused.
            await("control downloads", () -> clip.length() > 0);
            // The pause and start commands take an empty list rather than null.
            RayLib.controlDownload(app, TaskDownloadService.FROM_CLICK_PAUSE, new ArrayList<LocalCloudPath>());
            host.runServices();
            long[] seen = {-1};
            // Each poll compares the previous length with the current one and then stores the
            // current one. For example, polls seeing 300000, 350000 and 350000 succeed on the
            // third. The first poll can't pass, because seen starts at -1.
            await("control downloads", () -> seen[0] == (seen[0] = clip.length()));
            print("downloads pause all: doing " + states(TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD)) + ", local "
                    + clip.length() + " of " + device.file("/video/clip.mp4").length() + " bytes");
            // Start all resumes the paused download until its done row appears.
            RayLib.controlDownload(app, TaskDownloadService.FROM_CLICK_START, new ArrayList<LocalCloudPath>());
            TaskDone clipDone = awaitDone("control downloads", "/video/clip.mp4", TaskType.DOWNLOAD);
            print("downloads start all: doing " + states(TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD)) + ", done "
                    + clipDone.getFileName() + ", local " + clip.length() + " bytes");

            // share download
            RayLib.controlDownload(app, TaskDownloadService.FROM_SHARE, paths(downloads.getPath(), "/docs/notes.txt"));
            // The test waits only for the event; the print then reads the file length at that
            // path.
            await("share download", () -> last(TaskShare.class) != null);
            String shared = last(TaskShare.class).getLocalPath();
            print("share: TaskShare " + shared + ", " + new File(shared).length() + " bytes");

            // task lists
            print("lists: doing uploads " + TaskDoingHelper.selectDoingFile(TaskType.UPLOAD) + ", doing downloads "
                    + TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD) + ", done " + names(TaskDoneHelper.selectDoneFile())
                    + ", downloaded photos " + TaskDoneHelper.selectDoneFinishFile(TaskType.DOWNLOAD, FileType.TYPE_PHOTO)
                    + " (" + TaskDoneHelper.selectDoneFinishSize(TaskType.DOWNLOAD, FileType.TYPE_PHOTO) + ")");
        } finally {
            // Runs even when an await throws, so the bus registration and the device don't outlive
            // the test.
            EventBus.getDefault().unregister(this);
            device.stop();
        }
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Turns a false from host.waitFor, which marks a timeout, into an AssertionError that names
     * the job.
     */
    private void await(String job, BooleanSupplier condition) {
        if (!host.waitFor(condition)) {
            throw new AssertionError(job + " timed out");
        }
    }

    /**
     * Waits in two stages: first for a BusTaskAddDone event whose done task matches the type and
     * cloud path, then it reads the matching row from the done table. If the event came but no row
     * matches, it throws.
     */
    private TaskDone awaitDone(String job, String cloudPath, int taskType) {
        await(job, () -> {
            // The whole list is scanned, not only the latest event, so a matching event still
            // counts after other events arrive behind it.
            for (Object event : events) {
                if (event instanceof BusTaskAddDone && ((BusTaskAddDone) event).getTaskDone().getTaskType() == taskType
                        && cloudPath.equals(((BusTaskAddDone) event).getTaskDone().getFileToCloudPath())) {
                    return true;
                }
            }
            return false;
        });
        // Returns the first matching row. Two uploads to the same folder both carry that folder
        // path, so the first row wins.
        for (TaskDone done : TaskDoneHelper.selectDoneFile()) {
            if (done.getTaskType() == taskType && cloudPath.equals(done.getFileToCloudPath())) return done;
        }
        throw new AssertionError(job + ": not in the done list");
    }

    /**
     * Scans all events and keeps the last instance of the type. It returns null if none was
     * posted.
     */
    private <T> T last(Class<T> type) {
        T found = null;
        for (Object event : events) {
            if (type.isInstance(event)) found = type.cast(event);
        }
        return found;
    }

    /**
     * A null list prints as "[]". The separator is added only once the builder holds more than
     * "[", so two tasks a and b give "[a state x, b state y]".
     */
    private static String states(List<TaskUndone> tasks) {
        if (tasks == null) return "[]";
        StringBuilder sb = new StringBuilder("[");
        for (TaskUndone task : tasks) {
            sb.append(sb.length() > 1 ? ", " : "").append(task.getFileName()).append(" state ").append(task.getTaskState());
        }
        return sb.append("]").toString();
    }

    private static List<String> names(List<TaskDone> tasks) {
        List<String> names = new ArrayList<>();
        for (TaskDone task : tasks) names.add(task.getFileName());
        return names;
    }

    /**
     * Wraps one local/cloud pair in the ArrayList the RayLib calls take.
     */
    private static ArrayList<LocalCloudPath> paths(String local, String cloud) {
        LocalCloudPath path = new LocalCloudPath();
        path.setLocal(local);
        path.setCloud(cloud);
        ArrayList<LocalCloudPath> list = new ArrayList<>();
        list.add(path);
        return list;
    }

    /**
     * For example, ("notes.txt", "/docs/notes.txt") yields a files array with that single entry
     * plus a destination key, which is the shape deleteAndRestoreFile is given here.
     */
    private static String files(String name, String path) {
        return "{\"files\":[{\"name\":\"" + name + "\",\"path\":\"" + path + "\"}],\"destination\":\"\"}";
    }

    /**
     * Creates the parent folders first. The random generator is seeded with the size, so a given
     * size always writes the same bytes. The file is returned so the callers can keep it.
     */
    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * result is volatile because the callbacks can run on a thread other than the polling one. A
     * later callback overwrites an earlier one, and the error text keeps both code and message.
     */
    private static class Listener implements ConnectCloudListener {
        volatile String result;

        @Override
        public void connectSuc() {
            result = "connectSuc";
        }

        @Override
        public void error(int errorCode, String errorMsg) {
            result = "error " + errorCode + " " + errorMsg;
        }

        @Override
        public void response(Object data) {
            result = "response " + data;
        }
    }

    /**
     * Inner, not static, so await can call the enclosing await. The response is volatile for the
     * same reason as in Listener.
     */
    private class Result implements HttpResult<String> {
        volatile String response;

        @Override
        public void onResponseString(String response) {
            this.response = response;
        }

        @Override
        public void onError(int code, String error) {
            response = "error " + code + " " + error;
        }

        String await(String job) {
            RayLibExample.this.await(job, () -> response != null);
            return response;
        }
    }
}
