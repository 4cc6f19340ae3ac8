package com.mediatek.mom;

/**
 * The permission controller follows package and user changes as the package-based controllers
 * do, but has no per-package settings to clear.
 */
interface IPermissionController {

    // status 0: added, 1: removed, 2: replaced, 3: available, 4: unavailable
    void onPackageStatusChange(int uid, String packageName, int status);

    // status 0: added, 1: removed, 2: switched
    void onUserStatusChange(int userId, int status);
}
