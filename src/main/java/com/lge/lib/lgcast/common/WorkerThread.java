/*
 * Runs posted work and messages on one named background HandlerThread. start creates the thread
 * and binds a Handler to its looper; start with a MessageHandler instead routes every sent message
 * to that callback on the worker thread. post, postDelayed and the send methods do nothing, or
 * return false, whenever no handler exists, that is before start or after either stop. stop drops
 * pending work at once, while stopSafely lets already-due messages run first.
 */
package com.lge.lib.lgcast.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class WorkerThread {
    private String name = null;
    private int priority = 0;
    private HandlerThread thread = null;
    private Handler handler  = null;

    /**
     * Called on the worker thread, once per message reaching the handler.
     */
    public interface MessageHandler {
        void handle(Message message);
    }

    public static WorkerThread create(String name) {
        WorkerThread instance = new WorkerThread(name);
        instance.start();

        return instance;
    }

    public static WorkerThread createWithListener(String name, MessageHandler messageHandler) {
        WorkerThread instance = new WorkerThread(name);
        instance.start(messageHandler);

        return instance;
    }

    public WorkerThread(String name) {
        this.name = name;
        this.priority = 0;
    }

    public void start() {
        this.thread = new HandlerThread(this.name, this.priority);
        this.thread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is bound to
        // the worker thread, not the caller's.
        this.handler = new Handler(this.thread.getLooper());
    }

    public void start(MessageHandler listener) {
        if (listener != null) {
            this.thread = new HandlerThread(this.name, this.priority);
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    listener.handle(msg);
                }
            };
        } else {
            // A null listener is rejected before any thread is created.
            throw new IllegalArgumentException();
        }
    }

    public void stop() {
        if (handler != null) {
            handler.getLooper().quit();
        }
        handler = null;

        if (thread != null) {
            thread.quit();
        }
        thread = null;
    }

    public void stopSafely() {
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
        handler = null;

        if (thread != null) {
            thread.quitSafely();
        }
        thread = null;
    }

    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delay) {
        if (handler != null) {
            handler.postDelayed(runnable, delay);
        }
    }

    /**
     * The message's what stays 0; the result is false when no handler exists or the queue refuses
     * the message, e.g. after its looper quit.
     */
    public boolean sendMessage(Object object) {
        Message message = Message.obtain();
        message.obj = object;

        boolean bret = false;
        if (handler != null) {
            bret = handler.sendMessage(message);
        }
        return bret;
    }

    public boolean sendWhatMessage(int what, Object object) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;

        boolean bret = false;
        if (handler != null) {
            bret = handler.sendMessage(message);
        }
        return bret;
    }

    public Handler getHandler(){
        return  handler;
    }
}
