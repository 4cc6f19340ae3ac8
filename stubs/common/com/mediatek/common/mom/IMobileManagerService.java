/*
 * Stand-in for the platform's IMobileManagerService binder interface, which no registry serves.
 * Stub is a local Binder: asInterface returns the local object.
 */
package com.mediatek.common.mom;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMobileManagerService extends IInterface {
    String getVersionName() throws RemoteException;

    boolean attach(IMobileConnectionCallback callback) throws RemoteException;

    void detach() throws RemoteException;

    void clearAllSettings() throws RemoteException;

    void clearPackageSettings(String packageName) throws RemoteException;

    List<PackageInfo> getInstalledPackages() throws RemoteException;

    void registerManagerApListener(int controllerId, IBinder listener) throws RemoteException;

    int triggerManagerApListener(int controllerId, Bundle params, int defaultResult)
            throws RemoteException;

    void triggerManagerApListenerAsync(int controllerId, Bundle params, int defaultResult,
            IBinder callback) throws RemoteException;

    void enablePermissionController(boolean enable) throws RemoteException;

    List<Permission> getPackageGrantedPermissions(String packageName) throws RemoteException;

    void setPermissionRecord(PermissionRecord record) throws RemoteException;

    void setPermissionRecords(List<PermissionRecord> records) throws RemoteException;

    void setPermissionCache(List<PermissionRecord> records) throws RemoteException;

    String getParentPermission(String permission) throws RemoteException;

    int checkPermission(String permission, int uid) throws RemoteException;

    void checkPermissionAsync(String permission, int uid, IRequestedPermissionCallback callback)
            throws RemoteException;

    int checkPermissionWithData(String permission, int uid, Bundle data) throws RemoteException;

    void checkPermissionAsyncWithData(String permission, int uid, Bundle data,
            IRequestedPermissionCallback callback) throws RemoteException;

    long getUserConfirmTime(int userId, long timeBound) throws RemoteException;

    List<ReceiverRecord> getBootReceiverList() throws RemoteException;

    void setBootReceiverEnabledSetting(String packageName, boolean enable) throws RemoteException;

    void setBootReceiverEnabledSettings(List<ReceiverRecord> records) throws RemoteException;

    boolean getBootReceiverEnabledSetting(String packageName) throws RemoteException;

    void filterReceiver(Intent intent, List<ResolveInfo> receivers, int flags)
            throws RemoteException;

    void startMonitorBootReceiver(String packageName) throws RemoteException;

    void stopMonitorBootReceiver(String packageName) throws RemoteException;

    void forceStopPackage(String packageName) throws RemoteException;

    void installPackage(Uri packageURI, IPackageInstallCallback callback) throws RemoteException;

    void deletePackage(String packageName) throws RemoteException;

    void setFirewallPolicy(int policy, int uid, boolean set) throws RemoteException;

    void cancelNotification(String packageName) throws RemoteException;

    void setNotificationEnabledSetting(String packageName, boolean enable)
            throws RemoteException;

    boolean getNotificationEnabledSetting(String packageName) throws RemoteException;

    void setNotificationCache(List<NotificationCacheRecord> records) throws RemoteException;

    void enableInterceptionController(boolean enable) throws RemoteException;

    boolean getInterceptionEnabledSetting() throws RemoteException;

    /**
     * Unlike AIDL-generated stubs, this one overrides no onTransact, so calls arriving through
     * transact reach none of the methods above.
     */
    abstract class Stub extends Binder implements IMobileManagerService {
        private static final String DESCRIPTOR = IMobileManagerService.class.getCanonicalName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * AIDL-generated asInterface wraps a binder that has no local interface in a Proxy. Here
         * such a binder, as from another process, gives null.
         */
        public static IMobileManagerService asInterface(IBinder obj) {
            return obj == null ? null : (IMobileManagerService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
