package com.talroro.raysdk.utils.OkHttpUtils;

/**
 * Result of a cloud request, delivered on the main thread: the raw response text, or an error code
 * with its message. T names the bean the caller parses the text into.
 */
public interface HttpResult<T> {

    /**
     * The text is unparsed. The caller turns it into T.
     */
    void onResponseString(String response);

    void onError(int code, String error);
}
