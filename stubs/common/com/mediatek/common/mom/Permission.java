/*
 * Stand-in for the platform's Permission parcelable, which no registry serves: a permission with
 * its sub-permissions, status (0 granted, 1 denied, 2 checking) and flag.
 */
package com.mediatek.common.mom;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Lacks the CREATOR that a platform parcelable has, so it can be written to a Parcel but not read
 * back.
 */
public class Permission implements Parcelable {
    public String mPermissionName;
    public List<Permission> mSubPermissions;
    private int mStatus;
    private int mFlag;

    public Permission(String permissionName, List<Permission> subPermissions, int status,
            int flag) {
        mPermissionName = permissionName;
        mSubPermissions = subPermissions;
        mStatus = status;
        mFlag = flag;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getFlag() {
        return mFlag;
    }

    @Override
    public String toString() {
        return "Permission {" + mPermissionName + ", " + mStatus + ", " + mFlag + ", "
                + mSubPermissions + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPermissionName);
        dest.writeTypedList(mSubPermissions);
        dest.writeInt(mStatus);
        dest.writeInt(mFlag);
    }
}
