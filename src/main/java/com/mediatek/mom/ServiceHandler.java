/*
 * Runs trigger timeouts on a Looper thread: message 1 carries a ListenerTriggerBase, message 0 is
 * accepted and ignored, and other values are logged.
 */
package com.mediatek.mom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/** Handler for mobile manager messages. */
class ServiceHandler extends Handler {

    /** Constructor. */
    public ServiceHandler(Looper looper) {
        super(looper);
    }

    /**
     * Handle listen-type timeout event given message.
     * @param message the given message
     */
    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
        case 0:
            break;

        case 1:
            {
                ListenerTriggerBase trig = (ListenerTriggerBase) message.obj;
                // The trigger is locked and checked with isCompleted so that a trigger that has
                // already finished is left alone. Otherwise it is marked as timed out, and threads
                // waiting on it are woken before its timeout hook runs. notifyAll requires this
                // lock to be held.
                synchronized (trig) {
                    if (!trig.isCompleted()) {
                        trig.timeouted();
                        trig.notifyAll();
                        Log.d("MobileManagerHandler", "onTriggerListenerTimeout()");
                        trig.onTriggerListenerTimeout();
                    }
                }
            }
            break;

            default:
                Log.w("MobileManagerHandler", "Unknown message: " + message.what);
                break;
        }

    }
}
