package com.mediatek.mom;

/**
 * A controller whose settings are kept per package: they are cleared on request and follow the
 * package and user changes that MobileManagerService passes on.
 */
interface IPackageBasedController {

    /**
     * BootReceiverController clears the package for every user and always returns true.
     */
    boolean clearPackageSettings(String packageName);

    boolean clearAllSettings();

    // status 0: added, 1: removed, 2: replaced, 3: available, 4: unavailable
    void onPackageStatusChange(int uid, String packageName, int status);

    // status 0: added, 1: removed, 2: switched
    void onUserStatusChange(int userId, int status);
}
