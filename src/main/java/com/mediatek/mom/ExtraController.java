package com.mediatek.mom;

import android.util.Log;

/** The extra controller: a listener slot and enabled state for the manager app. */
class ExtraController extends ControllerBase {

    /**
     * There is only one instance. All of its behaviour comes from ControllerBase.
     */
    private static ControllerBase instance = null;

    private ExtraController() {
    }

    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new ExtraController();
            Log.d("ExtraController", "Create MobileManagerController: ExtraController");
        }
        return instance;
    }
}
