/*
 * Boots the system server and looks up the perfservice binder in ServiceManager. It then checks
 * that each call lands on the controller object that SystemServer.boot() handed to the service.
 */
package com.mediatek.perfservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ServiceManager;
import android.os.SystemClock;

import com.mediatek.common.perfservice.IPerfService;

import host.PerfServiceManagerStandIn;
import host.SystemServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfServiceTest {

    @Test
    public void callsReachThePerformanceControllerThatTheStartPassedIn() throws Exception {
        PerfServiceManagerStandIn controller = SystemServer.boot().perf;
        IPerfService perf = IPerfService.Stub.asInterface(ServiceManager.getService("perfservice"));

        perf.boostEnable(3);
        // Boost 4 lapses by itself after 1000 ms. The sleep below moves the clock that far, so
        // afterward 3 is off through boostDisable and 4 through its timeout.
        perf.boostEnableTimeout(4, 1000);
        assertTrue(controller.isBoosted(3) && controller.isBoosted(4));
        perf.boostDisable(3);
        SystemClock.sleep(1000);
        assertFalse(controller.isBoosted(3) || controller.isBoosted(4));

        int handle = perf.userReg(2, 1300000);
        perf.userEnable(handle);
        assertTrue(controller.isEnabled(handle));
        perf.userDisable(handle);
        assertFalse(controller.isEnabled(handle));
        perf.userEnableTimeout(handle, 500);
        // userDisableAll also ends the timed enable started just before; userResetAll below goes
        // further and drops the registration itself.
        perf.userDisableAll();
        assertFalse(controller.isEnabled(handle));
        perf.notifyAppState("com.example.app", "com.example.app.Main", 1);
        assertEquals("com.example.app/com.example.app.Main:1", controller.lastAppState);

        perf.userResetAll();
        assertFalse(controller.isRegistered(handle));
    }
}
