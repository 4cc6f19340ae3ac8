/*
 * Applies per-uid firewall rules through the platform network management service and remembers
 * which packages each rule was set for. setFirewallPolicy records every package of a uid in a
 * shared static map before it sets the rule. A package status change of 1 looks the package up in
 * that map, resets its rule on chain 0 and drops the entry. clearAllSettings empties chains 0 and
 * 1 and the map. systemReady must run before setFirewallPolicy, because it supplies the Context
 * used to look up packages.
 */
package com.mediatek.mom;

import android.content.Context;
import android.os.INetworkManagementService;
import android.os.ServiceManager;
import android.util.Log;

import java.util.HashMap;

class FirewallController extends ControllerBase implements IPackageBasedController {
    private Context mContext = null;

    /**
     * Maps a package name to the uid last passed to setFirewallPolicy. Packages that share a uid
     * each get their own entry, so removing one package leaves the others mapped.
     */
    private static final HashMap<String, Integer> packageUids = new HashMap<String, Integer>(255);

    private static ControllerBase instance = null;
    public static final ControllerBase getInstance() {
        if (instance == null) {
            instance = new FirewallController();
            Log.i("FirewallController", "Create MobileManagerController:FirewallController");
        }
        if (instance == null) {
            throw new RuntimeException("null FirewallController");
        }
        return instance;
    }

    @Override
    public boolean clearPackageSettings(String packageName) {
        /* Not Implement */
        return false;
    }

    @Override
    public boolean clearAllSettings() {
        boolean ret = true;
        INetworkManagementService netService = INetworkManagementService.Stub.asInterface(
                         ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
        try {
            // Both chains get empty uid and rule arrays. If the first call throws, the second call
            // is skipped and ret becomes false.
            netService.setFirewallUidRules(0, new int[0], new int[0]);
            netService.setFirewallUidRules(1, new int[0], new int[0]);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        // The map is cleared even when the service calls failed, so later status changes no longer
        // find those packages.
        packageUids.clear();
        return ret;
    }

    @Override
    public void systemReady(Context context) {
        mContext = context;
    }

    @Override
    public void onPackageStatusChange(int uid, String name, int status) {
        Integer ruleUid = 0;
        Log.d("FirewallController", "onPackageStatusChange(" + name + ", " + status + ")");
        switch (status) {
        // Only status 1 is acted on; any other status is logged and ignored.
        case 1:
            INetworkManagementService netService = INetworkManagementService.Stub.asInterface(
                             ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            try {
                // Example: after setFirewallPolicy(10050, 0, true) records "pkgA" as 10050, status
                // 1 for "pkgA" sets rule value 0 on chain 0 for uid 10050 and drops the entry.
                ruleUid = packageUids.get(name);
                if (ruleUid != null) {
                    Log.d("FirewallController", "remove uid " + ruleUid);
                    netService.setFirewallUidRule(0, ruleUid, 0);
                    packageUids.remove(name);
                } else {
                    Log.d("FirewallController", "No found");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }
    @Override
    public void onUserStatusChange(int userId, int status) {
        /* Not Implement */
    }

    public void setFirewallPolicy(int uid, int policy, boolean allow) {
        Log.d("FirewallController", "setFirewallPolicy:" + uid + ":" + policy + ":" + allow);
        try {
            // If the package lookup throws, the method returns before any rule is set. A null
            // package list records nothing but still lets the rule be applied.
            String[] packages = mContext.getPackageManager().getPackagesForUid(uid);
            if (packages != null) {
                for (String name: packages) {
                    packageUids.put(name, uid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            INetworkManagementService netService = INetworkManagementService.Stub.asInterface(
                             ServiceManager.getService(Context.NETWORKMANAGEMENT_SERVICE));
            // policy is passed as the chain, and allow becomes rule value 1 or 0. A failure here
            // is only logged, and the packages recorded above stay in the map.
            netService.setFirewallUidRule(policy, uid, allow ? 1 : 0);
        } catch (Exception e2) {
            Log.e("FirewallController", "Exception2:" + e2);
        }
    }

}
