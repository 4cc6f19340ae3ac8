/*
 * Stand-in for the platform's IPerfService binder interface, which no registry serves. Stub is a
 * local Binder: asInterface returns the local object.
 */
package com.mediatek.common.perfservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IPerfService extends IInterface {
    void boostEnable(int scenario);

    void boostDisable(int scenario);

    void boostEnableTimeout(int scenario, int timeout);

    void notifyAppState(String packName, String className, int state);

    int userReg(int scn_core, int scn_freq);

    void userUnreg(int handle);

    void userEnable(int handle);

    void userEnableTimeout(int handle, int timeout);

    void userDisable(int handle);

    void userResetAll();

    void userDisableAll();

    abstract class Stub extends Binder implements IPerfService {
        private static final String DESCRIPTOR = IPerfService.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a local object comes back. For a remote binder, queryLocalInterface gives null
         * here, where AIDL-generated stubs wrap the binder in a proxy.
         */
        public static IPerfService asInterface(IBinder obj) {
            return obj == null ? null : (IPerfService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
