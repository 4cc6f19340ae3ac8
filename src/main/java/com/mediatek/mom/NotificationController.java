/*
 * Tracks which packages have notifications switched off, as an in-memory set of package names, and
 * cancels a package's notifications through the platform notification service. A package counts as
 * enabled unless its name is in the set. setNotificationCache replaces the whole set from a list
 * of records. Either a package status change of 1 or clearPackageSettings removes a name from the
 * set. systemReady throws unless it can obtain the notification service.
 */
package com.mediatek.mom;

import android.app.INotificationManager;
import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;
import android.util.Slog;

import com.mediatek.common.mom.NotificationCacheRecord;

import java.util.HashSet;
import java.util.List;

class NotificationController extends ControllerBase implements IPackageBasedController {
    private INotificationManager notificationManager;

    private HashSet<String> disabledPackages = new HashSet<String>();
    private boolean ready = false;

    private static ControllerBase instance = null;

    private NotificationController() {
    }

    /**
     * Looks up the notification service once and caches it. If the lookup yields null, nothing is
     * cached and the next call tries again.
     */
    private INotificationManager getService() {
        if (this.notificationManager != null) {
            return this.notificationManager;
        } else {
            this.notificationManager = INotificationManager.Stub
                    .asInterface(ServiceManager.getService("notification"));
            return this.notificationManager;
        }
    }

    private void clearDisabledPackages() {
        disabledPackages.clear();
    }

    /* -----------------------------------------------------------------
     * For external services calling.
     */
    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new NotificationController();
            System.out
                    .printf("Create MobileManagerController: NotificationController");
        }
        return instance;
    }

    @Override
    public boolean clearPackageSettings(String packageName) {
        // The package is re-enabled by removing its name from the set, and the method returns
        // false in every case.
        setNotificationEnabledSetting(packageName, true);
        return false;
    }

    @Override
    public boolean clearAllSettings() {
        // Every package becomes enabled again; the method returns false in every case.
        clearDisabledPackages();
        return false;
    }

    @Override
    public void systemReady(Context context) {
        // ready is set before the check, so it stays true even when the exception below is thrown.
        ready = true;

        if (getService() == null) {
            throw new RuntimeException("null INotificationManager");
        }
    }

    /* ----------------------------------------------------------
     * For external package calling.
     */
    public void cancelNotification(String pkgName) {
        // The service call runs under this process's identity instead of the caller's, and finally
        // restores the caller's identity even if the call fails.
        final long token = Binder.clearCallingIdentity();
        // Notifications are cancelled for the user this process runs as, not for the caller's
        // user.
        int userId = UserHandle.myUserId();
        try{
            INotificationManager inm = getService();
                Slog.v("MoMS.NotificationController","cancelNotification for " + pkgName);
            if (null != inm) {
                Slog.v("MoMS.NotificationController","cancelNotification in NMS");
                inm.cancelAllNotifications(pkgName,userId);
            }
        } catch (RemoteException e) {
            Log.e("NotificationController", "cancelNotification() faild!");
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }
    public void setNotificationEnabledSetting(String packageName, boolean enabled) {
        Slog.v("MoMS.NotificationController", (enabled?"en":"dis")
                              + "abling notifications for " + packageName);
        // Adding a name already in the set, or removing one that is absent, has no further effect.
        if (enabled) {
            disabledPackages.remove(packageName);
        } else {
            disabledPackages.add(packageName);
        }
    }
    public boolean getNotificationEnabledSetting(String packageName) {
        // A package that was never seen before counts as enabled.
        boolean enable = !disabledPackages.contains(packageName);
        Slog.v("MoMS.NotificationController", "notifications are " + (enable?"en":"dis")
                              + "abled for " + packageName);
        return enable;
    }
    public void setNotificationCache(List<NotificationCacheRecord> list) {
        // The set is emptied first, so packages missing from the list become enabled. A null list
        // leaves every package enabled.
        clearDisabledPackages();
        if (list != null) {
            for (NotificationCacheRecord record : list) {
                if (record != null) {
                    // Records are applied in list order, so the last record for a package wins.
                    // For example, false and then true for the same name leaves that package
                    // enabled.
                    setNotificationEnabledSetting(record.packageName,
                                                  record.enable);
                }
            }
        } else {
            Slog.v("MoMS.NotificationController", "setNotificationCache to null");
        }
    }

    /* ----------------------------------------------------------
     * For internal calling.
     */
    @Override
    public void onPackageStatusChange(int uid, String name, int status) {
        Log.d("MoMS.NotificationController", "onPackageStatusChange() packageName:"
            + name + " status: " + status);
        // Only status 1 is handled, and it re-enables notifications for that package.
        switch (status) {
            case 1:
                setNotificationEnabledSetting(name, true);
                break;
        }
    }

    @Override
    public void onUserStatusChange(int userId, int status) {
        /* Not implemented. */
    }

}
