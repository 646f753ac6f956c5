/*
 * Builds and sends the requests for the cloud service. Each public method fills a parameter map,
 * formats a RayPath template with a base URL built from the stored address and ports, and passes
 * the result to the OkHttpCloudUtils singleton. The singleton instance holds the session state
 * that every call reads: the ip, the API and download ports, the token that baseParams adds to
 * requests, and the current code. proxyLogin sends a signed MD5 instead of the token. File
 * downloads use the separate download port through downloadFile.
 */
package com.talroro.raysdk.utils.OkHttpUtils;

import android.content.Context;
import android.text.TextUtils;

import com.talroro.raysdk.entity.bean.LocalCloudPath;
import com.talroro.raysdk.manager.RayConstant;
import com.talroro.raysdk.utils.MD5Util;
import com.talroro.raysdk.utils.RayPath;
import com.talroro.raysdk.utils.RayUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;

public class CloudRequest {

  private String code;
  private String token;
  private String ip;
  private String v4Port;
  private String dlPort;
  private static CloudRequest mInstance;
  /**
   * Creates the shared instance on first use. The other methods read ip, ports and token through
   * this instance, so a value set once applies to every later request.
   */
  public  static CloudRequest getInstance(){
    if (mInstance == null) {
      synchronized (CloudRequest.class) {
        if (mInstance == null) {
          mInstance = new CloudRequest() ;
        }
      }
    }
    return mInstance;
  }

  private String getCloudBaseUrl() {
    if (TextUtils.isEmpty(CloudRequest.getInstance().getIp())) {
      CloudRequest.getInstance().setIp("127.0.0.1");
    }
    if (!TextUtils.isEmpty(CloudRequest.getInstance().getDlPort())&&Integer.parseInt(CloudRequest.getInstance().getDlPort()) == 0) {
      CloudRequest.getInstance().setDlPort("80");
    }
    if (!TextUtils.isEmpty(CloudRequest.getInstance().getV4Port())&&Integer.parseInt(CloudRequest.getInstance().getV4Port()) == 0) {
      CloudRequest.getInstance().setV4Port("8011");
    }
    if (TextUtils.isEmpty(CloudRequest.getInstance().getDlPort())) {
      CloudRequest.getInstance().setDlPort("80");
    }
    if (TextUtils.isEmpty(CloudRequest.getInstance().getV4Port())) {
      CloudRequest.getInstance().setV4Port("8011");
    }
    return "http://" + CloudRequest.getInstance().getIp() + ":" + CloudRequest.getInstance().getV4Port();
  }

  /**
   * Applies no defaults of its own. The ip is used exactly as stored unless getCloudBaseUrl has
   * already filled it in, and the port falls back to 8081 through getDlPort.
   */
  public String getCloudDownloadBaseUrl() {
    return "http://" + CloudRequest.getInstance().getIp() + ":" + CloudRequest.getInstance().getDlPort();
  }


  /**
   * Falls back to 8081 when nothing is stored, so callers never receive an empty port.
   */
  public String getDlPort() {
    if (!TextUtils.isEmpty(dlPort)){
      return dlPort;
    }else {
      return "8081";
    }
  }

  public void setDlPort(String dlPort) {
    this.dlPort = dlPort;
  }

  public String getV4Port() {
      return v4Port;
  }

  public void setV4Port(String v4Port) {
    this.v4Port = v4Port;
  }

  public String  getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  /**
   * set current cloud qrcode (验证码)
   * @param code
   */
  public void setCurrentCode(String code) {
    this.code = code;
  }

  public String getCurrentCode() {
    return this.code;
  }

  /**
   * 代理登陆
   *
   * @param term_id
   * @param code
   * @param context
   */
  public void proxyLogin(String term_id, String u_id, String code, Context context, HttpResult result) {

    // 签名: md5(term_id + code + u_id + 秒级时间戳 + 盐)
    String stamp = String.valueOf(System.currentTimeMillis() / RayConstant.ONE_SECOND_MILLS);
    // The same seconds-based stamp string is both hashed and sent as a parameter, so the two
    // always match. The salt goes only into the hash and is never sent.
    String signText = term_id + code + u_id + stamp + "YOUR_LOGIN_SALT";
    String md5 = MD5Util.getMD5String(signText);

    HashMap<String, String> params = new HashMap<>();
    params.put("term_id", term_id);
    params.put("code", code);
    params.put("u_id", u_id);
    params.put("stamp", stamp);
    params.put("md5", md5);

    // This request carries no token. postRequest places the parameters in the query string and
    // sends an empty form body.
    OkHttpCloudUtils.getInstance().postRequest(String.format(RayPath.PROXY_LOGIN, getCloudBaseUrl()), params, context, result);
  }

