/*
 * Keeps per-user controller state: an enabled flag and a registered manager-app listener, both
 * keyed by the binder caller's user id, so each user has its own setting and listener.
 */
package com.mediatek.mom;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

public abstract class MultiUserControllerBase extends ControllerBase {

    private SparseBooleanArray enabledUsers = new SparseBooleanArray();
    private SparseArray<IBinder> listeners = new SparseArray<IBinder>();

    /**
     * When enabling, a monkey test reported by the activity manager forces the stored value to
     * false. If that query throws, the requested value is kept. Disabling skips the query.
     */
    @Override
    public void enableController(boolean enable) {
        int caller = UserHandle.getCallingUserId();

        if (enable == true) {
            boolean monkey = false;
            IActivityManager am = ActivityManagerNative.getDefault();
            try {
                if (am.isUserAMonkey()) {
                    monkey = true;
                    enable = false;
                }
            } catch (RemoteException e) {
                Log.e("MultiUserControllerBase", "isUserAMonkey() failed", e);
            }
            if (monkey) {
                Log.w("MultiUserControllerBase", "Contrller is disabled during monkey test");
            }
        }

        enabledUsers.put(caller, enable);
    }

    @Override
    public boolean isControllerEnabled() {
        int caller = UserHandle.getCallingUserId();

        // A user who never called enableController gets false, the SparseBooleanArray default.
        return enabledUsers.get(caller);
    }

    //listener register and trigger
    @Override
    public void registerManagerApListener(IBinder listener) {
        int caller = UserHandle.getCallingUserId();

        // A later registration from the same user replaces the earlier listener.
        listeners.put(caller, listener);

        Log.d("MultiUserControllerBase", "registerManagerApListener() listener: " + listener);
    }

    @Override
    public IBinder getManagerApListener() {
        int caller = UserHandle.getCallingUserId();

        // Returns null when the calling user has no listener; MobileManagerService then logs and
        // does not dispatch.
        return listeners.get(caller);
    }
}
