/*
 * Delivers a blocked-notification event to a listener binder. It reads the package name from the
 * notificationPkg entry of the stored params, calls onNotificationBlocked on the
 * INotificationListener proxy and logs the outcome.
 */
package com.mediatek.mom;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.mediatek.common.mom.INotificationListener;

final class NotificationListenerTrigger extends ListenerTriggerBase {
    private static final String TAG = "NotificationListenerTrigger";

    public NotificationListenerTrigger(int controllerId, int msgId, IBinder listener,
            Bundle params, int timeout) {
        super(controllerId, msgId, listener, params, timeout);
    }

    public NotificationListenerTrigger(int controllerId, int msgId, IBinder listener,
            Bundle params, int timeout, IBinder callback) {
        super(controllerId, msgId, listener, params, timeout, callback);
    }

    /**
     * Returns 0 in every case, including when the remote call throws RemoteException, which is
     * only logged.
     */
    @Override
    public int triggerListenerFunc() {
        int result = 0;
        Bundle params = getParams();
        IBinder listener = getFunc();

        String packageName = params.getString("notificationPkg");
        Log.d(TAG, "triggerListenerFunc() packageName: " + packageName + "id : "
                + params.getInt("notificationID"));

        Log.d(TAG, "[MoMS >> MoMA] onNotificationBlocked()");
        // asInterface wraps the raw binder held by the base class; the whole params Bundle is
        // passed along with the package name.
        INotificationListener proxy = INotificationListener.Stub
                .asInterface(listener);
        try {
            proxy.onNotificationBlocked(packageName, params);
        } catch (RemoteException e) {
            Log.e(TAG, "onNotificationBlocked() failed!", e);
        }
        Log.d(TAG, "[MoMS << MoMA] onNotificationBlocked() returned: " + result);
        return result;
    }

    /**
     * No follow-up is needed when the trigger completes or times out, so both hooks are empty.
     */
    @Override
    public void onTriggerListenerDone() {
    }

    @Override
    public void onTriggerListenerTimeout() {
    }
}
