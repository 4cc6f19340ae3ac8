/*
 * Wraps the platform activity manager and package manager services to list, inspect, install,
 * delete and force-stop applications for the current user. The single instance is created lazily.
 * Its constructor stores both services in static fields and then scans the installed non-system
 * packages, recording in pendingPackages each package whose PackageInfo was not yet available. The
 * static helpers read those shared fields, so the instance must exist before they are used, and
 * installPackage also needs the Context that systemReady supplies. Installation goes through a
 * PackageInstaller session, and its result arrives as a broadcast that a one-shot receiver
 * forwards to the caller's callback.
 */
package com.mediatek.mom;

import android.app.IActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.mediatek.common.mom.IPackageInstallCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

class PackageController extends ControllerBase {

    static boolean localLOGV = true;
    private static ControllerBase instance = null;

    private static IActivityManager activityManager = null;
    private static IPackageManager packageManager = null;
    private static Context mContext = null;

    /**
     * Set only after the startup scan finishes while the pendingPackages lock is held;
     * isPendingPackage reports false until then.
     */
    private static boolean initialized = false;
    /**
     * Holds the names of non-system packages whose PackageInfo was null during the startup scan.
     * The list also serves as the lock for its own reads and writes.
     */
    private static List<String> pendingPackages = new ArrayList<String>();

