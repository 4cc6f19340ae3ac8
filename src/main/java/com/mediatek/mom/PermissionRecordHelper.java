package com.mediatek.mom;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.mediatek.common.mom.Permission;
import com.mediatek.common.mom.PermissionRecord;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The class to build permission record
 */
class PermissionRecordHelper {
    private static final String TAG = "PermissionRecordHelper";

    /* Built-in default permissions */
    private List<Permission> mBasePermissions = new ArrayList<Permission>();

    /* Record user package data permissions */
    private Map<Integer, List<PackageEntry>> mUserPermissionCache =
        new HashMap<Integer, List<PackageEntry>>();

    /**
     * The singleton instance
     */
    private static PermissionRecordHelper sInstance = null;

    /**
     * Get singleton instance
     *
     * @return The singleton instance
     */
    public static PermissionRecordHelper getInstance() {
        // Lazy creation without locking, so the first call must not race with another thread.
        if (sInstance == null) {
            sInstance = new PermissionRecordHelper();
        }
        return sInstance;
    }

    private PermissionRecordHelper() {
        initBasePermissions();
    }

    /**
     * Update Package Permission Cache
     *
     * @param userId The user identity
     * @param pkgList The packages of the user
     * @return false if the package list is null, otherwise true
     */
    public boolean initPkgPermissionCache(int userId, List<PackageInfo> pkgList) {
        // Replaces the whole cache for this user; any statuses already stored for the user are
        // dropped, not carried over.
        List<PackageEntry> entries;
        Iterator<PackageInfo> it;

        // A null list leaves the existing cache untouched.
        if (pkgList == null) {
            Log.d(TAG, "initPkgPermissionCache() failed with null pkgInfo");
            return false;
        }
        it = pkgList.iterator();

        /* Sync to update current cache */
        synchronized (mUserPermissionCache) {
            if (mUserPermissionCache.containsKey(userId)) {
                Log.d(TAG, "Update package data with userId: " + userId);

                // The old entry is removed before the rebuilt list is put in its place.
                removeUserCache(userId);
            }

            /* Prepare the permission data */
            entries = buildPackageEntries(pkgList);

            mUserPermissionCache.put(userId, entries);
        }

        Log.d(TAG, "initPkgPermissionCache() Done with userId: " + userId);
        return true;
    }

    /**
     * Purge Package Permission cache. The method will check all packages in
     * cache and only keep those exist.
     *
     * @param userId The user identity
     * @param pkgList The packages of the user
     */
    public void purgePkgPermissionCache(int userId, List<PackageInfo> pkgList) {
        List<PackageEntry> curEntries = null;
        List<PackageEntry> entries = null;

        if (pkgList == null) {
            Log.d(TAG, "purnPkgPermissionCache() failed with null pkgInfo");
            return;
        }

        // The new entries are built outside the lock; only the compare and swap hold it.
        entries = buildPackageEntries(pkgList);
        synchronized (mUserPermissionCache) {

            if (mUserPermissionCache.containsKey(userId)) {
                curEntries = mUserPermissionCache.get(userId);

                /* Compare package list and reserve those exist only */
                for (PackageEntry ent: entries) {
                    for (PackageEntry curEnt: curEntries) {
                        if (ent.getPackageName().equals(curEnt.getPackageName())) {
                            copyPermissionSettings(curEnt.getPermissions(), ent.getPermissions());
                        }
                    }
                }

                mUserPermissionCache.remove(userId);
            }

            // A user with no cache yet simply gets the freshly built list with default statuses.
            mUserPermissionCache.put(userId, entries);
        }
    }

    /* Copy the status from old list */
    private void copyPermissionSettings(List<Permission> oldList, List<Permission> newList) {
        // Permissions are matched by name anywhere in the old tree, and sub-permissions are copied
        // recursively only when both sides have them.
        if (oldList == null || newList == null) {
            Log.e(TAG, "copyPermissionSettings() failed!");
            return;
        }

        for (Permission newPermission : newList) {
            Permission oldPermission = findPermission(newPermission.mPermissionName, oldList);
            if (oldPermission != null) {
                Log.d(
                    TAG,
                    "Copy " + newPermission.mPermissionName + " with status: "
                        + oldPermission.getStatus());
                newPermission.setStatus(oldPermission.getStatus());
            }

            if (oldPermission == null || newPermission.mSubPermissions == null
                || oldPermission.mSubPermissions == null) {
                /* No sub-permission any more */
                continue;
            }

            copyPermissionSettings(oldPermission.mSubPermissions, newPermission.mSubPermissions);
        }
    }

