/*
 * Each test drives a job into a failure and checks how it is reported: a listener error code, a
 * toast text, a TaskErrorBus event, or the state kept on a doing row. The device comes from
 * DeviceTestBase, and tests that transfer files call connect first.
 */
package com.talroro.raysdk;

import android.net.ConnectivityManager;

import com.talroro.p2p.P2PProxy;
import com.talroro.raysdk.constant.FileType;
import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.TaskErrorBus;
import com.talroro.raysdk.entity.green.TaskUndone;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Harmless mistakes and failures that the code checks for, each reported as it says. */
public class JobErrorsTest extends DeviceTestBase {

    @Test
    public void connectReportsAWrongCodeAndAMissingDevice() throws Exception {
        // A wrong code, an unknown mac and a link dropped mid-connect each end in an error
        // callback, and the test checks its code.
        Listener wrongCode = new Listener();
        RayLib.connectCloud(app, MAC, String.valueOf(USER_ID), "000000", "test-phone", wrongCode);
        await(() -> wrongCode.result != null);
        assertEquals("error -8", wrongCode.result);

        Listener noDevice = new Listener();
        RayLib.connectCloud(app, "ff:ee:dd:cc:bb:aa", String.valueOf(USER_ID), AUTH_CODE, "test-phone", noDevice);
        await(() -> noDevice.result != null);
        assertEquals("error -6", noDevice.result);

        Listener dropped = new Listener();
        RayLib.connectCloud(app, MAC, String.valueOf(USER_ID), AUTH_CODE, "test-phone", dropped);
        // Waits without running the looper until the link is up, so Close runs before the connect
        // flow goes on.
        awaitInBackground(() -> P2PProxy.IsConnected() == 1);
        P2PProxy.Close(); // the link drops before the connection is checked
        await(() -> dropped.result != null);
        assertEquals("error -6", dropped.result);
    }

    @Test
    public void scanWithoutTheCurrentDeviceShowsTheSameLanHint() {
        // The kept code is cleared first, so the assertNull below shows that this scan stored
        // none.
        CloudRequest.getInstance().setCurrentCode(null);
        // The current mac is one the device doesn't have, so the scan has no match for it.
        GlobalCacheBean.setCurrentCloudMac("ff:ee:dd:cc:bb:aa");
        Listener scan = new Listener();
        RayLib.getDeviceCodeByUdp(app, scan);
        // Waits for both the toast and the callback, since they may arrive at different times.
        await(() -> "请确认在同一局域网".equals(ShadowToast.getTextOfLatestToast()) && scan.result != null);
        assertEquals("error -6", scan.result);
        assertNull(CloudRequest.getInstance().getCurrentCode());
    }

    @Test
    public void requestWithoutNetworkFails() {
        // With no active network the request fails with code -503. The null message prints as
        // "null" when concatenated.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Result result = new Result();
        RayLib.getFilesByType(FileType.TYPE_PHOTO, 30, 1, 0, 0, app, result);
        assertEquals("error -503 null", result.await());
    }

    @Test
    public void downloadWithAnEmptyCloudPathOrAMissingShareIsToasted() {
        connect();
        // An empty cloud path is rejected with a toast, and no wait for any task follows.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), ""));
        await(() -> "下载路径有空路径,出现异常".equals(ShadowToast.getTextOfLatestToast()));

        // A path missing on the device leaves the download in the doing list with state
        // EXECUTE_UPLOAD_RETURN_ONE, and no done row is written.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/docs/missing.txt"));
        await(() -> last(TaskErrorBus.class) != null);
        assertEquals(TaskState.EXECUTE_UPLOAD_RETURN_ONE, TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD).get(0).getTaskState());
        assertNull(doneTask("/docs/missing.txt", TaskType.DOWNLOAD));

        // Sharing the same missing file yields a toast instead of a TaskShare event.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SHARE, paths(downloads.getPath(), "/docs/missing.txt"));
        await(() -> "分享的文件不存在， 没有下载下来".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadFailuresAreReportedAndTheQueueMovesOn() throws Exception {
        connect();
        File report = write(new File(local, "report.pdf"), 4 * 1024);
        // The first entry names a file never written and the second a real one. The done wait for
        // "/docs" shows the queue moved past the failed entry.
        ArrayList<LocalCloudPath> files = paths(new File(local, "gone.pdf").getPath(), "/docs");
        files.add(path(report.getPath(), "/docs"));
        RayLib.addNewUpload(app, files, TaskUploadService.FROM_SELECT_UPLOAD);
        awaitDone("/docs", TaskType.UPLOAD);
        assertEquals("gone.pdf", last(TaskErrorBus.class).getFileName());
        assertEquals(TaskState.EXECUTE_UPLOAD_NO_FILE, TaskDoingHelper.selectDoingFile(TaskType.UPLOAD).get(0).getTaskState());

        // Binds a free loopback port and closes it when the block ends, so the v4 port set points
        // at a port with nothing listening.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CloudRequest.getInstance().setV4Port(String.valueOf(closed.getLocalPort()));
        }
        files = paths(report.getPath(), "/music");
        files.add(path(report.getPath(), "/video"));
        RayLib.addNewUpload(app, files, TaskUploadService.FROM_SELECT_UPLOAD);
        // Three errors in all: one from gone.pdf and one from each upload sent to the closed port.
        await(() -> count(TaskErrorBus.class) == 3);
        List<Integer> states = new ArrayList<>();
        for (TaskUndone task : TaskDoingHelper.selectDoingFile(TaskType.UPLOAD)) states.add(task.getTaskState());
        // Rows are listed in the order they were added, so the gone.pdf row comes first, followed
        // by the two uploads to the closed port.
        assertEquals(Arrays.asList(TaskState.EXECUTE_UPLOAD_NO_FILE, TaskState.EXECUTE_UPLOAD_RETURN_ONE, TaskState.EXECUTE_UPLOAD_RETURN_ONE), states);
    }
}
