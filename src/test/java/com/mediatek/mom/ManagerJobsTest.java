/*
 * Checks the service's rules for manager apps. These cover which callers are licensed, how a
 * higher identity replaces an attached manager, and how detaching resumes that manager. They also
 * cover what clearing settings restores, which packages are reported, how package and user changes
 * are broadcast, and what dump prints. A caller is licensed only by an installed package whose
 * signature matches the registry, and the platform identity must also run as the system uid. Each
 * test boots a fresh host and switches between app, manager and system callers with callAs.
 */
package com.mediatek.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;

import com.mediatek.common.mom.IMobileConnectionCallback;
import com.mediatek.common.mom.PermissionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerJobsTest extends HostTestBase {

    /**
     * Lets lambdas that throw checked exceptions be passed to assertRefused.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only if the call throws SecurityException; a normal return fails the test, and any
     * other exception propagates.
     */
    static void assertRefused(Call call) throws Exception {
        try {
            call.run();
            fail("expected a SecurityException");
        } catch (SecurityException expected) {
        }
    }

    /**
     * Records connection callbacks in the order they arrive, so tests can check when a manager's
     * connection is ended and resumed.
     */
    static class Connection extends IMobileConnectionCallback.Stub {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onConnectionEnded() {
            events.add("ended");
        }

        @Override
        public void onConnectionResume() {
            events.add("resumed");
        }
    }

    @Test
    public void licensedCallsNeedARegisteredInstalledAndVerifiedManager() throws Exception {
        // An ordinary app is refused every licensed call, including attach.
        host.installPackage(packageInfo("com.example.app", 10200, new Signature("0a0b")));
        callAs(10200);
        assertRefused(() -> mobile.getVersionName());
        assertRefused(() -> mobile.clearAllSettings());
        assertRefused(() -> mobile.getInstalledPackages());
        assertRefused(() -> mobile.attach(new Connection()));

        // the manager's package name, signed with another signature
        host.installPackage(packageInfo(MANAGER, MANAGER_UID, new Signature("0a0b")));
        callAs(MANAGER_UID);
        assertRefused(() -> mobile.getVersionName());

        // a platform manager must run as the system uid
        host.installPackage(packageInfo(PLATFORM_MANAGER, 10300, new Signature("0a0b")));
        callAs(10300);
        assertRefused(() -> mobile.getVersionName());

        // The manager with its registered signature and the platform manager under the system uid
        // both pass, and each gets the version name.
        installManager();
        callAs(MANAGER_UID);
        assertEquals("MoMS.3.0.0", mobile.getVersionName());
        installPlatformManager();
        callAs(SYSTEM_UID);
        assertEquals("MoMS.3.0.0", mobile.getVersionName());
    }

    @Test
    public void anActivatedManagerStaysActiveHoweverOftenItIsAsked() {
        // Identity 1002 is taken straight from the registry; after activation it reports active on
        // each of eleven checks, and reset then returns false.
        ControlAppRegistry.ManagerIdentity identity = ControlAppRegistry.findIdentity(1002);
        identity.activate();
        for (int i = 0; i < 11; i++) {
            assertTrue(identity.isActive());
        }
        assertFalse(identity.reset());
    }

    @Test
    public void higherIdentityTakesOverAndDetachResumesTheOther() throws Exception {
        installManager();
        installPlatformManager();
        Connection manager = new Connection();
        Connection platform = new Connection();

        callAs(MANAGER_UID);
        // Detach is refused while this caller has nothing attached.
        assertRefused(() -> mobile.detach());
        assertTrue(mobile.attach(manager));
        callAs(SYSTEM_UID);
        // The system-uid manager outranks the manager at uid 10100, so its attach succeeds and
        // ends the first connection.
        assertTrue(mobile.attach(platform));
        assertEquals(List.of("ended"), manager.events);

        // the lower identity cannot take over again
        callAs(MANAGER_UID);
        assertFalse(mobile.attach(manager));
        // While outranked, the manager is refused controller calls as well as attach.
        assertRefused(() -> mobile.enablePermissionController(false));

        callAs(SYSTEM_UID);
        // Detaching the higher manager resumes the connection it replaced, and a second detach is
        // refused.
        mobile.detach();
        assertEquals(List.of("ended", "resumed"), manager.events);
        assertRefused(() -> mobile.detach());

        // attached 100, detached 100, attached 1000, detached 1000, all to user 0
        List<String> changes = new ArrayList<String>();
        for (Intent intent : broadcasts("mom.action.PERM_MGR_CHANGE")) {
            changes.add(intent.getIntExtra("mom.action.extra.status", -1) + ":"
                    + intent.getIntExtra("mom.action.extra.uid", -1));
        }
        assertEquals(List.of("0:10100", "1:10100", "0:1000", "1:1000"), changes);
    }

    @Test
    public void clearSettingsRestoresEveryPackageBasedControllersDefaults() throws Exception {
        installManager();
        host.installPackage(packageInfo("com.example.app", 10200, new Signature("0a0b")));
        callAs(MANAGER_UID);
        mobile.setNotificationEnabledSetting("com.example.app", false);
        mobile.setBootReceiverEnabledSetting("com.example.app", false);
        mobile.setFirewallPolicy(1, 10200, true);

        // Clearing one package restores its notification and boot-receiver defaults but leaves its
        // firewall rule in place, as the rule-1 check shows.
        mobile.clearPackageSettings("com.example.app");
        assertTrue(mobile.getBootReceiverEnabledSetting("com.example.app"));
        callAs(SYSTEM_UID);
        assertTrue(mobile.getNotificationEnabledSetting("com.example.app"));
        assertEquals(1, host.network.getRule(1, 10200));

        callAs(MANAGER_UID);
        mobile.setNotificationEnabledSetting("com.example.app", false);
        mobile.setBootReceiverEnabledSetting("com.example.app", false);
        // clearAllSettings goes further and also removes the firewall rule.
        mobile.clearAllSettings();
        assertTrue(mobile.getBootReceiverEnabledSetting("com.example.app"));
        assertEquals(0, host.network.getRule(1, 10200));
        callAs(SYSTEM_UID);
        assertTrue(mobile.getNotificationEnabledSetting("com.example.app"));
    }

    @Test
    public void installedPackagesAreTheUsersNonSystemPackagesWithPermissions() throws Exception {
        installManager();
        host.installPackage(packageInfo("com.example.app", 10200, new Signature("0a0b"),
                "android.permission.CAMERA"));
        PackageInfo system = packageInfo("com.example.system", 10201, new Signature("0a0b"));
        // FLAG_SYSTEM marks this package as a system package, so it must not appear in the result.
        system.applicationInfo.flags |= android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        host.installPackage(system);

        callAs(MANAGER_UID);
        List<String> names = new ArrayList<String>();
        for (PackageInfo info : mobile.getInstalledPackages()) {
            names.add(info.packageName);
            if (info.packageName.equals("com.example.app")) {
                // Requested permissions are returned along with each package's info.
                assertEquals("android.permission.CAMERA", info.requestedPermissions[0]);
            }
        }
        assertTrue(names.contains("com.example.app"));
        assertFalse(names.contains("com.example.system"));
    }

    @Test
    public void packageAndUserChangesReachTheControllersAndAreBroadcast() throws Exception {
        installManager();
        PackageInfo app = packageInfo("com.example.app", 10200, new Signature("0a0b"));
        host.installPackage(app);
        // Installing the same package a second time counts as a replacement and is broadcast with
        // status 2.
        host.installPackage(app);
        callAs(MANAGER_UID);
        mobile.setNotificationEnabledSetting("com.example.app", false);
        mobile.setFirewallPolicy(0, 10200, true);
        host.setPackagesAvailable(false, "com.example.app");
        host.setPackagesAvailable(true, "com.example.app");
        // Removal brings the app's notification setting back to its default and clears its chain-0
        // firewall rule.
        host.removePackage("com.example.app");

        callAs(SYSTEM_UID);
        assertTrue(mobile.getNotificationEnabledSetting("com.example.app"));
        assertEquals(0, host.network.getRule(0, 10200));
        List<Integer> statuses = new ArrayList<Integer>();
        for (Intent intent : broadcasts("mom.action.PACKAGE_CHANGE")) {
            statuses.add(intent.getIntExtra("mom.action.extra.status", -1));
        }
        // The second PACKAGE_CHANGE broadcast, for the app's first install, carries user 0.
        assertEquals(0, broadcasts("mom.action.PACKAGE_CHANGE").get(1)
                .getIntExtra("mom.action.extra.user", -1));
        // manager added, app added, replaced, unavailable, available, removed
        assertEquals(List.of(0, 0, 2, 4, 3, 1), statuses);

        // removing the manager ends its identity
        host.removePackage(MANAGER);
        callAs(MANAGER_UID);
        assertRefused(() -> mobile.getVersionName());

        // installed again, both are found again and the manager is licensed again
        installManager();
        host.installPackage(packageInfo("com.example.app", 10200, new Signature("0a0b"),
                "android.permission.CAMERA"));
        callAs(MANAGER_UID);
        assertEquals("MoMS.3.0.0", mobile.getVersionName());
        assertEquals("android.permission.CAMERA",
                mobile.getPackageGrantedPermissions("com.example.app").get(0).mPermissionName);
        assertTrue(mobile.getInstalledPackages().stream()
                .anyMatch(info -> info.packageName.equals("com.example.app")));

        // Adding, switching to and removing user 10 are broadcast with statuses 0, 2 and 1, in
        // that order.
        host.addUser(10, "guest");
        host.switchUser(10);
        host.removeUser(10);
        List<String> users = new ArrayList<String>();
        for (Intent intent : broadcasts("mom.action.USER_CHANGE")) {
            users.add(intent.getIntExtra("mom.action.extra.status", -1) + ":"
                    + intent.getIntExtra("mom.action.extra.user", -1));
        }
        assertEquals(List.of("0:10", "2:10", "1:10"), users);
    }

    /**
     * Calls dump on the service object directly with no file descriptor, and returns everything
     * written to the writer.
     */
    private String dump(String... args) {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        host.mobile.dump(null, pw, args);
        pw.flush();
        return out.toString();
    }

    @Test
    public void dumpShowsHelpAndTheRequestedControllersOnlyWithDumpPermission() throws Exception {
        installManager();
        callAs(MANAGER_UID);
        // The setting is made before the app is installed, so the receiver dump lists it under
        // user 0 while the package dump has no entry for it.
        mobile.setBootReceiverEnabledSetting("com.example.app", false);

        assertTrue(dump("-h").contains("receiver: list packages that cannot receive BOOT_COMPLETED"));
        String receivers = dump("receiver");
        assertTrue(receivers, receivers.contains("User(0): [com.example.app]"));
        assertTrue(dump("package").contains("PackageController:"));
        assertFalse(dump("package").contains("com.example.app"));

        host.installPackage(packageInfo("com.example.app", 10200, new Signature("0a0b"),
                "android.permission.CAMERA"));
        callAs(MANAGER_UID);
        mobile.attach(new Connection());
        // Permission status 1 shows as DENIED for the permission, while its sub-permission still
        // shows GRANTED in the dump.
        mobile.setPermissionRecord(
                new PermissionRecord("com.example.app", "android.permission.CAMERA", 1));
        String permissions = dump("permission");
        assertTrue(permissions, permissions.contains("    com.example.app\n"
                + "      android.permission.CAMERA: DENIED\n"
                + "        sub-permission.OPEN_CAMERA: GRANTED\n"));

        // Once the DUMP permission is denied, every dump starts with the denial message instead of
        // the controllers.
        shadowOf(host.app).denyPermissions(android.Manifest.permission.DUMP);
        assertTrue(dump("receiver").startsWith("Permission Denial: can't dump MobileManager"));
    }
}
