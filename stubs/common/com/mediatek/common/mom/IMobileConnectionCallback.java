/*
 * Stand-in for the platform's IMobileConnectionCallback binder interface, which no registry
 * serves. Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMobileConnectionCallback extends IInterface {
    void onConnectionEnded() throws RemoteException;

    void onConnectionResume() throws RemoteException;

    abstract class Stub extends Binder implements IMobileConnectionCallback {
        private static final String DESCRIPTOR = IMobileConnectionCallback.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMobileConnectionCallback asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (IMobileConnectionCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
