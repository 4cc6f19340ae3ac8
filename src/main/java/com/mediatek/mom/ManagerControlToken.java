/*
 * Records one manager app registration: its uid, the identity it attached with, whether it is the
 * enabled manager, and the remote callback used to tell it that its connection ended or may
 * resume. Both notify methods return true when no callback is set and false only when the remote
 * call throws RemoteException.
 */
package com.mediatek.mom;

import android.os.RemoteException;

import com.mediatek.common.mom.IMobileConnectionCallback;

class ManagerControlToken {

    private int mUid = 0;
    private int identity = 0;
    private IMobileConnectionCallback callback = null;
    private boolean mEnabled = false;

    /**
     * Kept private so every token is built with a uid, an identity and a callback.
     */
    @SuppressWarnings("unused")
    private ManagerControlToken() {
    }

    public ManagerControlToken(int uid, int identity,
            IMobileConnectionCallback callback) {
        mUid = uid;
        this.identity = identity;
        this.callback = callback;
        // Tokens start disabled; the owner enables them explicitly with setEnabled.
        mEnabled = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ManagerControlToken {")
                .append(mUid).append(", ")
                .append(identity).append(", ")
                .append(mEnabled).append(", ")
                .append(callback)
                .append("}");
        return sb.toString();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getUid() {
        return mUid;
    }
    
    public int getIdentity() {
        return identity;
    }

    /**
     * Replaces the callback when the same uid attaches again, keeping uid and identity unchanged.
     */
    public void setCallback(IMobileConnectionCallback callback) {
        this.callback = callback;
    }

    public boolean notifyConnectionEnded() {
        boolean success = true;
        if (null != callback) {
            try {
                callback.onConnectionEnded();
            } catch (RemoteException re) {
                success = false;
            }
        }
        return success;
    }

    public boolean notifyConnectionResume() {
        boolean success = true;
        if (null != callback) {
            try {
                callback.onConnectionResume();
            } catch (RemoteException re) {
                success = false;
            }
        }
        return success;
    }
}
