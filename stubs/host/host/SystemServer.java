/*
 * The start: a plain stand-in for the device's system server, run under Robolectric. boot()
 * registers the host's stand-in services, creates MobileManagerService and PerfService as the
 * system server does, and gives the host's package and user events to them. Run as a test, it
 * boots and prints the registered services and MobileManagerService's dump.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IActivityManager;
import android.app.INotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.INetworkManagementService;
import android.os.IUserManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserManager;

import com.mediatek.common.mom.IMobileManagerService;
import com.mediatek.common.perfservice.IPerfService;
import com.mediatek.mom.MobileManagerService;
import com.mediatek.perfservice.PerfService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SystemServer {
    static SystemServer current;

    public Application app;
    public final UserManagerStandIn users = new UserManagerStandIn();
    public final ActivityManagerStandIn activity = new ActivityManagerStandIn();
    public final PackageManagerStandIn packages = new PackageManagerStandIn(this);
    public final NetworkManagementStandIn network = new NetworkManagementStandIn();
    public final NotificationManagerStandIn notifications = new NotificationManagerStandIn();
    public final PerfServiceManagerStandIn perf = new PerfServiceManagerStandIn();
    public MobileManagerService mobile;
    public PerfService perfService;

    /** Boots the host's services, then MobileManagerService and PerfService. */
    public static SystemServer boot() throws Exception {
        SystemServer host = new SystemServer();
        current = host;
        resetProcessState();
        HostPackageManagerShadow.resetMonitorCallbacks();
        host.app = RuntimeEnvironment.getApplication();
        shadowOf(host.app).grantPermissions(android.Manifest.permission.DUMP);
        shadowOf((UserManager) host.app.getSystemService(Context.USER_SERVICE))
                .setSupportsMultipleUsers(true);
        UserInfo owner = new UserInfo(0, "Owner", UserInfo.FLAG_PRIMARY);
        host.users.users.add(owner);
        host.activity.currentUser = owner;
        ShadowServiceManager.addBinderService("user", IUserManager.class, host.users);
        ShadowServiceManager.addBinderService(Context.ACTIVITY_SERVICE, IActivityManager.class,
                host.activity);
        ShadowServiceManager.addBinderService("package", IPackageManager.class, host.packages);
        ShadowServiceManager.addBinderService(Context.NETWORKMANAGEMENT_SERVICE,
                INetworkManagementService.class, host.network);
        ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE,
                INotificationManager.class, host.notifications);

        host.mobile = new MobileManagerService(host.app);
        ShadowServiceManager.addBinderService("mobile", IMobileManagerService.class, host.mobile);
        host.mobile.systemReady();
        host.perfService = new PerfService(host.app, host.perf);
        ShadowServiceManager.addBinderService("perfservice", IPerfService.class,
                host.perfService);
        host.idle();
        return host;
    }

    /**
     * A boot is a new system server process: the services' singletons from an earlier boot in
     * this JVM are dropped, and no manager identity is known to be installed yet.
     */
    private static void resetProcessState() throws Exception {
        String[] classes = {"ControlAppRegistry", "PackageController", "PermissionController",
            "PermissionRecordHelper", "PermissionHistoryStore", "BootReceiverController",
            "NotificationController", "FirewallController", "IdentityController",
            "InterceptionController", "CallInterceptionController", "ExtraController"};
        for (String name : classes) {
            Class<?> c = Class.forName("com.mediatek.mom." + name);
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(null);
                if (f.getType() == c || f.getType().getSimpleName().equals("ControllerBase")) {
                    f.set(null, null);
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection && !f.getName().equals("managerIdentities")) {
                    ((Collection<?>) value).clear();
                }
            }
        }
        Class<?> registry = Class.forName("com.mediatek.mom.ControlAppRegistry");
        Method clearInstalled = registry.getDeclaredMethod("clearInstalled", int.class);
        clearInstalled.setAccessible(true);
        Method ids = registry.getDeclaredMethod("getAllManagerIds");
        ids.setAccessible(true);
        for (Object id : (Collection<?>) ids.invoke(null)) {
            clearInstalled.invoke(null, id);
        }
    }

    /** Runs what the main looper and the services' handler threads have queued. */
    public void idle() {
        // Makes three passes over the loopers, so messages queued during the third pass wait for
        // the next idle, whereas a real system server's threads run on their own.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Intent packageIntent(String action, String packageName, int uid) {
        Intent intent = new Intent(action, Uri.fromParts("package", packageName, null));
        intent.putExtra(Intent.EXTRA_UID, uid);
        intent.putExtra(Intent.EXTRA_USER_HANDLE, android.os.UserHandle.getUserId(uid));
        return intent;
    }

    /** Installs or replaces a package, and tells the package monitors. */
    public void installPackage(PackageInfo info) throws RemoteException {
        PackageManager pm = app.getPackageManager();
        boolean replacing = pm.getInstalledPackages(0).stream()
                .anyMatch(p -> p.packageName.equals(info.packageName));
        shadowOf(pm).installPackage(info);
        Intent added = packageIntent(Intent.ACTION_PACKAGE_ADDED, info.packageName,
                info.applicationInfo.uid);
        // A replace sends REMOVED and then ADDED, both with EXTRA_REPLACING, but not the
        // PACKAGE_REPLACED broadcast that the system also sends.
        if (replacing) {
            Intent removed = packageIntent(Intent.ACTION_PACKAGE_REMOVED, info.packageName,
                    info.applicationInfo.uid);
            removed.putExtra(Intent.EXTRA_REPLACING, true);
            HostPackageManagerShadow.sendPackageEvent(removed);
            added.putExtra(Intent.EXTRA_REPLACING, true);
        }
        HostPackageManagerShadow.sendPackageEvent(added);
        idle();
    }

    /** Removes a package and tells the package monitors; false when it is not installed. */
    public boolean removePackage(String packageName) throws RemoteException {
        PackageManager pm = app.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        shadowOf(pm).deletePackage(packageName);
        shadowOf(pm).getDeletedPackages().remove(packageName);
        // Only PACKAGE_REMOVED is sent, without EXTRA_DATA_REMOVED or PACKAGE_FULLY_REMOVED, which
        // the system adds on a full uninstall.
        HostPackageManagerShadow.sendPackageEvent(
                packageIntent(Intent.ACTION_PACKAGE_REMOVED, packageName, ai.uid));
        idle();
        return true;
    }

    /** Makes packages on external storage available or unavailable. */
    public void setPackagesAvailable(boolean available, String... packageNames)
            throws RemoteException {
        Intent intent = new Intent(available ? Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE
                : Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // No EXTRA_CHANGED_UID_LIST is added, unlike the system's broadcast, and the packages stay
        // installed in the package manager either way.
        intent.putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, packageNames);
        intent.putExtra(Intent.EXTRA_USER_HANDLE, activity.currentUser.id);
        HostPackageManagerShadow.sendPackageEvent(intent);
        idle();
    }

    private void sendUserBroadcast(String action, int userId) {
        // Sent as a plain broadcast with no receiver permission, where the system limits these
        // user broadcasts to holders of MANAGE_USERS.
        app.sendBroadcast(new Intent(action).putExtra(Intent.EXTRA_USER_HANDLE, userId));
        idle();
    }

    public void addUser(int userId, String name) {
        synchronized (users) {
            users.users.add(new UserInfo(userId, name, 0));
        }
        sendUserBroadcast(Intent.ACTION_USER_ADDED, userId);
    }

    public void removeUser(int userId) {
        synchronized (users) {
            users.users.removeIf(u -> u.id == userId);
        }
        sendUserBroadcast(Intent.ACTION_USER_REMOVED, userId);
    }

    public void switchUser(int userId) {
        synchronized (users) {
            for (UserInfo user : users.users) {
                if (user.id == userId) {
                    // An id that matches no user leaves the current user as it was, yet
                    // USER_SWITCHED is still sent; the system refuses to switch to an unknown
                    // user.
                    activity.currentUser = user;
                }
            }
        }
        sendUserBroadcast(Intent.ACTION_USER_SWITCHED, userId);
    }

    /** The installer's part of a session commit: installs the package that the file describes. */
    void installPackageFile(byte[] file, IntentSender statusReceiver) {
        Intent result = new Intent();
        try {
            Properties description = new Properties();
            description.load(new ByteArrayInputStream(file));
            PackageInfo info = new PackageInfo();
            info.packageName = description.getProperty("package");
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.uid = Integer.parseInt(description.getProperty("uid"));
            info.setLongVersionCode(Long.parseLong(description.getProperty("versionCode", "1")));
            if (info.packageName == null) {
                throw new IOException("no package name");
            }
            installPackage(info);
            result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info.packageName);
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        } catch (Exception e) {
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
        }
        try {
            // The status is delivered before commit returns, while the system's installer reports
            // it asynchronously after commit has returned.
            statusReceiver.sendIntent(app, 0, result, null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        boot();
        System.out.println("Registered services:");
        for (String name : new String[] {"mobile", "perfservice", "package", "activity", "user",
            "notification", "network_management"}) {
            System.out.println("  " + name + ": "
                    + ServiceManager.getService(name).getInterfaceDescriptor());
        }
        IMobileManagerService mobile =
                IMobileManagerService.Stub.asInterface(ServiceManager.getService("mobile"));
        for (String type : new String[] {"permission", "package", "receiver"}) {
            System.out.println("dump " + type + ":");
            File out = File.createTempFile("dump", ".txt");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                ((Binder) mobile.asBinder()).dump(stream.getFD(), new String[] {type});
            }
            System.out.print(new String(Files.readAllBytes(out.toPath())));
        }
    }
}
