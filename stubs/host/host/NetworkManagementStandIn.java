/*
 * Plain stand-in for the system server's network management service ("network_management"): it
 * keeps the firewall rules of each chain by uid.
 */
package host;

import android.os.INetworkManagementService;
import android.util.SparseArray;
import android.util.SparseIntArray;

public class NetworkManagementStandIn extends INetworkManagementService.Default {
    private final SparseArray<SparseIntArray> chains = new SparseArray<SparseIntArray>();

    private SparseIntArray chain(int chain) {
        SparseIntArray rules = chains.get(chain);
        if (rules == null) {
            rules = new SparseIntArray();
            chains.put(chain, rules);
        }
        return rules;
    }

    /** The rule of the uid in the chain; 0 (default) when it has none. */
    public synchronized int getRule(int chain, int uid) {
        return chain(chain).get(uid, 0);
    }

    @Override
    public synchronized void setFirewallUidRule(int chain, int uid, int rule) {
        if (rule == 0) {
            chain(chain).delete(uid);
        } else {
            chain(chain).put(uid, rule);
        }
    }

    @Override
    public synchronized void setFirewallUidRules(int chain, int[] uids, int[] rules) {
        chain(chain).clear();
        for (int i = 0; i < uids.length; i++) {
            setFirewallUidRule(chain, uids[i], rules[i]);
        }
    }
}
