// Stand-in for an outside part (com.ibm.ws.util.ThreadPool): a named worker pool between a
// minimum and a maximum number of threads; the work is handed to a JDK ThreadPoolExecutor.
package com.ibm.ws.util;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    /**
     * Keeps min threads, grows to max. When all max threads are busy, execute waits for one to
     * become free instead of refusing the work.
     */
    public ThreadPool(final String name, int min, int max) {
        if (max < 1)
            max = 1;
        if (min > max)
            min = max;
        if (min < 0)
            min = 0;
        executor = new ThreadPoolExecutor(min, max, 60, TimeUnit.SECONDS, new SynchronousQueue(),
                new ThreadFactory() {
                    private int count;

                    public synchronized Thread newThread(Runnable r) {
                        Thread t = new Thread(r, name + " : " + (count++));
                        t.setDaemon(true);
                        return t;
                    }
                }, new RejectedExecutionHandler() {
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                        if (e.isShutdown())
                            throw new RejectedExecutionException("thread pool is shut down");
                        try {
                            // the queue hands r to the next thread that becomes free
                            e.getQueue().put(r);
                        } catch (InterruptedException ie) {
                            throw new RejectedExecutionException(ie);
                        }
                    }
                });
    }

    public void execute(Runnable work) {
        executor.execute(work);
    }

    public void shutdown() {
        executor.shutdown();
    }
}
