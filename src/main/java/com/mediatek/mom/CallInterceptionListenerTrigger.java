/*
 * Sends an incoming-call check to a remote listener through ICallInterceptionListener and turns
 * the listener's boolean answer into a status code. The call details travel in the Bundle held by
 * the base class, and the whole Bundle goes to the listener. Both the timeout hook and the done
 * hook end in sendResultToCallback, so the callback is told the same way whether the listener
 * answered or timed out.
 */
package com.mediatek.mom;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mediatek.common.mom.ICallInterceptionListener;

final class CallInterceptionListenerTrigger extends ListenerTriggerBase {
    /**
    * Constructor.
    */
    public CallInterceptionListenerTrigger(int controllerId, int msgId, IBinder func,
                                           Bundle params, int timeout) {
        super(controllerId, msgId, func, params, timeout);
    }

    /**
    * Constructor with a trigger to trigger item once the listener operation is done.
    */
    public CallInterceptionListenerTrigger(int controllerId, int msgId, IBinder func, Bundle params, int timeout,
                                           IBinder callback) {
        super(controllerId, msgId, func, params, timeout, callback);
    }

    /**
     * implement of triggerListenerFunc interface.
     */
    @Override
    public int triggerListenerFunc() {
        boolean isSuccess = false;
        // This starts at 0, so if the remote call throws RemoteException the method still returns
        // 0, the same as a passed check.
        int retval = 0;
        Bundle params = getParams();
        IBinder func = getFunc();

        Log.d("CallInterceptionListenerTrigger", "[triggerListenerFunc]"
                + params.getString("phoneNumber")
                + ", " + params.getInt("callType") + ", "
                + params.getInt("slotId"));

        ICallInterceptionListener cl = ICallInterceptionListener.Stub
                .asInterface(func);
        try {
            isSuccess = cl.onIncomingCallCheck(params);
            // A true answer maps to 0 and a false answer maps to -1.
            if (isSuccess) {
                retval = 0;
            } else {
                retval = -1;
            }
        } catch (RemoteException e) {
            Log.e("CallInterceptionListenerTrigger", "onNotificationBlocked() failed!", e);
        }
        Log.d("CallInterceptionListenerTrigger", "[MoMS << MoMA] onIncomingCallCheck() returned: " + retval);
        return retval;
    }

    /**
    * implement of onTriggerListenerTimeout interface.
    */
    @Override
    public void onTriggerListenerTimeout() {
        sendResultToCallback();
    }

    /*
    * implement of onTriggerListenerDone interface.
    */
    @Override
    public void onTriggerListenerDone() {
        sendResultToCallback();
    }

}
