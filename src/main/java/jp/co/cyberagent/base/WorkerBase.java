/*
 * Serializes incoming messages through one background handler thread, then runs each message's
 * work on a fixed-size pool of background-priority threads. postMessage queues a message on the
 * handler thread, MessageHandler passes it to dispatch, and dispatch submits a task that calls the
 * subclass's onMessage. With a pool size above one, onMessage calls can run concurrently and
 * finish out of order. shutdown stops both the pool and the handler thread.
 */
package jp.co.cyberagent.base;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class WorkerBase {
    private static final String logTag = WorkerBase.class.getSimpleName();

    private final PriorityThreadPool executor;
    private final WorkerThread thread;
    private final MessageHandler handler;

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so at most size threads run and
     * any extra tasks wait in the queue.
     */
    static class PriorityThreadPool extends ThreadPoolExecutor {
        private static class PriorityThreadFactory implements ThreadFactory {
            @Override
            public Thread newThread(Runnable r) {
                return new PriorityThread(r);
            }
        }

        private static class PriorityThread extends Thread {
            public PriorityThread(Runnable r) {
                super(r);
            }

            @Override
            public void run() {
                // The priority is set inside run, so it applies to the pool thread itself rather
                // than to the thread that created it.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                super.run();
            }
        }

        PriorityThreadPool(int size) {
            super(
                    size, size, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory());
        }
    }

    static class WorkerThread extends HandlerThread {
        WorkerThread(String name) {
            super(name, Process.THREAD_PRIORITY_BACKGROUND);
        }
    }

    static class MessageHandler extends Handler {
        private final WorkerBase owner;

        MessageHandler(Looper looper, WorkerBase owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            owner.dispatch(msg.what, msg.obj);
        }
    }

    protected WorkerBase(String workerName, int workerSize) {
        executor = new PriorityThreadPool(workerSize);
        thread = new WorkerThread(workerName);
        // The thread is started before getLooper is called, because getLooper waits until the
        // looper exists.
        thread.start();
        handler = new MessageHandler(thread.getLooper(), this);
    }

    abstract void onMessage(int what, Object obj);

    /**
     * Tasks already queued in the pool still run after shutdown, while messages still pending on
     * the handler thread are discarded by quit.
     */
    public void shutdown() {
        executor.shutdown();
        thread.quit();
    }

    //workerThread
    @SuppressWarnings("deprecation")
    protected void dispatch(final int what, final Object obj) {
        // Messages that arrive after shutdown are silently dropped instead of being rejected by
        // the executor, also when shutdown comes between the check and the submit.
        if (!isShutdown()) {
            try {
                submit(new Runnable() {
                    @Override
                    public void run() {
                        onMessage(what, obj);
                    }
                });
            } catch (RejectedExecutionException e) {
                // shut down meanwhile
            }
        }
    }

    protected void postMessage(int what, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, obj));
    }

    protected Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

    protected boolean isShutdown() {
        return executor.isShutdown();
    }
}
