/*
 * Starts each Runnable at once on a new normal-priority thread, named with the caller's name plus
 * a hex counter.
 */
package com.quanetia.android.app.ica.utils;

/**
 * 线程工厂，用于新建线程
 */
public final class ThreadFactory {
    private static int curThreadId = Integer.MAX_VALUE;
    private ThreadFactory() {}

    public static void startNewThread(String name, final Runnable runnable) {
        startNewThread(name, runnable, Thread.NORM_PRIORITY);
    }

    private static synchronized void startNewThread(String name, final Runnable runnable, final int priority) {
        Thread thread = new Thread(runnable);
        // The counter starts at Integer.MAX_VALUE and wraps on its first increment, so suffixes
        // run 80000000, 80000001 and so on; synchronized keeps them distinct.
        name = name + "-" + Integer.toHexString(++curThreadId);
        thread.setName(name);
        thread.setPriority(priority);
        thread.start();
    }
}
