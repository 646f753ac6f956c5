/*
 * Shows centered toasts with white text on a gray background through ToastUtils, and skips null or
 * empty messages.
 */
package com.talroro.raysdk.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import com.blankj.utilcode.util.ToastUtils;

public class RayToast {
    /**
     * 居中显示短时toast
     * @param desc  展示内容
     */
    public static void showShort(String desc) {
        if (!TextUtils.isEmpty(desc)) {
            ToastUtils.setGravity(Gravity.CENTER, 0, 0);
            ToastUtils.setMsgColor(Color.WHITE);
            ToastUtils.setBgColor(Color.GRAY);
            ToastUtils.showShort(desc);
        }
    }
    /**
     * 居中显示长时toast,字号12
     * @param desc  展示内容
     */
    public static void showLong(String desc) {
        if (!TextUtils.isEmpty(desc)) {
            // showShort sets no text size of its own, so its size is whatever ToastUtils currently
            // holds, such as 12 after a showLong call.
            ToastUtils.setMsgTextSize(12);
            ToastUtils.setGravity(Gravity.CENTER, 0, 0);
            ToastUtils.setMsgColor(Color.WHITE);
            ToastUtils.setBgColor(Color.GRAY);
            ToastUtils.showLong(desc);
        }
    }
}
