/*
 * Process-wide registry that maps a tag to the OkHttp calls started under it, so they can be
 * fetched or dropped as a group. Every map access is synchronized on the single instance.
 */
package com.talroro.raysdk.utils.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Keeps the running calls by tag, so that they can be found and cancelled later.
 */
public class OkHttpCallManager {

    private static OkHttpCallManager mInstance;
    private final Map<Object, List<Call>> calls = new HashMap<>();

    /**
     * Created lazily on the first call, with a second null check inside the class lock so that
     * racing first callers create one instance.
     */
    public static OkHttpCallManager getInstance() {
        if (mInstance == null) {
            synchronized (OkHttpCallManager.class) {
                if (mInstance == null) {
                    mInstance = new OkHttpCallManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The same tag used twice appends to one list; two calls under tag A give a list of two.
     */
    public synchronized void addCall(Object tag, Call call) {
        List<Call> list = calls.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            calls.put(tag, list);
        }
        list.add(call);
    }

    /**
     * Returns the stored list itself, or null for a tag never added.
     */
    public synchronized List<Call> getCall(Object tag) {
        return calls.get(tag);
    }

    /**
     * Only forgets the tag's list; nothing here cancels its calls.
     */
    public synchronized void removeCall(Object tag) {
        calls.remove(tag);
    }

    public synchronized void removeAll() {
        calls.clear();
    }
}
