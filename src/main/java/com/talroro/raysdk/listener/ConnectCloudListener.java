/*
 * Callback that reports cloud connection success, an error code with a message, or response data.
 */
package com.talroro.raysdk.listener;

public interface ConnectCloudListener {

    void connectSuc();

    void error(int errorCode, String errorMsg);

    void response(Object data);
}
