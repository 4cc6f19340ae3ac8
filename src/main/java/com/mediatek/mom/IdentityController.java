/*
 * Maps a caller's uid or package to a manager identity through ControlAppRegistry and checks that
 * the caller is signed as that identity requires. The uid-based checks use the package-manager
 * binder stored when the single instance is built, so getInstance() must have run before
 * getIdentityForUid() or verifyLicense() is called.
 */
package com.mediatek.mom;

import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

/**
 * Tells which manager identity of ControlAppRegistry a caller is, and whether the caller holds the
 * licence of that identity.
 */
class IdentityController extends ControllerBase {
    private static final String TAG = "IdentityController";

    private static ControllerBase instance = null;
    /**
     * Static, but set only by the constructor.
     */
    private static IPackageManager packageManager = null;

    private IdentityController() {
        packageManager = getPackageManagerService();
    }

    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new IdentityController();
            Log.d(TAG, "Create MobileManagerController: IdentityController");
        }
        return instance;
    }

    /**
     * @return the identity of the first package of the uid that ControlAppRegistry resolves, or 0.
     */
    public static int getIdentityForUid(int uid) {
        // A shared uid can own several packages; they are tried in the package manager's order and
        // the first nonzero identity wins. The result is 0 when none resolves, when the uid has no
        // packages, or when the binder call fails.
        try {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null) {
                for (String pkgName : packages) {
                    int identity = ControlAppRegistry.resolveId(uid, null, pkgName);
                    if (identity != 0) {
                        return identity;
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPackagesForUid() failed", e);
        }
        return 0;
    }

    public static int getIdentityForPackage(String packageName) {
        return ControlAppRegistry.lookupIdentityByPackage(packageName);
    }

    /**
     * The identity must be installed and one of the caller's packages of that identity must be
     * signed as ControlAppRegistry requires.
     */
    public boolean verifyLicense(int uid, int identity) {
        // An unregistered identity fails before any package-manager call is made.
        if (!ControlAppRegistry.isRegistered(identity)) {
            return false;
        }
        try {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages == null) {
                return false;
            }
            for (String pkgName : packages) {
                // Only the caller's packages that map to the requested identity are checked, so a
                // package of another identity under a shared uid cannot pass on its own signature.
                if (ControlAppRegistry.lookupIdentityByPackage(pkgName) != identity) {
                    continue;
                }
                // Package info is read for the caller's own user, which is derived from the uid.
                PackageInfo info = packageManager.getPackageInfo(pkgName,
                        PackageManager.GET_SIGNATURES, UserHandle.getUserId(uid));
                if (info != null && info.signatures != null) {
                    for (Signature signature : info.signatures) {
                        // Any one matching signature is enough; a failed binder call ends the
                        // check with false.
                        if (ControlAppRegistry.verifySignature(identity, signature)) {
                            return true;
                        }
                    }
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "verifyLicense() failed", e);
        }
        return false;
    }
}
