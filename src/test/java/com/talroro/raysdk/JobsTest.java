/*
 * Drives each SDK job end to end through RayLib and the upload and download services. It then
 * checks the result on the device's files, in the task tables, or in the JSON the listener
 * receives. Most tests call connect() first, so CloudRequest holds the ports and token that later
 * requests use. Transfer tests wait on awaitDone until the task reaches the done table, and only
 * then compare bytes. Two helpers at the end build the recycle body JSON and pull entry names out
 * of a listing reply.
 */
package com.talroro.raysdk;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.talroro.raysdk.constant.FileType;
import com.talroro.raysdk.constant.TaskState;
import com.talroro.raysdk.constant.TaskType;
import com.talroro.raysdk.entity.bus.TaskShare;
import com.talroro.raysdk.entity.green.TaskDone;
import com.talroro.raysdk.entity.green.TaskUndone;
import com.talroro.raysdk.manager.GreenHelper;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.dataHelper.TaskDoingHelper;
import com.talroro.raysdk.utils.dataHelper.TaskDoneHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test a job, through RayLib and the services against the stand-in device. */
public class JobsTest extends DeviceTestBase {

    @Test
    public void initOpensTheTaskDatabase() {
        // The test inserts a done upload row and reads it back through TaskDoneHelper, which shows
        // the task database is open after init. Only the local path is checked, so the other
        // constructor arguments just need to be well formed.
        GreenHelper.getIns().getTaskDoneDao().insert(new TaskDone(MAC, USER_ID, TaskType.UPLOAD, TaskState.EXECUTE_DONE,
                1L, FileType.TYPE_PHOTO, "a.jpg", "/sdcard/a.jpg", "/photos", 3L));
        assertEquals("/sdcard/a.jpg", TaskDoneHelper.selectDoneFile().get(0).getFileLocalPath());
    }

    @Test
    public void scanKeepsTheCurrentDevicesCode() {
        // The code is cleared first, so the assertions below can only pass if the UDP scan itself
        // stores AUTH_CODE in CloudRequest.
        CloudRequest.getInstance().setCurrentCode(null);
        Listener scan = new Listener();
        RayLib.getDeviceCodeByUdp(app, scan);
        // The scan answers asynchronously, so the test polls until the listener holds a result
        // instead of asserting at once.
        await(() -> scan.result != null);
        assertEquals("response " + AUTH_CODE, scan.result);
        assertEquals(AUTH_CODE, CloudRequest.getInstance().getCurrentCode());
        // The code is also written to the spUtils preferences under the device MAC, so it is kept
        // outside the CloudRequest singleton too.
        assertEquals(AUTH_CODE, app.getSharedPreferences("spUtils", Context.MODE_PRIVATE).getString(MAC, null));
    }

    @Test
    public void connectLogsInThroughTheProxy() {
        // With the token cleared, a 32-character token afterwards can only come from the login
        // that connect() performs.
        CloudRequest.getInstance().setToken(null);
        connect();
        // CloudRequest keeps ports as strings, so the device's integer ports are converted before
        // comparing.
        assertEquals(String.valueOf(device.apiPort()), CloudRequest.getInstance().getV4Port());
        assertEquals(String.valueOf(device.downloadPort()), CloudRequest.getInstance().getDlPort());
        assertEquals(32, CloudRequest.getInstance().getToken().length());
    }

    @Test
    public void createsAFolder() throws Exception {
        connect();
        Result result = new Result();
        RayLib.createNewFolderInCloud("Holiday", app, "/photos", result);
        // A ret of 0 in the JSON reply marks success, and the directory check then confirms the
        // device really created /photos/Holiday.
        assertEquals(0, new JSONObject(result.await()).getInt("ret"));
        assertTrue(device.file("/photos/Holiday").isDirectory());
    }

    @Test
    public void listsFilesByTypePaged() throws Exception {
        connect();
        Result result = new Result();
        // Only one photo name is expected from this page of the photo listing, and names() reads
        // it from data.list.
        RayLib.getFilesByType(FileType.TYPE_PHOTO, 1, 2, RayConstant.SORT_NAME_ASC, 1, app, result);
        assertEquals(Collections.singletonList("beach.jpg"), names(result.await()));
    }

    @Test
    public void listsAFolderSorted() throws Exception {
        connect();
        Result result = new Result();
        RayLib.getFilesByDirectory(0, "/photos", 1, 30, RayConstant.SORT_NAME_ASC, 1, app, result);
        // The expected order puts beach.jpg before alps.png, which is reverse alphabetical. This
        // checks how the name sort and the final flag combine for a folder listing.
        assertEquals(Arrays.asList("beach.jpg", "alps.png"), names(result.await()));
    }

