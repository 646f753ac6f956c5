/*
 * Stand-in for utilcode's CloseUtils (com.blankj:utilcode 1.22.1, not served): closes each
 * resource, going on past one that fails.
 */
package com.blankj.utilcode.util;

import java.io.Closeable;
import java.io.IOException;

public final class CloseUtils {

    public static void closeIO(Closeable... closeables) {
        // A null array throws here, unlike utilcode, which returns.
        for (Closeable closeable : closeables) {
            if (closeable == null) continue;
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
