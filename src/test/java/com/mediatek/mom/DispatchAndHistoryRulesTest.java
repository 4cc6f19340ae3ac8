/*
 * Tests two service helpers directly, without the binder interface. PermissionHistoryStore is
 * checked for how it times permission confirmations, and PermissionStatusHistory for its equality.
 * ListenerDispatcher is checked for how it handles an answer that comes after its time bound and a
 * controller number it does not serve. SystemClock.sleep moves Robolectric's simulated clock, so
 * the timing checks do not wait in real time.
 */
package com.mediatek.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;

import com.mediatek.common.mom.ICallInterceptionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchAndHistoryRulesTest extends HostTestBase {

    @Test
    public void confirmTimeCountsOnlyTheUsersTimeInsideTheBound() {
        PermissionHistoryStore store = PermissionHistoryStore.getInstance();
        // The first argument keys each confirmation: confirmation 0 opens and is closed by a
        // status after 4000 ms, and then confirmation 1 opens and stays open for 2000 ms.
        store.startChecking(0, "p", "perm", 2);
        SystemClock.sleep(4000);
        store.recordPermissionStatus(0, "p", "perm", 2);
        store.startChecking(1, "p", "perm", 2);
        SystemClock.sleep(2000);
        // a status without an open confirmation ends nothing
        store.recordPermissionStatus(0, "p", "other", 1);
        assertTrue(store.isChecking(1, "p", "perm"));
        assertFalse(store.isChecking(0, "p", "perm"));

        // The bound reaches back from now, and confirmation 0 ran from 6000 ms ago to 2000 ms ago:
        // a bound of 10000 covers all 4000 ms, a bound of 3000 covers 1000 ms, and a bound of 1000
        // covers none.
        assertEquals(4000, store.getConfirmTime(0, 10000));
        assertEquals(1000, store.getConfirmTime(0, 3000));
        assertEquals(0, store.getConfirmTime(0, 1000));
        // the open confirmation counts up to now, and fills a bound that starts inside it
        assertEquals(2000, store.getConfirmTime(1, 10000));
        assertEquals(1000, store.getConfirmTime(1, 1000));

        // histories equal but for their times are one in a hashed set
        Set<PermissionStatusHistory> histories = new HashSet<PermissionStatusHistory>();
        histories.add(new PermissionStatusHistory(0, "p", "perm", 100, 2));
        histories.add(new PermissionStatusHistory(0, "p", "perm", 900, 2));
        assertEquals(1, histories.size());
    }

    @Test
    public void aLateAnswerIsDroppedAndAnUnknownControllerGivesTheDefault() throws Exception {
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch answered = new CountDownLatch(1);
        // The listener blocks until gate is opened, so its answer can only come after the clock
        // has passed the dispatch bound.
        ICallInterceptionListener.Stub listener = new ICallInterceptionListener.Stub() {
            @Override
            public boolean onIncomingCallCheck(Bundle params) throws android.os.RemoteException {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    throw new android.os.RemoteException();
                }
                answered.countDown();
                return true;
            }
        };
        // delivered[0] counts callbacks and delivered[1] keeps the last int sent; both are
        // accessed under the array's lock because the test thread reads what the callback wrote.
        final int[] delivered = {0, 0};
        android.os.Binder callback = new android.os.Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                synchronized (delivered) {
                    delivered[0]++;
                    delivered[1] = data.readInt();
                }
                return true;
            }
        };
        ListenerDispatcher.dispatchAsync(6, listener, new Bundle(), 7, callback);
        // The clock moves 20000 ms and the host goes idle before the listener answers, so the
        // timeout delivers the default 7.
        SystemClock.sleep(20000);
        host.idle();
        gate.countDown();
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        // The short real sleep leaves time for a second delivery, and the count must still be 1,
        // so the late true answer is dropped.
        Thread.sleep(100);
        synchronized (delivered) {
            assertEquals(1, delivered[0]);
            assertEquals(7, delivered[1]);
        }
        // Controller 5 is not one this listener serves, so the synchronous dispatch returns the
        // default it was given.
        assertEquals(5, ListenerDispatcher.dispatch(5, listener, new Bundle(), 5));
    }
}
