package com.talroro.raysdk;

import android.app.Application;

import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void initOpensTaskDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        RayLib.init(app);
        GlobalCacheBean.setCurrentCloudMac("00:11:22:33:44:55");
        GlobalCacheBean.setUserId(7);
        LocalCloudPath p = new LocalCloudPath();
        p.setLocal("/sdcard/a.jpg");
        p.setCloud("/photos");
        TaskDoneHelper.addDoneTaskToDataBase(p, TaskType.UPLOAD);
        assertEquals("/sdcard/a.jpg", TaskDoneHelper.selectDoneFile().get(0).getFileLocalPath());
    }
}
