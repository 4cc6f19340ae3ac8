/*
 * Drives the mobile manager service's permission controller through its binder interface. Each
 * test compares what a check returns, 0 to grant and -2 to deny, against the status the manager
 * set and the answer of the manager's listener. The helpers make settings under MANAGER_UID and
 * checks under SYSTEM_UID. Listener records each question it gets, and it can hold its answer on a
 * latch or delay it, so a test can make the manager never answer or take a measured time. Checks
 * that must wait on the listener run on another thread through FutureTask, and Result collects
 * what the async calls deliver.
 */
package com.mediatek.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.Signature;
import android.os.Bundle;
import android.os.SystemClock;

import com.mediatek.common.mom.IMobileConnectionCallback;
import com.mediatek.common.mom.IPermissionListener;
import com.mediatek.common.mom.IRequestedPermissionCallback;
import com.mediatek.common.mom.Permission;
import com.mediatek.common.mom.PermissionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest extends HostTestBase {
    static final String APP = "com.example.app";
    static final int APP_UID = 10200;
    static final String CAMERA = "android.permission.CAMERA";
    static final String READ_SMS = "android.permission.READ_SMS";

    /** The manager's listener: answers with pass, after the gate opens when one is set. */
    static class Listener extends IPermissionListener.Stub {
        /**
         * Each question is stored as "permission:status", for example
         * "android.permission.CAMERA:1" after CAMERA was set to 1. It is guarded by its own lock
         * because questions may arrive on a thread other than the test's.
         */
        final List<String> asked = new ArrayList<String>();
        volatile boolean pass = true;
        /**
         * Null answers at once. A latch left at 1 parks the caller until the test counts it down,
         * which is how the timeout tests keep the manager from answering.
         */
        volatile CountDownLatch gate;
        /**
         * Milliseconds of SystemClock spent before answering. It is 0 by default and 3000 in the
         * confirm-time test, so the service measures a known confirmation length.
         */
        volatile long confirmMillis;

        @Override
        public boolean onPermissionCheck(PermissionRecord record, int flag, int uid, Bundle data)
                throws android.os.RemoteException {
            synchronized (asked) {
                asked.add(record.mPermissionName + ":" + record.getStatus());
            }
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                // The interruption is turned into RemoteException, the only checked exception this
                // binder method may throw.
                throw new android.os.RemoteException();
            }
            SystemClock.sleep(confirmMillis);
            return pass;
        }
    }

    static class Result extends IRequestedPermissionCallback.Stub {
        /**
         * Capacity 4 is the most results one test delivers; add throws IllegalStateException on a
         * fifth instead of blocking.
         */
        final BlockingQueue<Integer> results = new ArrayBlockingQueue<Integer>(4);

        @Override
        public void onPermissionCheckResult(String permission, int uid, int result) {
            results.add(result);
        }

        int next() throws InterruptedException {
            // Waits up to 10 seconds. fail throws, so a missing result never reaches the unboxing
            // on return.
            Integer result = results.poll(10, TimeUnit.SECONDS);
            if (result == null) {
                fail("no result reached the callback");
            }
            return result;
        }
    }

    /**
     * JUnit builds a new instance for each test method, so each test starts with a Listener that
     * answers true at once.
     */
    Listener listener = new Listener();

    /** The manager attaches, registers its listener and enables the controller. */
    void attachManager() throws Exception {
        installManager();
        // Of these permissions, the tests treat only CAMERA and READ_SMS as controlled; a check of
        // VIBRATE grants without asking.
        host.installPackage(packageInfo(APP, APP_UID, new Signature("0a0b"), CAMERA, READ_SMS,
                "android.permission.VIBRATE"));
        callAs(MANAGER_UID);
        mobile.attach(new IMobileConnectionCallback.Stub() {
            @Override
            public void onConnectionEnded() {
            }

            @Override
            public void onConnectionResume() {
            }
        });
        // The order is required: registering before attach throws SecurityException, and enabling
        // before a listener is registered throws IllegalArgumentException, as
        // listenerNeedsAttachmentAndEnablingNeedsAListener checks.
        mobile.registerManagerApListener(0, listener);
        mobile.enablePermissionController(true);
    }

    /**
     * The tests below show what each status does. With 0, the default, a check grants without
     * asking. With 1 it tells the listener and still denies. With 2 it follows the listener's
     * answer.
     */
    void setStatus(String permission, int status) throws Exception {
        callAs(MANAGER_UID);
        mobile.setPermissionRecord(new PermissionRecord(APP, permission, status));
    }

    int check(String permission) throws Exception {
        callAs(SYSTEM_UID);
        return mobile.checkPermission(permission, APP_UID);
    }

    /**
     * The check runs on a new thread so the test thread stays free while the check waits on the
     * listener's gate; the FutureTask later gives the result or a timeout.
     */
    FutureTask<Integer> checkInBackground(String permission) {
        callAs(SYSTEM_UID);
        FutureTask<Integer> task = new FutureTask<Integer>(
                () -> mobile.checkPermission(permission, APP_UID));
        new Thread(task).start();
        return task;
    }

    void waitUntilAsked(int count) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 seconds, then asserts the exact count, so a
        // missing question and an extra one both fail.
        for (int i = 0; i < 1000 && listener.asked.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, listener.asked.size());
    }

    @Test
    public void cacheIsBuiltAtBootAndFollowsPackageAndUserChanges() throws Exception {
        // The package is installed before bootSystemServer, so the cache is built from it at boot.
        // Of CAMERA and VIBRATE, only CAMERA is listed.
        host.installPackage(packageInfo(APP, APP_UID, new Signature("0a0b"), CAMERA,
                "android.permission.VIBRATE"));
        bootSystemServer();
        installManager();
        callAs(MANAGER_UID);
        List<Permission> granted = mobile.getPackageGrantedPermissions(APP);
        assertEquals(1, granted.size());
        assertEquals(CAMERA, granted.get(0).mPermissionName);
        assertEquals("sub-permission.OPEN_CAMERA", granted.get(0).mSubPermissions.get(0).mPermissionName);
        assertEquals(CAMERA, mobile.getParentPermission("sub-permission.OPEN_CAMERA"));

        // Reinstalling with READ_SMS replaces APP's list instead of adding to it, and removing APP
        // gives null rather than an empty list.
        host.installPackage(packageInfo(APP, APP_UID, new Signature("0a0b"), READ_SMS));
        assertEquals(READ_SMS, mobile.getPackageGrantedPermissions(APP).get(0).mPermissionName);
        host.removePackage(APP);
        assertNull(mobile.getPackageGrantedPermissions(APP));
    }

    @Test
    public void settingsChangeWhatChecksReadAndUnknownPermissionsChangeNothing() throws Exception {
        attachManager();
        // With the listener denying too, any 0 seen below comes from a status that grants without
        // asking.
        listener.pass = false;
        setStatus(CAMERA, 1);
        setStatus("android.permission.UNKNOWN", 1);
        assertEquals(-2, check(CAMERA));
        assertEquals(0, check(READ_SMS));

        callAs(MANAGER_UID);
        // setPermissionRecords only adds READ_SMS's status. The setPermissionCache that follows
        // drops it again, so READ_SMS is back to 0 while CAMERA is 1 from the new list.
        mobile.setPermissionRecords(List.of(new PermissionRecord(APP, READ_SMS, 1)));
        assertEquals(-2, check(READ_SMS));
        // setPermissionCache resets the user's statuses first
        callAs(MANAGER_UID);
        mobile.setPermissionCache(List.of(new PermissionRecord(APP, CAMERA, 1)));
        assertEquals(0, check(READ_SMS));
        assertEquals(-2, check(CAMERA));
    }

    @Test
    public void listenerNeedsAttachmentAndEnablingNeedsAListener() throws Exception {
        installManager();
        callAs(MANAGER_UID);
        try {
            mobile.registerManagerApListener(0, listener);
            fail("an unattached manager registered a listener");
        } catch (SecurityException expected) {
        }
        mobile.attach(new ManagerJobsTest.Connection());
        try {
            mobile.enablePermissionController(true);
            fail("enabled without a listener");
        } catch (IllegalArgumentException expected) {
        }
        mobile.registerManagerApListener(0, listener);
        mobile.enablePermissionController(true);
    }

    @Test
    public void checkFollowsTheStatusAndTheManagersAnswer() throws Exception {
        attachManager();
        // Both checks grant at the default status without asking; the single entry at the next
        // assert confirms it.
        assertEquals(0, check(CAMERA));
        assertEquals(0, check("android.permission.VIBRATE"));

        setStatus(CAMERA, 1);
        // At status 1 the listener is asked and answers true, yet the check gives -2.
        assertEquals(-2, check(CAMERA));
        assertEquals(List.of(CAMERA + ":1"), listener.asked);

        setStatus(CAMERA, 2);
        assertEquals(0, check(CAMERA));
        listener.pass = false;
        assertEquals(-2, check(CAMERA));

        // system app ids and a disabled controller are granted without asking
        callAs(SYSTEM_UID);
        assertEquals(0, mobile.checkPermission(CAMERA, SYSTEM_UID));
        callAs(MANAGER_UID);
        mobile.enablePermissionController(false);
        assertEquals(0, check(CAMERA));
        // The three questions come from the checks under statuses 1, 2 and 2 above. The system-uid
        // check and the check with the controller off added none.
        assertEquals(3, listener.asked.size());
    }

    @Test
    public void aSecondRequestDuringConfirmationAndATimeoutAreDenied() throws Exception {
        attachManager();
        setStatus(CAMERA, 2);
        listener.gate = new CountDownLatch(1);
        FutureTask<Integer> first = checkInBackground(CAMERA);
        waitUntilAsked(1);
        // The second check returns -2 at once. Had it reached the listener, it would have blocked
        // on the same gate and never returned.
        assertEquals(-2, check(CAMERA));

        // the manager never answers: ServiceHandler's timeout gives the default
        SystemClock.sleep(20000);
        host.idle();
        assertEquals(-2, (int) first.get(10, TimeUnit.SECONDS));
        // Releases the listener thread still parked on the gate.
        listener.gate.countDown();
    }

    @Test
    public void asyncChecksDeliverTheSameResultsToTheCallback() throws Exception {
        attachManager();
        Result result = new Result();
        callAs(SYSTEM_UID);
        mobile.checkPermissionAsync(CAMERA, APP_UID, result);
        assertEquals(0, result.next());

        setStatus(CAMERA, 1);
        callAs(SYSTEM_UID);
        mobile.checkPermissionAsyncWithData(CAMERA, APP_UID, new Bundle(), result);
        assertEquals(-2, result.next());

        setStatus(CAMERA, 2);
        callAs(SYSTEM_UID);
        mobile.checkPermissionAsync(CAMERA, APP_UID, result);
        assertEquals(0, result.next());

        listener.gate = new CountDownLatch(1);
        callAs(SYSTEM_UID);
        mobile.checkPermissionAsync(CAMERA, APP_UID, result);
        // The first async check, at status 0, asked nothing. Statuses 1 and 2 each asked once, and
        // this gated check makes the third question.
        waitUntilAsked(3);
        SystemClock.sleep(20000);
        host.idle();
        assertEquals(-2, result.next());
        listener.gate.countDown();
    }

    @Test
    public void userConfirmTimeIsTheConfirmationTimeWithinTheBound() throws Exception {
        attachManager();
        setStatus(CAMERA, 2);
        listener.confirmMillis = 3000;
        assertEquals(0, check(CAMERA));
        SystemClock.sleep(1000);

        callAs(SYSTEM_UID);
        // The bound reaches back from now. The confirmation took 3000 ms and ended 1000 ms ago. A
        // 10000 ms bound covers all 3000 ms. A 2000 ms bound reaches back only 1000 ms before its
        // end, so 1000 counts. User 10 had no confirmation and gets 0.
        assertEquals(3000, mobile.getUserConfirmTime(0, 10000));
        assertEquals(1000, mobile.getUserConfirmTime(0, 2000));
        assertEquals(0, mobile.getUserConfirmTime(10, 10000));
    }
}
