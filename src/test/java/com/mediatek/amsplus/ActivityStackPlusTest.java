/*
 * Robolectric tests that drive ActivityStackPlus through ActivityManagerExample with plain process
 * and launch records, then read each record's killed flag. They cover the pause-timeout path, the
 * kill made before a launch is scheduled, and the disable property, which needs the class to be
 * loaded anew.
 */
package com.mediatek.amsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mediatek.common.amsplus.IAmsPlus;
import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

import example.ActivityManagerExample;
import example.ActivityManagerExample.LaunchRecord;
import example.ActivityManagerExample.ProcessRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityStackPlusTest {
    static final long MB = 1024 * 1024;
    // pids above the kernel's largest, so no real process is signalled
    static final int PID = 5_000_000;

    final ActivityManagerExample am = new ActivityManagerExample();

    static ProcessRecord process(String pkg, int pid, int adj, long mem, long mem3D,
            boolean lowMem) {
        return new ProcessRecord(pkg, pid, adj, mem, mem3D, lowMem);
    }

    static LaunchRecord launch(ProcessRecord launched, ProcessRecord waiting, String action,
            boolean home, ProcessRecord... running) {
        // Copied into a mutable ArrayList because the launch record's getter is typed as
        // ArrayList, while List.of gives an immutable list.
        ArrayList<IAmsPlusProcessRecord> records = new ArrayList<IAmsPlusProcessRecord>(List.of(running));
        return new LaunchRecord(launched, waiting, new Intent(action), home, records);
    }

    @Test
    public void pauseTimeoutKillsAHeavyOrLowMemoryProcessThatTheLaunchDoesNotWaitOn() {
        ProcessRecord top = process("com.example.top", PID, 0, 0, 0, false);
        ProcessRecord large = process("com.example.large", PID + 1, 1, 60 * MB, 0, false);
        ProcessRecord heavy3D = process("com.example.game", PID + 2, 1, 0, 60 * MB, false);
        ProcessRecord lowMem = process("com.example.low", PID + 3, 1, 0, 0, true);
        ProcessRecord small = process("com.example.small", PID + 4, 1, 50 * MB, 50 * MB, false);
        ProcessRecord system = process("com.android.phone", PID + 5, 1, 60 * MB, 0, true);
        // Each process has exactly one trigger (60 MB of app memory, 60 MB of 3D memory, or the
        // low-memory flag), and each must return 1 and be killed.
        for (ProcessRecord p : List.of(large, heavy3D, lowMem)) {
            assertEquals(1, am.activityPauseTimedOut(p, launch(top, null, Intent.ACTION_VIEW, false)));
            assertTrue(p.getPackageName(), p.killed);
        }
        // 50 MB of each kind still returns 1 but, as the final assertion checks, leaves the
        // process alive. So the test expects the two sizes not to be added together, with each
        // limit above 50 MB and at most 60 MB.
        assertEquals(1, am.activityPauseTimedOut(small, launch(top, null, Intent.ACTION_VIEW, false)));
        // A com.android package returns 0 and survives, even though it is large and low on memory.
        assertEquals(0, am.activityPauseTimedOut(system, launch(top, null, Intent.ACTION_VIEW, false)));
        ProcessRecord waited = process("com.example.waited", PID + 6, 1, 60 * MB, 0, true);
        // The process the launch waits on is spared with result 0, although it meets the kill
        // conditions.
        assertEquals(0, am.activityPauseTimedOut(waited, launch(top, waited, Intent.ACTION_VIEW, false)));
        assertFalse(small.killed || system.killed || waited.killed);
    }

    @Test
    public void lowMemoryLaunchKillsHiddenLargeProcessesExceptTheWaitedOne() {
        ProcessRecord hiddenLarge = process("com.example.a", PID + 10, 9, 60 * MB, 0, false);
        ProcessRecord hiddenSmall = process("com.example.b", PID + 11, 9, 10 * MB, 0, false);
        ProcessRecord visibleLarge = process("com.example.c", PID + 12, 2, 60 * MB, 0, false);
        ProcessRecord waited = process("com.example.d", PID + 13, 15, 60 * MB, 0, false);
        ProcessRecord app = process("com.example.new", PID + 14, 0, 0, 0, true);
        // The launched process is low on memory, but only the running process with adj 9 and 60 MB
        // is killed; the 10 MB one, the adj 2 one and the waited-on one must stay.
        am.scheduleLaunch(launch(app, waited, Intent.ACTION_MAIN, false,
                hiddenLarge, hiddenSmall, visibleLarge, waited));
        assertTrue(hiddenLarge.killed);
        assertFalse(hiddenSmall.killed || visibleLarge.killed || waited.killed);

        // home and gallery launches trigger too; a system app's MAIN launch or enough memory not
        for (LaunchRecord r : List.of(
                launch(process("com.android.launcher", PID + 99, 0, 0, 0, true), null, Intent.ACTION_VIEW,
                        true, process("x", PID + 20, 9, 60 * MB, 0, false)),
                launch(process("com.android.gallery3d", PID + 99, 0, 0, 0, true), null, Intent.ACTION_VIEW,
                        false, process("x", PID + 21, 9, 60 * MB, 0, false)))) {
            am.scheduleLaunch(r);
            // Each of these launches has a single running record, so index 0 is that process.
            assertTrue(((ProcessRecord) r.getRecords().get(0)).killed);
        }
        // The second record is a home launch whose process is not low on memory, which shows the
        // home flag alone does not cause a kill.
        for (LaunchRecord r : List.of(
                launch(process("com.android.settings", PID + 99, 0, 0, 0, true), null, Intent.ACTION_MAIN,
                        false, process("x", PID + 22, 9, 60 * MB, 0, false)),
                launch(process("com.example.new", PID + 99, 0, 0, 0, false), null, Intent.ACTION_MAIN,
                        true, process("x", PID + 23, 9, 60 * MB, 0, false)))) {
            am.scheduleLaunch(r);
            assertFalse(((ProcessRecord) r.getRecords().get(0)).killed);
        }
    }

    /** Loads ActivityStackPlus anew, as a boot would, so that its properties are read again. */
    static class BootLoader extends ClassLoader {
        BootLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Every class except ActivityStackPlus goes to the parent, so IAmsPlus and the record
            // types stay the ones the test uses and the cast below succeeds.
            if (!name.equals(ActivityStackPlus.class.getName())) {
                return super.loadClass(name, resolve);
            }
            try (InputStream in = getParent().getResourceAsStream(
                    name.replace('.', '/') + ".class")) {
                // Defining the parent's bytes in this loader gives a second, uninitialised copy of
                // the class, whose static initialisation then runs again under the current system
                // properties.
                byte[] code = in.readAllBytes();
                return defineClass(name, code, 0, code.length);
            } catch (java.io.IOException e) {
                // A read failure surfaces as ClassNotFoundException, as loadClass declares.
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    @Test
    public void disablePropertyTurnsTheKillerOff() throws Exception {
        // Set before the class is loaded anew, so the fresh copy sees it.
        ShadowSystemProperties.override("sys.ltk.disable", "1");
        IAmsPlus killer = (IAmsPlus) new BootLoader(getClass().getClassLoader())
                .loadClass(ActivityStackPlus.class.getName()).getDeclaredConstructor().newInstance();
        ProcessRecord large = process("com.example.large", PID + 30, 9, 60 * MB, 0, true);
        assertFalse(killer.isEnabled());
        assertEquals(0, killer.onActivityPauseTimeout(large,
                launch(large, null, Intent.ACTION_MAIN, false), true));
        killer.beforeScheduleLaunchActivity(launch(process("com.example.new", PID + 99, 0, 0, 0, true),
                null, Intent.ACTION_MAIN, false, large));
        assertFalse(large.killed);
        // The class loaded the usual way still reports enabled under the same property, so
        // constructing an instance does not read the property again.
        assertTrue(new ActivityStackPlus().isEnabled());
    }
}
