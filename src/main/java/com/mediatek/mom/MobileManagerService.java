/*
 * Runs a binder service that fronts a set of controllers, held in a map keyed by small integer
 * IDs, which the constructor builds and systemReady later readies. Each incoming call passes one
 * of three caller checks (license, attachment, or non-application uid) and is then forwarded to
 * the matching controller field. A PackageMonitor, and on multi-user devices a user-change
 * receiver, run on a dedicated handler thread. They pass each package or user event to every
 * controller that implements the package-based or permission interface, then send app-facing
 * broadcasts. Those broadcasts are dropped until systemReady sets the ready flag.
 */
package com.mediatek.mom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IUserManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import com.android.internal.content.PackageMonitor;
import com.mediatek.common.mom.IMobileConnectionCallback;
import com.mediatek.common.mom.IMobileManagerService;
import com.mediatek.common.mom.IPackageInstallCallback;
import com.mediatek.common.mom.IRequestedPermissionCallback;
import com.mediatek.common.mom.NotificationCacheRecord;
import com.mediatek.common.mom.Permission;
import com.mediatek.common.mom.PermissionRecord;
import com.mediatek.common.mom.ReceiverRecord;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileManagerService extends IMobileManagerService.Stub {

    /**
     * IDs: 0 permission, 1 package, 2 boot receiver, 3 notification, 4 firewall, 5 extra, 6 call
     * interception, 7 identity, 8 interception. registerManagerApListener and the trigger methods
     * look up controllers by these same IDs. The fan-out loops follow HashMap iteration order, so
     * controllers are not visited in ID order.
     */
    private Map<Integer, ControllerBase> controllers =
        new HashMap<Integer, ControllerBase>();

    /**
     * Set only at the end of systemReady. Until then the three send*Broadcast methods drop their
     * intents, but controllers still receive package and user events.
     */
    private boolean ready = false;

    private Context mContext = null;

    /**
     * Started in the constructor. Its looper backs ServiceHandler, the PackageMonitor and the user
     * receiver, so those callbacks run on this one thread.
     */
    private HandlerThread mHandlerThread =
        new HandlerThread("MoMS.HandlerThread");

    /**
     * Handed to ListenerDispatcher and BootReceiverController in the constructor, so it must be
     * created before either of them.
     */
    private ServiceHandler handler = null;
    /**
     * Typed references taken from the controllers map, so binder methods can call
     * controller-specific methods without casting each time.
     */
    private PermissionController permissionController = null;
    private PackageController packageController = null;
    private BootReceiverController bootReceiverController = null;
    private NotificationController notificationController = null;
    private FirewallController firewallController = null;
    private IdentityController identityController = null;
    private InterceptionController interceptionController = null;
    private CallInterceptionController callInterceptionController = null;
    private ExtraController extraController = null;

    /**
     * Order matters: the thread must be started before its looper is read, and the handler must
     * exist before ListenerDispatcher and BootReceiverController receive it.
     */
    public MobileManagerService(Context ctx) throws Exception {
        try {
            // let context be ready
            mContext = ctx;

            // create handler for asynchronous broadcast
            mHandlerThread.start();
            handler = new ServiceHandler(mHandlerThread.getLooper());

            // configure listener dispatcher
            ListenerDispatcher.setHandler(handler);

            // load Control App Look-Up Table
            ControlAppRegistry.init(mContext);

            // initialize controllers
            controllers.put(1, PackageController.getInstance());
            // Each cast relies on the ID just put holding that controller type. A mismatch would
            // throw ClassCastException, which the catch below logs and rethrows.
            packageController =
                (PackageController) getController(1);

            // PermissionController.getInstance takes packageController, so this put must follow
            // the one for ID 1.
            controllers.put(0,
                    PermissionController.getInstance(packageController));
            permissionController =
                (PermissionController) getController(0);

            controllers.put(2,
                    BootReceiverController.getInstance(mContext, handler));
            bootReceiverController =
                (BootReceiverController) getController(2);

            controllers.put(3,
                    NotificationController.getInstance());
            notificationController =
                (NotificationController) getController(3);

            controllers.put(4,
                FirewallController.getInstance());
            firewallController =
                (FirewallController) getController(4);

            controllers.put(7,
                    IdentityController.getInstance());
            identityController =
                (IdentityController) getController(7);

            controllers.put(8,
                    InterceptionController.getInstance());
            interceptionController =
                (InterceptionController) getController(8);

            controllers.put(6,
                    CallInterceptionController.getInstance());
            callInterceptionController =
                (CallInterceptionController) getController(6);

            controllers.put(5,
                    ExtraController.getInstance());
            extraController =
                (ExtraController) getController(5);

            //register package broadcast receiver, no matter multiuser supported or not
            packageMonitor.register(mContext, mHandlerThread.getLooper(), UserHandle.ALL, true);
            //if multiuser supported, also register user intent
            if (isMultiUser()) {
                //user status listener
                IntentFilter userFilter = new IntentFilter();
                // User actions are registered only when multiple users are supported. On other
                // devices notifyUserStatusChanged and sendUserChangeBroadcast are never reached.
                userFilter.addAction(Intent.ACTION_USER_SWITCHED);
                userFilter.addAction(Intent.ACTION_USER_REMOVED);
                userFilter.addAction(Intent.ACTION_USER_ADDED);
                // Passing handler makes onReceive run on the service's handler thread, not the
                // main thread.
                mContext.registerReceiver(new UserReceiver(), userFilter, null, handler);
            }
        } catch (Exception e) {
            Log.e("MobileManagerService", "MobileManagerService() failed", e);
            // The original exception is kept as the cause, so construction failure reaches the
            // caller as a checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * Returns null for an ID that was never put, for example 9. registerManagerApListener and the
     * trigger methods check for that and only log.
     */
    private ControllerBase getController(int controllerID) {
        return controllers.get(controllerID);
    }

    private static boolean isMultiUser() {
        if (UserManager.supportsMultipleUsers()) {
            return true;
        }
        return false;
    }

    /**
     * Calls systemReady on each controller in map iteration order and sets ready only afterwards.
     * If any controller throws, ready stays false and broadcasts stay suppressed.
     */
    public void systemReady() {
        Log.d("MobileManagerService", "systemReady()");
        for (Map.Entry<Integer, ControllerBase> entry : controllers.entrySet()) {
            entry.getValue().systemReady(mContext);
        }
        ready = true;
    }

    /**
     * Bit set of dump sections. hasType is true when any bit of its argument is set, so a mask
     * such as 1|4 asks whether either section is selected.
     */
    static class TypeFlags {

        private int mTypes;

        public boolean hasType(int type) {
            return (mTypes & type) != 0;
        }

        public void addType(int type) {
            mTypes |= type;
        }
    }

    /**
     * Requires the DUMP permission. Leading arguments that start with '-' are consumed first; the
     * first one that does not, or is null or empty, is read as a section name. Example: args
     * {"-a", "receiver"} stops parsing with opti 1, selects receiver, sets bit 4, and every
     * controller's dump receives flags holding only 4. With no section name, or an unrecognized
     * one, no bit is set and nothing is dumped.
     */
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.DUMP)
            != PackageManager.PERMISSION_GRANTED) {
            pw.println("Permission Denial: can't dump MobileManager from from pid="
                + Binder.getCallingPid()
                + ", uid=" + Binder.getCallingUid()
                + " without permission "
                + android.Manifest.permission.DUMP);
            return;
        }

        String opt;
        int opti = 0;

        while (opti < args.length) {
            opt = args[opti];
            if (opt == null || opt.length() <= 0 || opt.charAt(0) != '-') {
                break;
            }
            opti++;

            if ("-a".equals(opt)) {
                // accepted, no effect
            } else if ("-h".equals(opt)) {
                pw.println("Mobile manager dump options:");
                pw.println("  [-h] [-c] [controller] ...");
                pw.println("    -c: print the specific controller");
                pw.println("    -h: print this help");
                pw.println("  controller may be one of:");
                pw.println("    permission: list permission configuration");
                pw.println("    package: ");
                pw.println("    receiver: list packages that cannot receive BOOT_COMPLETED");
                pw.println("    notification: ");
                pw.println("    firewall: ");
                return;
            } else if ("-c".equals(opt)) {
                // accepted, no effect
            } else {
                // Parsing continues after an unknown option, so one bad flag does not stop a later
                // section name from being read.
                pw.println("Unknown argument: " + opt + "; use -h for help");
            }
        }

        TypeFlags flags = new TypeFlags();

        // Only one section name is read; any further arguments are ignored.
        if (opti < args.length) {
            String cont = args[opti];
            opti++;

            if ("permission".equals(cont)) {
                flags.addType(1);
            } else if ("package".equals(cont)) {
                flags.addType(2);
            } else if ("receiver".equals(cont)) {
                flags.addType(4);
            } else if ("notification".equals(cont)) {
                flags.addType(8);
            } else if ("firewall".equals(cont)) {
                flags.addType(16);
            }
        }

        if (flags.hasType(1) ||
            flags.hasType(4) ||
            flags.hasType(2) ||
            flags.hasType(8) ||
            flags.hasType(16)
            ) {
            // Every controller gets the same flags whatever its type; which section, if any, it
            // prints depends on its own dump.
            for (ControllerBase controller : controllers.values()) {
                controller.dump(pw, flags);
            }
        }
    }

    /**
     * Throws SecurityException naming the action, uid and pid when hasLicense fails for the
     * calling uid, so the rest of the calling method never runs.
     */
    private void checkLicense(String action) {
        if (!hasLicense(Binder.getCallingUid())) {
            throw new SecurityException("Use MoMS API without valid license: " + action
                + " uid: " + Binder.getCallingUid() + " pid: " + Binder.getCallingPid());
        }
    }

    /**
     * Attachment is whatever permissionController recorded through attach(); this gate guards
     * detach, permission setters and listener registration for controller 0.
     */
    private void checkAttachment(String action) {
        if (!permissionController.checkAttachment(Binder.getCallingUid())) {
            throw new SecurityException("Use MoMS API without attachment: " + action
            + " uid: " + Binder.getCallingUid() + " pid: " + Binder.getCallingPid());
        }
    }

    /**
     * Only uids below Process.FIRST_APPLICATION_UID pass, for example system uid 1000 passes and
     * app uid 10050 throws. This gates entry points meant for platform code, such as receiver
     * filtering and the trigger methods.
     */
    private void checkUid(String action) {
        int uid = Binder.getCallingUid();
        // refuse application uids
        if (uid >= Process.FIRST_APPLICATION_UID) {
            throw new SecurityException("Use MoMS API without valid uid: " + action
                + " uid: " + uid + " pid: " + Binder.getCallingPid());
        }
    }

    @Override
    public String getVersionName() {
        checkLicense("getVersionName()");

        return "MoMS.3.0.0";
    }

    /**
     * Synchronized, so concurrent attach calls run one at a time. The license check comes before
     * the null-callback check, so an unlicensed caller gets SecurityException rather than false.
     * The uid-derived identity and the controller's current identity both go to
     * permissionController.attach, whose result is returned unchanged.
     */
    @Override
    public synchronized boolean attach(IMobileConnectionCallback callback) {
        checkLicense("attach()");

        int caller = Binder.getCallingUid();

        int identity = IdentityController.getIdentityForUid(caller);
        int current = permissionController.getCurrentIdentity(caller);

        Log.d("MobileManagerService", "attach() currentIdentity: " + current
            + " checkIdentity: " + identity
            + " with uid: " + caller);
        if (callback == null) {
            Log.e("MobileManagerService", "attach with null callback");
            return false;
        }

        // just attach
        boolean ret = permissionController.attach(callback, caller, current, identity);

        if (ret) {
            Log.d("MobileManagerService", "attach() with uid: " + caller
                + " identity: " + identity + " successfully");
        } else {
            Log.d("MobileManagerService", "attach() with uid: " + caller
                + " identity: " + identity + " failed");
        }

        return ret;
    }

    /**
     * A caller can only detach its own uid, and only after passing the attachment check.
     */
    @Override
    public void detach() {
        checkAttachment("detach()");
        detachUid(Binder.getCallingUid());
    }

    private void detachUid(int uid) {
       permissionController.detach(uid);
    }

    /**
     * An identity of 0 fails at once without calling verifyLicense; any other identity is verified
     * together with the uid.
     */
    private boolean hasLicense(int uid) {
        int identity = IdentityController.getIdentityForUid(uid);

        if (identity != 0 &&
            identityController.verifyLicense(uid, identity)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * License-gated public entry. The private helper below is also called without this check when
     * the manager app's package is removed.
     */
    public void clearAllSettings() {
        checkLicense("clearAllSettings()");

        clearAllControllerSettings();
    }

    /**
     * Only controllers implementing IPackageBasedController are cleared; all other controllers
     * keep their state.
     */
    private void clearAllControllerSettings() {
        Log.d("MobileManagerService", "clearAllSettings()");

        for (Map.Entry<Integer, ControllerBase> entry : controllers.entrySet()) {
            ControllerBase controller = entry.getValue();
            if (controller instanceof IPackageBasedController) {
                IPackageBasedController pkgController = (IPackageBasedController) controller;
                pkgController.clearAllSettings();
            }
        }
    }

    /**
     * Uses the same IPackageBasedController filter as clearAllControllerSettings, scoped to one
     * package name; the package's existence is not checked here.
     */
    public void clearPackageSettings(final String packageName) {
        checkLicense("clearPackageSettings()");
        Log.d("MobileManagerService", "clearPackageSettings(" + packageName + ")");

        for (Map.Entry<Integer, ControllerBase> entry : controllers.entrySet()) {
            ControllerBase controller = entry.getValue();
            if (controller instanceof IPackageBasedController) {
                IPackageBasedController pkgController = (IPackageBasedController) controller;
                pkgController.clearPackageSettings(packageName);
            }
        }
    }

    /**
     * Passes the caller's user id, not its uid, to PackageController.
     */
    public List<PackageInfo> getInstalledPackages() {
        checkLicense("getInstalledPackages()");

        return PackageController.getInstalledPackages(UserHandle.getCallingUserId());
    }

    //only for package change
    private final PackageMonitor packageMonitor = new PackageMonitor() {
        // The registry is updated before the controllers are notified, and the broadcast goes out
        // last. getChangingUserId gives the user of the broadcast being handled, since the monitor
        // listens for all users.
        @Override
        public void onPackageAdded(String packageName, int uid) {
            int userId = getChangingUserId();
            Log.d("MobileManagerService", "onPackageAdded() packageName: " + packageName + " at User("+ userId +")");

            int identity = IdentityController.getIdentityForUid(uid);
            if (ControlAppRegistry.isKnownIdentity(identity)) {
                // mark this identity as installed
                ControlAppRegistry.markInstalled(identity, uid);
             }

            // pass to other controllers, status 0: added
            onPackageStatusChange(uid, packageName, 0);
            sendPackageChangeBroadcast(packageName, 0, userId);
        }

        // Unlike onPackageAdded, the controllers are notified before the registry entry is
        // cleared. The identity is looked up in the registry by uid rather than derived through
        // IdentityController.
        @Override
        public void onPackageRemoved(String packageName, int uid) {
            int userId = getChangingUserId();
            Log.d("MobileManagerService", "onPackageRemoved() packageName: " + packageName + " at User("+ userId +")");
            // pass to other controllers, status 1: removed
            onPackageStatusChange(uid, packageName, 1);

            int identity = ControlAppRegistry.lookupIdentityByUid(uid);
            if (ControlAppRegistry.isKnownIdentity(identity)) {
                // mark this identity as removed
                ControlAppRegistry.clearInstalled(identity);
            }
            sendPackageChangeBroadcast(packageName, 1, userId);
        }

        // The user comes from the uid rather than getChangingUserId, and the identity is looked up
        // by package name. For example, uid 1010050 gives user 10.
        @Override
        public void onPackageUpdateFinished(String packageName, int uid) {
            int userId = UserHandle.getUserId(uid);
            Log.d("MobileManagerService", "onPackageUpdateFinished() packageName: " + packageName + " at User("+ userId +")");
            int identity = ControlAppRegistry.lookupIdentityByPackage(packageName);
            if (ControlAppRegistry.isKnownIdentity(identity)) {
                // mark this identity as installed
                ControlAppRegistry.markInstalled(identity, uid);
            }

            // pass to other controllers, status 2: replaced
            onPackageStatusChange(uid, packageName, 2);
            sendPackageChangeBroadcast(packageName, 2, userId);
        }

        // Both directions share handlePackagesAvailable and differ only in the status passed on, 3
        // or 4.
        @Override
        public void onPackagesAvailable(String[] packages) {
            Log.d("MobileManagerService", "onPackagesAvailable()");
            handlePackagesAvailable(true, packages);
        }

        @Override
        public void onPackagesUnavailable(String[] packages) {
            Log.d("MobileManagerService", "onPackagesUnavailable()");
            handlePackagesAvailable(false, packages);
        }
    };

    /**
     * Asks the user manager service directly. Returns null if the service isn't found or the call
     * throws RemoteException.
     */
    private List<UserInfo> getUsers() {
        List<UserInfo> userList = null;
        try {
            IUserManager userManager = IUserManager.Stub.asInterface(ServiceManager.getService(Context.USER_SERVICE));
            if (userManager != null) { userList = userManager.getUsers(false, false, false);}
        }    catch (RemoteException re) {
            Log.e("MobileManagerService", "getUsers() failed!", re);
        }
        return userList;
    }

    /**
     * For each package, takes the uid from its application info. If that is an application uid, it
     * builds a per-user uid for every user and notifies the controllers once per user; for
     * example, uid 10050 with users 0 and 10 gives uids 10050 and 1010050. A package whose info
     * isn't found keeps 0 and is not notified, but is still removed from the pending set. Boot
     * receivers are resent once and a single list broadcast is sent after the whole array.
     */
    private void handlePackagesAvailable(boolean bAvailable, String[] packages) {
        // status 3: available, 4: unavailable
        int status = bAvailable ? 3 : 4;
        for (int i = 0; i < packages.length; i++) {
            int UserAppId = 0;
            PackageInfo packageinfo = PackageController.getPackageInfo(packages[i]);
            if (packageinfo != null && packageinfo.applicationInfo != null) {
                UserAppId = packageinfo.applicationInfo.uid;
            }
            Log.d("MobileManagerService", "handlePackageAvaliable() package: " + packages[i] + " appId: " + UserAppId);
            //only application uids
            if (UserAppId >= Process.FIRST_APPLICATION_UID) {
                for (UserInfo ui: getUsers()) {
                    onPackageStatusChange(UserHandle.getUid(ui.id, UserAppId), packages[i], status);
                }
            }
            //the package is no longer pending
            PackageController.removePendingPackage(packages[i]);
        }
        //send boot complete receivers after packages became available
        bootReceiverController.resendBootReceivers(getUsers());
        //send package change broadcast event to app
        sendPackagesBroadcast(packages, status);
    }

    /**
     * Status codes match onPackageStatusChange: 0 added, 1 removed, 2 replaced. A real user id
     * targets that user; USER_NULL falls back to sendBroadcast with no user.
     */
    private void sendPackageChangeBroadcast(String packageName, int status, int user) {
        //if the service is not ready, skip the broadcasts
        if (ready) {
            final Intent intent = new Intent("mom.action.PACKAGE_CHANGE");
            intent.putExtra("mom.action.extra.status", status);
            intent.putExtra("mom.action.extra.package", packageName);
            intent.putExtra("mom.action.extra.user", user);
            if (user != UserHandle.USER_NULL)
                mContext.sendBroadcastAsUser(intent, new UserHandle(user));
            else
                mContext.sendBroadcast(intent);
        }
    }

    /**
     * List form used for the available and unavailable events. It carries extra.package.list
     * instead of extra.package, sets the user extra to USER_ALL and is delivered to all users.
     */
    private void sendPackagesBroadcast(String[] packages, int status) {
        //if the service is not ready, skip the broadcasts
        if (ready) {
            final Intent intent = new Intent("mom.action.PACKAGE_CHANGE");
            intent.putExtra("mom.action.extra.status", status);
            intent.putExtra("mom.action.extra.package.list", packages);
            intent.putExtra("mom.action.extra.user", UserHandle.USER_ALL);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        }
    }

    /**
     * Status codes follow UserReceiver. The intent always goes to all users, whichever user
     * changed; only the extra names that user.
     */
    private void sendUserChangeBroadcast(int status, int user) {
        //if the service is not ready, skip the broadcasts
        if (ready) {
            final Intent intent = new Intent("mom.action.USER_CHANGE");
            intent.putExtra("mom.action.extra.status", status);
            intent.putExtra("mom.action.extra.user", user);
            mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
        }
    }

    /**
     * Because of the else-if, a controller implementing both interfaces is notified only once,
     * through IPackageBasedController. Only status 0 and 1 trigger the extra steps below; 2, 3 and
     * 4 are only passed on. On removal the identity is derived from the package name.
     */
    private void onPackageStatusChange(int uid, String packageName, int status) {
        // pass to other controllers
        for (Map.Entry<Integer, ControllerBase> entry : controllers.entrySet()) {
            ControllerBase controller = entry.getValue();
            if (controller instanceof IPackageBasedController) {
                IPackageBasedController pkgController = (IPackageBasedController) controller;
                pkgController.onPackageStatusChange(uid, packageName, status);
            } else if (controller instanceof IPermissionController) {
                IPermissionController permController = (IPermissionController) controller;
                permController.onPackageStatusChange(uid, packageName, status);
            }
        }

        // call internally
        if (status == 1) {
            // clear MoMS settings when its app is removed
            if (ControlAppRegistry.isManagerIdentity(IdentityController.getIdentityForPackage(packageName))) {
                clearAllControllerSettings();
            }
        } else if (status == 0) {
            // let the permission controller handle the added package's identity
            permissionController.startControlAppIfRegistered(IdentityController.getIdentityForPackage(packageName));
        }
    }

    /**
     * A missing EXTRA_USER_HANDLE yields USER_NULL, which is still passed to the controllers and
     * broadcast. In each branch the controllers are told before the app-facing broadcast goes out.
     */
    private class UserReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // user status 0: added, 1: removed, 2: switched
            if (Intent.ACTION_USER_SWITCHED.equals(intent.getAction())) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
                notifyUserStatusChanged(userId, 2);
                sendUserChangeBroadcast(2, userId);
            } else if (Intent.ACTION_USER_REMOVED.equals(intent.getAction())) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
                notifyUserStatusChanged(userId, 1);
                sendUserChangeBroadcast(1, userId);
            } else if (Intent.ACTION_USER_ADDED.equals(intent.getAction())) {
                int userId = intent.getIntExtra(Intent.EXTRA_USER_HANDLE, UserHandle.USER_NULL);
                notifyUserStatusChanged(userId, 0);
                sendUserChangeBroadcast(0, userId);
            }
        }
    }

    /**
     * Same one-notification-per-controller rule as onPackageStatusChange, keyed by user id instead
     * of uid.
     */
    private void notifyUserStatusChanged(int userId, int status) {
        Log.d("MobileManagerService", "User Status Changed, userId: " + userId + " status: " + status);
        
        for (Map.Entry<Integer, ControllerBase> entry : controllers.entrySet()) {
            ControllerBase controller = entry.getValue();
            if (controller instanceof IPackageBasedController) {
                IPackageBasedController pkgController = (IPackageBasedController) controller;
                pkgController.onUserStatusChange(userId, status);
            } else if (controller instanceof IPermissionController) {
                IPermissionController permController = (IPermissionController) controller;
                permController.onUserStatusChange(userId, status);
            }
        }
    }

    //listener register and trigger
    public void registerManagerApListener(int controllerId, IBinder listener) {
        //permission is special
        if (controllerId == 0) {
            // Controller 0 is the permission controller, so registering for it needs attachment
            // instead of a license.
            checkAttachment("registerManagerApListener()");
        } else {
            checkLicense("registerManagerApListener()");
        }

        // An unknown controller ID is only logged; the caller is not told that registration
        // failed.
        ControllerBase controller = getController(controllerId);
        Log.d("MobileManagerService", "registerManagerApListener() controllerID: " + controllerId + " listener: " + listener);
        if (controller != null) {
            controller.registerManagerApListener(listener);
        } else {
            Log.e("MobileManagerService", "registerManagerApListener() failed!");
        }
    }

    /**
     * Restricted to system uids. Returns 0 when the controller ID is unknown or no listener is
     * registered; defaultResult is used only inside the dispatcher. Otherwise it returns whatever
     * ListenerDispatcher.dispatch gives back.
     */
    public int triggerManagerApListener(int controllerId, Bundle params, int defaultResult) {
        checkUid("triggerManagerApListener");

        int result = 0;

        ControllerBase controller = getController(controllerId);
        Log.d("MobileManagerService", "triggerManagerApListener() controllerID: " + controllerId + " defaultResult: " + defaultResult);
        if (controller != null) {
            IBinder listener = controller.getManagerApListener();
            if (listener != null) {
                result = ListenerDispatcher.dispatch(controllerId, listener, params, defaultResult);
            } else {
                Log.e("MobileManagerService", "Trigger null listener!");
            }
        } else {
            Log.e("MobileManagerService", "triggerManagerApListener() failed!");
        }

        return result;
    }

    /**
     * A null callback returns before any lookup. With an unknown controller or no listener, only a
     * log line is written and the callback is not invoked from here.
     */
    public void triggerManagerApListenerAsync(int controllerId, Bundle params, int defaultResult, IBinder callback) {
        checkUid("triggerManagerApListenerAsync");

        if (callback == null) {
            Log.e("MobileManagerService", "triggerManagerApListenerAsync() with null callback");
            return;
        }

        ControllerBase controller = getController(controllerId);
        Log.d("MobileManagerService", "triggerManagerApListenerAsync() controllerID: " + controllerId + " defaultResult: " + defaultResult);

        if (controller != null) {
            IBinder listener = controller.getManagerApListener();
            if (listener != null) {
                ListenerDispatcher.dispatchAsync(controllerId, listener, params, defaultResult, callback);
            } else {
                Log.e("MobileManagerService", "Trigger null listener!");
            }
        } else {
            Log.e("MobileManagerService", "triggerManagerApListener() failed!");
        }
    }

    /**
     * Attachment-gated, unlike enableInterceptionController, which requires a license.
     */
    @Override
    public void enablePermissionController(boolean enable) {
        checkAttachment("enablePermissionController()");
        Log.d("MobileManagerService", "enablePermissionController() enable: " + enable);
        permissionController.enableController(enable);
    }

    @Override
    public List<Permission> getPackageGrantedPermissions(String packageName) {
        checkLicense("getPackageGrantedPermissions()");
        // Scoped to the caller's user id, so the same package name may give different results in
        // different users.
        return permissionController.getPermissions(UserHandle.getCallingUserId(), packageName);
    }

    @Override
    public void setPermissionRecord(PermissionRecord record) {
        checkAttachment("setPermissionRecord()");
        permissionController.setPermissionRecord(UserHandle.getCallingUserId(), record);
    }

    @Override
    public void setPermissionRecords(List<PermissionRecord> records) {
        checkAttachment("setPermissionRecords()");
        // Unlike setPermissionCache below, resetCache is not called first.
        permissionController.setPermissionCache(UserHandle.getCallingUserId(), records);
    }

    @Override
    public void setPermissionCache(List<PermissionRecord> records) {
        checkAttachment("setPermissionCache()");
        // first time set all
        permissionController.resetCache(UserHandle.getCallingUserId());
        permissionController.setPermissionCache(UserHandle.getCallingUserId(), records);
    }

    @Override
    public String getParentPermission(String permission) {
        // The plain checkPermission forms pass a null Bundle, and the WithData forms pass the
        // caller's Bundle on. The Async forms hand act to the controller for the result.
        return permissionController.getParentPermission(permission);
    }

    @Override
    public int checkPermission(String permission, int uid) {
        return permissionController.checkPermission(permission, uid, null);
    }

    @Override
    public void checkPermissionAsync(String permission, int uid, IRequestedPermissionCallback act) {
        permissionController.checkPermissionAsync(permission, uid, null, act);
    }

    @Override
    public int checkPermissionWithData(String permission, int uid, Bundle parms) {
        return permissionController.checkPermission(permission, uid, parms);
    }

    @Override
    public void checkPermissionAsyncWithData(String permission, int uid, Bundle parms, IRequestedPermissionCallback act) {
        permissionController.checkPermissionAsync(permission, uid, parms, act);
    }

    /**
     * USER_NULL returns 0 without asking the permission controller. Otherwise timeBound is passed
     * through and the returned total is logged.
     */
    public long getUserConfirmTime(int userId, long timeBound) {
        checkUid("getUserConfirmTime");

        if (userId == UserHandle.USER_NULL) {
            Log.w("MobileManagerService","getUserConfirmTime() skipped because of null user id");
            return 0l;
        }
        long totalTime = permissionController.getUserConfirmTime(userId, timeBound);

        Log.d("MobileManagerService", "getUserConfirmTime() at User(" + userId + ") timeBound: " + timeBound + " totalTime: " + totalTime);
        return totalTime;
    }

    @Override
    public List<ReceiverRecord> getBootReceiverList() {
        checkLicense("getBootReceiverList()");

        // The boot-receiver calls pass the raw calling uid, not a user id, to the controller.
        int uid = Binder.getCallingUid();
        return bootReceiverController.getBootReceiverList(uid);
    }

    @Override
    public void setBootReceiverEnabledSetting(String packageName, boolean enable) {
        checkLicense("setBootReceiverEnabledSetting()");

        int uid = Binder.getCallingUid();
        bootReceiverController.setBootReceiverEnabledSetting(uid, packageName, enable);
    }

    @Override
    public void setBootReceiverEnabledSettings(List<ReceiverRecord> records) {
        checkLicense("setBootReceiverEnabledSettings()");

        int uid = Binder.getCallingUid();
        bootReceiverController.setBootReceiverEnabledSettings(uid, records);
    }

    @Override
    public boolean getBootReceiverEnabledSetting(String packageName) {
        checkLicense("getBootReceiverEnabledSetting()");

        int uid = Binder.getCallingUid();
        return bootReceiverController.getBootReceiverEnabledSetting(uid, packageName);
    }

    @Override
    public void filterReceiver(Intent intent, List<ResolveInfo> receivers, int flags) {
        checkUid("filterReceiver()");
        // Only the intent's action is passed on, together with the receivers list and flags.
        bootReceiverController.filterReceiver(intent.getAction(), receivers, flags);
    }

    @Override
    public void startMonitorBootReceiver(String packageName) {
        checkUid("startMonitorBootReceiver("+packageName+")");
        bootReceiverController.startMonitor(packageName);
    }

    @Override
    public void stopMonitorBootReceiver(String packageName) {
        checkUid("stopMonitorBootReceiver("+packageName+")");
        bootReceiverController.stopMonitor(packageName);
    }

    @Override
    public void forceStopPackage(String packageName) {
        checkLicense("forceStopPackage()");

        // The license is checked before the identity is cleared, because afterwards
        // Binder.getCallingUid would report this process rather than the caller.
        final long token = Binder.clearCallingIdentity();

        packageController.forceStopPackage(packageName);

        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void installPackage(Uri packageURI, IPackageInstallCallback callback) {
        checkLicense("installPackage()");

        final long token = Binder.clearCallingIdentity();

        packageController.installPackage(packageURI, callback);

        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void deletePackage(String packageName) {
        checkLicense("deletePackage()");

        final long token = Binder.clearCallingIdentity();

        packageController.deletePackage(packageName);

        Binder.restoreCallingIdentity(token);
    }

    @Override
    public void setFirewallPolicy(int policy, int uid, boolean set) {
        checkLicense("setFirewallPolicy()");

        // Policy and uid swap places when passed to the controller.
        firewallController.setFirewallPolicy(uid, policy, set);
    }

    @Override
    public void cancelNotification(String packageName) {
        checkLicense("cancelNotification()");

        notificationController.cancelNotification(packageName);
    }

    @Override
    public void setNotificationEnabledSetting(String packageName, boolean enable) {
        checkLicense("setNotificationEnabledSetting()");

        notificationController.setNotificationEnabledSetting(packageName, enable);
    }

    @Override
    public boolean getNotificationEnabledSetting(String packageName) {
        // Reading is limited to system uids, while setNotificationEnabledSetting requires a
        // license.
        checkUid("getNotificationEnabledSetting()");
        return notificationController.getNotificationEnabledSetting(packageName);
    }

    @Override
    public void setNotificationCache(List<NotificationCacheRecord> records) {
        checkLicense("setNotificationCache()");

        notificationController.setNotificationCache(records);
    }

    @Override
    public void enableInterceptionController(boolean enable) {
        checkLicense("enableInterceptionController()");
        Log.d("MobileManagerService", "enableInterceptionController() enable: " + enable);
        interceptionController.enableController(enable);
    }

    @Override
    public boolean getInterceptionEnabledSetting() {
        checkUid("getInterceptionEnabledSetting()");
        // Reading is limited to system uids, while enableInterceptionController requires a
        // license.
        return interceptionController.isControllerEnabled();
    }
}
