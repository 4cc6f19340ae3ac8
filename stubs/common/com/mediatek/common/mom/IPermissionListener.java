/*
 * Stand-in for the platform's IPermissionListener binder interface, which no registry serves. Stub
 * is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPermissionListener extends IInterface {
    boolean onPermissionCheck(PermissionRecord record, int flag, int uid, Bundle data)
            throws RemoteException;

    abstract class Stub extends Binder implements IPermissionListener {
        private static final String DESCRIPTOR = IPermissionListener.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPermissionListener asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (IPermissionListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
