/*
 * Checks the requests CloudRequest builds and how OkHttpCloudUtils turns each reply into a
 * callback. setUp starts an HTTP server on a loopback port, points both the API and download ports
 * at it, and sets the token to "tok". The server handler records the method, path, decoded query,
 * Range header and body of the latest request, and answers with whatever reply holds. Each test
 * sets reply if needed, makes a call, and waits through Calls or host.waitFor before comparing the
 * recorded fields. Because only the last request is kept, calls within a test are awaited one at a
 * time.
 */
package com.talroro.raysdk.utils.OkHttpUtils;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talroro.p2p.P2PProxy;
import com.talroro.raysdk.RayLib;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.listener.ConnectCloudListener;
import com.talroro.stub.AndroidHost;
import com.talroro.stub.RayCloudDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What CloudRequest sends, and how OkHttpCloudUtils hands each answer on, against a server that answers as told. */
@RunWith(RobolectricTestRunner.class)
public class CloudRequestTest {

    /**
     * The same MAC names the device, the proxy and GlobalCacheBean's current device.
     */
    private static final String MAC = "0a:1b:2c:3d:4e:5f";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AndroidHost host;
    private RayCloudDevice device;
    private HttpServer server;
    /**
     * The server thread reads this while tests set it; it defaults to a success reply.
     */
    private volatile String reply = "{\"ret\":0}";
    /**
     * Rewritten under its own lock on each request, it holds the decoded query parameters of the
     * latest request.
     */
    private final Map<String, String> query = new HashMap<>();
    /**
     * Written by the server thread on each request; volatile makes the latest values visible to
     * the test thread once the callback has fired.
     */
    private volatile String method, path, range, body;

