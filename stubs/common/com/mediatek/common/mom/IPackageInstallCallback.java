/*
 * Stand-in for the platform's IPackageInstallCallback binder interface, which no registry serves.
 * Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallCallback extends IInterface {
    void packageInstalled(String packageName, int status) throws RemoteException;

    abstract class Stub extends Binder implements IPackageInstallCallback {
        private static final String DESCRIPTOR = IPackageInstallCallback.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPackageInstallCallback asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (IPackageInstallCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
