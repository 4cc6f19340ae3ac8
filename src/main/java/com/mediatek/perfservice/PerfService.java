/*
 * Binder-side implementation of IPerfService that forwards every boost, app-state and per-user
 * scenario call unchanged to the IPerfServiceManager given at construction and returns its results
 * as they are. The class keeps no state of its own besides that manager.
 */
package com.mediatek.perfservice;

import android.content.Context;

import com.mediatek.common.perfservice.IPerfService;
import com.mediatek.common.perfservice.IPerfServiceManager;
import com.mediatek.xlog.Xlog;

public class PerfService extends IPerfService.Stub {
    private static final String TAG = "PerfService";
    /**
     * Target of every public call. The constructor stores it without a null check, so it must be
     * non-null before the first call arrives.
     */
    private IPerfServiceManager perfServiceMgr;

    public PerfService(Context context, IPerfServiceManager perfMgr) {
        this.perfServiceMgr = perfMgr;
    }

    public void boostEnable(int scenario) {
        perfServiceMgr.boostEnable(scenario);
    }

    public void boostDisable(int scenario) {
        perfServiceMgr.boostDisable(scenario);
    }

    public void boostEnableTimeout(int scenario, int timeout) {
        perfServiceMgr.boostEnableTimeout(scenario, timeout);
    }

    public void notifyAppState(String packName, String className, int state) {
        perfServiceMgr.notifyAppState(packName, className, state);
    }

    /**
     * Returns the handle the manager assigns for these scn_core and scn_freq values; that handle
     * is what userUnreg, userEnable, userEnableTimeout and userDisable take.
     */
    public int userReg(int scn_core, int scn_freq) {
        return perfServiceMgr.userReg(scn_core, scn_freq);
    }

    public void userUnreg(int handle) {
        perfServiceMgr.userUnreg(handle);
    }

    public void userEnable(int handle) {
        perfServiceMgr.userEnable(handle);
    }

    public void userEnableTimeout(int handle, int timeout) {
        perfServiceMgr.userEnableTimeout(handle, timeout);
    }

    public void userDisable(int handle) {
        perfServiceMgr.userDisable(handle);
    }

    public void userResetAll() {
        perfServiceMgr.userResetAll();
    }

    public void userDisableAll() {
        perfServiceMgr.userDisableAll();
    }

    private void log(String info) {
        Xlog.d(TAG, "[" + TAG + "] " + info + " ");
    }

    private void loge(String info) {
        Xlog.e(TAG, "[" + TAG + "] ERR: " + info + " ");
    }


}
