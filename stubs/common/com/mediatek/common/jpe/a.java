/*
 * Plain stand-in for the platform check library that exists only on the device. Off the device
 * there is no platform to check, so the check only logs that it was asked for.
 */
package com.mediatek.common.jpe;

import android.util.Log;

public class a {
    public void a() {
        Log.d("jpe", "platform check requested; no device platform library here");
    }
}
