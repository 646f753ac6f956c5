package com.talroro.raysdk.entity.bean;

import com.blankj.utilcode.util.ThreadUtils;

/**
 * A background task for ThreadUtils whose result comes back on the main thread.
 */
public abstract class ThreadTask<T> extends ThreadUtils.SimpleTask<T> {
}
