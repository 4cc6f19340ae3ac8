/*
 * Plain stand-in for the device's performance controller, which PerfService hands its calls to:
 * it keeps the boosted scenarios, the registered user handles and which of them are enabled.
 * Timed boosts and handles end on the system clock.
 */
package host;

import android.os.SystemClock;

import com.mediatek.common.perfservice.IPerfServiceManager;

import java.util.HashMap;
import java.util.Map;

public class PerfServiceManagerStandIn implements IPerfServiceManager {
    private static final long FOREVER = Long.MAX_VALUE;

    // scenario or handle -> the uptime at which it ends
    private final Map<Integer, Long> boosts = new HashMap<Integer, Long>();
    private final Map<Integer, int[]> handles = new HashMap<Integer, int[]>();
    private final Map<Integer, Long> enabledHandles = new HashMap<Integer, Long>();
    private int nextHandle = 1;
    public String lastAppState;

    private static boolean active(Map<Integer, Long> ends, int key) {
        Long end = ends.get(key);
        return end != null && SystemClock.uptimeMillis() < end;
    }

    public synchronized boolean isBoosted(int scenario) {
        return active(boosts, scenario);
    }

    public synchronized boolean isRegistered(int handle) {
        return handles.containsKey(handle);
    }

    public synchronized boolean isEnabled(int handle) {
        return active(enabledHandles, handle);
    }

    @Override
    public synchronized void boostEnable(int scenario) {
        boosts.put(scenario, FOREVER);
    }

    @Override
    public synchronized void boostDisable(int scenario) {
        boosts.remove(scenario);
    }

    @Override
    public synchronized void boostEnableTimeout(int scenario, int timeout) {
        boosts.put(scenario, SystemClock.uptimeMillis() + timeout);
    }

    @Override
    public synchronized void notifyAppState(String packName, String className, int state) {
        lastAppState = packName + "/" + className + ":" + state;
    }

    @Override
    public synchronized int userReg(int scn_core, int scn_freq) {
        int handle = nextHandle++;
        handles.put(handle, new int[] {scn_core, scn_freq});
        return handle;
    }

    @Override
    public synchronized void userUnreg(int handle) {
        handles.remove(handle);
        enabledHandles.remove(handle);
    }

    @Override
    public synchronized void userEnable(int handle) {
        if (handles.containsKey(handle)) {
            enabledHandles.put(handle, FOREVER);
        }
    }

    @Override
    public synchronized void userEnableTimeout(int handle, int timeout) {
        if (handles.containsKey(handle)) {
            enabledHandles.put(handle, SystemClock.uptimeMillis() + timeout);
        }
    }

    @Override
    public synchronized void userDisable(int handle) {
        enabledHandles.remove(handle);
    }

    @Override
    public synchronized void userResetAll() {
        handles.clear();
        enabledHandles.clear();
    }

    @Override
    public synchronized void userDisableAll() {
        enabledHandles.clear();
    }
}