    @Test
    public void collectsDeletesAndRestores() throws Exception {
        connect();
        Result collect = new Result();
        // Act "2" collects the file: afterwards, a listing with source 1 at "/" returns notes.txt
        // alone.
        RayLib.deleteAndRestoreFile("2", files("/docs/notes.txt"), app, collect);
        // Each await() blocks until the callback fires, so every step sees the previous step's
        // effect on the device.
        collect.await();
        Result favourites = new Result();
        RayLib.getFilesByDirectory(1, "/", 1, 30, 0, 0, app, favourites);
        assertEquals(Collections.singletonList("notes.txt"), names(favourites.await()));

        Result delete = new Result();
        // Act "0" deletes and act "1" restores the same file, checked first by its absence and
        // then by its presence on the device's disk.
        RayLib.deleteAndRestoreFile("0", files("/music/song.mp3"), app, delete);
        delete.await();
        assertFalse(device.file("/music/song.mp3").exists());
        Result restore = new Result();
        RayLib.deleteAndRestoreFile("1", files("/music/song.mp3"), app, restore);
        restore.await();
        assertTrue(device.file("/music/song.mp3").isFile());
    }

    @Test
    public void uploadsAndMovesTheTaskToDone() throws Exception {
        connect();
        File report = write(new File(local, "report.pdf"), 64 * 1024);
        // paths() pairs the local file with the cloud folder it goes to, and FROM_SELECT_UPLOAD
        // queues it as a newly chosen upload.
        RayLib.addNewUpload(app, paths(report.getPath(), "/docs"), TaskUploadService.FROM_SELECT_UPLOAD);
        // For uploads, awaitDone finds the done row by the cloud folder, here /docs, not by the
        // full file path.
        TaskDone done = awaitDone("/docs", TaskType.UPLOAD);
        assertEquals(report.getPath(), done.getFileLocalPath());
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(device.file("/docs/report.pdf").toPath()));
        // Once no upload is left in the doing table, selectDoingFile returns null, not an empty
        // list.
        assertNull(TaskDoingHelper.selectDoingFile(TaskType.UPLOAD));
    }

    @Test
    public void pauseAllThenStartAllResumesTheUpload() throws Exception {
        connect();
        // After uploadMovieThenPauseAll, the device holds a shorter movie.mp4 until the upload is
        // resumed.
        File movie = uploadMovieThenPauseAll();
        assertEquals(TaskState.EXECUTE_MANUAL_PAUSE, TaskDoingHelper.selectDoingFile(TaskType.UPLOAD).get(0).getTaskState());
        long partial = device.file("/video/movie.mp4").length();
        assertTrue(partial < movie.length());

        // FROM_START_ALL takes no path list, and the device file must then match the local movie
        // byte for byte.
        RayLib.controlUpload(app, TaskUploadService.FROM_START_ALL, null);
        awaitDone("/video", TaskType.UPLOAD);
        assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(device.file("/video/movie.mp4").toPath()));
    }

    @Test
    public void downloadsIntoTheLocalFolder() throws Exception {
        connect();
        // For downloads the pair is the local folder first and the cloud file second, and the file
        // keeps its cloud name in that folder.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/photos/beach.jpg"));
        TaskDone done = awaitDone("/photos/beach.jpg", TaskType.DOWNLOAD);
        assertEquals(new File(downloads, "beach.jpg").getPath(), done.getFileLocalPath());
        assertArrayEquals(Files.readAllBytes(device.file("/photos/beach.jpg").toPath()), Files.readAllBytes(new File(downloads, "beach.jpg").toPath()));

        // a path that comes percent-encoded, as the device's folder paths may
        write(device.file("/docs/a b.txt"), 3 * 1024);
        // The encoded name is not decoded locally: the file lands as a%20b.txt in the downloads
        // folder, while its content comes from "a b.txt" on the device.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/docs/a%20b.txt"));
        awaitDone("/docs/a%20b.txt", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/docs/a b.txt").toPath()), Files.readAllBytes(new File(downloads, "a%20b.txt").toPath()));
    }

    @Test
    public void downloadsWhatComesWithoutALength() throws Exception {
        connect();
        byte[] bytes = Files.readAllBytes(write(new File(local, "stream.bin"), 12 * 1024).toPath());
        // Port 0 lets the system pick a free loopback port, which is read back below to point the
        // download at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0); // chunked, for more than a second
            try {
                // Twelve 1 KiB chunks with a 100 ms pause after each, so the body takes about 1.2
                // s and arrives in pieces.
                for (int i = 0; i < bytes.length; i += 1024) {
                    ex.getResponseBody().write(bytes, i, 1024);
                    ex.getResponseBody().flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see it after the loop
                // is cut short.
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        server.start();
        // Only the download port is redirected, so the file bytes come from this server while the
        // API port set by connect() is unchanged.
        CloudRequest.getInstance().setDlPort(String.valueOf(server.getAddress().getPort()));
        try {
            RayLib.controlDownload(app, TaskDownloadService.FROM_SELECT_DOWNLOAD, paths(downloads.getPath(), "/video/stream.bin"));
            awaitDone("/video/stream.bin", TaskType.DOWNLOAD);
            assertArrayEquals(bytes, Files.readAllBytes(new File(downloads, "stream.bin").toPath()));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server holding its port.
            server.stop(0);
        }
    }

    @Test
    public void pauseAllThenStartAllResumesTheDownload() throws Exception {
        connect();
        // downloadClipThenPauseAll leaves clip.mp4 partly written in the downloads folder, with
        // its task in the manual-pause state.
        File clip = downloadClipThenPauseAll();
        assertEquals(TaskState.EXECUTE_MANUAL_PAUSE, TaskDoingHelper.selectDoingFile(TaskType.DOWNLOAD).get(0).getTaskState());

        // FROM_CLICK_START is sent with an empty list, not null, and the paused clip must still
        // finish intact.
        RayLib.controlDownload(app, TaskDownloadService.FROM_CLICK_START, new ArrayList<>());
        awaitDone("/video/clip.mp4", TaskType.DOWNLOAD);
        assertArrayEquals(Files.readAllBytes(device.file("/video/clip.mp4").toPath()), Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void shareDownloadsAShareCopy() throws Exception {
        connect();
        // FROM_SHARE produces a share copy whose path arrives in a TaskShare event, so the test
        // waits on that event and not on the done table.
        RayLib.controlDownload(app, TaskDownloadService.FROM_SHARE, paths(downloads.getPath(), "/docs/notes.txt"));
        await(() -> last(TaskShare.class) != null);
        File shared = new File(last(TaskShare.class).getLocalPath());
        // The copy gets a share_ prefix, so notes.txt becomes share_notes.txt.
        assertEquals("share_notes.txt", shared.getName());
        assertArrayEquals(Files.readAllBytes(device.file("/docs/notes.txt").toPath()), Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void listsDoingAndDoneTasks() throws Exception {
        connect();
        File report = write(new File(local, "report.pdf"), 4 * 1024);
        RayLib.addNewUpload(app, paths(report.getPath(), "/docs"), TaskUploadService.FROM_SELECT_UPLOAD);
        awaitDone("/docs", TaskType.UPLOAD);
        File movie = write(new File(local, "movie.mp4"), 512 * 1024);
        RayLib.addNewUpload(app, paths(movie.getPath(), "/video"), TaskUploadService.FROM_SELECT_UPLOAD);
        // Pause-all is sent right after queueing movie.mp4, and host.runServices() runs the
        // started services before the tables are read.
        RayLib.controlUpload(app, TaskUploadService.FROM_PAUSE_ALL, null);
        host.runServices();

        List<TaskUndone> doing = TaskDoingHelper.selectDoingFile(TaskType.UPLOAD);
        assertEquals("movie.mp4", doing.get(0).getFileName());
        assertEquals(1, doing.size());
        assertEquals("report.pdf", TaskDoneHelper.selectDoneFile().get(0).getFileName());
        // selectDoneFinishFile returns the local paths of done uploads of one file type, so
        // report.pdf shows up under documents. No video has finished, so the video size is 0.
        assertEquals(Collections.singletonList(report.getPath()), TaskDoneHelper.selectDoneFinishFile(TaskType.UPLOAD, FileType.TYPE_DOCUMENT));
        assertEquals(0, TaskDoneHelper.selectDoneFinishSize(TaskType.UPLOAD, FileType.TYPE_VIDEO));
    }

    static String files(String path) {
        // Builds the recycle body for one file: its name from the path's last segment, its full
        // path, and an empty destination.
        return "{\"files\":[{\"name\":\"" + new File(path).getName() + "\",\"path\":\"" + path + "\"}],\"destination\":\"\"}";
    }

    static List<String> names(String response) throws Exception {
        // Listing replies nest entries under data.list, and names are collected in reply order so
        // tests can check sorting.
        JSONArray list = new JSONObject(response).getJSONObject("data").getJSONArray("list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getString("name"));
        return names;
    }
}