  public void createNewFolder(String folderName, String parentPath, Context context, HttpResult result) {
    String url = String.format(RayPath.CREATE_NEW_FOLDER, CloudRequest.getInstance().getCloudBaseUrl());
    Map<String, String> params = baseParams();
    params.put("act", "new");
    params.put("path", parentPath);
    params.put("fname", folderName);
    OkHttpCloudUtils.getInstance().postRequest(url, params, context, result);

  }

  /**
   * Passes the cloud path as the call's tag, so cancelRequest can cancel the download with that
   * same path. currentLength is the byte offset to resume from.
   */
  public void downloadFile(LocalCloudPath cloudPath, long currentLength, Callback callback) {
    String url = RayPath.downloadUrl(cloudPath.getCloudPath());
    OkHttpCloudUtils.getInstance().downAsyncFile(url, currentLength, cloudPath.getCloudPath(), callback);
  }

  public void checkUpload(LocalCloudPath cloudPath, String md5, long fileLength, Context context, HttpResult httpResult) {
    String filename = RayUtil.getFileNameFromPath(cloudPath.getLocalPath());

    String url = String.format(RayPath.CHECK_UPLOAD, getCloudBaseUrl());
    Map<String, String> params = baseParams();
    params.put("path", cloudPath.getCloudPath());
    params.put("pid", "0");
    params.put("fname", filename);
    params.put("md5", md5);
    params.put("size", String.valueOf(fileLength));

    OkHttpCloudUtils.getInstance().postRequest(url, params, context, httpResult);

  }


  /**
   * A seq of 1 sends "asc", and any other value sends "desc". The request is a GET.
   */
  public void getFileyType(int fileType, int nums, int page, int sort, int seq, Context mContext, HttpResult result) {
    String url = String.format(RayPath.QUERY_FILE, CloudRequest.getInstance().getCloudBaseUrl());
    Map<String, String> params = baseParams();
    params.put("type", String.valueOf(fileType));
    params.put("items", String.valueOf(nums));
    params.put("page", String.valueOf(page));
    params.put("sort", String.valueOf(sort));
    params.put("seq", seq == 1 ? "asc" : "desc");
    OkHttpCloudUtils.getInstance().getRequest(url, params, mContext, result);
  }

  public void getFileByDirectory(int queryMethod, String path, int page, int nums, int orderType, int seq, Context mContext, HttpResult result) {
    String url = String.format(RayPath.QUERY_FILE_FOLDER, CloudRequest.getInstance().getCloudBaseUrl());
    Map<String, String> params = baseParams();
    params.put("source", "disk");
    params.put("do", String.valueOf(queryMethod));
    params.put("path", path);
    params.put("page", String.valueOf(page));
    params.put("items", String.valueOf(nums));
    // Only SORT_NAME_ASC maps to "name"; every other orderType sorts by "time". Unlike
    // getFileyType, seq is sent here as its raw number.
    params.put("order", orderType == RayConstant.SORT_NAME_ASC ? "name" : "time");
    params.put("desc", String.valueOf(seq));
    OkHttpCloudUtils.getInstance().getRequest(url, params, mContext, result);
  }

  /**
   * The action goes in the query string and the file list is sent as the JSON body.
   * postJsonRequest does not check connectivity first.
   */
  public void deleteAndRestoreFile(String action, String files2Json, Context mContext, HttpResult result) {
    String url = String.format(RayPath.DELETE_RECYCLE_FILE, CloudRequest.getInstance().getCloudBaseUrl());
    Map<String, String> params = baseParams();
    params.put("act", action);
    OkHttpCloudUtils.getInstance().postJsonRequest(url, params, files2Json, mContext, result);
  }

  /**
   * Returns a new map on each call, so requests never share parameters. The token is whatever was
   * last set and is null before setToken is called.
   */
  private static Map<String, String> baseParams() {
    Map<String, String> params = new HashMap<>();
    params.put("token", CloudRequest.getInstance().getToken());
    return params;
  }
}
