/*
 * Kills background app processes during activity launches and pause timeouts, but only on devices
 * with at most 256 MiB of RAM, unless a system property turns it off. The static initializer reads
 * the switches and limits once, and each public hook returns 0 at once when the feature is off.
 * Before a launch, needTrigger checks for low memory and the kind of launch. collectDepedencyList
 * then shields the process waiting for a result, and shouldKillProcess picks hidden processes
 * above the background limit. kill ends the process and flags its record as killed by this
 * feature.
 */
package com.mediatek.amsplus;

import android.content.Intent;
import android.os.Process;
import android.os.SystemProperties;
import android.os.Trace;
import android.util.Log;

import com.mediatek.common.amsplus.IAmsPlus;
import com.mediatek.common.amsplus.IAmsPlusLaunchRecord;
import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public final class ActivityStackPlus implements IAmsPlus {

    private static final String TAG = "LaunchTimeKiller";
    /**
     * 256 * 1024 * 1024 = 268,435,456, which still fits in an int. Process.getTotalMemory()
     * returns a long byte count, so the comparison widens this value.
     */
    private static final int LTK_THRESHOLD = 256 * 1024 * 1024;
    private static final int PERCEPTIBLE_APP_ADJ = 2;
    private static final int PREVIOUS_APP_ADJ = 7;
    private static final int HIDDEN_APP_MIN_ADJ = 9;

    /**
     * These values are fixed at class load, so later changes to the sys.ltk.* properties take
     * effect only after a restart.
     */
    private static final boolean ENABLE_LTK;
    private static final boolean DEBUG_LTK;
    private static final boolean FORCE_KILL_TIMEOUT;
    private static final long LTK_BG_APP_LIMIT;
    private static final long LTK_3D_LIMIT;

    static {
        final boolean limit = (Process.getTotalMemory() <= LTK_THRESHOLD);
        // Setting sys.ltk.disable to 1 can only turn the feature off. A device with more than 256
        // MiB never enables it, whatever the property says.
        ENABLE_LTK = (limit && 1 != SystemProperties.getInt("sys.ltk.disable", 0));
        DEBUG_LTK = (1 == SystemProperties.getInt("sys.ltk.debug", 0));
        FORCE_KILL_TIMEOUT = (1 == SystemProperties.getInt("sys.ltk.forcekill", 0));
        // Both limits default to 52,428,800 (50 * 1024 * 1024). The int from getInt is widened to
        // long, so a property value cannot go above Integer.MAX_VALUE.
        LTK_BG_APP_LIMIT = SystemProperties.getInt("sys.ltk.bgAppLimit", 50 * 1024 * 1024);
        LTK_3D_LIMIT = SystemProperties.getInt("sys.ltk.3dLimit", 50 * 1024 * 1024);
        Log.i(TAG, "[LTK] LTK Enable:" + ENABLE_LTK);
        Log.i(TAG, "[LTK] LTK Debug:" + DEBUG_LTK);
        Log.i(TAG, "[LTK] LTK Force Kill Timeout:" + FORCE_KILL_TIMEOUT);
        Log.i(TAG, "[LTK] LTK Bg App Limit:" + LTK_BG_APP_LIMIT);
        Log.i(TAG, "[LTK] LTK 3D Limit:" + LTK_3D_LIMIT);
    }

    public boolean isEnabled() {
        return ENABLE_LTK;
    }

    /**
     * Returns 0 on every path, so callers get no decision from this hook.
     */
    public int afterAdjAdjustment(IAmsPlusProcessRecord app, int oldAdj, int adj,
            IAmsPlusLaunchRecord topActivity) {
        if (!ENABLE_LTK) {
            return 0;
        }

        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] afterAdjAdjustment()");
        }

        // Applies only when the adj grows and reaches at least 7. For example, 5 to 7 qualifies,
        // while 9 staying at 9 does not.
        if (adj > oldAdj && adj >= PREVIOUS_APP_ADJ) {

            boolean isSystemApp = isAndroidDefaultPackageName(app.getPackageName());

            if (!isSystemApp) {
                app.getPid();
            }
        }

        return 0;
    }

    @Override
    public int onActivityPauseTimeout(IAmsPlusProcessRecord timeoutProcess,
            IAmsPlusLaunchRecord topActivity, boolean isTimeoutDispatch) {
        if (!ENABLE_LTK) {
            return 0;
        }

        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] onActivityPauseTimeout()");
        }

        // Forced mode skips the system-app and dependency checks below and kills any process whose
        // pause timed out.
        if (FORCE_KILL_TIMEOUT) {
            kill(timeoutProcess);
            return 1;
        }

        // do not kill system app.
        boolean isSystemApp = isAndroidDefaultPackageName(timeoutProcess.getPackageName());
        if (isSystemApp) {
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] timeout process is system app, skip.");
            }
            return 0;
        }

        int timeoutPid = timeoutProcess.getPid();
        // The list holds at most the pid of the process waiting for an activity result from
        // topActivity, so only that process is spared here.
        ArrayList<Integer> depList = collectDepedencyList(topActivity);

        timeoutProcess.getAdj();

        if (depList.contains(timeoutPid)) {
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] timeout process is dependent, skip.");
            }
            return 0;
        }

        // With the default limit, a paused process using 60 MiB counts as large. Its pause then
        // triggers a kill only when isTimeoutDispatch is true.
        boolean isLarge = (timeoutProcess.getPauseAppMemUsage() > LTK_BG_APP_LIMIT);
        boolean isUsing3D = (timeoutProcess.getPause3DUsage() > LTK_3D_LIMIT);
        boolean isLowMem = timeoutProcess.isLowMemory();
        boolean isLowMem2 = false;

        // kill on timeout when memory is low or the process is heavy
        boolean willKill = isTimeoutDispatch && (isLowMem || isLarge || isUsing3D);
        // Kill decisions are always logged, even when debug logging is off.
        if (DEBUG_LTK || willKill) {
            Log.v(TAG, String.format("[LTK] timeout process %d, isTimeout=%b, isLarge=%b, "
                    + "isLowMem=%b, isHeavy3D=%b, stillLarge=%b",
                    timeoutPid, isTimeoutDispatch, isLarge, isLowMem, isUsing3D, isLowMem2));
        }

        if (willKill) {
            kill(timeoutProcess);
            return 1;
        }

        return 1;
    }

    public int beforeScheduleLaunchActivity(IAmsPlusLaunchRecord r) {
        if (!ENABLE_LTK) {
            return 0;
        }

        if (DEBUG_LTK) {
            Log.v(TAG, "[LTK] beforeScheduleLaunchActivity()");
        }

        // Any exception from the records or from matching is logged and swallowed, so the launch
        // goes on and the method still returns 0.
        try {
            if (needTrigger(r)) {
                ArrayList<Integer> depList = collectDepedencyList(r);
                ArrayList<IAmsPlusProcessRecord> procList = r.getRecords();
                for (IAmsPlusProcessRecord p : procList) {
                    // depList.contains(pid) boxes pid and compares by equals, so it matches pid
                    // values, not list positions.
                    int pid = p.getPid();
                    // kill bg process on low memory
                    if (shouldKillProcess(p) && !depList.contains(pid)) {
                        kill(p);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "[LTK] Exception in beforeScheduleLaunchActivity():", e);
        }

        return 0;
    }

    /**
     * The record is flagged only if killProcessQuiet returns normally. writeFile handles its own
     * IOException, so a failed write only adds a warning.
     */
    private void kill(IAmsPlusProcessRecord rec) {
        int pid = rec.getPid();
        Log.w(TAG, String.format("[LTK] LTK kill pid: %d", pid));

        try {
            Process.killProcessQuiet(pid);
            rec.setKilledLTK(true);
            writeFile("/sys/module/mlog/parameters/do_mlog", "4");
        }  catch (Exception e) {
            Log.e(TAG, "Exception thrown during kill:", e);
        }
    }

    // Whether it is an android's default app?
    private boolean isAndroidDefaultPackageName(String pkgName) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "isAndroidDefaultPackageName");
        // String.matches must match the whole name. So "android.app" matches, but "androidx.core"
        // and a bare "com.android" do not, because the dot after the prefix is required.
        boolean match = pkgName.matches("com\\.android\\..*")
                || pkgName.matches("android\\..*")
                || pkgName.matches("com\\.mediatek\\..*");
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
        return match;
    }

    /**
     * Requires the launched process to report low memory. After that, a home launch or a
     * gallery3d-prefixed package always triggers. An ACTION_MAIN intent triggers only for packages
     * outside the default prefixes.
     */
    private boolean needTrigger(IAmsPlusLaunchRecord r) {
        if (!ENABLE_LTK) {
            return false;
        }

        IAmsPlusProcessRecord app = r.getLaunchedProcess();

        if (!app.isLowMemory()) { // block for non low memory
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] beforeScheduleLaunchActivity() skipped, not low memory state");
            }
            return false;
        }

        Intent intent = r.getIntent();
        boolean isHomeActivity = r.isLaunchingHomeActivity();
        String packageName = app.getPackageName();

        // check if user start a new app
        Log.v(TAG, "[LTK] intent:" + (intent != null ? intent.getAction() : null));
        boolean isNewAppLaunched = (intent != null)
                && Intent.ACTION_MAIN.equals(intent.getAction());
        boolean isSystemApp = isAndroidDefaultPackageName(packageName);
        boolean isGallery = packageName.matches("com\\.android\\.gallery3d.*");

        Log.v(TAG, String.format("[LTK] criterion(%b, %b, %b, %b)",
                isHomeActivity, isNewAppLaunched, isSystemApp, isGallery));

        // For example, com.example.app launched with ACTION_MAIN triggers, and
        // com.android.settings with ACTION_MAIN does not. A non-MAIN launch triggers only for home
        // or gallery.
        boolean needTrigger = isHomeActivity || isGallery ||
                (isNewAppLaunched && !isSystemApp);

        return needTrigger;
    }

    // Whether this process should be killed?
    private boolean shouldKillProcess(IAmsPlusProcessRecord p) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "shouldKillProcess");
        boolean killable = false;
        int adj = p.getAdj();
        // Only processes with adj 9 or above are considered. With the default limit, adj 9 using
        // 60 MiB is killable, while adj 7 using 60 MiB is never killable here.
        if (adj >= HIDDEN_APP_MIN_ADJ) {
            int pid = p.getPid();
            killable = (p.getPauseAppMemUsage() > LTK_BG_APP_LIMIT);
            if (killable || DEBUG_LTK) {
                Log.v(TAG, String.format(
                        "[LTK] hidden(%d) large process %d in low mem", adj, pid));
            }
        }
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);
        return killable;
    }

    // Processes the launch depends on must not be killed by LTK
    private ArrayList<Integer> collectDepedencyList(IAmsPlusLaunchRecord r) {
        Trace.traceBegin(Trace.TRACE_TAG_ACTIVITY_MANAGER, "collectDepedencyList");
        // Stays empty when getWaitProcess() returns null, and then no process is protected.
        ArrayList<Integer> depList = new ArrayList<Integer>();

        IAmsPlusProcessRecord procRec = r.getWaitProcess();
        if (procRec != null) {
            int pid = procRec.getPid();
            if (DEBUG_LTK) {
                Log.v(TAG, "[LTK] activity result expected, add to dependency list:" + pid);
            }
            depList.add(pid);
        }
        Trace.traceEnd(Trace.TRACE_TAG_ACTIVITY_MANAGER);

        return depList;
    }

    /**
     * Opens the path for overwrite and writes the command using the platform default charset. Open
     * or write failures are only logged, and close failures are ignored.
     */
    private void writeFile(String path, String command) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path);
            fos.write(command.getBytes());
        } catch (IOException w) {
            Log.w(TAG, "Unable to write " + path);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
