/*
 * Keeps one AppTunnelRule per shared user id: the rule that ranks highest under
 * AppTunnelRuleComparator, and that rule decides whether the id is blocked.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SidRuleMap {
    
    private final Map<Integer, AppTunnelRule> mMap;
    private final Comparator<AppTunnelRule> mComparator;
    
    public SidRuleMap() {
        super();
        mMap = new HashMap<Integer, AppTunnelRule>();
        // The reversed comparator returns a negative value when the new rule ranks above the
        // stored one under the original comparator.
        mComparator = Collections.reverseOrder(new AppTunnelRuleValidator.AppTunnelRuleComparator());
    }
    
    /**
     * A new id is always stored. For an existing id, the new rule replaces the stored one only if
     * it ranks strictly higher, so a tie keeps the first rule.
     */
    public void updateSuidRule( Integer suid, AppTunnelRule atr) {
     
        if( (!mMap.containsKey(suid)) || 
            (mComparator.compare(atr, mMap.get(suid)) < 0)) {
            mMap.put(suid, atr);
         }
        
    }

    public boolean isSuidBlocked( int suid) {
        AppTunnelRule atr = mMap.get(suid);

        // An id is blocked when its winning rule does not allow a shared uid.
        return !atr.getAllowShareUid();
    }
}
