/*
 * Keeps, per user, the set of packages barred from BOOT_COMPLETED and removes their receivers from
 * the list the activity manager hands to filterReceiver(). On a handler post, it broadcasts
 * BOOT_COMPLETED again to monitored packages for each given user. All reads and writes of the
 * per-user sets go through getDisabled() under the instance lock, keyed by the user id that
 * UserHandle derives from a uid. The monitored set is shared by all users and kept apart from the
 * disabled sets, so clearing settings leaves monitoring as it was.
 */
package com.mediatek.mom;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;

import com.mediatek.common.mom.ReceiverRecord;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps, per user, the packages whose receivers may not get BOOT_COMPLETED, drops their receivers
 * when the activity manager asks, and sends BOOT_COMPLETED again to the monitored packages once
 * packages become available.
 */
class BootReceiverController extends ControllerBase implements IPackageBasedController {
    private static final String TAG = "BootReceiverController";

    /**
     * One instance per process: the context and handler of the first getInstance() call are kept,
     * and those passed to later calls are ignored.
     */
    private static ControllerBase instance = null;

    private final Context mContext;
    private final Handler mHandler;
    // disabled packages, grouped by user
    private final SparseArray<Set<String>> disabledPackages = new SparseArray<Set<String>>();
    private final Set<String> monitoredPackages = new HashSet<String>();

    private BootReceiverController(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public static final ControllerBase getInstance(Context context, Handler handler) {
        if (instance == null) {
            instance = new BootReceiverController(context, handler);
            Log.d(TAG, "Create MobileManagerController: BootReceiverController");
        }
        return instance;
    }

    /**
     * Creates and stores an empty set on first use, so even a read through
     * getBootReceiverEnabledSetting() leaves an entry for that user, and dump() then prints it as
     * an empty set.
     */
    private synchronized Set<String> getDisabled(int userId) {
        Set<String> disabled = disabledPackages.get(userId);
        if (disabled == null) {
            disabled = new HashSet<String>();
            disabledPackages.put(userId, disabled);
        }
        return disabled;
    }

    /** The packages that have a BOOT_COMPLETED receiver, in the package manager's order. */
    private Set<String> queryBootReceiverPackages() {
        // A package with several BOOT_COMPLETED receivers appears once, and the linked set keeps
        // the order in which packages first appear.
        Set<String> packages = new LinkedHashSet<String>();
        for (ResolveInfo ri : mContext.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), 0)) {
            packages.add(ri.activityInfo.packageName);
        }
        return packages;
    }

    public List<ReceiverRecord> getBootReceiverList(int uid) {
        int userId = UserHandle.getUserId(uid);
        Set<String> packages = queryBootReceiverPackages();
        List<ReceiverRecord> records = new ArrayList<ReceiverRecord>();
        for (String pkgName : packages) {
            records.add(new ReceiverRecord(pkgName, getBootReceiverEnabledSetting(uid, pkgName)));
        }
        Log.d(TAG, "getBootReceiverList() " + records.size() + " packages at User(" + userId + ")");
        return records;
    }

    public synchronized void setBootReceiverEnabledSetting(int uid, String packageName,
            boolean enable) {
        // The uid only selects the user: uid 1010123 maps to user 10, so the setting is stored
        // under user 10 and applies to any uid of that user. Disabling twice, or enabling a
        // package not in the set, leaves the set unchanged.
        Set<String> disabled = getDisabled(UserHandle.getUserId(uid));
        if (enable) {
            disabled.remove(packageName);
        } else {
            disabled.add(packageName);
        }
    }

    public synchronized void setBootReceiverEnabledSettings(int uid, List<ReceiverRecord> records) {
        // A null list changes nothing; records are applied in order, so for a package listed twice
        // the last record wins.
        if (records != null) {
            for (ReceiverRecord record : records) {
                setBootReceiverEnabledSetting(uid, record.packageName, record.enable);
            }
        }
    }

    public synchronized boolean getBootReceiverEnabledSetting(int uid, String packageName) {
        return !getDisabled(UserHandle.getUserId(uid)).contains(packageName);
    }

    /** Drops, for BOOT_COMPLETED only, the receivers of packages disabled for their user. */
    public synchronized void filterReceiver(String action, List<ResolveInfo> receivers,
            int flags) {
        // Other actions and a null list pass through untouched; the list is edited in place
        // through its iterator, so the caller's own list loses the dropped receivers.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) || receivers == null) {
            return;
        }
        for (Iterator<ResolveInfo> it = receivers.iterator(); it.hasNext();) {
            ResolveInfo ri = it.next();
            // The user comes from the receiver's own app uid, so the same package can be dropped
            // in one user and kept in another.
            int uid = ri.activityInfo.applicationInfo.uid;
            if (!getBootReceiverEnabledSetting(uid, ri.activityInfo.packageName)) {
                Log.d(TAG, "filterReceiver() drops " + ri.activityInfo.name);
                it.remove();
            }
        }
    }

    public synchronized void startMonitor(String packageName) {
        monitoredPackages.add(packageName);
    }

    public synchronized void stopMonitor(String packageName) {
        monitoredPackages.remove(packageName);
    }

    /** Sends BOOT_COMPLETED again to each monitored package that is enabled for the user. */
    public void resendBootReceivers(final List<UserInfo> users) {
        if (users == null) {
            return;
        }
        // Runs on the handler's thread, so this method returns before any broadcast is sent, and
        // the users list is iterated then rather than copied now.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The package-manager query runs outside the lock; only the intersection needs it,
                // because monitoredPackages is changed under this same lock.
                Set<String> packages = queryBootReceiverPackages();
                synchronized (BootReceiverController.this) {
                    packages.retainAll(monitoredPackages);
                }
                for (UserInfo user : users) {
                    for (String pkgName : packages) {
                        // UserHandle.getUid(user.id, 0) builds a uid inside that user's range, so
                        // the lookup reaches the same user's disabled set.
                        if (getBootReceiverEnabledSetting(UserHandle.getUid(user.id, 0), pkgName)) {
                            Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
                            intent.setPackage(pkgName);
                            mContext.sendBroadcastAsUser(intent, UserHandle.of(user.id));
                        }
                    }
                }
            }
        });
    }

    @Override
    public synchronized boolean clearPackageSettings(String packageName) {
        // Removing the package from every user's set re-enables it everywhere; the result is true
        // even when the package was in no set.
        for (int i = 0; i < disabledPackages.size(); i++) {
            disabledPackages.valueAt(i).remove(packageName);
        }
        return true;
    }

    @Override
    public synchronized boolean clearAllSettings() {
        disabledPackages.clear();
        return true;
    }

    @Override
    public void onPackageStatusChange(int uid, String packageName, int status) {
        // status 1: removed
        if (status == 1) {
            // Only removal matters: it re-enables the package in the uid's user, and the other
            // statuses leave the setting alone.
            setBootReceiverEnabledSetting(uid, packageName, true);
        }
    }

    @Override
    public synchronized void onUserStatusChange(int userId, int status) {
        // status 1: removed
        if (status == 1) {
            disabledPackages.remove(userId);
        }
    }

    @Override
    public synchronized void dump(PrintWriter pw, MobileManagerService.TypeFlags flags) {
        // Type 4 selects this controller's section; users are printed in the sparse array's
        // ascending key order.
        if (flags.hasType(4)) {
            pw.println("BootReceiverController: packages that cannot receive BOOT_COMPLETED");
            for (int i = 0; i < disabledPackages.size(); i++) {
                pw.println("  User(" + disabledPackages.keyAt(i) + "): "
                        + disabledPackages.valueAt(i));
            }
        }
    }
}
