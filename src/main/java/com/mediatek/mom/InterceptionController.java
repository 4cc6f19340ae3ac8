package com.mediatek.mom;

import android.util.Log;

/**
 * Message interception: the manager app's IMessageInterceptListener decides on each new SMS while
 * the controller is enabled.
 */
class InterceptionController extends ControllerBase {

    /**
     * There is only one instance. All of its behaviour comes from ControllerBase.
     */
    private static ControllerBase instance = null;

    private InterceptionController() {
    }

    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new InterceptionController();
            Log.d("InterceptionController", "Create MobileManagerController: InterceptionController");
        }
        return instance;
    }
}
