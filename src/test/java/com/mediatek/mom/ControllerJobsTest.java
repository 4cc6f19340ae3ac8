/*
 * Drives the per-package controllers of the mobile manager service end to end through the booted
 * host: boot-receiver filtering and resending, notification cancelling and blocking, firewall
 * rules, package stop, delete and install, and call and SMS interception. Each test installs the
 * manager and two ordinary apps that share a signature. It then switches the binder calling uid
 * with callAs to act as the manager, the system or a plain app. It checks both the service's
 * answers and the side effects recorded by the host's fake services. In these tests the manager
 * sets policy, the system uid reads or applies it, and an app uid is refused.
 */
package com.mediatek.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Telephony;

import com.mediatek.common.mom.ICallInterceptionListener;
import com.mediatek.common.mom.IMessageInterceptListener;
import com.mediatek.common.mom.INotificationListener;
import com.mediatek.common.mom.IPackageInstallCallback;
import com.mediatek.common.mom.NotificationCacheRecord;
import com.mediatek.common.mom.ReceiverRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControllerJobsTest extends HostTestBase {
    static final String APP = "com.example.app";
    static final int APP_UID = 10200;

    /**
     * Installs the manager and two apps under distinct uids, then registers a BOOT_COMPLETED
     * receiver for each app with the shadow package manager so that queryBroadcastReceivers finds
     * both. The manager gets no receiver, so only the two apps show up in boot-receiver lists.
     */
    void installApps() throws Exception {
        installManager();
        host.installPackage(packageInfo(APP, APP_UID, new Signature("0a0b")));
        host.installPackage(packageInfo("com.example.other", 10201, new Signature("0a0b")));
        PackageManager pm = host.app.getPackageManager();
        for (String pkg : new String[] {APP, "com.example.other"}) {
            ComponentName boot = new ComponentName(pkg, pkg + ".BootReceiver");
            shadowOf(pm).addReceiverIfNotPresent(boot);
            shadowOf(pm).addIntentFilterForReceiver(boot,
                    new IntentFilter(Intent.ACTION_BOOT_COMPLETED));
        }
    }

    /**
     * Queries again on each call so every filterReceiver call gets its own list; the tests read
     * that same list afterwards, because the service filters it in place.
     */
    List<ResolveInfo> bootReceivers() {
        return host.app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
    }

    /**
     * Keeps the receivers' order, so a filtered list can be compared directly with List.of.
     */
    static List<String> packagesOf(List<ResolveInfo> receivers) {
        List<String> packages = new ArrayList<String>();
        for (ResolveInfo ri : receivers) {
            packages.add(ri.activityInfo.packageName);
        }
        return packages;
    }

    @Test
    public void bootReceiversOfDisabledPackagesAreFilteredAndMonitoredOnesResent()
            throws Exception {
        installApps();
        callAs(MANAGER_UID);
        List<ReceiverRecord> list = mobile.getBootReceiverList();
        // Only the two apps registered a boot receiver, so the service lists two records, and the
        // first is enabled by default.
        assertEquals(2, list.size());
        assertTrue(list.get(0).enable);
        mobile.setBootReceiverEnabledSetting(APP, false);
        assertFalse(mobile.getBootReceiverEnabledSetting(APP));
        // The bulk setter applies each record in turn, so APP is enabled again despite the earlier
        // single disable.
        mobile.setBootReceiverEnabledSettings(List.of(new ReceiverRecord(APP, true),
                new ReceiverRecord("com.example.other", false)));
        assertTrue(mobile.getBootReceiverEnabledSetting(APP));
        assertFalse(mobile.getBootReceiverEnabledSetting("com.example.other"));

        callAs(SYSTEM_UID);
        List<ResolveInfo> boot = bootReceivers();
        // The disabled package's receiver is removed from the passed list itself, which leaves
        // only APP.
        mobile.filterReceiver(new Intent(Intent.ACTION_BOOT_COMPLETED), boot, 0);
        assertEquals(List.of(APP), packagesOf(boot));
        List<ResolveInfo> other = bootReceivers();
        // A different action is not filtered, so both receivers stay even though one package is
        // disabled.
        mobile.filterReceiver(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED), other, 0);
        assertEquals(2, other.size());

        // Both packages are monitored, but only APP is reported available, so exactly one
        // BOOT_COMPLETED is resent, and it is addressed to APP through its package field.
        mobile.startMonitorBootReceiver(APP);
        mobile.startMonitorBootReceiver("com.example.other");
        host.setPackagesAvailable(true, APP);
        List<String> resent = new ArrayList<String>();
        for (Intent intent : broadcasts(Intent.ACTION_BOOT_COMPLETED)) {
            resent.add(intent.getPackage());
        }
        assertEquals(List.of(APP), resent);
        // Once monitoring stops, making APP available again sends nothing new, and the count stays
        // at the one earlier broadcast.
        mobile.stopMonitorBootReceiver(APP);
        host.setPackagesAvailable(true, APP);
        assertEquals(1, broadcasts(Intent.ACTION_BOOT_COMPLETED).size());

        // Filtering is reserved to the system uid, so an app uid gets a SecurityException.
        callAs(APP_UID);
        try {
            mobile.filterReceiver(new Intent(Intent.ACTION_BOOT_COMPLETED), bootReceivers(), 0);
            fail("an app filtered receivers");
        } catch (SecurityException expected) {
        }

        // Removing a package drops its receiver from the package manager and its record from the
        // service's list.
        host.removePackage("com.example.other");
        assertEquals(List.of(APP), packagesOf(bootReceivers()));
        callAs(MANAGER_UID);
        list = mobile.getBootReceiverList();
        assertEquals(1, list.size());
        assertEquals(APP, list.get(0).packageName);
    }

    @Test
    public void notificationSettingsCancelAndBlockedReports() throws Exception {
        installApps();
        Notification notification = new Notification();
        // APP gets two notifications, ids 1 and 2, and the other package gets one, so cancelling
        // by package can be told apart from cancelling everything.
        host.notifications.enqueueNotificationWithTag(APP, APP, null, 1, notification, 0);
        host.notifications.enqueueNotificationWithTag(APP, APP, null, 2, notification, 0);
        host.notifications.enqueueNotificationWithTag("com.example.other", "com.example.other",
                null, 1, notification, 0);

        callAs(MANAGER_UID);
        mobile.cancelNotification(APP);
        assertEquals(0, host.notifications.countPosted(APP));
        assertEquals(1, host.notifications.countPosted("com.example.other"));

        // The manager writes the setting, but the read is made as the system uid.
        mobile.setNotificationEnabledSetting(APP, false);
        callAs(SYSTEM_UID);
        assertFalse(mobile.getNotificationEnabledSetting(APP));
        callAs(MANAGER_UID);
        // Setting the cache to one record for the other package also brings APP back to its
        // enabled default, so the cache replaces the settings as a whole.
        mobile.setNotificationCache(List.of(new NotificationCacheRecord("com.example.other",
                false)));
        callAs(SYSTEM_UID);
        assertTrue(mobile.getNotificationEnabledSetting(APP));
        assertFalse(mobile.getNotificationEnabledSetting("com.example.other"));

        final List<String> blocked = new ArrayList<String>();
        callAs(MANAGER_UID);
        // Slot 3 takes blocked-notification reports; this listener records each one as package:id.
        mobile.registerManagerApListener(3, new INotificationListener.Stub() {
            @Override
            public void onNotificationBlocked(String packageName, Bundle params) {
                blocked.add(packageName + ":" + params.getInt("notificationID"));
            }
        });
        Bundle params = new Bundle();
        params.putString("notificationPkg", "com.example.other");
        params.putInt("notificationID", 1);
        callAs(SYSTEM_UID);
        // Triggering as the system uid hands the params to the listener, which receives
        // notificationPkg as its package name and notificationID in the bundle; the call returns
        // 0.
        assertEquals(0, mobile.triggerManagerApListener(3, params, 0));
        assertEquals(List.of("com.example.other:1"), blocked);
    }

    @Test
    public void firewallRuleLandsInItsChainAndGoesWithThePackage() throws Exception {
        installApps();
        callAs(MANAGER_UID);
        // Rules are kept per chain and uid: chain 1 and then chain 0 each report rule 1 for the
        // app's uid once set.
        mobile.setFirewallPolicy(1, APP_UID, true);
        assertEquals(1, host.network.getRule(1, APP_UID));
        mobile.setFirewallPolicy(0, APP_UID, true);
        assertEquals(1, host.network.getRule(0, APP_UID));

        // Package removal is checked against chain 0, and clearAllSettings against chain 1.
        host.removePackage(APP);
        assertEquals(0, host.network.getRule(0, APP_UID));
        callAs(MANAGER_UID);
        mobile.clearAllSettings();
        assertEquals(0, host.network.getRule(1, APP_UID));
    }

    @Test
    public void packagesAreForceStoppedDeletedAndInstalledThroughTheHost() throws Exception {
        installApps();
        callAs(MANAGER_UID);
        mobile.forceStopPackage(APP);
        // The host records each force-stop as package@user, here for user 0.
        assertEquals(List.of(APP + "@0"), host.activity.forceStopped);

        // Deletion goes through the host, so afterwards the package manager throws
        // NameNotFoundException for APP.
        mobile.deletePackage(APP);
        PackageManager pm = host.app.getPackageManager();
        try {
            pm.getPackageInfo(APP, 0);
            fail("the package is still installed");
        } catch (PackageManager.NameNotFoundException expected) {
        }

        File file = File.createTempFile("package", ".apk");
        // The file's package= and uid= lines give the name and uid of the package the host
        // installs.
        Files.write(file.toPath(), "package=com.example.fresh\nuid=10250\n".getBytes());
        // Each install reports through the callback once host.idle has run the pending work, so
        // results are polled with a timeout; a capacity of two covers both installs.
        final BlockingQueue<String> installed = new ArrayBlockingQueue<String>(2);
        IPackageInstallCallback callback = new IPackageInstallCallback.Stub() {
            @Override
            public void packageInstalled(String packageName, int status) {
                installed.add(packageName + ":" + status);
            }
        };
        callAs(MANAGER_UID);
        mobile.installPackage(Uri.fromFile(file), callback);
        host.idle();
        assertEquals("com.example.fresh:" + PackageInstaller.STATUS_SUCCESS,
                installed.poll(5, TimeUnit.SECONDS));
        assertNotNull(pm.getPackageInfo("com.example.fresh", 0));

        // Without a package line the install fails with STATUS_FAILURE_INVALID, and the callback
        // receives a null package name.
        Files.write(file.toPath(), "uid=10251\n".getBytes());
        mobile.installPackage(Uri.fromFile(file), callback);
        host.idle();
        assertEquals("null:" + PackageInstaller.STATUS_FAILURE_INVALID,
                installed.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Builds an SMS_RECEIVED intent that carries one PDU in its "pdus" extra; the "format" extra
     * tells getMessagesFromIntent how to parse it.
     */
    static Intent smsIntent() {
        // an SMS-DELIVER PDU from +31641600986: "How are you?"
        String hex = "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";
        // Each byte takes two hex digits, so the array is half the string's length and an odd
        // final digit would be dropped.
        byte[] pdu = new byte[hex.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        return intent;
    }

    @Test
    public void callsAndMessagesAreAskedOfTheManagersInterceptionListeners() throws Exception {
        installApps();
        final List<String> asked = new ArrayList<String>();
        callAs(MANAGER_UID);
        // Interception is switched on by the manager; getInterceptionEnabledSetting then confirms
        // it from the system side.
        mobile.enableInterceptionController(true);
        // Slot 6 asks about incoming calls; this listener records the number and allows any number
        // that does not start with 900.
        mobile.registerManagerApListener(6, new ICallInterceptionListener.Stub() {
            @Override
            public boolean onIncomingCallCheck(Bundle params) {
                asked.add(params.getString("phoneNumber"));
                return !params.getString("phoneNumber").startsWith("900");
            }
        });
        // Slot 8 asks about new messages; this listener records the sender taken from the parsed
        // PDU and rejects every message.
        mobile.registerManagerApListener(8, new IMessageInterceptListener.Stub() {
            @Override
            public boolean onNewSMSCheck(Bundle params) {
                Intent intent = params.getParcelable("intent");
                String from = Telephony.Sms.Intents.getMessagesFromIntent(intent)[0]
                        .getOriginatingAddress();
                asked.add(from);
                return false;
            }
        });

        callAs(SYSTEM_UID);
        assertTrue(mobile.getInterceptionEnabledSetting());
        Bundle call = new Bundle();
        call.putString("phoneNumber", "5550100");
        call.putInt("callType", 1);
        call.putInt("slotId", 0);
        // A true answer comes back as 0 and a false one as -1, so 5550100 gives 0 and a 900 number
        // gives -1.
        assertEquals(0, mobile.triggerManagerApListener(6, call, 0));
        call.putString("phoneNumber", "9001234");
        assertEquals(-1, mobile.triggerManagerApListener(6, call, 0));
        Bundle sms = new Bundle();
        sms.putParcelable("intent", smsIntent());
        sms.putInt("simId", 0);
        // The message listener returns false, so the result is -1, and the asked list shows every
        // query in order.
        assertEquals(-1, mobile.triggerManagerApListener(8, sms, 0));
        assertEquals(List.of("5550100", "9001234", "+31641600986"), asked);

        final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(2);
        // The async form replies through a raw Binder, and the result is the first int in the
        // transaction's data parcel.
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                results.add(data.readInt());
                return true;
            }
        };
        // The call bundle still holds the 900 number, so -1 is delivered, just as the synchronous
        // call returned.
        mobile.triggerManagerApListenerAsync(6, call, 0, callback);
        assertEquals(-1, (int) results.poll(5, TimeUnit.SECONDS));
        mobile.triggerManagerApListenerAsync(8, sms, 0, callback);
        assertEquals(-1, (int) results.poll(5, TimeUnit.SECONDS));

        // Triggering listeners is reserved to the system uid, so an app uid gets a
        // SecurityException.
        callAs(APP_UID);
        try {
            mobile.triggerManagerApListener(6, call, 0);
            fail("an app triggered the listener");
        } catch (SecurityException expected) {
        }
    }
}
