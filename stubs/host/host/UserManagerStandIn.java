/*
 * Plain stand-in for the system server's user service ("user"): a user list that the host adds
 * to and removes from.
 */
package host;

import android.content.pm.UserInfo;
import android.os.IUserManager;

import java.util.ArrayList;
import java.util.List;

public class UserManagerStandIn extends IUserManager.Default {
    final List<UserInfo> users = new ArrayList<UserInfo>();

    /**
     * The three exclude flags are ignored, unlike Android, which filters by them.
     */
    @Override
    public synchronized List<UserInfo> getUsers(boolean excludePartial, boolean excludeDying,
            boolean excludePreCreated) {
        return new ArrayList<UserInfo>(users);
    }
}
