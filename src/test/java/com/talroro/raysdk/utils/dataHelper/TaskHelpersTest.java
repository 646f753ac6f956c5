/*
 * Tests the undone and done task tables through TaskDoingHelper and TaskDoneHelper inside a
 * Robolectric application. setUp sets the current device MAC and user id in GlobalCacheBean, and
 * the tests rely on these to scope which rows are kept and found. Each test adds rows through the
 * helpers and changes their states, then reads GreenHelper's DAOs directly to see which rows
 * actually moved. The path and paths helpers build LocalCloudPath lists for the helper calls.
 */
package com.talroro.raysdk.utils.dataHelper;

import com.talroro.raysdk.RayLib;
import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.entity.green.TaskUndone;
import com.talroro.raysdk.manager.GreenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskHelpersTest {

    /**
     * Also used in the TaskDone rows written straight through the DAO, so that they belong to the
     * current device.
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";

    /**
     * Runs before every test, so each test starts as user 1001 on device MAC.
     */
    @Before
    public void setUp() {
        RayLib.init(RuntimeEnvironment.getApplication());
        GlobalCacheBean.setCurrentCloudMac(MAC);
        GlobalCacheBean.setUserId(1001);
    }

    @Test
    public void nothingIsKeptOrFoundWithoutAUser() {
        // User id 0 means no user: the adds below are expected to store nothing, and both selects
        // are expected to return null.
        GlobalCacheBean.setUserId(0);
        TaskDoingHelper.addTaskToDataBase(paths("/sdcard/a.jpg"), TaskState.EXECUTE_NO);
        TaskDoneHelper.addDoneTaskToDataBase(path("/sdcard/a.jpg"), TaskType.UPLOAD);
        assertNull(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD));
        assertNull(TaskDoneHelper.selectDoneFile());
        GlobalCacheBean.setUserId(1001);
        // Even with the user back, the undone select gives null, which proves nothing was stored;
        // the done select gives an empty list instead, so the two selects report "nothing"
        // differently.
        assertNull(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD));
        assertTrue(TaskDoneHelper.selectDoneFile().isEmpty());
    }

    @Test
    public void stateChangesOnlyMoveRowsInTheOldState() {
        TaskDoingHelper.addTaskToDataBase(paths("/sdcard/a.jpg", "/sdcard/b.jpg"), TaskState.EXECUTE_NO);
        // No row is in MANUAL_PAUSE, because both rows are EXECUTE_NO, so this call must change
        // nothing.
        TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_DONE, "/sdcard/a.jpg", "/photos", "x");
        assertEquals(Arrays.asList(TaskState.EXECUTE_NO, TaskState.EXECUTE_NO), states(TaskType.UPLOAD));
        // Moves only a.jpg out of EXECUTE_NO and stores the last argument as its error info, which
        // is checked two lines below.
        TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_MANUAL_PAUSE, "/sdcard/a.jpg", "/photos", "paused");
        assertEquals(Arrays.asList(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_NO), states(TaskType.UPLOAD));
        // Row 0 is a.jpg, the first path added.
        assertEquals("paused", GreenHelper.getIns().getTaskUndoneDao().loadAll().get(0).getErrorInfo());

        // The two-argument form moves only rows in the old state, so b.jpg stays EXECUTE_NO and is
        // the one row the next select finds.
        TaskDoingHelper.updateUploadStateList(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_UPLOAD_RETURN_ONE);
        assertEquals(Arrays.asList(TaskState.EXECUTE_UPLOAD_RETURN_ONE, TaskState.EXECUTE_NO), states(TaskType.UPLOAD));
        assertEquals(1, TaskDoingHelper.selectUploadExecuteNoList(TaskType.UPLOAD).size());
        // The one-argument form is expected to reset the remaining RETURN_ONE row as well, leaving
        // both rows at EXECUTE_NO.
        TaskDoingHelper.updateUploadStateList(TaskState.EXECUTE_NO);
        assertEquals(Arrays.asList(TaskState.EXECUTE_NO, TaskState.EXECUTE_NO), states(TaskType.UPLOAD));

        // path() keeps "/photos/c.jpg" as its cloud side, so the local and cloud paths are equal
        // here.
        TaskDoingHelper.addDownload(paths("/photos/c.jpg"), TaskState.EXECUTE_NO, false);
        TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_DONE, path("/photos/c.jpg"));
        // Both old states are wrong for a row still at EXECUTE_NO, so neither call moves it.
        TaskDoingHelper.updateDownloadStateList(TaskState.EXECUTE_MANUAL_PAUSE, TaskState.EXECUTE_DONE);
        // states() filters by type, so the two upload rows do not appear here.
        assertEquals(Arrays.asList(TaskState.EXECUTE_NO), states(TaskType.DOWNLOAD));
        TaskDoingHelper.updateSingleDownloadState(TaskState.EXECUTE_NO, TaskState.EXECUTE_MANUAL_PAUSE, path("/photos/c.jpg"));
        assertEquals(Arrays.asList(TaskState.EXECUTE_MANUAL_PAUSE), states(TaskType.DOWNLOAD));
        // With its only download paused, this select returns null rather than an empty list.
        assertNull(TaskDoingHelper.selectDownloadExecuteNoList());
    }

    @Test
    public void doingListLeavesOutTasksInOtherStates() {
        TaskDoingHelper.addTaskToDataBase(paths("/sdcard/a.jpg", "/sdcard/b.jpg"), TaskState.EXECUTE_NO);
        // Moves a.jpg into FILE_OUT_RANGE, a state the doing list must leave out.
        TaskDoingHelper.updateSingleExecuteState(TaskState.EXECUTE_NO, TaskState.EXECUTE_FILE_OUT_RANGE, "/sdcard/a.jpg", "/photos", "offset");
        List<TaskUndone> doing = TaskDoingHelper.selectDoingFile(TaskType.UPLOAD);
        assertEquals(1, doing.size());
        // The stored file name is expected to be the last part of the local path.
        assertEquals("b.jpg", doing.get(0).getFileName());
    }

    @Test
    public void doneListKeepsOneRowPerPathPair() {
        // The same path added twice gives two undone rows.
        TaskDoingHelper.addTaskToDataBase(paths("/sdcard/a.jpg", "/sdcard/a.jpg"), TaskState.EXECUTE_NO);
        // Both matching undone rows must go, yet the done table gets only one row.
        TaskDoingHelper.deleteDoneExecuteAndAddDoneTask("/sdcard/a.jpg", "/photos", TaskType.UPLOAD);
        assertTrue(GreenHelper.getIns().getTaskUndoneDao().loadAll().isEmpty());
        assertEquals(1, TaskDoneHelper.selectDoneFile().size());

        // A path with no undone row, and an empty path, must add nothing to the done table.
        TaskDoingHelper.deleteDoneExecuteAndAddDoneTask("/sdcard/never.jpg", "/photos", TaskType.UPLOAD);
        TaskDoingHelper.deleteDoneExecuteAndAddDoneTask("", "/photos", TaskType.UPLOAD);
        assertEquals(1, TaskDoneHelper.selectDoneFile().size());

        // Two more rows with the same path pair are written straight through the DAO, bypassing
        // the helper, so the table now holds three copies.
        TaskDone copy = new TaskDone(MAC, 1001, TaskType.UPLOAD, TaskState.EXECUTE_DONE, 0, 2, "a.jpg", "/sdcard/a.jpg", "/photos", 0);
        GreenHelper.getIns().getTaskDoneDao().insertInTx(copy, new TaskDone(MAC, 1001, TaskType.UPLOAD, TaskState.EXECUTE_DONE,
                0, 2, "a.jpg", "/sdcard/a.jpg", "/photos", 0));
        // Adding the same pair again through the helper is expected to leave a single row, and
        // that row's done time must be above zero.
        TaskDoneHelper.addDoneTaskToDataBase(path("/sdcard/a.jpg"), TaskType.UPLOAD);
        List<TaskDone> done = TaskDoneHelper.selectDoneFile();
        assertEquals(1, done.size());
        assertTrue(done.get(0).getTaskDoneTime() > 0);
    }

    /**
     * Keeps loadAll order, which the tests compare with the order in which the paths were added.
     */
    private static List<Integer> states(int taskType) {
        List<Integer> states = new ArrayList<>();
        for (TaskUndone task : GreenHelper.getIns().getTaskUndoneDao().loadAll()) {
            if (task.getTaskType() == taskType) states.add(task.getTaskState());
        }
        return states;
    }

    /**
     * For example, "/sdcard/a.jpg" gets cloud path "/photos", the upload target, and
     * "/photos/c.jpg" keeps itself as its cloud path, for downloads.
     */
    private static LocalCloudPath path(String file) {
        LocalCloudPath path = new LocalCloudPath();
        path.setLocal(file);
        path.setCloud(file.startsWith("/photos") ? file : "/photos");
        return path;
    }

    /**
     * Builds an ArrayList because the helpers' add methods take that type.
     */
    private static ArrayList<LocalCloudPath> paths(String... files) {
        ArrayList<LocalCloudPath> list = new ArrayList<>();
        for (String file : files) list.add(path(file));
        return list;
    }
}
