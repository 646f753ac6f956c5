/*
 * Base class for device tests. Each test gets fresh TemporaryFolder folders, a device holding the
 * same five files the example uses, a loopback scan address, the global mac and user id, an
 * initialized library and a bus registration; @After undoes the registration and stops the device.
 * Unlike the example, connect passes AUTH_CODE directly instead of a scanned code. JUnit builds a
 * new instance for each test, so events starts empty in every test.
 */
package com.talroro.raysdk;

import android.app.Application;

import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.BusTaskAddDone;
import com.talroro.raysdk.entity.bus.TaskClickPause;
import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.listener.ConnectCloudListener;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.OkHttpUtils.HttpResult;
import com.talroro.raysdk.utils.RayUtil;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;
import com.talroro.stub.AndroidHost;
import com.talroro.stub.RayCloudDevice;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Starts a stand-in device with a few files, sets the host up and inits the library, as the example does. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {

    static final String MAC = "0a:1b:2c:3d:4e:5f";
    static final String AUTH_CODE = "735921";
    static final long USER_ID = 1001;

    /**
     * The device and phone folders live under this rule's folder, which is deleted after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copy-on-write so waits can scan it while events arrive; subclasses read it through last and
     * count.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    Application app;
    AndroidHost host;
    RayCloudDevice device;
    File local;
    File downloads;

    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    /**
     * The globals are set before RayLib.init, and the bus is registered after it, before any test
     * body runs a job.
     */
    @Before
    public void startDevice() throws IOException {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        File cloud = tmp.newFolder("device");
        write(new File(cloud, "photos/beach.jpg"), 40 * 1024);
        write(new File(cloud, "photos/alps.png"), 12 * 1024);
        write(new File(cloud, "music/song.mp3"), 30 * 1024);
        write(new File(cloud, "docs/notes.txt"), 2 * 1024);
        write(new File(cloud, "video/clip.mp4"), 1024 * 1024);
        local = tmp.newFolder("phone");
        downloads = new File(local, "Download");
        device = RayCloudDevice.start(MAC, AUTH_CODE, cloud);
        RayUtil.scanAddress = "127.0.0.1";
        GlobalCacheBean.setCurrentCloudMac(MAC);
        GlobalCacheBean.setUserId(USER_ID);
        RayLib.init(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void stopDevice() {
        EventBus.getDefault().unregister(this);
        device.stop();
    }

    /**
     * Fails the test unless the callback result is exactly "connectSuc". An error shows up as
     * "error" plus its code.
     */
    void connect() {
        Listener listener = new Listener();
        RayLib.connectCloud(app, MAC, String.valueOf(USER_ID), AUTH_CODE, "test-phone", listener);
        await(() -> listener.result != null);
        assertEquals("connectSuc", listener.result);
    }

    /**
     * Fails with "timed out" when host.waitFor returns false.
     */
    void await(BooleanSupplier condition) {
        assertTrue("timed out", host.waitFor(condition));
    }

    /** Waits without running the main looper, so that what the background posts to it stays queued. */
    static void awaitInBackground(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 3000 times with 10 ms sleeps, about 30 seconds, then checks once more, so a
        // condition met on the last sleep still passes.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Waits until a paused transfer has stopped writing the file. */
    void awaitStopped(File file) {
        long[] seen = {-1};
        // Same stop check as the example: it passes once two polls in a row see the same length,
        // and seen starting at -1 rules out the first poll.
        await(() -> seen[0] == (seen[0] = file.length()));
    }

    /** Uploads movie.mp4 and pauses all as it starts, until the upload has stopped. */
    File uploadMovieThenPauseAll() throws IOException {
        File movie = write(new File(local, "movie.mp4"), 2 * 1024 * 1024);
        RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
        RayLib.controlUpload(app, TaskUploadService.FROM_PAUSE_ALL, null);
        host.runServices();
        await(() -> last(TaskClickPause.class) != null && !last(TaskClickPause.class).isAll());
        return movie;
    }

    /** Downloads clip.mp4 and pauses all once it comes in, until the download has stopped. */
    File downloadClipThenPauseAll() {
        File clip = new File(downloads, "clip.mp4");
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/video/clip.mp4"));
        // Pause is sent once bytes exist, then runServices lets the queued service act before the
        // wait for the file to stop growing.
        await(() -> clip.length() > 0);
        RayLib.controlDownload(app, TaskDownloadService.FROM_CLICK_PAUSE, new ArrayList<>());
        host.runServices();
        awaitStopped(clip);
        return clip;
    }

    /**
     * Unlike the example, any BusTaskAddDone starts the check, and the condition holds only once a
     * matching row is in the done table.
     */
    TaskDone awaitDone(String cloudPath, int taskType) {
        await(() -> last(BusTaskAddDone.class) != null && doneTask(cloudPath, taskType) != null);
        return doneTask(cloudPath, taskType);
    }

    /**
     * Returns the first done row with this type and cloud path, or null. Tests use null to show
     * that no row was written.
     */
    static TaskDone doneTask(String cloudPath, int taskType) {
        List<TaskDone> done = TaskDoneHelper.selectDoneFile();
        for (TaskDone task : done) {
            if (task.getTaskType() == taskType && cloudPath.equals(task.getFileToCloudPath())) return task;
        }
        return null;
    }

    /**
     * Counts the events of a type and its subtypes, which lets a test wait for an exact number of
     * errors.
     */
    long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    <T> T last(Class<T> type) {
        T found = null;
        for (Object event : events) {
            if (type.isInstance(event)) found = type.cast(event);
        }
        return found;
    }

    static ArrayList<LocalCloudPath> paths(String local, String cloud) {
        ArrayList<LocalCloudPath> list = new ArrayList<>();
        list.add(path(local, cloud));
        return list;
    }

    static LocalCloudPath path(String local, String cloud) {
        LocalCloudPath path = new LocalCloudPath();
        path.setLocal(local);
        path.setCloud(cloud);
        return path;
    }

    static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Unlike the example's listener, an error keeps only its code, so tests compare against
     * strings such as "error -8".
     */
    static class Listener implements ConnectCloudListener {
        volatile String result;

        @Override
        public void connectSuc() {
            result = "connectSuc";
        }

        @Override
        public void error(int errorCode, String errorMsg) {
            result = "error " + errorCode;
        }

        @Override
        public void response(Object data) {
            result = "response " + data;
        }
    }

    /**
     * Keeps every callback in arrival order. await returns the first one, so a later callback does
     * not change the result but stays visible in calls.
     */
    class Result implements HttpResult<String> {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onResponseString(String response) {
            calls.add(response);
        }

        @Override
        public void onError(int code, String error) {
            calls.add("error " + code + " " + error);
        }

        String await() {
            DeviceTestBase.this.await(() -> !calls.isEmpty());
            return calls.get(0);
        }
    }
}
