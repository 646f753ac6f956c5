/*
 * Stand-in for utilcode's ToastUtils (com.blankj:utilcode 1.22.1, not served): shows a toast on the
 * main thread, from any thread, with the gravity, colours and text size set before it.
 */
package com.blankj.utilcode.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static int sGravity = -1;
    private static int sXOffset;
    private static int sYOffset;
    private static Integer sMsgColor;
    private static Integer sBgColor;
    private static int sMsgTextSize = -1;

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        sGravity = gravity;
        sXOffset = xOffset;
        sYOffset = yOffset;
    }

    public static void setMsgColor(int msgColor) {
        sMsgColor = msgColor;
    }

    public static void setBgColor(int bgColor) {
        sBgColor = bgColor;
    }

    public static void setMsgTextSize(int textSize) {
        sMsgTextSize = textSize;
    }

    public static void showShort(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(final CharSequence text, final int duration) {
        // Each call shows a new toast and leaves any earlier one on screen, whereas utilcode's
        // ToastUtils cancels the previous toast first.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(Utils.getApp(), text, duration);
                TextView view = new TextView(Utils.getApp());
                view.setText(text);
                if (sMsgColor != null) view.setTextColor(sMsgColor);
                if (sBgColor != null) view.setBackgroundColor(sBgColor);
                if (sMsgTextSize > 0) view.setTextSize(sMsgTextSize);
                toast.setView(view);
                if (sGravity != -1) toast.setGravity(sGravity, sXOffset, sYOffset);
                toast.show();
            }
        });
    }
}
