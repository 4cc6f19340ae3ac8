/*
 * Plain stand-in for the system server's package manager service ("package"): it hands on to
 * Robolectric's PackageManager for the installed packages, and removes packages through the host.
 */
package host;

import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ParceledListSlice;
import android.os.RemoteException;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class PackageManagerStandIn extends IPackageManager.Default {
    private final SystemServer host;

    PackageManagerStandIn(SystemServer host) {
        this.host = host;
    }

    private static PackageManager pm() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    @Override
    public ParceledListSlice getInstalledApplications(long flags, int userId) {
        // Ignores userId and lists every installed application; the system service lists only that
        // user's applications.
        return new ParceledListSlice<ApplicationInfo>(pm().getInstalledApplications((int) flags));
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, long flags, int userId) {
        try {
            return pm().getPackageInfo(packageName, (int) flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String[] getPackagesForUid(int uid) {
        List<String> packages = new ArrayList<String>();
        for (PackageInfo info : pm().getInstalledPackages(0)) {
            if (info.applicationInfo != null
                    && UserHandle.getAppId(info.applicationInfo.uid) == UserHandle.getAppId(uid)) {
                packages.add(info.packageName);
            }
        }
        return packages.isEmpty() ? null : packages.toArray(new String[0]);
    }

    @Override
    public void deletePackageAsUser(String packageName, int versionCode,
            IPackageDeleteObserver observer, int userId, int flags) throws RemoteException {
        // Ignores versionCode, userId and flags and removes the package for every user; the system
        // service honours them.
        boolean removed = host.removePackage(packageName);
        observer.packageDeleted(packageName, removed ? PackageManager.DELETE_SUCCEEDED
                : PackageManager.DELETE_FAILED_INTERNAL_ERROR);
    }
}
