/*
 * Process-wide holder of notification models in two bounded queues of 200 and 1000 entries, plus
 * an unbounded pending list and a Handler bound to the main thread's looper. The first Context
 * given to getInstance sets the holder.
 */
package org.solveto.lib.spam.manager.queue;

import android.content.Context;
import android.os.Handler;

import com.google.common.collect.EvictingQueue;

import java.util.ArrayList;
import java.util.List;

import org.solveto.lib.spam.model.NotifModel;

public class NotifQueue  {
    private static NotifQueue instance;

    public static int shortCapacity = 200;
    public static int longCapacity = 1000;

    /**
     * A Guava EvictingQueue drops its oldest element when an add would exceed capacity. The
     * capacities are read once when an instance is made, so later changes to the static values
     * reach only instances built afterwards.
     */
    protected EvictingQueue<NotifModel> shortQueue = EvictingQueue.create(shortCapacity);
    protected EvictingQueue<NotifModel> longQueue = EvictingQueue.create(longCapacity);
    protected List<NotifModel> pending = new ArrayList<>();

    protected Handler mainHandler;
    protected Context appContext;

    public static NotifQueue getInstance(Context c) {
        if (instance == null) {
            instance = new NotifQueue(c);
        }

        return instance;
    }

    public NotifQueue(Context context) {
        this.appContext = context.getApplicationContext();
        mainHandler = new Handler(context.getMainLooper());
    }
}
