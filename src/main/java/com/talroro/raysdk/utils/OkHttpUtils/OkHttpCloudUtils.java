/*
 * Sends the cloud service's HTTP requests over one shared OkHttp client and maps its JSON replies
 * onto HttpResult callbacks. getRequest, postRequest and postJsonRequest put their parameters into
 * the query string with controlParams and pass the request to toNormalRequest. toNormalRequest
 * first makes sure the P2P proxy is connected, restarting it if needed, and then enqueues the
 * call. It reads the reply's "ret" code and, on the main thread, reports success or an error.
 * Downloads skip that path: downAsyncFile sends a ranged request straight to the caller's Callback
 * and registers the call with OkHttpCallManager under a tag, which is what cancelRequest uses.
 */
package com.talroro.raysdk.utils.OkHttpUtils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.google.gson.Gson;
import com.talroro.p2p.P2PProxy;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpCloudUtils {

  private OkHttpClient okHttpCloudClient;
  private Handler mDelivery;
  private Gson gson;
  private static OkHttpCloudUtils mInstance;
  private static final int FILE_EXIST = 2;  //Result code.文件存在
  private static final int FILE_UP_OK = 1;  //Result code.文件上传完毕, 有相同key文件

  /**
   * Values of the "ret" field in server replies. Each one has its own branch in the switch in
   * toNormalRequest.
   */
  private final static int RAY_OK = 0;  //Result code.成功,正常结束
  private final static int RAY_ERR = -1;  //Result code.失败
  private final static int DB_ERR = -2;  //数据库错误
  private static final int TOKEN_ERR = -3;  //Result code.token过期
  private static final int ARG_ERR = -5;  //Result code.参数错误
  private static final int INTERNAL_ERR = -6;  //Result code.ray_service内部错误
  private static final int DISK_ERR = -7;  //Result code.硬盘错误
  private static final int CLOUD_CODE_ERR = -11;  //Result code.验证码错误

  /**
   * 自定义错误码,网络错误
   */
  private static final int CLOUD_CONNECT_FAILED = -401;

  /**
   * This and the codes below are local codes, not values from the server. This one is reported
   * when OkHttp calls onFailure.
   */
  private static final int REQUEST_ERROR = -500;

  private static final int G_SON_ERROR = -501;

  /**
   * Reported when the reply body cannot be parsed as a JSON object.
   */
  private static final int CODE_ERROR = -502;
  /**
   * Reported straight away on the caller's thread, before any request is built, when the device
   * has no network connection.
   */
  private static final int NO_NETWORK = -503;

  /**
   * Content type of the body that postJsonRequest sends.
   */
  public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  /**
   * Sets long connect and read timeouts of 300 seconds, with a 60-second write timeout. The
   * Handler is bound to the main looper, so every result posted through mDelivery runs on the main
   * thread.
   */
  private OkHttpCloudUtils() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS);

    okHttpCloudClient = builder.build();
    mDelivery = new Handler(Looper.getMainLooper());
    gson = new Gson();
  }

  public static OkHttpCloudUtils getInstance() {
    if (mInstance == null) {
      synchronized (OkHttpCloudUtils.class) {
        if (mInstance == null) {
          mInstance = new OkHttpCloudUtils();
        }
      }
    }
    return mInstance;
  }



  /**
   * Unlike getRequest and postRequest, this method skips the connectivity check. The params go
   * into the URL and the json string becomes the body.
   */
  public void postJsonRequest(final String baseUrl, Map<String, String> params, String json, final Object tag, final HttpResult result) {
    RequestBody body = RequestBody.create(JSON, json);
    String url = controlParams(baseUrl, params);
    final Request request = new Request.Builder().url(url).post(body).build();
    toNormalRequest(request, result, tag);
  }

  /**
   * When the device is offline, onError runs synchronously with a null message, while postRequest
   * passes a text message instead.
   */
  public void getRequest(String baseUrl, Map<String, String> params, final Object tag, final HttpResult result) {
    if(!NetworkUtils.isConnected()){
      result.onError(NO_NETWORK,null);
      return;
    }
    String url = controlParams(baseUrl, params);

    Request.Builder builder = new Request.Builder();
    builder.url(url);
    final Request request = builder.build();
    toNormalRequest(request, result, tag);
  }

  public void postRequest(final String baseUrl, Map<String, String> params, final Object tag, final HttpResult result) {
    if(!NetworkUtils.isConnected()){
      result.onError(NO_NETWORK,"网络连接失败");
      return;
    }
    String url = controlParams(baseUrl, params);

    Request.Builder builder = new Request.Builder();
    // Attaches an empty form body so that the request is sent as a POST, while the actual
    // parameters stay in the URL built by controlParams.
    builder.post(new FormBody.Builder().build());
    builder.url(url);

    final Request request = builder.build();
    toNormalRequest(request, result, tag);
  }


  /**
   * 请求云服务；P2P 代理未连接时先重建代理再发起请求
   */
  public void toNormalRequest(final Request request, final HttpResult result, final Object tag) {

    // A result of 0 means the proxy is not connected. The proxy is then closed and restarted on a
    // background thread; if RunProxy returns 0, this method calls itself again, which checks the
    // connection once more before sending. Any other return value reports CLOUD_CONNECT_FAILED.
    if (P2PProxy.IsConnected() == 0) {
      ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Integer>() {

        @Override
        public Integer doInBackground() {
          P2PProxy.Close();
          return P2PProxy.RunProxy(20802, "p2pproxy:" + GlobalCacheBean.getCurrentCloudMac(), 15, 6000);
        }

        @Override
        public void onSuccess(Integer connect) {
          if (connect == 0) {
            toNormalRequest(request, result, tag);
          } else {
            result.onError(CLOUD_CONNECT_FAILED, "设备连接失败，请检查设备或退出app重试");
          }
        }
      });

    } else {
      // Runs the call asynchronously. Both failure and response are posted to the main-thread
      // Handler, so HttpResult callbacks never run on OkHttp's threads.
      final Call mCall = okHttpCloudClient.newCall(request);
      mCall.enqueue(new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
          // Removes the query string before logging, so the token is not written to the log.
          LogUtils.i("\n url:" + request.url().newBuilder().query(null).build().toString() + "; error:" + e.toString());
          mDelivery.post(new Runnable() {
            @Override
            public void run() {
              if (e.toString() != null) {
                result.onError(REQUEST_ERROR, e.toString());
              } else {
                result.onError(REQUEST_ERROR, "网络请求失败");
              }
            }
          });
        }

        @Override
        public void onResponse(final Call call, final Response response) throws IOException, NullPointerException {

          // Reads the whole body on OkHttp's thread; the Runnable then works only on this captured
          // string.
          final String string = response.body().string();

          LogUtils.i("返回:\n" + request.url().newBuilder().query(null).build().toString() + "\n" + string);

          mDelivery.post(new Runnable() {
            @Override
            public void run() {

              try {
                JSONObject jsonObject = new JSONObject(string);
                // optInt returns 0 when "ret" is missing or not a number, so a reply like
                // {"data":1} counts as RAY_OK and is passed to onResponseString.
                int code = jsonObject.optInt("ret");
                switch (code) {

                  // cancelAll cancels every call still in flight on the client, downloads
                  // included, and clears every registered tag before reLogin runs.
                  case TOKEN_ERR:
                    cancelAll();
                    reLogin(tag, result);
                    break;
                  case INTERNAL_ERR:
                    result.onError(INTERNAL_ERR, "内部错误");
                    break;
                  case DISK_ERR:
                    result.onError(DISK_ERR, "硬盘错误");
                    getSystemStatus(tag);
                    break;
                  case ARG_ERR:
                    result.onError(ARG_ERR, "参数错误");
                    break;
                  case CLOUD_CODE_ERR:
                    result.onError(CLOUD_CODE_ERR, "验证码错误");
                    break;

                  case RAY_OK:
                    result.onResponseString(string);
                    break;

                  // A generic failure also cancels every pending call, not just this one.
                  case RAY_ERR:
                    cancelAll();
                    result.onError(RAY_ERR, "respCode: -1");
                    break;

                  // For codes 2 and 1 the caller gets two callbacks, onError first and then
                  // onResponseString with the full body.
                  case FILE_EXIST:
                    result.onError(FILE_EXIST, "respCode: 2文件存在");
                    result.onResponseString(string);
                    break;

                  case FILE_UP_OK:
                    result.onError(FILE_UP_OK, "文件上传完毕, 有相同key文件");
                    result.onResponseString(string);
                    break;

                  case DB_ERR:
                    result.onError(DB_ERR, "respCode: -2数据库文件不存在");
                    break;

                  // Passes any other code through unchanged. optString returns an empty string
                  // when the reply has no "msg" field.
                  default:
                    result.onError(code, jsonObject.optString("msg"));
                    break;
                }

              } catch (JSONException e) {
                e.printStackTrace();
                // Any body that is not a JSON object, such as an HTML error page, ends up here.
                result.onError(CODE_ERROR, "数据格式错误");
              }
            }
          });
        }
      });
    }

  }

  private void reLogin(Object tag, HttpResult result) {
    //todo 需要从云端获取最新的token
  }

  private void getSystemStatus(final Object tag) {
  }


  /**
   * The Range header resumes from currentLength: with 1024 it sends "bytes=1024-", which asks for
   * byte 1024 through the end. The caller's Callback runs on OkHttp's thread with no proxy check
   * and no main-thread delivery. The call is registered under tag so that cancelRequest can stop
   * it.
   */
  public void downAsyncFile(String url, long currentLength, final String tag, final Callback callback) {

    Request request = new Request.Builder().url(url).header("Range", "bytes=" + currentLength + "-").build();

    LogUtils.e("onDownload request:" + request.toString() + ", body:" + request.headers().toString());
    Call mDownloadCall = okHttpCloudClient.newCall(request);
    mDownloadCall.enqueue(callback);
    OkHttpCallManager.getInstance().addCall(tag, mDownloadCall);
  }

  /**
   * Cancels each registered call for tag that is not already cancelled, then removes the tag even
   * when it had no calls.
   */
  public void cancelRequest(final Object tag) {

    List<Call> calls = OkHttpCallManager.getInstance().getCall(tag);

    if (calls != null && calls.size() > 0) {
      for (Call call : calls) {
        if (call != null && !call.isCanceled()) {
          call.cancel();
        }
      }
    }
    OkHttpCallManager.getInstance().removeCall(tag);
  }

  /**
   * Stops every queued and running call on the client, whether or not it was registered, then
   * clears all registrations.
   */
  private void cancelAll() {
    okHttpCloudClient.dispatcher().cancelAll();
    OkHttpCallManager.getInstance().removeAll();
  }


  public List<Call> getObjectRequestList(Object tag) {
    return OkHttpCallManager.getInstance().getCall(tag);
  }

  /**
   * Builds baseUrl?key=value&... with each value passed through Uri.encode; keys are not encoded.
   * For example, {token="a b"} gives base?token=a%20b. The parameters follow the map's iteration
   * order, which HashMap does not fix. A null or empty map returns baseUrl unchanged, with no "?"
   * added.
   */
  public static String controlParams(final String baseUrl, Map<String, String> params) {

    if (params != null && params.size() > 0) {
      Iterator<Map.Entry<String, String>> entries = params.entrySet().iterator();
      StringBuilder stringBuilder = new StringBuilder(baseUrl);
      stringBuilder.append("?");
      while (entries.hasNext()) {
        Map.Entry<String, String> entry = entries.next();
        stringBuilder.append(entry.getKey())
            .append("=")
            .append(Uri.encode(entry.getValue()));
        if (entries.hasNext()) {
          stringBuilder.append("&");
        }
      }

      String url = stringBuilder.toString();
      // 只记录不含参数的地址，避免 token 等写入日志
      LogUtils.i("请求:\n" + baseUrl);
      return url;
    }
    return baseUrl;
  }


}
