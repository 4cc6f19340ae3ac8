/*
 * Keeps one lazily created controller for call interception; it only records that the system is
 * ready and refuses to be enabled while no listener is registered.
 */
package com.mediatek.mom;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;

class CallInterceptionController extends ControllerBase {
    private HashSet<String> disabledPackages = new HashSet<String>();
    private boolean ready = false;

    private static ControllerBase instance = null;

    private CallInterceptionController() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new CallInterceptionController();
            System.out.printf("Create MobileManagerController: CallInterceptionController");
        }
        return instance;
    }

    @Override
    public void systemReady(Context context) {
        ready = true;
    }

    @Override
    public void enableController(boolean enable) {
        super.enableController(enable);
        Log.d("MoMS.CallInterceptionController", "enableController() enable: " + enable);
        // The check runs after super.enableController(enable), so the base call has already run
        // when the exception is thrown. Disabling never throws, even with no listener.
        if (null == this.getManagerApListener() && enable) {
            throw new IllegalArgumentException(
                    "Enable call interception controller without register listener!");
        }
    }

}
