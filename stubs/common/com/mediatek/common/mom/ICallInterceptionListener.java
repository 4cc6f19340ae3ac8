/*
 * Stand-in for the platform's ICallInterceptionListener binder interface, which no registry
 * serves. Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallInterceptionListener extends IInterface {
    boolean onIncomingCallCheck(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements ICallInterceptionListener {
        private static final String DESCRIPTOR = ICallInterceptionListener.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallInterceptionListener asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (ICallInterceptionListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
