/*
 * Plain stand-in for the system server's notification service ("notification"): it keeps the
 * posted notifications of each package until they are cancelled.
 */
package host;

import android.app.INotificationManager;
import android.app.Notification;

import java.util.HashMap;
import java.util.Map;

public class NotificationManagerStandIn extends INotificationManager.Default {
    private final Map<String, Map<Integer, Notification>> posted =
            new HashMap<String, Map<Integer, Notification>>();

    /** The number of notifications that the package has posted and that are not cancelled. */
    public synchronized int countPosted(String packageName) {
        Map<Integer, Notification> notifications = posted.get(packageName);
        return notifications == null ? 0 : notifications.size();
    }

    /**
     * Notifications are keyed by id alone, ignoring tag and user, unlike Android, which keys them
     * by tag and id.
     */
    @Override
    public synchronized void enqueueNotificationWithTag(String pkg, String opPkg, String tag,
            int id, Notification notification, int userId) {
        Map<Integer, Notification> notifications = posted.get(pkg);
        if (notifications == null) {
            notifications = new HashMap<Integer, Notification>();
            posted.put(pkg, notifications);
        }
        notifications.put(id, notification);
    }

    @Override
    public synchronized void cancelAllNotifications(String pkg, int userId) {
        posted.remove(pkg);
    }
}
