/*
 * Exercises the single-task and delete controls for uploads and downloads, plus first entry and
 * controls that arrive while a transfer is running. Each test starts transfers through RayLib and
 * then sends a command through controlUpload or controlDownload. Before acting again, it waits on
 * what the device files, the doing and done tables, or the posted bus events show, because the
 * services work asynchronously. The closing byte comparisons check that a paused, resumed or
 * interrupted transfer still yields the whole file.
 */
package com.talroro.raysdk;

import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bus.BusDeleteDone;
import com.talroro.raysdk.entity.bus.TaskCheckMd5;
import com.talroro.raysdk.entity.bus.TaskClickPause;
import com.talroro.raysdk.entity.bus.TaskDeleteDoing;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other upload and download controls: one task paused and started, doing and done deleted, the first entry, and controls that come while a transfer runs. */
public class TaskControlTest extends DeviceTestBase {

    @Test
    public void uploadPauseOneThenStartOne() throws Exception {
        connect();
        // larger than what the socket buffers take in, so the upload is still writing when paused
        File movie = write(new File(local, "movie.mp4"), 12 * 1024 * 1024);
        RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
        // Waiting for the first bytes on the device makes sure the pause reaches an upload that is
        // already writing.
        await(() -> device.file("/video/movie.mp4").length() > 0);
        // path() gives the single pair that FROM_PAUSE_SINGLE and FROM_START_SINGLE use to pick
        // out this task.
        RayLib.controlUpload(app, TaskUploadService.FROM_PAUSE_SINGLE, path(movie.getPath(), "/video"));
        // The TaskClickPause event shows the pause was handled, so the table read after it sees
        // the paused state.
        await(() -> last(TaskClickPause.class) != null);
        assertEquals(TaskState.EXECUTE_MANUAL_PAUSE, TaskDoingHelper.selectDoingFile(TaskType.UPLOAD).get(0).getTaskState());
        // A shorter file on the device shows the upload really stopped part way.
        assertTrue(device.file("/video/movie.mp4").length() < movie.length());

        RayLib.controlUpload(app, TaskUploadService.FROM_START_SINGLE, path(movie.getPath(), "/video"));
        awaitDone("/video", TaskType.UPLOAD);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(device.file("/video/movie.mp4").toPath()));
    }

    @Test
    public void uploadPauseAllThenStartOne() throws Exception {
        connect();
        File movie = uploadMovieThenPauseAll();
        // After pause-all, a start-single for this one task is enough for it to finish with the
        // full content.
        RayLib.controlUpload(app, TaskUploadService.FROM_START_SINGLE, path(movie.getPath(), "/video"));
        awaitDone("/video", TaskType.UPLOAD);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(device.file("/video/movie.mp4").toPath()));
    }

    @Test
    public void uploadStartOneWhileTheHeadIsCheckedInTheSameService() throws Exception {
        connect();
        File movie = write(new File(local, "movie.mp4"), 2 * 1024 * 1024);
        File report = write(new File(local, "report.pdf"), 64 * 1024);
        ArrayList<LocalCloudPath> both = paths(movie.getPath(), "/video");
        both.add(path(report.getPath(), "/docs"));
        RayLib.addNewUpload(app, both, TaskUploadService.FROM_SELECT_UPLOAD);
        // The start-single for report.pdf is queued right behind the batch that already contains
        // it, before any service has run.
        RayLib.controlUpload(app, TaskUploadService.FROM_START_SINGLE, path(report.getPath(), "/docs"));
        // Android hands an intent that comes while the service runs to the same instance
        ServiceController<TaskUploadService> service = Robolectric.buildService(TaskUploadService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The second intent is started with startId 2 on the same controller, so the start-single
        // is handled by the instance that is already running the batch.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Two TaskCheckMd5 events show both queued uploads reached their MD5 check.
        awaitInBackground(() -> count(TaskCheckMd5.class) == 2);

        // Both uploads must finish and match byte for byte, so overlapping commands neither lose
        // nor corrupt a task.
        awaitDone("/video", TaskType.UPLOAD);
        awaitDone("/docs", TaskType.UPLOAD);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(device.file("/video/movie.mp4").toPath()));
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(device.file("/docs/report.pdf").toPath()));
    }

    @Test
    public void uploadGoesOnWhileDoneTasksAreDeleted() throws Exception {
        connect();
        File movie = write(new File(local, "movie.mp4"), 12 * 1024 * 1024);
        RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
        await(() -> device.file("/video/movie.mp4").length() > 0);
        // FROM_DELETE_DONE is sent in the middle of the upload, and the running transfer must
        // still complete intact.
        RayLib.controlUpload(app, TaskUploadService.FROM_DELETE_DONE, null);
        awaitDone("/video", TaskType.UPLOAD);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(device.file("/video/movie.mp4").toPath()));
    }

    @Test
    public void uploadDeleteDoingThenDeleteDone() throws Exception {
        connect();
        File report = write(new File(local, "report.pdf"), 4 * 1024);
        RayLib.addNewUpload(app, paths(report.getPath(), "/docs"), TaskUploadService.FROM_SELECT_UPLOAD);
        // report.pdf finishes first, so there is a done row for the later delete-done to clear.
        awaitDone("/docs", TaskType.UPLOAD);
        File movie = write(new File(local, "movie.mp4"), 2 * 1024 * 1024);
        RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
        await(() -> device.file("/video/movie.mp4").length() > 0);

        // Delete-doing removes the running movie upload, after which selectDoingFile returns null.
        RayLib.controlUpload(app, TaskUploadService.FROM_DELETE_DOING, null);
        await(() -> last(TaskDeleteDoing.class) != null);
        assertNull(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD));

        RayLib.controlUpload(app, TaskUploadService.FROM_DELETE_DONE, null);
        await(() -> last(BusDeleteDone.class) != null);
        // After delete-done, selectDoneFile is empty, yet selectDoneFinishFile for type 5 still
        // returns one entry.
        assertTrue(TaskDoneHelper.selectDoneFile().isEmpty());
        assertEquals(1, TaskDoneHelper.selectDoneFinishFile(TaskType.UPLOAD, 5).size());
    }

    @Test
    public void firstEntryResumesStoredTasks() throws Exception {
        connect();
        File report = write(new File(local, "report.pdf"), 4 * 1024);
        // Tasks are written straight to the database in the EXECUTE_NO state without starting any
        // service, so nothing runs until the first-entry controls below.
        TaskDoingHelper.addTaskToDataBase(paths(report.getPath(), "/docs"), TaskState.EXECUTE_NO);
        TaskDoingHelper.addDownload(paths(downloads.getPath(), "/photos/beach.jpg"), TaskState.EXECUTE_NO, false);

        // FROM_FIRST_COME_IN makes each service pick up the stored tasks; the download control
        // takes an empty list rather than null.
        RayLib.controlUpload(app, TaskUploadService.FROM_FIRST_COME_IN, null);
        RayLib.controlDownload(app, TaskDownloadService.FROM_FIRST_COME_IN, new ArrayList<>());
        awaitDone("/docs", TaskType.UPLOAD);
        awaitDone("/photos/beach.jpg", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/photos/beach.jpg").toPath()),
                Files.readAllBytes(new File(downloads, "beach.jpg").toPath()));
    }

    @Test
    public void downloadPauseOneThenStartOne() throws Exception {
        connect();
        File clip = new File(downloads, "clip.mp4");
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/video/clip.mp4"));
        await(() -> clip.length() > 0);
        RayLib.controlDownload(app, TaskDownloadService.FROM_PAUSE_SINGLE, paths(downloads.getPath(), "/video/clip.mp4"));
        // host.runServices() lets the pause be handled, and awaitStopped(clip) is called on the
        // partly written file before the state is read.
        host.runServices();
        awaitStopped(clip);
        assertEquals(TaskState.EXECUTE_MANUAL_PAUSE, TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD).get(0).getTaskState());

        RayLib.controlDownload(app, TaskDownloadService.FROM_START_SINGLE, paths(downloads.getPath(), "/video/clip.mp4"));
        awaitDone("/video/clip.mp4", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/video/clip.mp4").toPath()), Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void downloadPauseAllThenStartOne() throws Exception {
        connect();
        File clip = downloadClipThenPauseAll();
        // After pause-all, a start-single on the clip resumes it and the download completes.
        RayLib.controlDownload(app, TaskDownloadService.FROM_START_SINGLE, paths(downloads.getPath(), "/video/clip.mp4"));
        awaitDone("/video/clip.mp4", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/video/clip.mp4").toPath()), Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void downloadStartOneWhileTheQueueStreams() throws Exception {
        connect();
        File clip = new File(downloads, "clip.mp4");
        ArrayList<LocalCloudPath> both = paths(downloads.getPath(), "/video/clip.mp4");
        both.add(path(downloads.getPath(), "/photos/beach.jpg"));
        // Both downloads are queued together, and the start-single for beach.jpg arrives once
        // clip.mp4 is already writing.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, both);
        await(() -> clip.length() > 0);
        RayLib.controlDownload(app, TaskDownloadService.FROM_START_SINGLE, paths(downloads.getPath(), "/photos/beach.jpg"));

        // Both must finish and match, so starting one task out of turn neither drops nor corrupts
        // the one already streaming.
        awaitDone("/photos/beach.jpg", TaskType.DOWNLOAD);
        awaitDone("/video/clip.mp4", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/video/clip.mp4").toPath()), Files.readAllBytes(clip.toPath()));
        assertArrayEquals(Files.readAllBytes(device.file("/photos/beach.jpg").toPath()),
                Files.readAllBytes(new File(downloads, "beach.jpg").toPath()));
    }

    @Test
    public void downloadDeleteDoing() {
        connect();
        File clip = new File(downloads, "clip.mp4");
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/video/clip.mp4"));
        await(() -> clip.length() > 0);
        // After delete-doing, the download leaves neither a doing row nor a done row for its path.
        RayLib.controlDownload(app, TaskDownloadService.FROM_DELETE_DOING, new ArrayList<>());
        await(() -> last(TaskDeleteDoing.class) != null);
        assertNull(TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD));
        assertNull(doneTask("/video/clip.mp4", TaskType.DOWNLOAD));
    }
}
