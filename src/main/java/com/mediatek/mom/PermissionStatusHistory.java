/*
 * Records one permission decision for a user, package and permission, with its status, starting at
 * a given time. The end time starts at 0, so the base class treats the entry as open until
 * setEndTime is called. equals and hashCode ignore both times.
 */
package com.mediatek.mom;

import java.util.Objects;

/**
 * The class to store permission decision history
 */
class PermissionStatusHistory extends PermissionHistoryBase {
    private String mPackageName;
    private String mPermissionName;
    private int mUserId;
    private int mStatus;

    /* Construct the history */
    public PermissionStatusHistory(int userId, String pkgName, String permName,
        long startTime, int status) {
        // An end time of 0 skips the base-class swap and leaves the entry open. totalTime counts
        // up to the current uptime, and within accepts any time from the start on.
        super(startTime, 0);
        mUserId = userId;
        mPackageName = pkgName;
        mPermissionName = permName;
        mStatus = status;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPermissionName() {
        return mPermissionName;
    }

    public int getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("PackagePermissionHistory {");
        sb.append(mUserId);
        sb.append(", ");
        sb.append(mPackageName);
        sb.append(", ");
        sb.append(mPermissionName);
        sb.append(", ");
        sb.append(getStartTime());
        sb.append(", ");
        sb.append(getEndTime());
        sb.append(", ");
        sb.append(mStatus);
        sb.append("}");

        return sb.toString();
    }

    /**
     * Times are not compared, so entries with the same user, package, permission and status are
     * equal even if they start or end at different times. A null package or permission name on
     * this object throws NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof PermissionStatusHistory)) {
            return false;
        }

        PermissionStatusHistory history = (PermissionStatusHistory) object;
        if (mStatus != history.getStatus()) {
            return false;
        }

        if (mUserId != history.getUserId()) {
            return false;
        }

        if (!mPackageName.equals(history.getPackageName())) {
            return false;
        }

        if (!mPermissionName.equals(history.getPermissionName())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal entries get equal hashes;
        // Objects.hash accepts null names.
        return Objects.hash(mUserId, mPackageName, mPermissionName, mStatus);
    }
}
