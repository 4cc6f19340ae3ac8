package com.mediatek.mom;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

/**
 * One call of a manager app's listener. ListenerDispatcher runs triggerListenerFunc() and, unless
 * the timeout (ServiceHandler message 1) came first, keeps its result; a timed-out trigger keeps
 * the default result.
 */
abstract class ListenerTriggerBase {

    final int mControllerId;
    final int mMessageId;
    final int mTimeout;
    private final IBinder mFunc;
    private final Bundle mParams;
    private final IBinder mCallback;
    private final int mCallingPid;
    /**
     * ListenerDispatcher.start overwrites this with the default result before the call.
     */
    int mResult = 0;
    /**
     * ListenerDispatcher reads and writes this under the trigger's lock.
     */
    private boolean mCompleted = false;

    public ListenerTriggerBase(int controllerId, int messageId, IBinder func, Bundle params,
            int timeout) {
        // No callback, so sendResultToCallback sends nothing.
        this(controllerId, messageId, func, params, timeout, null);
    }

    public ListenerTriggerBase(int controllerId, int messageId, IBinder func, Bundle params,
            int timeout, IBinder callback) {
        mControllerId = controllerId;
        mMessageId = messageId;
        mFunc = func;
        mParams = params;
        mTimeout = timeout;
        mCallback = callback;
        // Captured here, so the trigger must be built on the binder thread of the incoming call.
        // On any other thread this is the own process's pid.
        mCallingPid = Binder.getCallingPid();
    }

    public Bundle getParams() {
        return mParams;
    }

    public IBinder getFunc() {
        return mFunc;
    }

    public IBinder getCallback() {
        return mCallback;
    }

    /** The listener's result, or the default result when the listener timed out. */
    public int getResult() {
        return mResult;
    }

    public int getCallingPid() {
        return mCallingPid;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    /** Ends the trigger with the default result; a later listener result is dropped. */
    public void timeouted() {
        // mResult is left as it is, so the default result stays.
        mCompleted = true;
    }

    void complete(int result) {
        mResult = result;
        mCompleted = true;
    }

    /** Hands the result to the callback binder as the first transaction's only int. */
    void sendResultToCallback() {
        IBinder callback = getCallback();
        if (callback != null) {
            // The parcel is recycled in finally, even when transact throws.
            Parcel data = Parcel.obtain();
            try {
                data.writeInt(getResult());
                // The call is one-way, so there is no reply parcel and no wait for the receiver.
                callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null,
                        IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                Log.e("ListenerTriggerBase", "sending result to callback failed", e);
            } finally {
                data.recycle();
            }
        }
    }

    public abstract int triggerListenerFunc();

    public abstract void onTriggerListenerDone();

    public abstract void onTriggerListenerTimeout();
}
