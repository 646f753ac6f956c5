package com.talroro.raysdk;

import android.net.ConnectivityManager;

import com.talroro.raysdk.constant.FileType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Harmless mistakes that the code checks for, each reported as it says. */
public class JobErrorsTest extends DeviceTestBase {

    @Test
    public void connectReportsAWrongCodeAndAMissingDevice() {
        Listener wrongCode = new Listener();
        RayLib.connectCloud(app, MAC, String.valueOf(USER_ID), "000000", "test-phone", wrongCode);
        await(() -> wrongCode.result != null);
        assertEquals("error -8", wrongCode.result);

        Listener noDevice = new Listener();
        RayLib.connectCloud(app, "ff:ee:dd:cc:bb:aa", String.valueOf(USER_ID), AUTH_CODE, "test-phone", noDevice);
        await(() -> noDevice.result != null);
        assertEquals("error -6", noDevice.result);
    }

    @Test
    public void scanWithoutTheCurrentDeviceShowsTheSameLanHint() {
        CloudRequest.getInstance().setCurrentCode(null);
        GlobalCacheBean.setCurrentCloudMac("ff:ee:dd:cc:bb:aa");
        RayLib.getDeviceCodeByUdp(app, new Listener());
        await(() -> "请确认在同一局域网".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CloudRequest.getInstance().getCurrentCode());
    }

    @Test
    public void requestWithoutNetworkFails() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Result result = new Result();
        RayLib.getFilesByType(FileType.TYPE_PHOTO, 30, 1, 0, 0, app, result);
        assertEquals("error -503 null", result.await());
    }

    @Test
    public void downloadWithAnEmptyCloudPathOrAMissingShareIsToasted() {
        connect();
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), ""));
        await(() -> "下载路径有空路径,出现异常".equals(ShadowToast.getTextOfLatestToast()));

        RayLib.controlDownload(app, TaskDownloadService.FROM_SHARE, paths(downloads.getPath(), "/docs/missing.txt"));
        await(() -> "分享的文件不存在， 没有下载下来".equals(ShadowToast.getTextOfLatestToast()));
    }
}
