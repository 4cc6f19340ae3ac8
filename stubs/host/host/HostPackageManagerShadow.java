/*
 * Plain stand-in for the package manager's monitor callbacks, which Robolectric lacks: it keeps
 * the callbacks that PackageMonitor registers, so that the host can send them package events.
 */
package host;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManagerShadow extends ShadowApplicationPackageManager {
    private static final List<IRemoteCallback> monitorCallbacks =
            new CopyOnWriteArrayList<IRemoteCallback>();

    @Implementation
    protected void registerPackageMonitorCallback(IRemoteCallback callback, int userId) {
        monitorCallbacks.add(callback);
    }

    static void sendPackageEvent(Intent intent) throws RemoteException {
        Bundle result = new Bundle();
        result.putParcelable("android.content.pm.extra.EXTRA_PACKAGE_MONITOR_CALLBACK_RESULT",
                intent);
        for (IRemoteCallback callback : monitorCallbacks) {
            callback.sendResult(result);
        }
    }

    /** A new boot drops the monitors of an earlier one. */
    static void resetMonitorCallbacks() {
        monitorCallbacks.clear();
    }
}
