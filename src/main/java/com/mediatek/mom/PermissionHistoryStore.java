/*
 * Records, per user, package and permission, when a confirmation opened and when its status was
 * recorded, in uptime milliseconds. It also sums how much of a recent window the user spent
 * confirming. findOpen() treats an entry as open while its end time is 0.
 */
package com.mediatek.mom;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the time spent on each user confirmation of a permission: a confirmation starts open and
 * ends when its status is recorded.
 */
final class PermissionHistoryStore {

    private static PermissionHistoryStore sInstance = null;

    private final List<PermissionStatusHistory> mHistories =
        new ArrayList<PermissionStatusHistory>();

    private PermissionHistoryStore() {
    }

    public static synchronized PermissionHistoryStore getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionHistoryStore();
        }
        return sInstance;
    }

    public synchronized void startChecking(int userId, String packageName, String permission,
            int status) {
        // A second start for the same user, package and permission adds another entry rather than
        // reusing the open one.
        mHistories.add(new PermissionStatusHistory(userId, packageName, permission,
                SystemClock.uptimeMillis(), status));
    }

    public synchronized boolean isChecking(int userId, String packageName, String permission) {
        return findOpen(userId, packageName, permission) != null;
    }

    /** Ends the open confirmation of the permission, if there is one. */
    public synchronized void recordPermissionStatus(int userId, String packageName,
            String permission, int status) {
        PermissionStatusHistory history = findOpen(userId, packageName, permission);
        if (history != null) {
            history.setEndTime(SystemClock.uptimeMillis());
        }
    }

    /** The total confirmation time of the user that overlaps the last timeBound ms. */
    public synchronized long getConfirmTime(int userId, long timeBound) {
        long now = SystemClock.uptimeMillis();
        long from = now - timeBound;
        long total = 0;
        for (PermissionStatusHistory history : mHistories) {
            if (history.getUserId() == userId && history.overlap(from, now)) {
                // An open entry counts up to now. For example, now 50000 and timeBound 10000 give
                // from 40000; an entry from 35000 to 45000 adds 5000 and an open one from 48000
                // adds 2000, for a total of 7000.
                long end = history.getEndTime() == 0 ? now : history.getEndTime();
                total += end - Math.max(history.getStartTime(), from);
            }
        }
        return total;
    }

    private PermissionStatusHistory findOpen(int userId, String packageName, String permission) {
        // Returns the first open match in insertion order, which is the oldest, so
        // recordPermissionStatus() closes repeated confirmations in the order they started.
        for (PermissionStatusHistory history : mHistories) {
            if (history.getEndTime() == 0 && history.getUserId() == userId
                    && history.getPackageName().equals(packageName)
                    && history.getPermissionName().equals(permission)) {
                return history;
            }
        }
        return null;
    }
}
