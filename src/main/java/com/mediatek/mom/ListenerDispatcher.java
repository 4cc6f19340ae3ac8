/*
 * Runs one listener call for a controller on a pooled worker thread while a delayed handler
 * message marks its timeout, and keeps whichever finishes first. dispatch() blocks its caller
 * until the trigger completes; dispatchAsync() and dispatchWithTarget() return at once and leave
 * delivery to the trigger. The trigger object is both the lock shared by the worker and a waiting
 * caller and the object of its timeout message.
 */
package com.mediatek.mom;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls a manager app's listener on a worker thread through the trigger class of its controller
 * (0 permission, 3 notification, 6 call interception, 8 message interception). The timeout is
 * ServiceHandler's message 1; a timed-out call gives the default result.
 */
final class ListenerDispatcher {
    private static final String TAG = "ListenerDispatcher";
    private static final int MSG_TIMEOUT = 1;
    /**
     * In milliseconds, so a listener gets 20 seconds.
     */
    private static final int TIMEOUT = 20000;

    /**
     * Must be set through setHandler() before any dispatch, because start() posts the timeout on
     * it.
     */
    private static ServiceHandler sHandler = null;
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private ListenerDispatcher() {
    }

    public static void setHandler(ServiceHandler handler) {
        sHandler = handler;
    }

    /** Waits for the listener or its timeout and returns its result or the default. */
    public static int dispatch(int controllerId, IBinder listener, Bundle params,
            int defaultResult) {
        ListenerTriggerBase trigger = createTrigger(controllerId, listener, params, null);
        // An unknown controller id gets the default result, and no listener is called.
        if (trigger == null) {
            return defaultResult;
        }
        start(trigger, defaultResult);
        synchronized (trigger) {
            // Waits in a loop, so an early wakeup waits again. An interrupt ends the wait and
            // returns mResult, which is still the default unless the listener finished.
            while (!trigger.isCompleted()) {
                try {
                    trigger.wait();
                } catch (InterruptedException e) {
                    Log.w(TAG, "dispatch() interrupted", e);
                    break;
                }
            }
            return trigger.getResult();
        }
    }

    /** Returns at once; the result goes to the callback binder. */
    public static void dispatchAsync(int controllerId, IBinder listener, Bundle params,
            int defaultResult, IBinder callback) {
        dispatchWithTarget(controllerId, listener, params, defaultResult, callback);
    }

    public static void dispatchWithTarget(int controllerId, IBinder listener, Bundle params,
            int defaultResult, IBinder target) {
        ListenerTriggerBase trigger = createTrigger(controllerId, listener, params, target);
        // For an unknown id nothing is started, so the target never receives a result.
        if (trigger != null) {
            start(trigger, defaultResult);
        }
    }

    private static ListenerTriggerBase createTrigger(int controllerId, IBinder listener,
            Bundle params, IBinder target) {
        switch (controllerId) {
        case 0:
            return new PermissionListenerTrigger(controllerId, MSG_TIMEOUT, listener, params,
                    TIMEOUT, target);
        case 3:
            return new NotificationListenerTrigger(controllerId, MSG_TIMEOUT, listener, params,
                    TIMEOUT, target);
        case 6:
            return new CallInterceptionListenerTrigger(controllerId, MSG_TIMEOUT, listener,
                    params, TIMEOUT, target);
        case 8:
            return new MessageInterceptListenerTrigger(controllerId, MSG_TIMEOUT, listener,
                    params, TIMEOUT, target);
        default:
            Log.e(TAG, "No listener trigger for controller " + controllerId);
            return null;
        }
    }

    private static void start(final ListenerTriggerBase trigger, int defaultResult) {
        // The default is stored before the timeout is posted, so a trigger ended by its timeout
        // reports the default.
        trigger.mResult = defaultResult;
        // Using the trigger as the message object lets removeMessages() below cancel only this
        // trigger's timeout, not others with the same message id.
        sHandler.sendMessageDelayed(sHandler.obtainMessage(trigger.mMessageId, trigger),
                trigger.mTimeout);
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The listener call runs outside the lock because it may block on the binder until
                // the listener answers.
                int result = trigger.triggerListenerFunc();
                synchronized (trigger) {
                    // Completed here means the timeout already ended the trigger, so the late
                    // result is dropped and onTriggerListenerDone() is not called.
                    if (trigger.isCompleted()) {
                        Log.d(TAG, "Listener of controller " + trigger.mControllerId
                                + " answered after its timeout");
                        return;
                    }
                    sHandler.removeMessages(trigger.mMessageId, trigger);
                    trigger.complete(result);
                    trigger.notifyAll();
                    trigger.onTriggerListenerDone();
                }
            }
        });
    }
}
