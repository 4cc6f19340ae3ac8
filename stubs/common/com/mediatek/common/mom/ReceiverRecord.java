/*
 * Stand-in for the platform's ReceiverRecord parcelable, which no registry serves: whether one
 * package's receivers get BOOT_COMPLETED.
 */
package com.mediatek.common.mom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This stub has no CREATOR, so a Parcel cannot read it back.
 */
public class ReceiverRecord implements Parcelable {
    public String packageName;
    public boolean enable;

    public ReceiverRecord(String packageName, boolean enable) {
        this.packageName = packageName;
        this.enable = enable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(enable ? 1 : 0);
    }
}
