/*
 * Static entry points of the SDK. init needs to run before the other calls, because it gives the
 * utility library the context its toasts, preferences and threads rely on, and it sets up the
 * database helper. connectCloud starts the native P2P proxy for a device MAC on a background
 * thread. If the proxy starts, it stores the proxy host and ports in the shared CloudRequest
 * singleton and then logs in to obtain a token, and each outcome is reported through the listener.
 * getDeviceCodeByUdp scans the LAN for the device whose MAC is cached in GlobalCacheBean. File
 * operations are passed to CloudRequest, while transfers hand their path lists to RaySuperJava and
 * start a service.
 */
package com.talroro.raysdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.Gson;
import com.talroro.p2p.P2PProxy;
import com.talroro.raysdk.entity.bean.GlobalCacheBean;
import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.entity.bean.ScanCloudRootInfo;
import com.talroro.raysdk.listener.ConnectCloudListener;
import com.talroro.raysdk.manager.GreenHelper;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.manager.RaySuperJava;
import com.talroro.raysdk.service.TaskDownloadService;
import com.talroro.raysdk.service.TaskUploadService;
import com.talroro.raysdk.utils.OkHttpUtils.CloudRequest;
import com.talroro.raysdk.utils.OkHttpUtils.HttpResult;
import com.talroro.raysdk.utils.RayPackageHelper;
import com.talroro.raysdk.utils.RayUtil;
import com.talroro.raysdk.view.RayToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RayLib {

    /**
     * 初始化Ray Library
     */
    public static void init(Context context) {
        RayPackageHelper.init(context);//设置包名
        Utils.init(context);//工具类

        LogUtils.getConfig().setLogHeadSwitch(false);
        GreenHelper.getIns().initUtils(context);
    }

    /**
     * 1.初始化
     * 2.根据MAC连接P2P
     * 3.连接云服务器
     */
    public static void connectCloud(final Context context, final String mac, final String u_id,
                                    final String code, final String term_id, final ConnectCloudListener listener) {
        // With an empty MAC or a null listener the method returns without doing anything, so the
        // caller receives no callback at all.
        if (!TextUtils.isEmpty(mac) && listener != null) {
            // A single-thread executor runs connect attempts one after another, so a second
            // connectCloud waits until the first native call has returned.
            ThreadUtils.executeBySingle(new ThreadUtils.SimpleTask<Integer>() {
                @Nullable
                @Override
                public Integer doInBackground() throws Throwable {
                    // Closing first ends any earlier proxy session before a new one is started for
                    // this device.
                    P2PProxy.Close();
                    // The device id is the MAC with a "p2pproxy:" prefix, so a MAC "X" gives
                    // "p2pproxy:X". The other arguments are fixed values for the proxy port, login
                    // server id and device port named in the native declaration.
                    return P2PProxy.RunProxy(20802, "p2pproxy:" + mac, 15, 6000);
                }

                @Override
                public void onSuccess(@Nullable Integer result) {
                    // Only a native return of 0 counts as started. Any other value is passed to
                    // the listener unchanged as the error code.
                    switch (result) {
                        case 0:
                            // A zero result with no live connection is reported as the device
                            // being offline.
                            if (P2PProxy.IsConnected() == 1) {
                                // The host and both HTTP ports are read from the native proxy,
                                // with the ports converted to strings, and set on CloudRequest
                                // before the login below is sent.
                                CloudRequest.getInstance().setIp(P2PProxy.GetHostString());
                                CloudRequest.getInstance().setDlPort(String.valueOf(P2PProxy.GetHttpDlPort()));
                                CloudRequest.getInstance().setV4Port(String.valueOf(P2PProxy.GetHttpV4Port()));
                                //开始登录
                                getCloudToken(context, u_id, code, term_id, listener);
                            } else {
                                listener.error(RayConstant.DEVICE_OFFLINE_ERROR, "");
                            }
                            break;
                        default:
                            listener.error(result, "");
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends the proxy login through CloudRequest. Each outcome ends in exactly one listener call:
     * connectSuc after the token is stored, or error with a mapped code.
     */
    private static void getCloudToken(final Context context, final String u_id,
                                      final String code, String term_id, final ConnectCloudListener listener) {
        CloudRequest.getInstance().proxyLogin(term_id, u_id, code, context, new HttpResult() {
            @Override
            public void onError(int code, String error) {
                // This code parameter shadows the outer auth code string. A value of -1 is
                // reported as an auth-code error, and any other value as the unknown error, with
                // the error text passed along in both cases.
                if (code == -1) {
                    listener.error(RayConstant.DEVICE_AUTH_CODE_ERROR, error);
                } else {
                    listener.error(RayConstant.UNKOWN_ERROR, error);
                }
            }

            @Override
            public void onResponseString(String response) {
                // The raw response text is shown as a toast before it is parsed.
                ToastUtils.showShort(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A response with no "data" object throws here and is reported as -9 below.
                    JSONObject data = jsonObject.getJSONObject("data");
                    // A data object without a token is stored as an empty string, and the call
                    // still counts as a success.
                    CloudRequest.getInstance().setToken(data.optString("token", ""));
                    listener.connectSuc();
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.error(RayConstant.JSON_EXCEPTION, e.toString());
                }
            }
        });
    }

    /**
     * 新建文件夹
     *
     * @param folderName         新建文件夹名字
     * @param workingPath        工作路径,当前路径文件夹路径
     */
    public static void createNewFolderInCloud(String folderName,
                                              Context mContext, String workingPath, HttpResult result) {
        CloudRequest.getInstance().createNewFolder(folderName, workingPath, mContext, result);
    }

    /**
     * @param whichType 类型
     *                  1,flag为1,文件夹
     *                  2,flag为2,照片
     *                  3,flag为3,视频
     *                  4,flag为4,音乐
     *                  5,flag为5,文档
     *                  6,flag为6,其他
     *                  7,flag为7,收藏
     * @param nums      长度(每一页数量)
     * @param page      页
     * @param order     0表示默认(按照名称)排序(0,1,2,3,4,...)
     * @param seq       0表示顺序排,1表示逆序
     */
    public static void getFilesByType(int whichType, int nums, int page,
                                      int order, int seq, Context mContext, HttpResult result) {
        // The arguments are passed through unchanged. No check is made here that whichType falls
        // within the flags documented above.
        CloudRequest.getInstance().getFileyType(whichType, nums, page, order,
                seq, mContext, result);
    }

    /**
     * @param flag 0表示全部文件
     *             非0，表示收藏
     * @param path 文件夹路径(/改字符为/%2f)
     * @param page 页
     * @param nums 长度(每一页数量)
     * @param sort 0表示默认(按照名称)排序(0,1,2,3,4,...)
     * @param seq  0表示顺序排,1表示逆序
     */
    public static void getFilesByDirectory(int flag, String path, int page,
                                           int nums, int sort, int seq, Context mContext, HttpResult result) {
        CloudRequest.getInstance().getFileByDirectory(flag, path, page, nums, sort,
                seq, mContext, result);
    }

    /**
     * 通过UDP扫描云服务器
     */
    public static void getDeviceCodeByUdp(Context mContext, ConnectCloudListener
            listener) {
        // This uses the cached pool, not the single thread used by connectCloud, so a scan does
        // not wait behind a connect attempt.
        ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<List<String>>() {
            @Nullable
            @Override
            public List<String> doInBackground() throws Throwable {
                // Returns the raw reply strings from the scan. A null list is handled below the
                // same way as no replies.
                return RayUtil.scanDevice(RayConstant.ACTION_GET_DEVICE_CODE);
            }

            @Override
            public void onSuccess(@Nullable List<String> result) {
                boolean find = false;
                if (result != null) {
                    for (int i = 0; i < result.size(); i++) {
                        String info = result.get(i);
                        // Only replies that contain the text "deviceInfo" are parsed with Gson,
                        // and all other replies are skipped.
                        if (info.contains("deviceInfo")) {
                            Gson gson = new Gson();
                            ScanCloudRootInfo scanCloudRootInfo = gson.fromJson(info, ScanCloudRootInfo.class);
                            // The reply's MAC must equal the cached current MAC exactly, including
                            // case. If no current MAC is cached, equals returns false and no reply
                            // matches.
                            if (scanCloudRootInfo.getDeviceInfo().getDeviceMac().equals(GlobalCacheBean.getCurrentCloudMac())) {
                                // The auth code is saved in preferences with the MAC as the key,
                                // set as the current code on CloudRequest, and then given to the
                                // listener. The loop stops at the first matching reply.
                                SPUtils.getInstance().put(GlobalCacheBean.getCurrentCloudMac(), scanCloudRootInfo.getDeviceInfo().getAuthCode());
                                CloudRequest.getInstance().setCurrentCode(scanCloudRootInfo.getDeviceInfo().getAuthCode());
                                if (listener != null) listener.response(scanCloudRootInfo.getDeviceInfo().getAuthCode());
                                find = true;
                                break;
                            }
                        }
                    }
                }
                // Both no reply at all and replies with no matching device show the same hint
                // and tell the listener that the device is offline.
                if (!find) {
                    RayToast.showShort("请确认在同一局域网");
                    if (listener != null) listener.error(RayConstant.DEVICE_OFFLINE_ERROR, "请确认在同一局域网");
                }
            }
        });
    }

    /**
     * 删除、恢复
     * <p>
     * {
     * "files": [{"name":"scwv.png","path":"/照片/犀牛.png"}],
     * "destination": "a/b/"
     * }
     *
     * @param whichMethod     0表示永久删除，1表示恢复，2表示收藏(cancel=1表示取消)
     * @param file2DeleteJSon 文件信息的JSON字符串 ，
     *                        files：内容为JSON数组，数据为两个键值，name为文件名，带后缀，path为文件路径
     *                        destination:用来实现移动操作，值为移动的路径
     */
    public static void deleteAndRestoreFile(String whichMethod,
                                            String file2DeleteJSon, Context mContext, HttpResult result) {
        CloudRequest.getInstance().deleteAndRestoreFile(whichMethod, file2DeleteJSon, mContext, result);
    }

    /**
     * 添加上传任务
     */
    public static void addNewUpload(Context activity, ArrayList<LocalCloudPath> filePath, int whereFrom) {
        // The path list is handed over through a static setter on RaySuperJava, not as an intent
        // extra. Only whereFrom travels in the intent, and the list is set before startService is
        // called.
        Intent intent = new Intent(activity, TaskUploadService.class);
        RaySuperJava.setLocalCloudUploadPathList(filePath);
        intent.putExtra(RayConstant.WHERE_FROM, whereFrom);
        activity.startService(intent);
    }

    /**
     * 暂停、继续上传
     */
    public static void controlUpload(Context activity, int whereFrom, LocalCloudPath singleFileInfo) {
        Intent intent = new Intent(activity, TaskUploadService.class);
        // Unlike addNewUpload, the single LocalCloudPath is put into the intent itself. This is
        // possible because LocalCloudPath is Serializable.
        intent.putExtra(RayConstant.INTENT_UPLOAD_PATH, singleFileInfo);
        intent.putExtra(RayConstant.WHERE_FROM, whereFrom);
        activity.startService(intent);
    }

    /**
     * 暂停、继续、添加下载
     *
     * @param whereFrom 0.无(只为暂停)
     */
    public static void controlDownload(Context activity, int whereFrom, ArrayList<LocalCloudPath> cloudPath) {
        Intent intent = new Intent(activity, TaskDownloadService.class);
        // This uses the same handover as addNewUpload: the list goes to RaySuperJava and whereFrom
        // goes in the intent. Per the doc above, whereFrom 0 is used only to pause.
        RaySuperJava.setLocalCloudDownloadPathList(cloudPath);
        intent.putExtra(RayConstant.WHERE_FROM, whereFrom);
        activity.startService(intent);
    }
}