    /**
     * Functional method for local getting instance.
     *
     * @return the found single ControllerBase instance.
     */
    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new PackageController();
        }
        return instance;
    }

    /**
     * Order matters here: both services must be stored before initialize runs, because the scan
     * calls them.
     */
    private PackageController() {
        activityManager = getActivityManagerService();
        packageManager = getPackageManagerService();

        initialize();
    }

    @Override
    public void systemReady(Context context) {
        mContext = context;
    }

    private static void initialize() {
        synchronized (pendingPackages) {
            // The scan runs with addToCache true so that unready packages are recorded. Holding
            // the lock makes removePendingPackage wait until the list is complete.
            queryInstalledPackages(getCurrentUser(), true);
            initialized = true;
        }
    }

    /**
     * Functional method for getting in-service PackageInfos installed.
     *
     * @param userId the user Id of the package's name.
     * @return return the found List of PackageInfo, or to indicate no records.
     */
    public static List<PackageInfo> getInstalledPackages(int userId) {
        return queryInstalledPackages(userId, false);
    }

    /**
     * Returns PackageInfos with permissions for every installed application of the given user that
     * isSystemApp rejects. Packages whose info comes back null are dropped, and with addToCache
     * they are also queued as pending. A RemoteException partway through returns what was
     * collected so far, which may be an empty list.
     */
    private static List<PackageInfo> queryInstalledPackages(int userId, boolean addToCache) {
        Log.d("PackageController", "getInstalledPackages() at user(" + userId + ")");
        List<PackageInfo> syncPackages = new ArrayList<PackageInfo>();
        PackageInfo p = null;
        List<ApplicationInfo> installedApps = null;
        try {
            // The flags include uninstalled and disabled entries, so packages kept with data or
            // turned off are listed too.
            ParceledListSlice apps = packageManager.getInstalledApplications(
                                         PackageManager.GET_UNINSTALLED_PACKAGES
                                         | PackageManager.GET_DISABLED_COMPONENTS,
                                         userId);
            if (apps != null) {
                installedApps = apps.getList();
                if (installedApps != null) {
                    for (ApplicationInfo app : installedApps) {
                        if (addToCache) {
                            Log.d("PackageController", "Installed packageName: "
                                  + app.packageName + " appId: " + app.uid);
                        }

                        if (!isSystemApp(app)) {
                            p = packageManager.getPackageInfo(
                                    app.packageName,
                                    PackageManager.GET_PERMISSIONS,
                                    userId);
                            if (p != null) {
                                syncPackages.add(p);
                            } else if (addToCache) {
                                Log.w("PackageController", "Pending the un-ready package: "
                                      + app.packageName);
                                pendingPackages.add(app.packageName);
                            }
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e("PackageController", "getPackageInfo() failed!", e);
        }
        return syncPackages;
    }

    public static PackageInfo getPackageInfo(String appName) {
        PackageInfo p = null;
        // The query runs under this process's identity for the current foreground user, and
        // finally restores the caller's identity. It returns null if the call fails.
        final long token = Binder.clearCallingIdentity();
        try {
            p = packageManager.getPackageInfo(
                    appName,
                    PackageManager.GET_PERMISSIONS,
                    activityManager.getCurrentUser().id);
        } catch (RemoteException e) {
            Log.e("PackageController", "getPackageInfo() failed!", e);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        return p;
    }

    /**
     * Unlike getPackageInfo, this keeps the caller's binder identity. It returns null if the call
     * fails.
     */
    public static PackageInfo getPackageInfoByUser(int userId, String packageName) {
        PackageInfo p = null;
        try {
            p = packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_PERMISSIONS,
                    userId);
        } catch (RemoteException e) {
            Log.e("PackageController", "getPackageInfoByUser() failed! with userId: " + userId, e);
        }
        return p;
    }

    public static int getCurrentUser() {
        // USER_NULL is returned if the activity manager call fails, and callers then pass it on to
        // their queries.
        int userId = UserHandle.USER_NULL;
        try {
            userId = activityManager.getCurrentUser().id;
        } catch (RemoteException e) {
            Log.e("PackageController", "getCurrentUser() failed", e);
        }
        return userId;
    }

    public static boolean isPendingPackage(String packageName) {
        // Returns false until the startup scan has finished, even for a name that the scan will
        // mark as pending.
        if (pendingPackages != null && initialized) {
            synchronized (pendingPackages) {
                return pendingPackages.contains(packageName);
            }
        }
        return false;
    }

    public static void removePendingPackage(String packageName) {
        if (pendingPackages != null) {
            synchronized (pendingPackages) {
                pendingPackages.remove(packageName);
            }
        }
    }

    /**
     * Functional method for forcing stopping package with packageName.
     *
     * @param packageName is the package name to be force stopped.
     */
    public void forceStopPackage(String packageName) {
        Log.v("PackageController", "forceStopPackage: " + packageName);
        try {
            // The package is stopped only for the current foreground user. Failures are logged and
            // not reported to the caller.
            activityManager.forceStopPackage(packageName, activityManager.getCurrentUser().id);
        } catch (RemoteException e) {
            Log.e("PackageController", "forceStopPackage() failed", e);
        }
    }

    /**
     * Receives the single install result broadcast for one session. The status defaults to
     * STATUS_FAILURE when the extra is missing.
     */
    class PackageInstallObserver extends BroadcastReceiver {
        private final IPackageInstallCallback callback;

        PackageInstallObserver(IPackageInstallCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                            PackageInstaller.STATUS_FAILURE);
            Log.d("PackageController", "packageInstalled(" + name + ", " + status + ")");
            // The receiver unregisters itself before notifying, so each receiver handles at most
            // one result.
            context.unregisterReceiver(this);
            notifyInstalled(callback, name, status);
        }
    }

    /**
     * A null callback is allowed, and a callback that throws RemoteException is only logged.
     */
    private static void notifyInstalled(IPackageInstallCallback callback, String name, int status) {
        if (callback != null) {
            try {
                callback.packageInstalled(name, status);
            } catch (RemoteException e) {
                Log.e("PackageController", "packageInstalled() failed", e);
            }
        }
    }

    /**
     * Functional method for installing package specified by given URI.
     *
     * @param packageUri is the URI of the packages to be installed.
     * @param callback is the installation callback.
     */
    public void installPackage(android.net.Uri packageUri, IPackageInstallCallback callback) {
        Log.v("PackageController", "installPackage: " + packageUri);
        PackageInstaller installer = mContext.getPackageManager().getPackageInstaller();
        try {
            int sessionId = installer.createSession(new PackageInstaller.SessionParams(
                                                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            // The session id makes the action unique, so concurrent installs each reach their own
            // receiver.
            String action = "com.mediatek.mom.action.INSTALL_RESULT_" + sessionId;
            // The receiver is registered before the commit so that a receiver is in place when the
            // result broadcast arrives. RECEIVER_NOT_EXPORTED keeps out broadcasts from other
            // apps.
            mContext.registerReceiver(new PackageInstallObserver(callback), new IntentFilter(action),
                                      Context.RECEIVER_NOT_EXPORTED);
            PackageInstaller.Session session = installer.openSession(sessionId);
            // The whole APK is copied into the session under the name package.apk, with length -1
            // meaning unknown. Both streams are closed before the commit.
            try (InputStream in = mContext.getContentResolver().openInputStream(packageUri);
                 OutputStream out = session.openWrite("package.apk", 0, -1)) {
                in.transferTo(out);
            }
            Intent result = new Intent(action).setPackage(mContext.getPackageName());
            // Using sessionId as the request code keeps the PendingIntents of different sessions
            // distinct. FLAG_MUTABLE lets the installer add the status and package-name extras
            // that onReceive reads.
            session.commit(PendingIntent.getBroadcast(mContext, sessionId, result,
                                                      PendingIntent.FLAG_MUTABLE).getIntentSender());
            session.close();
        } catch (IOException e) {
            // Only an IOException turns into a callback, with a null name and STATUS_FAILURE.
            Log.e("PackageController", "installPackage() failed", e);
            notifyInstalled(callback, null, PackageInstaller.STATUS_FAILURE);
        }
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        @Override
        public void packageDeleted(String name, int status) {
            Log.d("PackageController", "packageDeleted(" + name + ", " + status + ")");
            return;
        }
    }

    /**
     * A shared observer, created on first use, whose result is only logged, so deletePackage
     * reports nothing back to its caller.
     */
    private static PackageDeleteObserver deleteObserver = null;

    /**
     * Functional method for delete package specified by given packageName.
     *
     * @param packageName is the package name to be deleted.
     */
    public void deletePackage(String packageName) {
        Log.v("PackageController", "deletePackage: " + packageName);
        if (deleteObserver == null) {
            deleteObserver = new PackageDeleteObserver();
        }

        try {
            // Asks for the highest version to be removed with DELETE_ALL_USERS, although the call
            // names the current user.
            packageManager.deletePackageAsUser(packageName, PackageManager.VERSION_CODE_HIGHEST,
                                               deleteObserver, getCurrentUser(),
                                               PackageManager.DELETE_ALL_USERS);
        } catch (RemoteException e) {
            Log.e("PackageController", "deletePackage() failed", e);
        }
    }

    @Override
    public void dump(PrintWriter pw, MobileManagerService.TypeFlags flags) {
        pw.println("PackageController:");
    }

    /**
     * Returns false when the package is unknown for that user or its info has no ApplicationInfo.
     */
    public static boolean isSystemAppForUser(int userId, String name) {
        PackageInfo p = getPackageInfoByUser(userId, name);
        if (p != null && p.applicationInfo != null) {
            return isSystemApp(p.applicationInfo);
        }

        Log.d("PackageController", "isSystemApp() return false with null packageName");
        return false;
    }

    /**
     * Judge if this application is added to system manually or started from
     * system.
     *
     * @param ai is the ApplicationInfo to be judged.
     * @return true if the application is installed to system.
     */
    public static boolean isSystemApp(ApplicationInfo ai) {
        // getAppId strips the user part of the uid. For example, uid 101000 gives app id 1000, the
        // system uid, so that app counts as a system app even when FLAG_SYSTEM is clear.
        final int appId = UserHandle.getAppId(ai.uid);
        return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
               || appId == Process.SYSTEM_UID;
    }

}
