package com.mediatek.mom;

import android.os.SystemClock;

/**
 * The base class for permission history
 */
public class PermissionHistoryBase {
    private long mStartTime;
    private long mEndTime;

    @SuppressWarnings("unused")
    private PermissionHistoryBase() { }

    /**
     * Constructor
     *
     * @param time The specified time
     */
    public PermissionHistoryBase(long time) {
        this(time, 0);
    }

    /**
     * Constructor
     *
     * @param startTime The start time
     * @param endTime The end time, 0 if the history is still open
     */
    public PermissionHistoryBase(long startTime, long endTime) {
        // An end time of 0 marks an open history and is never swapped; otherwise a reversed pair
        // is reordered, so a range given as (500, 200) is stored as 200 to 500.
        if (startTime > endTime && endTime != 0) {
            long tmp = startTime;
            startTime = endTime;
            endTime = tmp;
        }

        mStartTime = startTime;
        mEndTime = endTime;
    }

    /**
     * Get current total time
     *
     * @return The total time from start time to end time
     */
    public long totalTime() {
        // An open history is measured up to now on the uptime clock, so the start time must be
        // taken from SystemClock.uptimeMillis() for this to make sense.
        if (mEndTime == 0) {
            return SystemClock.uptimeMillis() - mStartTime;
        }

        return mEndTime - mStartTime;
    }

    /**
     * Check if time is within history
     *
     * @param time The time to check
     * @return true if within, otherwise false.
     */
    public boolean within(long time) {
        // An open history has no upper bound, so any time at or after the start is inside it.
        if (mEndTime == 0 && time >= mStartTime) {
            return true;
        }

        // Both ends are inclusive: with start 200 and end 500, both 200 and 500 are within.
        if (time >= mStartTime && time <= mEndTime) {
            return true;
        }

        return false;
    }

    /**
     * Compute the overlap of time range
     *
     * @param startTime The start time of the range
     * @param endTime The end time of the range
     * @return true if overlap exists, false otherwise.
     */
    public boolean overlap(long startTime, long endTime) {
        // An open history has no upper bound, so a range overlaps it when the range ends at or
        // after this start.
        if (mEndTime == 0) {
            if (endTime >= mStartTime) {
                /* Current history may impact this range */
                return true;
            } else {
                return false;
            }
        }

        // Closed ranges overlap when each starts no later than the other ends; touching ends
        // count, so 200-500 and 500-700 overlap.
        if (mStartTime <= endTime && mEndTime >= startTime) {
            return true;
        }

        return false;
    }

    /**
     * Get the start time
     *
     * @return The start time
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Set the end time
     *
     * @param endTime The end time
     */
    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    /**
     * Get the end time
     *
     * @return The end time
     */
    public long getEndTime() {
        return mEndTime;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("PackagePermissionHistory {");
        sb.append(getStartTime());
        sb.append(", ");
        sb.append(getEndTime());
        sb.append("}");

        return sb.toString();
    }

    /**
     * Only the two times are compared; hashCode is not overridden here.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof PermissionHistoryBase)) {
            return false;
        }

        PermissionHistoryBase history = (PermissionHistoryBase) object;
        if (mStartTime != history.getStartTime()) {
            return false;
        }

        if (mEndTime != history.getEndTime()) {
            return false;
        }

        return true;
    }
}
