/*
 * Stand-in for the platform's IAmsPlus interface, which no registry serves: the hooks that the
 * activity manager calls on its launch-time killer.
 */
package com.mediatek.common.amsplus;

public interface IAmsPlus {
    boolean isEnabled();

    int afterAdjAdjustment(IAmsPlusProcessRecord app, int oldAdj, int adj,
            IAmsPlusLaunchRecord topActivity);

    int onActivityPauseTimeout(IAmsPlusProcessRecord timeoutProcess,
            IAmsPlusLaunchRecord topActivity, boolean isTimeoutDispatch);

    int beforeScheduleLaunchActivity(IAmsPlusLaunchRecord r);
}
