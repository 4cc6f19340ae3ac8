/*
 * Stand-in for the platform's PermissionRecord parcelable, which no registry serves: the status of
 * one permission of one package.
 */
package com.mediatek.common.mom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no CREATOR, so this stub can be written to a Parcel but not read back; a full Parcelable
 * needs one.
 */
public class PermissionRecord implements Parcelable {
    public String mPackageName;
    public String mPermissionName;
    private int mStatus;

    public PermissionRecord(String packageName, String permissionName, int status) {
        mPackageName = packageName;
        mPermissionName = permissionName;
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public String toString() {
        return "PermissionRecord {" + mPackageName + ", " + mPermissionName + ", " + mStatus + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mPermissionName);
        dest.writeInt(mStatus);
    }
}
