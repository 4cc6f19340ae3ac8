/*
 * Gives the service tests one shared setup. Before each test it boots a new host and fetches the
 * "mobile" binder from ServiceManager, so no state carries over between tests. Its helpers build
 * PackageInfo objects whose requested permissions are all granted, install the two manager
 * identities, set the calling uid that Binder reports, and collect broadcasts sent by action from
 * the application's shadow.
 */
package com.mediatek.mom;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.ServiceManager;

import com.mediatek.common.mom.IMobileManagerService;

import host.SystemServer;

import org.junit.Before;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;

/** Boots the system server for each test and installs packages as the device would. */
abstract class HostTestBase {
    // identity 100: a third-party manager, signed with its registered signature
    static final String MANAGER = "com.tencent.qqpimsecure";
    /**
     * The uid under which the manager is installed, and the one tests pass to callAs to act as it.
     */
    static final int MANAGER_UID = 10100;
    // identity 1000: a platform manager, running as the system uid
    static final String PLATFORM_MANAGER = "com.mediatek.mom.test.app.mgremu";
    static final int SYSTEM_UID = 1000;

    SystemServer host;
    IMobileManagerService mobile;

    @Before
    public void bootSystemServer() throws Exception {
        host = SystemServer.boot();
        // The stub wraps the binder found under "mobile", so every test call goes through the
        // service's binder entry points and their caller checks.
        mobile = IMobileManagerService.Stub.asInterface(ServiceManager.getService("mobile"));
    }

    /**
     * Each permission name is recorded as requested and granted, with one flag per name; with no
     * names, both arrays are empty.
     */
    static PackageInfo packageInfo(String name, int uid, Signature signature,
            String... grantedPermissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[] {signature};
        info.requestedPermissions = grantedPermissions;
        info.requestedPermissionsFlags = new int[grantedPermissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags,
                PackageInfo.REQUESTED_PERMISSION_GRANTED);
        return info;
    }

    /**
     * Uses the signature that ControlAppRegistry holds for identity 100, so a package installed
     * with it passes the manager's signature check.
     */
    static Signature registeredSignature() {
        return ControlAppRegistry.findIdentity(100).getSignature();
    }

    void installManager() throws Exception {
        host.installPackage(packageInfo(MANAGER, MANAGER_UID, registeredSignature()));
    }

    void installPlatformManager() throws Exception {
        host.installPackage(packageInfo(PLATFORM_MANAGER, SYSTEM_UID, new Signature("0102")));
    }

    /**
     * Every later service call sees uid as its Binder calling uid until callAs is called again.
     */
    static void callAs(int uid) {
        ShadowBinder.setCallingUid(uid);
    }

    /** The broadcasts that the services sent with the action, oldest first. */
    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : org.robolectric.Shadows.shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
