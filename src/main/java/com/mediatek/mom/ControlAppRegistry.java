package com.mediatek.mom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static table of known management applications keyed by numeric ID. IDs from 100 to 999 are
 * third-party, and 1000 and above are platform IDs. Lookups scan the list in insertion order and
 * return the first match.
 */
class ControlAppRegistry {

    private static ControlAppRegistry instance  = null;
    private static String platformTag      = "platform";
    private static String mobileManagerTag        = "mobilemanager";
    /**
     * ManagerIdentity wraped information for one control application.
     */
    static class ManagerIdentity {

        private int id = 0;
        private String mTag = null;
        private String mPackageName = null;
        private String serviceName = null;
        /**
         * -1 means not installed. lookupIdentityByUid never matches it, because it only tests uids
         * of 0 and above.
         */
        private int appId     = -1;
        private boolean installed = false;
        private Signature signature = null;
        private boolean active = false;
        /**
         * Keeps the constructor's active value so reset() can restore it.
         */
        private boolean defaultActive = false;
        private int failureCount = 0;

        /**
         * Initial the manager information with specific ID.
         *
         * @param id are the unique ID of one management application, please refer
         *        1) platform ID: Definitions started from 1000, getManagerIds() only
         *                           returns these
         *        2) 3rd party ID: System should not treat them be platform, please
         *                           return true for isThirdPartyManager()
         * @param packageName is the package name of this control application
         * @param serviceName is the name of the controller service which responsible
         *              control services for this manager application.
         * @param signature is the signature for this control application, which will
         *              be validate with the caller's signature.
         */
        public ManagerIdentity(int id, String tag, String packageName, String serviceName,
                               Signature signature, boolean active) {

            this.id = id;
            this.mTag = tag;
            this.mPackageName = packageName;
            this.serviceName = serviceName;
            this.signature = signature;
            this.active = active;
            this.defaultActive = active;
        }
        
        /**
         * Indicate this manager application already installed on system.
         */
        public void setInstalled(boolean installed) {
            this.installed = installed;
        }

        public String getTag() {
            return this.mTag;
        }
        
        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.mPackageName;
        }

        public String getServiceName() {
            return this.serviceName;
        }
        
        public int getAppId() {
            return this.appId;
        }
        
        public void setAppId(int appId) {
            this.appId = appId;
        }
        
        public boolean isInstalled() {
            return this.installed;
        }

        public Signature getSignature() {
            return this.signature;
        }
        
        /**
         * active and failureCount change only under this object's lock.
         */
        public synchronized void activate() {
            this.active = true;
        }
        
        public synchronized boolean isActive() {
            return this.active;
        }
        
        /**
         * Clears the failure count and puts active back to its constructor value, then returns
         * that value.
         */
        public synchronized boolean reset() {
            failureCount = 0;
            return this.active = this.defaultActive;
        }
        
