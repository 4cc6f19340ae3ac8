/*
 * Holds the state every mobile-manager controller shares: an on/off flag that starts off, a single
 * listener binder registered by the manager app, and lookups of the package, activity and user
 * manager services.
 */
package com.mediatek.mom;

import android.app.IActivityManager;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.os.IBinder;
import android.os.IUserManager;
import android.os.ServiceManager;
import android.util.Log;

import java.io.PrintWriter;

/**
 * The common part of every controller of MobileManagerService: the enabled state, the listener
 * that the manager app registered, and the system services that controllers use.
 */
public abstract class ControllerBase {

    private boolean enabled = false;
    /**
     * A single slot: a later registration replaces the earlier binder, and null clears it.
     */
    private IBinder listener = null;

    public void systemReady(Context context) {
        Log.d("ControllerBase", getClass().getSimpleName() + " systemReady()");
    }

    public void enableController(boolean enable) {
        enabled = enable;
    }

    public boolean isControllerEnabled() {
        return enabled;
    }

    //listener register and trigger
    public void registerManagerApListener(IBinder listener) {
        this.listener = listener;
    }

    public IBinder getManagerApListener() {
        return listener;
    }

    /**
     * Prints only the class name; subclasses such as BootReceiverController override it with their
     * own output.
     */
    public void dump(PrintWriter pw, MobileManagerService.TypeFlags flags) {
        pw.println(getClass().getSimpleName() + ":");
    }

    /**
     * The service is looked up again on each call rather than kept, so callers get whatever binder
     * is registered at that moment.
     */
    protected IPackageManager getPackageManagerService() {
        return IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
    }

    protected IActivityManager getActivityManagerService() {
        return IActivityManager.Stub.asInterface(ServiceManager.getService(Context.ACTIVITY_SERVICE));
    }

    protected IUserManager getUserManagerService() {
        return IUserManager.Stub.asInterface(ServiceManager.getService(Context.USER_SERVICE));
    }
}