    /* Build permission entry */
    private List<PackageEntry> buildPackageEntries(List<PackageInfo> pkgList) {
        List<PackageEntry> entries = new ArrayList<PackageEntry>();

        // A package with no granted base permission gets no entry at all, so it is treated as not
        // monitored.
        for (PackageInfo pkgInfo: pkgList) {
            List<Permission> permissionList = getPermissionList(pkgInfo);
            if (permissionList != null) {
                PackageEntry entry = new PackageEntry(pkgInfo.packageName, permissionList);
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Remove specified user cache
     *
     * @param userId The user identity
     */
    public void removeUserCache(int userId) {
        synchronized (mUserPermissionCache) {
            mUserPermissionCache.remove(userId);
        }
    }

    /**
     * Update the package permission list
     *
     * @param userId The user identity
     * @param pkgInfo The package info for update
     */
    public void updatePackageCache(int userId, PackageInfo pkgInfo) {
        // Does nothing when the user has no cache yet; only an existing list is updated or
        // extended.
        boolean found = false;

        synchronized (mUserPermissionCache) {
            List<PackageEntry> entries = mUserPermissionCache.get(userId);

            if (entries != null) {
                for (Iterator<PackageEntry> it = entries.iterator(); it.hasNext();) {
                    PackageEntry entry = it.next();
                    if (entry.getPackageName().equals(pkgInfo.packageName)) {
                        found = true;

                        List<Permission> permissions = getPermissionList(pkgInfo);

                        // A package that no longer holds any monitored permission is removed from
                        // the cache rather than kept with an empty list.
                        if (permissions != null) {
                            entry.setPermissions(permissions);
                        } else {
                            // The iterator is used so the entry can be removed during the loop
                            // without a concurrent modification error.
                            it.remove();
                        }
                        break;
                    }
                }

                // A package seen for the first time is added only when it holds a monitored
                // permission.
                if (!found) {
                    /* Need to add one record */
                    List<Permission> permissions = getPermissionList(pkgInfo);

                    if (permissions != null) {
                        PackageEntry newEntry = new PackageEntry(pkgInfo.packageName, permissions);
                        entries.add(newEntry);
                    }
                }
            }
        }
    }

    /**
     * Remove specified package cache
     *
     * @param userId The user identity
     * @param packageName The specified package name
     */
    public void removePackageCache(int userId, String packageName) {
        synchronized (mUserPermissionCache) {
            List<PackageEntry> entries = mUserPermissionCache.get(userId);

            if (entries != null) {
                // Every entry with this name is removed, not just the first.
                for (Iterator<PackageEntry> it = entries.iterator(); it.hasNext();) {
                    PackageEntry entry = it.next();
                    if (entry.getPackageName().equals(packageName)) {
                        it.remove();
                    }
                }
            }
        }
    }

    /* Get permission list from the specified package */
    private List<Permission> getPermissionList(PackageInfo pkgInfo) {
        List<Permission> permissionList = null;

        if (pkgInfo == null) {
            Log.d(TAG, "getPermissionList() failed! null package info");
            return null;
        }
        String[] requestedPermissions = pkgInfo.requestedPermissions;
        int[] requestedPermissionsFlags = pkgInfo.requestedPermissionsFlags;

        // Returns null, not an empty list, when nothing is requested or nothing granted matches a
        // base permission; callers use null to mean the package is not monitored.
        if (requestedPermissions != null && requestedPermissions.length > 0) {
            permissionList = new ArrayList<Permission>();

            for (int i = 0; i < requestedPermissions.length; i++) {
                // The flags array is indexed in step with the requested names, so both must have
                // the same length.
                if ((requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    Permission requestedPermission = null;

                    Permission basePermission = findPermission(requestedPermissions[i], mBasePermissions);
                    if (basePermission != null) {
                        // Sub-permissions are copied fresh from the base list so each package
                        // keeps its own statuses and never changes the shared defaults.
                        List<Permission> subPermissions = new ArrayList<Permission>();

                        for (Permission subPermission : basePermission.mSubPermissions) {
                            Permission newSubPermission =
                                new Permission(subPermission.mPermissionName, null, subPermission
                                    .getStatus(), subPermission.getFlag());

                            subPermissions.add(newSubPermission);
                        }

                        // The package-level copy starts with status 0 and flag 1, matching the
                        // base entries.
                        requestedPermission = new Permission(requestedPermissions[i],
                            subPermissions, 0, 1);

                        permissionList.add(requestedPermission);
                    }
                }
            }
            if (permissionList.isEmpty()) {
                permissionList = null;
            }
        }

        return permissionList;
    }

    /**
     * Get one permission with strict mode for the specified UID with a list of
     * package name.
     *
     * @param userId The user identity
     * @param permission The specified permission name
     * @param pkgList The list of package name
     * @return The permission record for the matched permission/package
     *         combination
     */
    public PermissionRecord getStrictPermissionForUid(int userId, String permission,
        String[] pkgList) {
        PermissionRecord record = null;
        String matchPackage = null;

        /*
         * Status 0 means no decision yet. The first package with status 1 or 2
         * is taken, and a later package with status 1 replaces a status 2.
         */
        int status = 0;

        // pkgList must not be null. Status 1 wins over 2: for packages with statuses 2, 0, 1 the
        // result is the third package with status 1.
        for (String pkgName : pkgList) {
            Permission perm = findPermissionInUser(userId, pkgName, permission);

            if (perm == null) {
                continue;
            }

            switch (status) {
            case 0:
                if (perm.getStatus() == 1
                    || perm.getStatus() == 2) {
                    status = perm.getStatus();
                    matchPackage = pkgName;

                    Log.d(TAG, "getStrictPermissionForUid() found package: " + pkgName);
                }
                break;

            case 1:
                /* Do nothing */
                break;

            case 2:
                if (perm.getStatus() == 1) {
                    status = perm.getStatus();
                    matchPackage = pkgName;

                    Log.d(TAG, "getStrictPermissionForUid() found package: " + pkgName);
                }
                break;
            }
        }

        // Null is returned when no package has a status of 1 or 2.
        if (matchPackage != null) {
            record = new PermissionRecord(matchPackage, permission, status);
        }

        return record;
    }

    /**
     * Find base permission in default permission list
     *
     * @param permissionName The specified permission
     * @return The permission object if found, otherwise null
     */
    public Permission findBasePermission(String permissionName) {
        // Looks up the parent whose sub-permission tree holds this name, not the permission by its
        // own name.
        return findParentPermission(permissionName, mBasePermissions);
    }

    /**
     * Get the permission list for the specified package
     *
     * @param userId The user identity
     * @param packageName The package name
     * @return The permission list
     */
    public List<Permission> getPermissionsForPackage(int userId, String packageName) {
        synchronized (mUserPermissionCache) {
            List<PackageEntry> entries = mUserPermissionCache.get(userId);
            if (entries != null) {
                for (PackageEntry entry : entries) {
                    if (entry.getPackageName().equals(packageName)) {
                        // The cached list itself is returned, so changes by the caller change the
                        // cache outside the lock.
                        return entry.getPermissions();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Find permission object with specified permission name from permission
     * list.
     *
     * @param permissionName The specified permission name
     * @param permissionList The specified permission list
     * @return The permission object if found, otherwise return null
     */
    public static Permission findPermission(String permissionName,
        List<Permission> permissionList) {
        // Nulls are rejected with an exception rather than treated as not found.
        if (permissionName == null || permissionList == null) {
            throw new IllegalArgumentException("permissionName: " + permissionName
                + "permissionList :" + permissionList);
        }

        // Depth first: a parent is checked before its children, and the first match in list order
        // is returned.
        for (Permission perm : permissionList) {
            if (perm.mPermissionName.equals(permissionName)) {
                return perm;
            }

            if (perm.mSubPermissions != null) {
                Permission subPerm = findPermission(permissionName, perm.mSubPermissions);
                if (subPerm != null) {
                    return subPerm;
                }
            }
        }

        return null;
    }

    /**
     * Find the parent permission through one sub-permission
     *
     * @param subPermissionName The specified permission name
     * @param permissionList The specified permission list
     * @return The parent permission if found, otherwise return null
     */
    public static Permission findParentPermission(String subPermissionName,
        List<Permission> permissionList) {
        if (subPermissionName == null || permissionList == null) {
            throw new IllegalArgumentException("subPermissionName: " + subPermissionName
                + "permissionList :" + permissionList);
        }

        for (Permission perm : permissionList) {
            if (perm.mSubPermissions != null) {
                if (findPermission(subPermissionName, perm.mSubPermissions) != null) {
                    return perm;
                }
            }
        }

        return null;
    }

    /**
     * Check if the flag has monitored permission related flag.
     *
     * @param flag The specified flag
     * @return Return true if the flag has any monitored permision. Otherwise
     *         false.
     */
    public static boolean requiresUserConfirm(int flag) {
        // Only bit 4 is tested; every other bit of the flag is ignored.
        if ((flag & 4) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find permission in user cache
     *
     * @param userId The user identity
     * @param packageName The packge name
     * @param permissionName The permission name
     * @return The matched permission object, otherwise null
     */
    public Permission findPermissionInUser(int userId, String packageName, String permissionName) {
        Permission foundPerm = null;

        synchronized (mUserPermissionCache) {
            List<PackageEntry> entries = mUserPermissionCache.get(userId);

            if (entries != null) {
                for (PackageEntry entry : entries) {
                    // No break, so if a name appears twice the last matching entry decides the
                    // result.
                    if (entry.getPackageName().equals(packageName)) {
                        List<Permission> permissionList = entry.getPermissions();
                        if (permissionList != null) {
                            foundPerm = findPermission(permissionName, permissionList);
                        } else {
                            Log.d(
                                TAG,
                                "Not monitored packageName: " + packageName + " permissionName: "
                                    + permissionName + " in user: " + userId);
                        }
                    }
                }
            }
        }

        return foundPerm;
    }

    /**
     * Reset all permission status in specified user
     *
     * @param userId The user identity
     */
    public void resetUserPermissions(int userId) {
        synchronized (mUserPermissionCache) {
            List<PackageEntry> entries = mUserPermissionCache.get(userId);

            if (entries != null) {
                for (PackageEntry entry : entries) {
                    resetPermissionStatus(entry.getPermissions());
                }
            }
        }
    }

    /* Reset permission status in a recursive way */
    private void resetPermissionStatus(List<Permission> permissions) {
        if (permissions != null) {
            for (Permission perm : permissions) {
                // Status goes back to 0 at every level, including sub-permissions.
                perm.setStatus(0);

                if (perm.mSubPermissions != null) {
                    resetPermissionStatus(perm.mSubPermissions);
                }
            }
        }
    }

    /**
     * Print each user's cached packages with their permissions and sub-permissions' status
     *
     * @param pw The writer of the dump
     */
    public void dumpUserPermissions(PrintWriter pw) {
        synchronized (mUserPermissionCache) {
            for (Map.Entry<Integer, List<PackageEntry>> user : mUserPermissionCache.entrySet()) {
                pw.println("  User(" + user.getKey() + "):");
                for (PackageEntry entry : user.getValue()) {
                    pw.println("    " + entry.getPackageName());
                    dumpPermissionStatus(pw, "      ", entry.getPermissions());
                }
            }
        }
    }

    /* Print permission status in a recursive way */
    private void dumpPermissionStatus(PrintWriter pw, String indent, List<Permission> permissions) {
        if (permissions != null) {
            for (Permission perm : permissions) {
                pw.println(indent + perm.mPermissionName + ": "
                    + PermissionController.mapStatusToString(perm.getStatus()));
                dumpPermissionStatus(pw, indent + "  ", perm.mSubPermissions);
            }
        }
    }

    /* Init the base permissions */
    private void initBasePermissions() {
        List<Permission> subPermissions;

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.SEND_SMS", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.SEND_SMS", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.SEND_MMS", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.INTERNET", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.QUERY_SMS", 0, 2));
        subPermissions.add(createSubPermission("sub-permission.QUERY_MMS", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.READ_SMS", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.QUERY_CONTACTS", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.READ_CONTACTS", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.QUERY_CALL_LOG", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.READ_CALL_LOG", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.ACCESS_LOCATION", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.ACCESS_FINE_LOCATION", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.RECORD_MIC", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.RECORD_AUDIO", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.OPEN_CAMERA", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.CAMERA", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.MAKE_CALL", 0, 2));
        subPermissions.add(createSubPermission("sub-permission.MAKE_CONFERENCE_CALL", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.CALL_PHONE", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.READ_PHONE_IMEI", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.READ_PHONE_STATE", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.CHANGE_NETWORK_STATE_ON", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.CHANGE_NETWORK_STATE", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.CHANGE_WIFI_STATE_ON", 0, 2));
        mBasePermissions.add(new Permission(
            "android.permission.CHANGE_WIFI_STATE", subPermissions, 0, 1));

        subPermissions = new ArrayList<Permission>();
        subPermissions.add(createSubPermission("sub-permission.CHANGE_BT_STATE_ON", 0, 2));
        mBasePermissions.add(new Permission("android.permission.BLUETOOTH_ADMIN",
            subPermissions, 0, 1));
    }

    /* Create Permission */
    private static Permission createPermission(String permissionName, List<Permission> subPermissions,
        int status, int flags) {
        return new Permission(permissionName, subPermissions, status, flags);
    }

    /* Create Sub-Permission */
    private static Permission createSubPermission(String permissionName, int status, int flags) {
        // Bit 2 is always added to a sub-permission's flags, so a flag of 2 stays 2 and a flag of
        // 0 becomes 2.
        return createPermission(permissionName, null, status, flags | 2);
    }

    /**
     * The class to store package entry
     */
    private class PackageEntry {
        String mPackageName = null;
        List<Permission> mPermissions = null;

        public PackageEntry(String pkgName, List<Permission> permissionList) {
            mPackageName = pkgName;
            mPermissions = permissionList;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public List<Permission> getPermissions() {
            return mPermissions;
        }

        public void setPermissions(List<Permission> permissionList) {
            mPermissions = permissionList;
        }
    }
}
