/*
 * Keeps a per-user cache of app permission settings and answers permission checks against it,
 * passing undecided or denied requests to a registered manager app through ListenerDispatcher.
 * Manager apps attach by uid and registered identity. Their ManagerControlTokens are grouped by
 * user in controlTokensByUser, which is also the lock for every token change, and attaching with a
 * higher identity disables the user's other enabled tokens and broadcasts the change. User and
 * package status callbacks keep the cache in step with installs, while settings for packages still
 * being installed wait in pendingSettings until the package is cached. systemReady must run before
 * control apps can be launched or status broadcasts sent, since both use the stored Context.
 */
package com.mediatek.mom;

import android.app.IActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.UserInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IUserManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.mediatek.common.mom.IMobileConnectionCallback;
import com.mediatek.common.mom.IRequestedPermissionCallback;
import com.mediatek.common.mom.Permission;
import com.mediatek.common.mom.PermissionRecord;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides APIs to setup/update/reset/query permission
 * cache and application's permission setting.
 */
class PermissionController extends MultiUserControllerBase implements
        IPermissionController {
    private static final String TAG = "PermissionController";
    /**
     * Static and switched by enableController, so debugLog prints only while the controller is
     * enabled.
     */
    private static boolean DEBUG = false;

    private IActivityManager activityManager = null;
    private IPackageManager packageManager = null;
    private IUserManager userManager = null;
    private Context mContext = null;

    /**
     * Shared singletons: the permission cache per user and package, the store that tracks ongoing
     * user-confirm checks, and the manager registry.
     */
    private PermissionRecordHelper permissionCache = null;
    private PermissionHistoryStore userConfirmStore = null;
    private ControlAppRegistry controlAppRegistry = null;

    /**
     * Single instance handed out by getInstance; the helper passed on the first call is the one
     * kept.
     */
    private static ControllerBase controller = null;

    // manager control tokens, grouped by user.
    private Map<Integer, List<ManagerControlToken>> controlTokensByUser = null;

    /**
     * Set from the most recent initPkgPermissionCache result; while false, permission checks
     * return 0 and per-package cache updates are skipped.
     */
    private boolean cacheReady = false;
    private boolean ready = false;
    private PackageController helper = null;

    // Cache package setting that are going to install. These settings will be
    // set while installing.
    private Map<String, List<PermissionRecord>> pendingSettings = null;
    /**
     * Receives its single action, ACTION_PREBOOT_IPO, in systemReady before the receiver is
     * registered.
     */
    IntentFilter intentFilter = new IntentFilter();

    /* Prevent direct instantiation */
    private PermissionController(PackageController helper) {
        controlTokensByUser = new HashMap<Integer, List<ManagerControlToken>>();
        permissionCache = PermissionRecordHelper.getInstance();
        userConfirmStore = PermissionHistoryStore.getInstance();
        pendingSettings = new HashMap<String, List<PermissionRecord>>();
        controlAppRegistry = ControlAppRegistry.getInstance();
        packageManager = getPackageManagerService();
        activityManager = getActivityManagerService();
        userManager = getUserManagerService();
        this.helper = helper;
        // Builds the cache for every existing user right away, which also sets cacheReady from the
        // last user processed.
        initCacheForAllUsers();
    }

    /**
     * Initializes each user's cache from that user's installed packages. If getUsers throws
     * RemoteException no user is cached and the error is only logged. With users 0 and 10,
     * cacheReady ends as the result for user 10, because initCache overwrites it on each pass.
     */
    private void initCacheForAllUsers() {
        try {
            for (UserInfo user : userManager.getUsers(false, false, false)) {
                initCache(user.id, PackageController.getInstalledPackages(user.id));
                Log.d(TAG, "initCacheForAllUser() for User("+ user.id +")");
            }
        } catch (RemoteException re) {
            Log.e(TAG, "getUsers() failed! ", re);
        }
    }

    /**
     * Lazily creates the single instance; later calls return it and ignore their helper argument.
     */
    public static final ControllerBase getInstance(PackageController helper) {
        if (null == controller) {
            controller = new PermissionController(helper);
            Log.d(TAG, "Create MobileManagerController: PermissionController");
        }
        return controller;
    }

    /**
     * Relaunches all registered control apps when the ACTION_PREBOOT_IPO broadcast arrives; any
     * other action is ignored.
     */
    private class PreBootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.intent.action.ACTION_PREBOOT_IPO".equals(action)) {
                initControlApps();
            }
        }
    }

    /**
     * Stores the Context that launchControlApp and broadcastStatus need, so it must run before
     * either can do its work. It launches every registered control app first and then registers
     * the receiver for later IPO boots.
     */
    @Override
    public void systemReady(Context context) {
        mContext = context;
        initControlApps();
        intentFilter.addAction("android.intent.action.ACTION_PREBOOT_IPO");
        context.registerReceiver(new PreBootReceiver(), intentFilter);
        ready = true;
    }

    /**
     * Tries every registered manager id; ids whose package is not installed are skipped inside
     * launchControlApp.
     */
    private void initControlApps() {
        for (int identity : ControlAppRegistry.getAllManagerIds()) {
            launchControlApp(identity);
        }
    }

    /**
     * Launches only identities the registry knows; others are silently ignored.
     */
    public void startControlAppIfRegistered(int identity) {
        if (ControlAppRegistry.isRegistered(identity)) {
            launchControlApp(identity);
        }
    }

    /**
     * Starts the manager's service by explicit package and class name. It only logs when the
     * Context is not yet set, the package is not installed or no service class is registered for
     * the identity.
     */
    private void launchControlApp(int identity) {
        if (mContext != null) {
            String pkgName = ControlAppRegistry.getPackageNameById(identity);
            String clsName = ControlAppRegistry.getServiceClassName(identity);

            if ((PackageController.getPackageInfo(pkgName) != null) &&
                    (clsName != null)) {
                Intent intent = new Intent();
                intent.setClassName(pkgName, clsName);
                // Notify Service start reason.
                intent.putExtra("start_service_by_moms", true);
                mContext.startService(intent);

                Log.d(TAG, "initPermControlAp(" + pkgName + ")");
            } else {
                Log.w(TAG, "initPermControlAp(" + pkgName + ") skipped!");
            }
        } else {
            Log.e(TAG, "initPermControlAp() failed due to null context");
        }
    }

    /**
     * Status 0 builds the user's cache, 1 drops the cache and all tokens of that user without
     * notifying them, and 2 purges the cache against the currently installed packages. Negative
     * user ids and other status values are ignored.
     */
    public void onUserStatusChange(int userId, int status) {
        switch(status) {
        case 0:
            if (isValidUserId(userId)) {
                Log.d(TAG, "Init cache for User("+ userId +")");
                initCache(userId, PackageController.getInstalledPackages(userId));
            }
            break;
        case 1:
            if (isValidUserId(userId)) {
                Log.d(TAG, "Remove cache for User("+ userId +")");
                permissionCache.removeUserCache(userId);
                clearTokens(userId);
            }
            break;
        case 2:
            if (isValidUserId(userId)) {
                Log.d(TAG, "Purn cache for User("+ userId +")");
                reloadCache(userId, PackageController.getInstalledPackages(userId));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Maps the uid to its user id (uid / 100000, so uid 1010123 is user 10) and returns early for
     * negative users.
     */
    public void onPackageStatusChange(int uid, String packageName,
            int packageStatus) {
        int userId = UserHandle.getUserId(uid);
        Log.d(TAG, "onPackageStatusChange() status: " + packageStatus
                + " packageName: " + packageName + " at User(" + userId + ")");
        if (!isValidUserId(userId)) {
            return;
        }

        switch (packageStatus) {
        // Statuses 0 and 2 both refresh this package's cache entry.
        case 0:
        case 2:
            initCacheForPackage(packageName, userId);
            break;
        // Removes the package's cache and, if it is the package registered for the identity of the
        // user's enabled manager, detaches that manager so the disabled managers of other uids are
        // told to resume.
        case 1:
            permissionCache.removePackageCache(userId, packageName);
            Log.d(TAG, "Remove cache for " + packageName + " at User("
                    + userId + ")");

            ManagerControlToken token = getEnabledToken(userId);
            if (null != token && packageName.equals(ControlAppRegistry.getPackageNameById(token.getIdentity()))) {
                Log.d(TAG, "Uninstall Permission Control App: " + packageName + " at User("
                        + userId + ")");
                // detach looks up the enabled token for this exact uid, so nothing changes when
                // the enabled token belongs to a different uid.
                detach(uid);
            }
            break;
        // Acts only when the package has no cached permissions yet; the cache is built first so
        // that queued settings can find their Permission objects.
        case 3:
            List<Permission> perms = permissionCache.getPermissionsForPackage(userId, packageName);
            if (null == perms) {
                initCacheForPackage(packageName, userId);
                // Settings are applied and then removed under the same lock that
                // setPermissionRecord uses to queue them, so no queued setting is lost or applied
                // twice.
                synchronized (pendingSettings) {
                    // set package settings if exists.
                    if (pendingSettings.containsKey(packageName)) {
                        Log.d(TAG,
                                "Set pending settings for package: "
                                        + packageName);
                        List<PermissionRecord> settings = pendingSettings
                                .get(packageName);
                        for (PermissionRecord setting : settings) {
                            setPermissionRecord(userId, setting);
                        }
                        pendingSettings.remove(packageName);
                    }
                }
            }
            break;
        // Status 4 needs no cache work.
        case 4:
            break;
        default:
            Log.e(TAG, "Unkown package status!");
            break;
        }
    }

    /**
     * Does nothing until cacheReady is true; system apps are never cached, and a missing
     * PackageInfo is only logged.
     */
    private void initCacheForPackage(String packageName, int userId) {
        PackageInfo pkgInfo = null;
        Log.d(TAG, "handleInitCache(" + packageName + ") at User(" + userId
                + ")");

        if (!isValidUserId(userId)) {
            return;
        }

        if (cacheReady) {
            pkgInfo = PackageController.getPackageInfoByUser(userId, packageName);
            if (pkgInfo != null) {
                if (!PackageController.isSystemApp(pkgInfo.applicationInfo)) {
                    permissionCache.updatePackageCache(userId, pkgInfo);
                } else {
                    Log.d(TAG, "Ignore system application");
                }
            } else {
                Log.e(TAG, "null pkgInfo when package added / removed");
            }
        } else {
            Log.d(TAG, "handleInitCache() not ready!");
        }
    }

    /**
     * The base class records the flag first; enabling with no manager listener registered then
     * throws IllegalArgumentException. After a call that does not throw, DEBUG follows the flag.
     */
    @Override
    public synchronized void enableController(boolean enable) {
        super.enableController(enable);
        Log.d(TAG, Binder.getCallingUid() + " enableController() enable: "
                + enable + " at User(" + UserHandle.getCallingUserId() + ")");
        if (null == getManagerApListener() && enable) {
            throw new IllegalArgumentException(
                    "Enable permission controller without register listener!");
        }
        DEBUG = enable;
    }

    /**
     * Only negative ids are rejected; ids are not checked against existing users.
     */
    private boolean isValidUserId(int userId) {
        return userId >= 0;
    }

    /**
     * Delegates to the history store, which is keyed by app id rather than by full uid.
     */
    public long getUserConfirmTime(int appId, long delay) {
        return userConfirmStore.getConfirmTime(appId, delay);
    }

    /**
     * Returns true when the uid ends up with an enabled token. The identity must be registered,
     * and a uid that already has an enabled token is accepted unchanged. Otherwise newIdentity is
     * compared with oldIdentity: higher takes over the user, equal adds an enabled token alongside
     * any others, and lower parks a disabled token and returns false. For example, old 1 and new 2
     * disables the user's other managers, while old 2 and new 1 leaves them untouched.
     */
    public boolean attach(IMobileConnectionCallback callback, int uid,
            int oldIdentity, int newIdentity) {
        boolean attached = false;
        int appId = UserHandle.getAppId(uid);
        int userId = UserHandle.getUserId(uid);

        if (ControlAppRegistry.isRegistered(newIdentity)) {
            // All token reads and writes below happen under this lock; findToken and
            // detachOtherTokens take it again, which works because Java monitors are reentrant.
            synchronized (controlTokensByUser) {
                ManagerControlToken token = findToken(uid, true); // enabled

                if (null == token) {
                    List<ManagerControlToken> managers = controlTokensByUser
                            .get(userId);
                    // The user's list is created on first attach and removed again by detach once
                    // it is empty.
                    if (null == managers) {
                        managers = new ArrayList<ManagerControlToken>();
                        controlTokensByUser.put(userId, managers);
                    }

                    // detachOtherTokens disables and notifies the enabled tokens of other uids and
                    // broadcasts ATTACHED for this uid before this uid's token is enabled. A
                    // disabled token left by an earlier lower attach is reused with the new
                    // callback but keeps the identity it was created with.
                    if (newIdentity > oldIdentity) {
                        detachOtherTokens(uid, true);
                        ManagerControlToken disabledToken = findToken(uid,
                                false); // disabled
                        if (null != disabledToken) {
                            Log.d(TAG,
                                    "Attach an exist manager control token from uid: "
                                            + uid + " with identity: "
                                            + newIdentity);
                            disabledToken.setCallback(callback);
                            token = disabledToken;
                        } else {
                            Log.d(TAG,
                                    "Attach a new manager control token from uid: "
                                            + uid + " with identity: "
                                            + newIdentity);
                            token = new ManagerControlToken(uid,
                                    newIdentity, callback);
                            managers.add(token);
                        }
                        token.setEnabled(true);
                        attached = true;
                    } else if (newIdentity == oldIdentity) { // old is just updated
                        if (null != token) {
                            token.setCallback(callback);
                        } else {
                            Log.d(TAG, "Attach new uid " + uid
                                    + " with existing identity: "
                                    + newIdentity);
                            token = new ManagerControlToken(uid, newIdentity,
                                    callback);
                            managers.add(token);
                        }
                        token.setEnabled(true);
                        attached = true;
                    } else { // minor
                        Log.w(TAG, "Attach failed due to minor identity: "
                                + newIdentity);
                        // hold this manager control token in case non-control
                        // manager was installed and then uninstalled, at this
                        // moment this manager should resume.
                        ManagerControlToken disabledToken = findToken(uid,
                                false); // disabled
                        // Reusing the uid's disabled token avoids a second entry for the same uid,
                        // and it is explicitly kept disabled.
                        if (null != disabledToken) {
                            disabledToken.setCallback(callback);
                            disabledToken.setEnabled(false);
                        } else {
                            disabledToken = new ManagerControlToken(uid, newIdentity,
                                    callback);
                            managers.add(disabledToken);
                        }
                    }
                } else { // controller already attached
                    // A repeated attach from an already enabled uid changes neither the callback
                    // nor the identity.
                    Log.d(TAG, "Already attached from uid: " + uid);
                    attached = true;
                }
            }
        } else { // unregistered identity
            Log.e(TAG, "Attach failed with invalid uid: " + uid + " identity: "
                    + newIdentity);
        }
        return attached;
    }

    /**
     * Removes only the uid's enabled token, broadcasts DETACHED and asks every disabled token of
     * another uid in the same user to resume. Those tokens are not enabled here; only attach
     * enables a token.
     */
    public void detach(int uid) {
        int userId = UserHandle.getUserId(uid);
        synchronized (controlTokensByUser) {
            ManagerControlToken token = findToken(uid, true);
            if (null != token) {
                Log.d(TAG, "detach control token from uid: " + uid
                        + " with identity: " + token.getIdentity());
                List<ManagerControlToken> managers = controlTokensByUser.get(userId);
                managers.remove(token);

                detachAndResumeTokens(uid);
                // The user's entry is dropped once its last token is removed, so lookups for that
                // user return null again.
                if (managers.size() == 0) {
                    controlTokensByUser.remove(userId);
                }
            }
        }
    }

    /**
     * True only when this exact uid holds an enabled token; a disabled token parked by a lower
     * attach does not count.
     */
    public boolean checkAttachment(int uid) {
        boolean checked = false;
        synchronized (controlTokensByUser) {
            ManagerControlToken token = findToken(uid, true); // enabled
            if (null != token) {
                checked = true;
            } else {
                Log.d(TAG, "checkAttachment() failed with uid: "
                        + uid);
            }
        }
        return checked;
    }

    /**
     * Scans the uid's user list for the first token with the same full uid and the requested
     * enabled state; returns null when the user has no list.
     */
    private ManagerControlToken findToken(int uid, boolean enabled) {
        ManagerControlToken mctrlToken = null;
        synchronized (controlTokensByUser) {
            int userId = UserHandle.getUserId(uid);
            int appId = UserHandle.getAppId(uid);
            List<ManagerControlToken> managers = controlTokensByUser.get(userId);
            if (null != managers) {
                for(ManagerControlToken ctrlToken : managers) {
                    int tuid = ctrlToken.getUid();
                    if (tuid == uid && ctrlToken.isEnabled() == enabled) {
                        mctrlToken = ctrlToken;
                        break;
                    }
                }
            }
        }
        return mctrlToken;
    }

    /**
     * Reports the identity of the user's enabled token, which may belong to another uid in that
     * user, or 0 when no token is enabled.
     */
    public int getCurrentIdentity(int uid) {
        int userId = UserHandle.getUserId(uid);
        int identity = 0;
        ManagerControlToken mctrlToken = getEnabledToken(userId);
        if (null != mctrlToken) {
            identity = mctrlToken.getIdentity();
        }
        return identity;
    }

    /**
     * Returns the first enabled token in the user's list, or null; tokens of other users are never
     * considered.
     */
    public ManagerControlToken getEnabledToken(int userId) {
        ManagerControlToken mctrlToken = null;
        synchronized (controlTokensByUser) {
            // token can only work on specified user.
            List<ManagerControlToken> managers = controlTokensByUser
                    .get(userId);
            if (null != managers && managers.size() > 0) {
                for (ManagerControlToken ctrlToken : managers) {
                    if (ctrlToken.isEnabled()) {
                        mctrlToken = ctrlToken;
                        break;
                    }
                }
            }
        }
        return mctrlToken;
    }

    // disable every other enabled token under the user of the specified uid,
    // optionally notifying them, then broadcast the attachment of the uid.
    private void detachOtherTokens(int uid, boolean notify) {
        int userId = UserHandle.getUserId(uid);
        synchronized (controlTokensByUser) {
            List<ManagerControlToken> managers = controlTokensByUser.get(userId);
            if (null != managers) {
                for (ManagerControlToken ctrlToken : managers) {
                    if (ctrlToken.getUid() != uid && ctrlToken.isEnabled()) {
                        ctrlToken.setEnabled(false);
                        if (notify) {
                            Log.d(TAG,
                                    "[MoMS >> MoMA] onConnectionEnded() start with uid: "
                                            + ctrlToken.getUid() + " identity: "
                                            + ctrlToken.getIdentity());
                            // A RemoteException makes this return false, but the result is
                            // ignored, so an unreachable manager still ends up disabled.
                            ctrlToken.notifyConnectionEnded();
                            Log.d(TAG,
                                    "[MoMS << MoMA] onConnectionEnded() end with uid: "
                                            + ctrlToken.getUid() + " identity: "
                                            + ctrlToken.getIdentity());
                        }
                        Log.d(TAG, "Broadcast DETACHED a permission manager("
                                + ctrlToken.getUid() + ") at User(" + userId
                                + ")");
                        // Status 1 is the DETACHED broadcast, delivered to that user only.
                        broadcastStatus(
                                1,
                                ctrlToken.getUid(), userId);
                    }
                }
            }
        }
        Log.d(TAG, "Broadcast ATTACHED a permission manager(" + uid
                + ") at User(" + userId + ")");
        // Sent after the lock is released, and even when no other token was disabled.
        broadcastStatus(0, uid, userId);
    }

    // broadcast the detachment of the specified uid and notify every other
    // disabled token under its user to resume.
    private void detachAndResumeTokens(int uid) {
        int userId = UserHandle.getUserId(uid);
        Log.d(TAG, "Broadcast DETACHED a permission manager(" + uid
                + ") at User(" + userId + ")");
        // DETACHED is broadcast before the resume calls and before the lock is taken.
        broadcastStatus(1, uid, userId);
        synchronized (controlTokensByUser) {
            List<ManagerControlToken> managers = controlTokensByUser.get(userId);
            if (null != managers) {
                for (ManagerControlToken ctrlToken : managers) {
                    // Only disabled tokens of other uids are asked to resume; enabled ones are
                    // left alone.
                    if (ctrlToken.getUid() != uid && !ctrlToken.isEnabled()) {
                        Log.d(TAG,
                                "[MoMS >> MoMA] onConnectionResume() start with uid: "
                                        + ctrlToken.getUid() + " identity: "
                                        + ctrlToken.getIdentity());
                        ctrlToken.notifyConnectionResume();
                        Log.d(TAG,
                                "[MoMS << MoMA] onConnectionResume() end with uid: "
                                        + ctrlToken.getUid() + " identity: "
                                        + ctrlToken.getIdentity());
                    }
                }
            }
        }
    }

    /**
     * Drops the user's tokens without calling any callback or sending broadcasts.
     */
    private void clearTokens(int userId) {
        synchronized (controlTokensByUser) {
            if (controlTokensByUser.containsKey(userId)) {
                Log.d(TAG, "Clear control token(s) for User(" + userId + ")");
                controlTokensByUser.remove(userId);
            }
        }
    }

    /**
     * Broadcasts mom.action.PERM_MGR_CHANGE with the status and uid to the given user only; it
     * uses mContext, so it depends on systemReady having run.
     */
    private void broadcastStatus(int status, int uid, int userId) {
        Intent intent = new Intent("mom.action.PERM_MGR_CHANGE");
        intent.putExtra("mom.action.extra.status", status);
        intent.putExtra("mom.action.extra.uid", uid);
        mContext.sendBroadcastAsUser(intent,
                new UserHandle(userId));
    }

    private void reloadCache(int userId, List<PackageInfo> installed) {
        permissionCache.purgePkgPermissionCache(userId, installed);
    }

    /**
     * cacheReady is one flag for all users, so the most recent init result decides whether checks
     * run for any user.
     */
    private void initCache(int userId, List<PackageInfo> installed) {
        cacheReady = permissionCache.initPkgPermissionCache(userId, installed);
    }

    /**
     * Returns null for a null or empty package name without querying the cache.
     */
    public List<Permission> getPermissions(int userId, String packageName) {
        List<Permission> perms = null;
        if (null != packageName && packageName.length() > 0) {
            perms = permissionCache.getPermissionsForPackage(userId, packageName);
        } else {
            Log.d(TAG, "Invalid packageName: " + packageName);
        }
        return perms;
    }

    /**
     * Applies a status to a cached permission, or queues it for a package still being installed so
     * onPackageStatusChange can apply it once the package is cached. Permissions whose flag has
     * the 4 bit set (logged as user-confirm) are never changed here. Null settings and negative
     * users are only logged.
     */
    public void setPermissionRecord(int userId, PermissionRecord setting) {
        if (setting != null && isValidUserId(userId)) {
            Permission perm = permissionCache.findPermissionInUser(userId, setting.mPackageName,
                    setting.mPermissionName);
            if (null != perm) {
                if ((perm.getFlag() & 4) == 0) {
                    perm.setStatus(setting.getStatus());
                    Log.d(TAG, Binder.getCallingUid() + " Set User(" + userId
                            + ") " + setting.toString());
                } else {
                    Log.w(TAG,
                            "Ignore setting user-confirm permission record:"
                                    + setting.toString());
                }
            } else if (PackageController.isPendingPackage(setting.mPackageName)) {
                // the package setting will be recover as soon as caching
                // process.
                Log.d(TAG, Binder.getCallingUid() + "Set pending "
                        + setting.toString());
                // Appends to the package's queue, creating it on first use; the same lock guards
                // the apply-and-remove step done when the package is cached.
                synchronized (pendingSettings) {
                    if (pendingSettings.containsKey(setting.mPackageName)) {
                        pendingSettings.get(setting.mPackageName).add(setting);
                    } else {
                        List<PermissionRecord> settings = new ArrayList<PermissionRecord>();
                        settings.add(setting);
                        pendingSettings.put(setting.mPackageName, settings);
                    }
                }
            } else {
                Log.e(TAG,
                        "Unknown permission setting: " + setting.toString());
            }
        } else {
            Log.w(TAG, Binder.getCallingUid()
                    + "setPermissionRecord() with null record!");
        }
    }

    /**
     * Applies each record in list order through setPermissionRecord; a null list is only logged.
     */
    public void setPermissionCache(int userId, List<PermissionRecord> settings) {
        if (null != settings) {
            for (PermissionRecord setting : settings) {
                setPermissionRecord(userId, setting);
            }
        } else {
            Log.w(TAG, "setPermissionCache() with null setting!");
        }
    }

    public void resetCache(int userId) {
        if (isValidUserId(userId)) {
            permissionCache.resetUserPermissions(userId);
        }
    }

    /**
     * Returns the name of the base permission the cache finds for the given permission, or null
     * when there is none.
     */
    public String getParentPermission(String permission) {
        String parentPerm = null;
        Permission perm = permissionCache.findBasePermission(permission);
        if (null != perm) {
            parentPerm = perm.mPermissionName;
        }
        return parentPerm;
    }

    /**
     * Result codes follow mapResultToString: 0 GRANTED, -1 DENIED, -2 USER-DENIED. While the
     * controller is disabled or cacheReady is false it returns 0 without checking. App ids up to
     * Process.SYSTEM_UID (1000) are granted directly; for uid 1010123 the app id is 10123, so it
     * is resolved against the cache.
     */
    public int checkPermission(String permission, int uid, Bundle extra) {
        int result = 0;
        if (isControllerEnabled() && cacheReady) {
            debugLog(uid, permission, "checkPermission START");
            int appId = UserHandle.getAppId(uid);
            if (appId > Process.SYSTEM_UID) {
                result = resolvePermission(permission, uid, extra, null);
            } else {
                debugLog(uid, permission,
                        "checkPermision GRANTED with system uid");
            }
        }
        return result;
    }

    /**
     * Answers through the callback rather than a return value: at once with 0 when disabled, not
     * ready or for system app ids, otherwise through resolvePermission, where the user-confirm
     * path hands the callback's binder to the dispatcher instead of answering here. A null
     * callback throws IllegalArgumentException.
     */
    public void checkPermissionAsync(String permission, int uid, Bundle extra,
            IRequestedPermissionCallback callback) {
        int result = 0;
        if (null == callback) {
            throw new IllegalArgumentException(
                    "Async check with null callback");
        } else if (isControllerEnabled() && cacheReady) {
            debugLog(uid, permission, "checkPermissionAsync START");
            int appId = UserHandle.getAppId(uid);
            if (appId > Process.SYSTEM_UID) {
                resolvePermission(permission, uid, extra, callback);
            } else {
                debugLog(uid, permission,
                        "checkPermisionAsync GRANTED with system uid");
                notifyResult(callback, permission, uid, result);
            }
        } else { // return without resource checking.
            notifyResult(callback, permission, uid, result);
        }
    }

    /**
     * Looks up packages by app id, so every package sharing the uid is considered. A single
     * package is checked directly; several are narrowed by getStrictPermissionForUid to one
     * record. No match, no packages, no manager listener or a RemoteException each grant with 0
     * and notify the callback.
     */
    private int resolvePermission(String permission, int uid, Bundle extra,
            IRequestedPermissionCallback callback) {
        int appId = UserHandle.getAppId(uid);
        int result = 0;
        try {
            if (null != getManagerApListener()) {
                String[] packageNames = packageManager.getPackagesForUid(appId);
                if (null != packageNames) {
                    if (packageNames.length == 1) {
                        result = checkPackagePermission(packageNames[0], uid,
                                permission, extra, callback);
                    } else {
                        PermissionRecord record = permissionCache
                                .getStrictPermissionForUid(UserHandle.getUserId(uid), permission,
                                        packageNames);
                        if (null != record) {
                            result = checkPackagePermission(
                                    record.mPackageName, uid, permission, extra,
                                    callback);
                        } else {
                            debugLog(uid, permission,
                                    "checkPermission UNMONITORED");
                            result = 0;
                            notifyResult(callback, permission, uid, result);
                        }
                    }
                } else {
                    debugLog(uid, permission, "checkPermission UNMONITORED");
                    result = 0;
                    notifyResult(callback, permission, uid, result);
                }
            } else {
                debugLog(uid, permission,
                        "checkPermission GRANTED because listener from MOMA is null");
                result = 0;
                notifyResult(callback, permission, uid, result);
            }
        } catch (RemoteException re) {
            debugLog(uid, permission, "getPackagesForUid() faild!");
            result = 0;
            notifyResult(callback, permission, uid, result);
        }
        return result;
    }

    /**
     * Status 0 grants; status 1 is passed to the manager and answered -2 at once; status 2 starts
     * a user-confirm check unless one is already running for this user, package and permission, in
     * which case -2 is returned. A permission missing from the cache grants with 0.
     */
    private int checkPackagePermission(String packageName, int uid,
            String permission, Bundle extra,
            IRequestedPermissionCallback callback) {
        int result = 0;
        Permission perm = permissionCache.findPermissionInUser(UserHandle.getUserId(uid),
                packageName, permission);
        PermissionRecord permRecord = new PermissionRecord(packageName,
                permission, 0);
        if (null != perm) {
            int status = perm.getStatus();
            // Permissions that need user confirmation are forced to status 2 whatever was stored,
            // and the cached Permission is updated as well.
            if (PermissionRecordHelper.requiresUserConfirm(perm.getFlag())) {
                perm.setStatus(2);
                status = 2;
            }
            permRecord.setStatus(status);
            debugLog(uid, permission, "checkPermission "
                    + mapStatusToString(status) + " with packageName: "
                    + packageName);
            switch (status) {
            case 0:
                result = 0;
                notifyResult(callback, permission, uid, result);
                break;
            case 1:
                // The dispatch result is discarded here; the caller gets -2 either way.
                dispatchToManager(packageName, permRecord, perm.getFlag(), uid, extra);
                result = -2;
                notifyResult(callback, permission, uid, result);
                break;
            case 2:
                int userId = UserHandle.getUserId(uid);
                permRecord.setStatus(2);
                // Prevents a second concurrent check for the same user, package and permission.
                if (userConfirmStore.isChecking(userId, packageName, permission)) {
                    // last checking is still ongoing
                    debugLog(uid, permission,
                            "checkPermission DENIED because checking is still ongoing");
                    result = -2;
                    notifyResult(callback, permission, uid, result);
                } else {
                    userConfirmStore.startChecking(userId, packageName, permission,
                            status);
                    // With a callback, the dispatcher gets its binder and nothing is sent from
                    // here, so result stays 0; without one, the result is whatever
                    // dispatchToManager returns.
                    if (null != callback) {
                        dispatchToManagerWithBinder(packageName, permRecord,
                                perm.getFlag(), uid, extra, callback.asBinder());
                    } else {
                        result = dispatchToManager(packageName, permRecord,
                                perm.getFlag(), uid, extra);
                    }
                }
                break;
            default:
                // Unknown statuses leave result at 0 and send nothing to the callback.
                Log.e(TAG, "Unknown permission status: " + perm.toString());
                break;
            }
        } else {
            debugLog(uid, permission, "checkPermission UNMONITORED");
            result = 0;
            notifyResult(callback, permission, uid, result);
        }
        return result;
    }

    /**
     * Does nothing without a callback. The calling identity is cleared so the outgoing call
     * carries this process's identity, and it is restored in finally so code after it still sees
     * the original caller; a RemoteException is only logged.
     */
    private void notifyResult(IRequestedPermissionCallback callback,
            String permission, int uid, int result) {
        if (null != callback) {
            debugLog(uid, permission,
                    "checkPermission MoMS >> Caller with result:" + result);
            long origId = Binder.clearCallingIdentity();
            try {
                callback.onPermissionCheckResult(permission, uid, result);
            } catch (RemoteException e) {
                Log.e(TAG, "onPermissionCheckResult() failed", e);
            } finally {
                Binder.restoreCallingIdentity(origId);
            }
            debugLog(uid, permission, "checkPermission MoMS << Caller");
        }
    }

    /**
     * Returns the result of ListenerDispatcher.dispatch for the built params, sent to the current
     * manager listener.
     */
    private int dispatchToManager(String packageName,
            PermissionRecord permRecord, int flag, int uid, Bundle extra) {
        Bundle params = buildParams(packageName, permRecord, flag, uid, extra);
        return ListenerDispatcher.dispatch(
                0,
                getManagerApListener(), params,
                -2);
    }

    /**
     * Builds the same params but passes the requester's binder to dispatchWithTarget and returns
     * nothing.
     */
    private void dispatchToManagerWithBinder(String packageName,
            PermissionRecord permRecord, int flag, int uid, Bundle extra,
            IBinder binder) {
        Bundle params = buildParams(packageName, permRecord, flag, uid, extra);
        ListenerDispatcher.dispatchWithTarget(
                0,
                getManagerApListener(), params,
                -2, binder);
    }

    /**
     * Packs the request under fixed keys; extra is nested unchanged under param_data.
     */
    private Bundle buildParams(String packageName, PermissionRecord permRecord,
            int flag, int uid, Bundle extra) {
        Bundle params = new Bundle();
        params.putString("param_package", packageName);
        params.putParcelable("param_permission_record",
                permRecord);
        params.putInt("param_flag", flag);
        params.putInt("param_uid", uid);
        params.putBundle("param_data", extra);
        return params;
    }

    /**
     * Prints the per-user permission configuration only when type 1 is requested.
     */
    @Override
    public void dump(PrintWriter pw, MobileManagerService.TypeFlags flags) {
        if (flags.hasType(1)) {
            pw.println("PermissionController: permission configuration");
            permissionCache.dumpUserPermissions(pw);
        }
    }

    public static void debugLog(int uid, String permission, String msg) {
        debugLogWithPid(uid, Binder.getCallingPid(), permission, msg);
    }

    /**
     * Formats the message as [pid-uid-permission] msg; for pid 1234, uid 10123 and permission P
     * the prefix is [1234-10123-P]. Nothing is logged while DEBUG is false.
     */
    public static void debugLogWithPid(int uid, int pid, String permission,
            String msg) {
        if (PermissionController.DEBUG) {
            StringBuilder sb = new StringBuilder();
            sb.append("[").append(pid).append("-").append(uid)
                    .append("-").append(permission).append("] ").append(msg);
            Log.d(TAG, sb.toString());
        }
    }

    /**
     * Any code other than 0, -1 and -2 yields UNKNOWN and an error log.
     */
    public static String mapResultToString(int result) {
        String strResult = null;
        switch (result) {
        case 0:
            strResult = "GRANTED";
            break;
        case -1:
            strResult = "DENIED";
            break;
        case -2:
            strResult = "USER-DENIED";
            break;
        default:
            strResult = "UNKNOWN";
            Log.e(TAG, "mapResult2String() with unknown result code: "
                    + result);
            break;
        }
        return strResult;
    }

    /**
     * Status codes used by the cache: 0 GRANTED, 1 DENIED, 2 CHECKING; anything else yields
     * UNKNOWN and an error log.
     */
    public static String mapStatusToString(int status) {
        String strStatus = null;
        switch (status) {
        case 0:
            strStatus = "GRANTED";
            break;
        case 1:
            strStatus = "DENIED";
            break;
        case 2:
            strStatus = "CHECKING";
            break;
        default:
            strStatus = "UNKNOWN";
            Log.e(TAG, "mapResult2String() with unknown status code: "
                    + status);
            break;
        }
        return strStatus;
    }
}