        // Counts failures and restores the default state after more than 10 of them.
        private synchronized void tick() {
            failureCount++;
            if (failureCount > 10) {
                reset();
            }
        }
    }

    /**
     * Filled once by the static initializer below. Entry order decides which identity wins when
     * several match.
     */
    private static List<ManagerIdentity> managerIdentities = new ArrayList<ManagerIdentity>();

    private ControlAppRegistry() {
    }

    public static ControlAppRegistry getInstance() {
        if (instance == null) {
            instance = new ControlAppRegistry();
        }
        return instance;
    }

    /**
     * The signature shared by both mobilemanager entries. verifySignature compares callers against
     * it.
     */
    private final static Signature managerSignature =
                    new Signature(
                    "30820239308201a2a00302010202044c96f48f300d06092a864886f70d01010505003060310b300906035504061302434e310b300906035504081302474431123010060355040713094775616e677a686f753110300e060355040a130754656e63656e74310b3009060355040b130233473111300f0603550403130857696c736f6e57753020170d3130303932303035343334335a180f32303635303632333035343334335a3060310b300906035504061302434e310b300906035504081302474431123010060355040713094775616e677a686f753110300e060355040a130754656e63656e74310b3009060355040b130233473111300f0603550403130857696c736f6e577530819f300d06092a864886f70d010101050003818d0030818902818100b56e79dbb1185a79e52d792bb3d0bb3da8010d9b87da92ec69f7dc5ad66ab6bfdff2a6a1ed285dd2358f28b72a468be7c10a2ce30c4c27323ed4edcc936080e5bedc2cbbca0b7e879c08a631182793f44bb3ea284179b263410c298e5f6831032c9702ba4a74e2ccfc9ef857f12201451602fc8e774ac59d6398511586c83d1d0203010001300d06092a864886f70d0101050500038181002475615bb65b8d8786b890535802948840387d06b1692ff3ea47ef4c435719ba1865b81e6bfa6293ce31747c3cd6b34595b485cc1563fd90107ba5845c28b95c79138f0dec288940395bc10f92f2b69d8dc410999deb38900974ce9984b678030edfba8816582f56160d87e38641288d8588d2a31e20b89f223d788dd35cc9c8");
    static {
        // ID 100 is the only entry in the third-party range, so it is the only one for which
        // isThirdPartyManager is true.
        managerIdentities.add(new ManagerIdentity(100,
                                                  mobileManagerTag,
                                                  "com.tencent.qqpimsecure",
                                                  null,
                                                  managerSignature,
                                                  false));
        // ID 1002 is 1000 or above yet tagged mobilemanager. getManagerIds and isManagerIdentity
        // include it, but resolveId and verifySignature treat it as non-platform, and
        // isNonPlatformManager returns true for it.
        managerIdentities.add(new ManagerIdentity(1002,
                                                  mobileManagerTag,
                                                  "com.tencent.tcuser",
                                                  "com.tencent.tcuser.ztool.service.PermissionService",
                                                  managerSignature,
                                                  false));
        // Platform entries carry no signature. verifySignature accepts them on the tag alone, and
        // resolveId matches them only for system-uid callers.
        managerIdentities.add(new ManagerIdentity(1001,
                                                  platformTag,
                                                  "com.mediatek.security",
                                                  "com.mediatek.security.service.PermControlService",
                                                  null,
                                                  true));
        managerIdentities.add(new ManagerIdentity(1000,
                                                  platformTag,
                                                  "com.mediatek.mom.test.app.mgremu",
                                                  null,
                                                  null,
                                                  true));
    }

    /**
     * Initial manager identities with specific appId read from system.
     *
     * @param context is current API operation context.
     */
    public static void init(Context context) {
        com.mediatek.common.jpe.a m_jpe = new com.mediatek.common.jpe.a();
        m_jpe.a();
        PackageManager pm = context.getPackageManager();
        // Marks each present identity installed and records its appId. A missing package makes
        // getApplicationInfo throw, and the empty catch leaves that identity uninstalled with
        // appId -1. The flags also find disabled packages and packages uninstalled with their data
        // kept.
        for (int i = 0 ; i < managerIdentities.size(); ++i) {
            ManagerIdentity identity = managerIdentities.get(i);
            try {
                ApplicationInfo ai = pm.getApplicationInfo(
                                         identity.getName(),
                                         PackageManager.GET_UNINSTALLED_PACKAGES
                                         | PackageManager.GET_DISABLED_COMPONENTS);
                if (ai != null) {
                    identity.setInstalled(true);
                    // getAppId drops the user part of the uid, e.g. uid 1010123 gives appId 10123.
                    identity.setAppId(UserHandle.getAppId(ai.uid));
                    Log.d("ManagerIdentityHelper", "Manager identity " + identity.getId() +
                          " installed with appId: " + identity.getAppId());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get ID of one managerIdentity.
     *
     * @return the List of the platform manager IDs (1000 and above), in
     *         descending order.
     */
    public static List<Integer> getManagerIds() {
        // With the current table this is [1002, 1001, 1000].
        return getIds(true);
    }

    /**
     * Get All ID of one managerIdentity.
     *
     * @return the List of the ID of every management application identified,
     *         in descending order.
     */
    public static List<Integer> getAllManagerIds() {
        // With the current table this is [1002, 1001, 1000, 100].
        return getIds(false);
    }

    /**
     * When afterInstall is true, only IDs of 1000 and above are kept. The installed flag of an
     * identity is not looked at either way.
     */
    private static List<Integer> getIds(boolean afterInstall) {
        List<Integer> ids = new ArrayList<Integer>();
        for (ManagerIdentity i : managerIdentities) {
            if (afterInstall) {
                if (i.getId() >= 1000) {
                    ids.add(i.getId());
                }
            } else {
                ids.add(i.getId());
            }
        }
        // Sorted descending, so the highest ID comes first whatever the table order.
        Collections.sort(ids, Collections.reverseOrder());
        return ids;
    }

    /**
     * Get package name of a specific ID of one managerIdentity.
     *
     * @param id is the ID of the identity.
     *
     * @return the package name for this application, or null if not any identity
     *         to the given ID.
     */
    public static String getPackageNameById(int id) {
        // Returns the first identity with this ID, or null for an unknown ID.
        for (ManagerIdentity managerApp : managerIdentities) {
            if (id == managerApp.getId()) {
                return managerApp.getName();
            }
        }
        return null;
    }

    /**
     * Get service name of a specific ID of one managerIdentity.
     *
     * @param id is the ID of the identity.
     *
     * @return the name of the controller service which responsible control
     *         services for the given ID.
     */
    public static String getServiceClassName(int id) {
        for (ManagerIdentity managerApp : managerIdentities) {
            if (id == managerApp.getId()) {
                // Null both for an unknown ID and for an identity registered without a service
                // name, such as 100 or 1000.
                return managerApp.getServiceName();
            }
        }
        return null;
    }

    /**
     * Resolve the id for a management application since there are same package names.
     *
     * @param uid is who try to resolve the id, the appId is used for check.
     * @param serviceName is the controller service which will been resolve.
     * @param pkgName is the package name which will been resolve.
     *
     * @return the ID of the identity, or 0 if not found the identity.
     */
    public static int resolveId(int uid, String serviceName, String pkgName) {
        // pkgName must not be null. Only the appId of uid is used, so the same app gives the same
        // answer in every user.
        int appId = UserHandle.getAppId(uid);
        for (ManagerIdentity managerApp : managerIdentities) {
            if (pkgName.equals(managerApp.getName())) {
                // A platform-tagged package resolves only for a caller whose appId is
                // Process.SYSTEM_UID. Any other caller falls through to later entries and finally
                // gets 0. Non-platform packages match on name alone.
                if (platformTag.equals(managerApp.getTag())) {
                    if (appId == Process.SYSTEM_UID) {
                        return managerApp.getId();
                    }
                } else {
                    return managerApp.getId();
                }
            }
        }
        return 0;
    }

    /**
     * If given managerId is a 3rd party management application.
     *
     * @param id is the ID to been judged.
     *
     * @return true if given ID pointed to a 3rd party management application identified,
     *         otherwise false.
     */
    public static boolean isThirdPartyManager(int id) {
        // Needs both the 100 to 999 range and a table entry. With the current table only 100
        // qualifies.
        if (id >= 100 && id < 1000) {
            return hasIdentity(id);
        }
        return false;
    }

    /**
     * If given managerId could be total trusted.
     *
     * @param id is the ID to been judged.
     *
     * @return true if given ID represent a system management application identified,
     *         otherwise false.
     */
    public static boolean isManagerOrSecurity(int id) {
        // Accepts third-party IDs and 1001 only. 1000 and 1002 are in the table but still give
        // false.
        if (((id >= 100 && id < 1000) ||
             (id == 1001))) {
            return hasIdentity(id);
        }
        return false;
    }

    /**
     * Indicate managerId is an application's manager.
     *
     * @param id is the ID to be judged.
     *
     * @return true if this managerId is related an manager application identified,
     *         false if indicate one module directly under MobileManagerService.
     *
     */
    public static boolean isManagerIdentity(int id) {
        // IDs below 1000, including 0 and all third-party IDs, are never manager identities here.
        if (id < 1000) {
            return false;
        }
        return hasIdentity(id);
    }

    /**
     * Indicate this ID is a valid manager ID.
     *
     * @param id is the ID to be judged.
     *
     * @return true if the ID is not 0.
     *
     */
    public static boolean isKnownIdentity(int id) {
        // No table lookup is done: any non-zero ID counts as known, even one absent from the
        // table. 0 is the not-found value the lookups return.
        if (id != 0) {
            return true;
        }
        return false;
    }

    /**
     * Indicate this manager already installed.
     *
     * @param id is the ID of the manager.
     * @param uid is the uid the application is installed with.
     *
     */
    public static void markInstalled(int id, int uid) {
        ManagerIdentity i = findIdentity(id);
        if (i != null) {
            i.setInstalled(true);
            i.setAppId(UserHandle.getAppId(uid));
            // reset() also clears the failure count and restores the default active state, so a
            // reinstall starts fresh.
            i.reset();
        }
    }

    /**
     * Indicate this manager already removed.
     *
     * @param id is the ID of the manager.
     *
     */
    public static void clearInstalled(int id) {
        ManagerIdentity i = findIdentity(id);
        if (i != null) {
            i.setInstalled(false);
            // -1 keeps lookupIdentityByUid from matching this identity until it is marked
            // installed again.
            i.setAppId(-1);
        }
    }

    /**
     * Indicate this manager already installed.
     *
     * @param id is the ID to be judged.
     *
     * @return true if this application is installed, false if not.
     *
     */
    public static boolean isRegistered(int id) {
        ManagerIdentity i = findIdentity(id);
        if (i != null) {
            return i.isInstalled();
        }
        return false;
    }

    /**
     * resolve managerId by uid.
     *
     * @param uid the uid of the manager application.
     *
     * @return the manager ID, or 0 if not found.
     *
     */
    public static int lookupIdentityByUid(int uid) {
        for (ManagerIdentity i : managerIdentities) {
            // Compares by appId, so uids 10123 and 1010123 both match an identity with appId
            // 10123. Negative uids never match.
            if ((uid >= 0 && (UserHandle.getAppId(uid) == i.getAppId()))) {
                return i.getId();
            }
        }
        return 0;
    }

    /**
     * resolve managerId by packageName.
     *
     * @param pkgName the name of manager identity.
     *
     * @return the manager ID, or 0 if not found.
     *
     */
    public static int lookupIdentityByPackage(String pkgName) {
        for (ManagerIdentity i : managerIdentities) {
            // A null pkgName matches nothing and gives 0.
            if ((pkgName != null && pkgName.equals(i.getName()))) {
                return i.getId();
            }
        }
        return 0;
    }

    /**
     * Returns the shared table entry itself, so changes through it affect every later lookup.
     * Returns null for an unknown ID.
     */
    public static ManagerIdentity findIdentity(int id) {
        for (ManagerIdentity i : managerIdentities) {
            if (id == i.getId()) {
                return i;
            }
        }
        return null;
    }

    private static boolean hasIdentity(int id) {
        for (ManagerIdentity i : managerIdentities) {
            if (id == i.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * False for unknown IDs as well as for platform-tagged ones.
     */
    public static boolean isNonPlatformManager(int id) {
        for (ManagerIdentity i : managerIdentities) {
            if (id == i.getId()) {
                if (!platformTag.equals(i.getTag())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Verify to see if the caller could be trusted as his id.
     *
     * @param id is the manager ID.
     * @param sis represent the caller's signature.
     *
     * @return true if the ID is a platform manager, has no registered signature,
     *         or the signature matches; false otherwise.
     */
    public static boolean verifySignature(int id, Signature sis) {
        for (ManagerIdentity i : managerIdentities) {
            if (id == i.getId()) {
                // Platform-tagged identities pass without any signature check.
                if (platformTag.equals(i.getTag())) {
                    return true;
                }

                Signature current = i.getSignature();
                // An identity with no registered signature accepts any caller, even one passing a
                // null sis.
                if (current == null) {
                    return true;
                } else if (current.equals(sis)) {
                    return true;
                }
            }
        }
        // Reached for an unknown ID or a signature mismatch.
        Log.e("ManagerIdentityHelper", "check C with " + id + " failed");
        return false;
    }
}
