/*
 * Stand-in for the platform's IRequestedPermissionCallback binder interface, which no registry
 * serves. Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRequestedPermissionCallback extends IInterface {
    void onPermissionCheckResult(String permission, int uid, int result) throws RemoteException;

    abstract class Stub extends Binder implements IRequestedPermissionCallback {
        private static final String DESCRIPTOR = IRequestedPermissionCallback.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRequestedPermissionCallback asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (IRequestedPermissionCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
