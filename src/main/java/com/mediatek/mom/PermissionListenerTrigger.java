/*
 * Asks a remote permission listener binder to decide one permission check, and reports the outcome
 * to an optional caller callback. Both constructors hand the controller id, message id, listener
 * binder, parameter bundle and timeout, plus an optional callback binder, to ListenerTriggerBase,
 * and keep the shared PermissionHistoryStore. triggerListenerFunc unpacks the bundle, calls
 * onPermissionCheck, turns a refusal or a failed call into result -2, and stores a record status
 * of 1 or 2 in the history. When the trigger finishes or times out, triggerCallback sends
 * getResult() to the caller's IRequestedPermissionCallback if a callback binder was given; before
 * that, the timeout path stores any nonzero record status.
 */
package com.mediatek.mom;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.mediatek.common.mom.IPermissionListener;
import com.mediatek.common.mom.IRequestedPermissionCallback;
import com.mediatek.common.mom.PermissionRecord;

/**
 * A class to trigger Permision Listener
 */
final class PermissionListenerTrigger extends ListenerTriggerBase {
    private static final String TAG = "PermissionListenerTrigger";

    /**
     * Both constructors set this to the singleton store, which the listener path and the timeout
     * path write statuses into.
     */
    private PermissionHistoryStore mHistory = null;

    /**
     * Constructor
     *
     * @param func The function to trigger
     * @param params The parameter to pass to trigger function
     */
    public PermissionListenerTrigger(int controllerId, int msgId,
        IBinder func, Bundle params, int timeout) {
        super(controllerId, msgId, func, params, timeout);

        /* get instance */
        mHistory = PermissionHistoryStore.getInstance();
    }

    /**
     * Constructor
     *
     * @param func The function to trigger
     * @param params The parameter to pass to trigger function
     * @param callback The callback function
     */
    public PermissionListenerTrigger(int controllerId, int msgId,
        IBinder func, Bundle params, int timeout, IBinder callback) {

        super(controllerId, msgId, func, params, timeout, callback);

        /* get instance */
        mHistory = PermissionHistoryStore.getInstance();
    }

    /**
     * Returns 0 when the listener approves or no listener binder is set, and -2 when the listener
     * returns false or the remote call throws. The bundle must hold a non-null permission record,
     * because every path reads its name, including the null-binder log.
     */
    @Override
    public int triggerListenerFunc() {
        int res = 0;
        Bundle bParams = null;
        IBinder func;
        boolean pass = true;

        /* Get parameters */
        bParams = getParams();
        func = getFunc();

        /* Get each parameter */
        String packageName = bParams.getString("param_package");
        PermissionRecord record = bParams
            .getParcelable("param_permission_record");
        int flag = bParams.getInt("param_flag");
        int uid = bParams.getInt("param_uid");
        Bundle extBundle = bParams.getBundle("param_data");
        int pid = getCallingPid();
        // UserHandle.getUserId divides the uid by the per-user range, so uid 1010123 gives user
        // 10; this user id goes to the history store along with the package and permission name.
        int userId = UserHandle.getUserId(bParams.getInt("param_uid"));

        /* Trigger */
        if (func == null) {
            PermissionController.debugLogWithPid(
                uid,
                pid,
                record.mPermissionName,
                "triggerListenerFunc MoMS >> MoMA FAILED due to null binder, return result: "
                    + PermissionController.mapResultToString(res));
            // With no listener binder, nothing is asked or recorded, and the initial 0 is
            // returned.
            return res;
        }

        String desc = "with pr: " + record.toString() + " flag: " + flag;
        PermissionController.debugLogWithPid(
            uid, pid, record.mPermissionName,
            "triggerListenerFunc MoMS >> MoMA " + desc);
        IPermissionListener listener = IPermissionListener.Stub.asInterface(func);
        try {
            pass = listener.onPermissionCheck(record, flag, uid, extBundle);
        } catch (RemoteException e) {
            Log.e(TAG, "onPermissionCheck() failed!", e);
            // A RemoteException counts as a refusal, so a dead listener yields -2 instead of 0.
            pass = false;
        }

        if (!pass) {
            res = -2;
        }

        // The status is read from the local record after the call. Only statuses 2 and 1 are
        // stored, and only status 2 also logs the result; any other status leaves the history
        // untouched.
        if (record.getStatus() == 2) {
            PermissionController.debugLogWithPid(uid, pid, record.mPermissionName,
                "triggerListenerFunc MoMS << MoMA with result: " + PermissionController.mapResultToString(res));

            mHistory.recordPermissionStatus(userId, packageName, record.mPermissionName, record.getStatus());
        } else if (record.getStatus() == 1) {
            PermissionController.debugLogWithPid(uid, pid, record.mPermissionName,
                "triggerListenerFunc MoMS << MoMA");
            mHistory.recordPermissionStatus(userId, packageName, record.mPermissionName, record.getStatus());
        }

        return res;
    }

    /**
     * The method will be called when trigger function finished
     */
    @Override
    public void onTriggerListenerDone() {
        // The value passed to the caller comes from getResult(), not from the return value of
        // triggerListenerFunc.
        triggerCallback();
    }

    /**
     * The method will be called when trigger function is timeout
     */
    @Override
    public void onTriggerListenerTimeout() {
        IBinder func;
        int pid = getCallingPid();
        Bundle extBundle = getParams();

        /* Get each parameter */
        int uid = extBundle.getInt("param_uid");
        int userId = UserHandle.getUserId(uid);
        PermissionRecord record = extBundle
            .getParcelable("param_permission_record");
        // Unlike the listener path, which stores only statuses 1 and 2, this stores every nonzero
        // status.
        if (record.getStatus() != 0) {
            String packageName = extBundle.getString("param_package");
            mHistory.recordPermissionStatus(userId, packageName, record.mPermissionName, record.getStatus());
        }

        func = getCallback();
        if (func != null) {
            PermissionController.debugLogWithPid(uid, pid, record.mPermissionName,
                "triggerListenerFunc MoMS >> MoMA is TIMEOUT");
            triggerCallback();
        } else {
            // With no callback binder, no one is notified; the default result is only logged.
            PermissionController.debugLogWithPid( uid, pid, record.mPermissionName,
                "triggerListenerFunc MoMS >> MoMA is TIMEOUT, default result: "
                    + PermissionController.mapResultToString(getResult()));
        }
    }

    /* Trigger callback function */
    private void triggerCallback() {
        IBinder func = getCallback();

        // With no callback binder, nothing is sent. A RemoteException while delivering the result
        // is logged and dropped, and the closing log line is written either way.
        if (func != null) {
            int pid = getCallingPid();
            Bundle extBundle = getParams();

            /* Get each parameter */
            PermissionRecord record = extBundle
                .getParcelable("param_permission_record");
            int uid = extBundle.getInt("param_uid");
            int result = getResult();

            /* Trigger function */
            try {
                PermissionController.debugLogWithPid(uid, pid, record.mPermissionName,
                    "triggerCallbackFunc MoMS >> Caller with result: " + PermissionController.mapResultToString(result));
                IRequestedPermissionCallback callback = IRequestedPermissionCallback.Stub
                    .asInterface(func);
                callback.onPermissionCheckResult(record.mPermissionName, uid, result);
            } catch (RemoteException e) {
                Log.e(TAG, "onPermissionCheckResult() failed!");
            }
            PermissionController.debugLogWithPid(uid, pid, record.mPermissionName,
                "triggerCallbackFunc MoMS << Caller");
        }
    }
}
