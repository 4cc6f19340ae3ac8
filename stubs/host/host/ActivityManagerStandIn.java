/*
 * Plain stand-in for the system server's activity manager ("activity"): the current user and the
 * packages that were force-stopped.
 */
package host;

import android.app.IActivityManager;
import android.content.pm.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ActivityManagerStandIn extends IActivityManager.Default {
    UserInfo currentUser;
    public final List<String> forceStopped = new ArrayList<String>();

    @Override
    public UserInfo getCurrentUser() {
        return currentUser;
    }

    /**
     * This only records the package; unlike Android, no process is stopped.
     */
    @Override
    public synchronized void forceStopPackage(String packageName, int userId) {
        forceStopped.add(packageName + "@" + userId);
    }
}
