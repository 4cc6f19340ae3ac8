/*
 * Stand-in for the platform's IMessageInterceptListener binder interface, which no registry
 * serves. Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMessageInterceptListener extends IInterface {
    boolean onNewSMSCheck(Bundle params) throws RemoteException;

    abstract class Stub extends Binder implements IMessageInterceptListener {
        private static final String DESCRIPTOR = IMessageInterceptListener.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageInterceptListener asInterface(IBinder obj) {
            // A non-local binder gives null, unlike AIDL stubs' Proxy.
            return obj == null ? null : (IMessageInterceptListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
