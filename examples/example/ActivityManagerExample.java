/*
 * Example: the activity manager's part for the launch-time killer. The process and launch records
 * are the activity manager's; here they are plain ones, and the activity manager calls the killer
 * through IAmsPlus when a pause times out and before it schedules a launch.
 */
package example;

import android.content.Intent;

import com.mediatek.amsplus.ActivityStackPlus;
import com.mediatek.common.amsplus.IAmsPlus;
import com.mediatek.common.amsplus.IAmsPlusLaunchRecord;
import com.mediatek.common.amsplus.IAmsPlusProcessRecord;

import java.util.ArrayList;

public class ActivityManagerExample {

    /**
     * A plain record that the killer reads through IAmsPlusProcessRecord. Only setKilledLTK
     * changes it, and the tests read the killed flag to see which processes were killed.
     */
    public static class ProcessRecord implements IAmsPlusProcessRecord {
        final String packageName;
        final int pid;
        final int adj;
        final long memUsage;
        final long usage3D;
        final boolean lowMemory;
        public boolean killed;

        public ProcessRecord(String packageName, int pid, int adj, long memUsage, long usage3D,
                boolean lowMemory) {
            this.packageName = packageName;
            this.pid = pid;
            this.adj = adj;
            this.memUsage = memUsage;
            this.usage3D = usage3D;
            this.lowMemory = lowMemory;
        }

        public String getPackageName() { return packageName; }
        public int getPid() { return pid; }
        public int getAdj() { return adj; }
        public long getPauseAppMemUsage() { return memUsage; }
        public long getPause3DUsage() { return usage3D; }
        public boolean isLowMemory() { return lowMemory; }
        public void setKilledLTK(boolean killed) { this.killed = killed; }
    }

    /**
     * The running list is handed to the killer as the caller passed it. The tests later read its
     * entries back through getRecords().
     */
    public static class LaunchRecord implements IAmsPlusLaunchRecord {
        final ProcessRecord launched;
        final ProcessRecord waiting;
        final ArrayList<IAmsPlusProcessRecord> running;
        final Intent intent;
        final boolean home;

        public LaunchRecord(ProcessRecord launched, ProcessRecord waiting, Intent intent,
                boolean home, ArrayList<IAmsPlusProcessRecord> running) {
            this.launched = launched;
            this.waiting = waiting;
            this.intent = intent;
            this.home = home;
            this.running = running;
        }

        public IAmsPlusProcessRecord getLaunchedProcess() { return launched; }
        public IAmsPlusProcessRecord getWaitProcess() { return waiting; }
        public ArrayList<IAmsPlusProcessRecord> getRecords() { return running; }
        public Intent getIntent() { return intent; }
        public boolean isLaunchingHomeActivity() { return home; }
    }

    /**
     * The example creates one killer and sends both of its calls to that same instance.
     */
    private final IAmsPlus amsPlus = new ActivityStackPlus();

    /** The pause of the previous activity timed out while the launch was being dispatched. */
    public int activityPauseTimedOut(ProcessRecord pausing, LaunchRecord launch) {
        // The killer's result is passed back unchanged. The tests expect 0 or 1 from it.
        return amsPlus.onActivityPauseTimeout(pausing, launch, true);
    }

    /** Just before the activity manager schedules the launch in its process. */
    public void scheduleLaunch(LaunchRecord launch) {
        // The activity manager calls this before the launch is scheduled, so anything killed here
        // is gone before the new activity starts.
        amsPlus.beforeScheduleLaunchActivity(launch);
    }
}