    @Before
    public void setUp() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        RayLib.init(app);
        device = RayCloudDevice.start(MAC, "735921", tmp.newFolder());
        GlobalCacheBean.setCurrentCloudMac(MAC);
        // Starts the proxy under a name built from this device's MAC, while the requests below go
        // to the local server.
        P2PProxy.RunProxy(20802, "p2pproxy:" + MAC, 15, 6000);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Android's Uri percent-decodes query values, so tests compare plain values such as
            // "/a b".
            Uri uri = Uri.parse(ex.getRequestURI().toString());
            synchronized (query) {
                query.clear();
                for (String name : uri.getQueryParameterNames()) query.put(name, uri.getQueryParameter(name));
            }
            method = ex.getRequestMethod();
            path = uri.getPath();
            range = ex.getRequestHeaders().getFirst("Range");
            // The \\A delimiter makes the Scanner return the whole body as one token; an empty
            // body gives no token, hence the empty string.
            Scanner content = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            body = content.hasNext() ? content.next() : "";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes, so replies with multibyte text arrive
            // complete.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        CloudRequest.getInstance().setIp("127.0.0.1");
        CloudRequest.getInstance().setV4Port(String.valueOf(server.getAddress().getPort()));
        CloudRequest.getInstance().setDlPort(String.valueOf(server.getAddress().getPort()));
        // The assertions expect this token back in the query of the requests that carry one.
        CloudRequest.getInstance().setToken("tok");
    }

    @After
    public void tearDown() {
        // Stopping both releases their ports before the next test's setUp starts new ones.
        server.stop(0);
        device.stop();
    }

    @Test
    public void loginSignsItsParameters() throws Exception {
        Calls calls = new Calls();
        // Term, user and code go out as query parameters, along with a stamp and an md5 signature
        // over them.
        CloudRequest.getInstance().proxyLogin("term", "u7", "735921", null, calls);
        calls.await(1);
        assertEquals("POST /v4/login", method + " " + path);
        assertEquals("term", query.get("term_id"));
        assertEquals("u7", query.get("u_id"));
        assertEquals("735921", query.get("code"));
        // The signature is the lowercase hex MD5 of term_id, code, u_id, the sent stamp and the
        // fixed salt string, in that order, for example "term" + "735921" + "u7" + stamp + salt.
        // Recomputing it checks both the order and the salt.
        assertEquals(md5("term735921u7" + query.get("stamp") + "YOUR_LOGIN_SALT"), query.get("md5"));
    }

    @Test
    public void loginReplyWithoutDataIsAnError() throws Exception {
        // This reply has no data field, so the login must report error -9 instead of calling
        // connectSuc.
        reply = "{\"msg\":\"busy\"}";
        List<String> result = new CopyOnWriteArrayList<>();
        // getCloudToken is reached by reflection using its exact parameter types, and
        // setAccessible lets the call go through.
        Method getCloudToken = RayLib.class.getDeclaredMethod("getCloudToken", Context.class, String.class, String.class,
                String.class, ConnectCloudListener.class);
        getCloudToken.setAccessible(true);
        getCloudToken.invoke(null, RuntimeEnvironment.getApplication(), "u7", "735921", "term", new ConnectCloudListener() {
            @Override
            public void connectSuc() {
                result.add("connectSuc");
            }

            @Override
            public void error(int errorCode, String errorMsg) {
                result.add("error " + errorCode);
            }

            @Override
            public void response(Object data) {
            }
        });
        // The listener is called asynchronously, so host.waitFor polls until it has been called.
        assertTrue(host.waitFor(() -> !result.isEmpty()));
        assertEquals("error -9", result.get(0));
    }

    @Test
    public void listingsMapSortAndOrder() {
        Calls byType = new Calls();
        // The arguments map to type 2, items 30, page 3 and sort 4, and the final 1 becomes
        // seq=asc; the 0 in the next call gives desc.
        CloudRequest.getInstance().getFileyType(2, 30, 3, 4, 1, null, byType);
        byType.await(1);
        assertEquals("GET /v4/sql/list", method + " " + path);
        assertEquals("tok 2 30 3 4 asc", query.get("token") + " " + query.get("type") + " " + query.get("items")
                + " " + query.get("page") + " " + query.get("sort") + " " + query.get("seq"));
        Calls byType0 = new Calls();
        CloudRequest.getInstance().getFileyType(2, 30, 1, 4, 0, null, byType0);
        byType0.await(1);
        assertEquals("desc", query.get("seq"));

        Calls folder = new Calls();
        // For folder listings, the fifth argument 3 maps to order=name and 2 to order=time, and
        // the last flag passes through as desc.
        CloudRequest.getInstance().getFileByDirectory(0, "/a b", 2, 10, 3, 1, null, folder);
        folder.await(1);
        assertEquals("GET /v4/file/list", method + " " + path);
        assertEquals("disk 0 /a b 2 10 name 1", query.get("source") + " " + query.get("do") + " " + query.get("path")
                + " " + query.get("page") + " " + query.get("items") + " " + query.get("order") + " " + query.get("desc"));
        Calls byTime = new Calls();
        CloudRequest.getInstance().getFileByDirectory(1, "/", 1, 10, 2, 0, null, byTime);
        byTime.await(1);
        assertEquals("time", query.get("order"));
    }

    @Test
    public void changesCarryTheirArguments() throws Exception {
        Calls folder = new Calls();
        // createNewFolder posts act=new with the parent path and the new name as fname.
        CloudRequest.getInstance().createNewFolder("New", "/photos", null, folder);
        folder.await(1);
        assertEquals("POST /v4/dir/curd new /photos New", method + " " + path + " " + query.get("act") + " "
                + query.get("path") + " " + query.get("fname"));

        LocalCloudPath file = new LocalCloudPath();
        file.setLocal("/sdcard/docs/report.pdf");
        file.setCloud("/docs");
        Calls check = new Calls();
        // checkUpload sends the cloud folder as path, pid 0, the local file's name, and the given
        // md5 and size.
        CloudRequest.getInstance().checkUpload(file, "abc", 42, null, check);
        check.await(1);
        assertEquals("POST /v4/file/check /docs 0 report.pdf abc 42", method + " " + path + " " + query.get("path")
                + " " + query.get("pid") + " " + query.get("fname") + " " + query.get("md5") + " " + query.get("size"));

        Calls recycle = new Calls();
        // The files JSON travels as the request body, while act and token go in the query.
        CloudRequest.getInstance().deleteAndRestoreFile("1", "{\"files\":[]}", null, recycle);
        recycle.await(1);
        assertEquals("POST /v4/recycle 1 tok {\"files\":[]}", method + " " + path + " " + query.get("act") + " "
                + query.get("token") + " " + body);

        file.setCloud("/docs/report.pdf");
        List<Integer> codes = new CopyOnWriteArrayList<>();
        // downloadFile takes an offset: 1024 becomes Range bytes=1024-, asking for everything from
        // that byte, and the cloud path becomes the URL path.
        CloudRequest.getInstance().downloadFile(file, 1024, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                codes.add(-1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                codes.add(response.code());
            }
        });
        // A raw OkHttp Callback records either a response code or -1 on failure, so any outcome
        // ends the wait.
        assertTrue(host.waitFor(() -> !codes.isEmpty()));
        assertEquals("GET /docs/report.pdf tok bytes=1024-", method + " " + path + " " + query.get("token") + " " + range);
    }

    @Test
    public void eachRetCodeIsHandedOnAsItsBranchSays() {
        // Each pair is a reply body and what Calls records for it. A reply without ret is passed
        // through unchanged, and a non-JSON body becomes -502. Rets 1 and 2 give both an error and
        // the raw response, so the count to wait for is the number of |-separated parts.
        String[][] cases = {
                {"{\"msg\":\"no ret\"}", "{\"msg\":\"no ret\"}"},
                {"{\"ret\":-1}", "error -1 respCode: -1"},
                {"{\"ret\":-2}", "error -2 respCode: -2数据库文件不存在"},
                {"{\"ret\":-5}", "error -5 参数错误"},
                {"{\"ret\":-6}", "error -6 内部错误"},
                {"{\"ret\":-7}", "error -7 硬盘错误"},
                {"{\"ret\":-11}", "error -11 验证码错误"},
                {"{\"ret\":42,\"msg\":\"odd\"}", "error 42 odd"},
                {"<html>busy</html>", "error -502 数据格式错误"},
                {"{\"ret\":1}", "error 1 文件上传完毕, 有相同key文件|{\"ret\":1}"},
                {"{\"ret\":2}", "error 2 respCode: 2文件存在|{\"ret\":2}"},
        };
        for (String[] c : cases) {
            reply = c[0];
            Calls calls = new Calls();
            CloudRequest.getInstance().getFileyType(2, 30, 1, 0, 0, null, calls);
            // The reply body serves as the assertion message, naming the case that failed.
            assertEquals(c[0], c[1], calls.await(c[1].split("\\|").length));
        }
    }

    @Test
    public void tokenErrorCancelsEveryCallAndAnswersNothing() {
        // A download registered under the tag "download" gives the token error a call to cancel.
        OkHttpCloudUtils.getInstance().downAsyncFile("http://127.0.0.1:" + server.getAddress().getPort() + "/x", 0, "download", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
        assertEquals(1, OkHttpCloudUtils.getInstance().getObjectRequestList("download").size());
        // A ret of -3 takes the token-error branch, after which the "download" list is gone and
        // getObjectRequestList returns null.
        reply = "{\"ret\":-3}";
        Calls calls = new Calls();
        CloudRequest.getInstance().getFileyType(2, 30, 1, 0, 0, null, calls);
        assertTrue(host.waitFor(() -> OkHttpCloudUtils.getInstance().getObjectRequestList("download") == null));
        // Idling the main looper runs anything queued on the main thread, so an empty list
        // afterwards shows no callback was delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), calls.list);
    }

    @Test
    public void unreachableDeviceFailsTheRequest() throws IOException {
        int closedPort;
        // The socket is bound and closed at once, leaving a loopback port that nothing listens on,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        CloudRequest.getInstance().setV4Port(String.valueOf(closedPort));
        Calls calls = new Calls();
        CloudRequest.getInstance().getFileyType(2, 30, 1, 0, 0, null, calls);
        // A failed connection comes back as code -500 followed by the exception's text.
        assertTrue(calls.await(1).startsWith("error -500 java.net.ConnectException"));
    }

    @Test
    public void controlParamsEncodesValuesOnly() {
        Map<String, String> params = Collections.singletonMap("path", "/a b");
        // Only the value is encoded, with "/" as %2F and space as %20; null params leave the URL
        // unchanged.
        assertEquals("http://h/x?path=%2Fa%20b", OkHttpCloudUtils.controlParams("http://h/x", params));
        assertEquals("http://h/x", OkHttpCloudUtils.controlParams("http://h/x", null));
    }

    /**
     * Builds the lowercase two-digit hex of the MD5 digest, the form the login's md5 parameter is
     * compared against.
     */
    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Records each callback as a string in arrival order: responses unchanged, and errors as
     * "error code message".
     */
    private class Calls implements HttpResult<String> {
        final List<String> list = new CopyOnWriteArrayList<>();

        @Override
        public void onResponseString(String response) {
            list.add(response);
        }

        @Override
        public void onError(int code, String error) {
            list.add("error " + code + " " + error);
        }

        /**
         * Waits until at least count callbacks have arrived and joins them with "|", so a case
         * that expects two entries compares both at once.
         */
        String await(int count) {
            assertTrue(host.waitFor(() -> list.size() >= count));
            return String.join("|", list);
        }
    }
}
