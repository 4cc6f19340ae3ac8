/*
 * Boots the host system server, installs the manager package with its registered signature, and
 * checks that a call made as the manager's uid reaches the "mobile" service and returns its
 * version name.
 */
package com.mediatek.mom;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootTest extends HostTestBase {

    @Test
    public void registeredManagerReachesTheBootedServiceThroughServiceManager() throws Exception {
        installManager();
        callAs(MANAGER_UID);
        assertEquals("MoMS.3.0.0", mobile.getVersionName());
    }
}
