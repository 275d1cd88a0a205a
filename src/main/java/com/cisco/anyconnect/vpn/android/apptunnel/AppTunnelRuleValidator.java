package com.cisco.anyconnect.vpn.android.apptunnel;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes in list of AppTunnelRule, which came from the ASA.
 * Has unique pkg name rules and wildcard rules.
 *
 * Stores wildcard rules on own list
 * Converter pkg rules to a AppTunnelPolicy
 */
public class AppTunnelRuleValidator {

    private static final String ENTITY_NAME = "AppTunnelRuleValidator";

    private final Map<String, AppTunnelRule> mAsaAppRules = new HashMap<>();
    private List<String> mMdmAppRules;
    private final List<AppTunnelRule> mAsaWildcardRules = new ArrayList<>();
    private final IPackageMgr mPackageMgr;

    public AppTunnelRuleValidator(List<AppTunnelRule> asaRules, List<String> mdmAppRules,
                                  IPackageMgr packageMgr) {
        mPackageMgr = packageMgr;
        for (AppTunnelRule asaRule : asaRules) {
            if (asaRule.hasWildcard()) {
                mAsaWildcardRules.add(asaRule);
            } else {
                // Rules are keyed by package name, so a later exact rule for the same package
                // replaces an earlier one and is counted only once.
                mAsaAppRules.put(asaRule.getPackageName(), asaRule);
            }
        }
        // The comparator sorts least specific first, so reversing it puts the wildcard with the
        // most dot-separated parts first. For example, "com.cisco.*" (3 parts) is tried before
        // "com.*" (2 parts).
        Collections.sort(mAsaWildcardRules, Collections.reverseOrder(new AppTunnelRuleComparator()));

        mMdmAppRules = mdmAppRules;
    }

    public int getNumRules() {
        return mAsaAppRules.size() + mAsaWildcardRules.size();
    }

    /**
     * Only exact-name rules are listed here. Packages reached through wildcard rules are not
     * included.
     */
    public Collection<? extends String> getUnmanagedPackages() {
        List<String> unmanagedPackages = new ArrayList<>();
        for (AppTunnelRule asaRule : mAsaAppRules.values()) {
            unmanagedPackages.add(asaRule.getPackageName());
        }
        return unmanagedPackages;
    }

    public AppTunnelPolicy getPolicy() {
        SidRuleMap sidRuleMap = new SidRuleMap();
        Set<AppInfo> allowedApps = new HashSet<>();

        // 1. Process pkg name based rules that came directly from the ASA
        for (AppTunnelRule asaRule : mAsaAppRules.values()) {
            AppInfo allowedApp = asaRule.validate();
            if (allowedApp != null) {
                if (allowedApp.sharedUid) {
                    // The rule is recorded for the shared UID before the blocked check, so the
                    // check already reflects this rule.
                    sidRuleMap.updateSuidRule(allowedApp.uid, asaRule);
                    if (sidRuleMap.isSuidBlocked(allowedApp.uid)) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                "blocked shareduid app: " + allowedApp.appId);
                    } else {
                        allowedApps.add(allowedApp);
                    }
                } else {
                    allowedApps.add(allowedApp);
                }
            }
        }

        // 2. If there are no wildcard rules, this is the final policy
        if (mAsaWildcardRules.isEmpty()) {
            // With no wildcard rules the full package list is not needed, so it is not fetched and
            // the policy is built without it.
            return new AppTunnelPolicy(allowedApps, true, mMdmAppRules);
        }

        // 3. Process wildcard rules
        Set<AppInfo> allPkgs = mPackageMgr.getAllPackages();
        if (allPkgs == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "failed to get all packages on system");
            // A failed package lookup yields no policy at all rather than an empty one, so callers
            // must handle null.
            return null;
        }
        for (AppInfo appInfo : allPkgs) {
            // Skip pkgs that were already added via pkg name based rules
            if (mAsaAppRules.containsKey(appInfo.appId)) {
                // Any package with an exact rule is never matched by a wildcard, even if its exact
                // rule failed validation.
                continue;
            }

            // Find rule that matches by wildcard
            AppTunnelRule rule = getMatchingWildcardRule(appInfo.appId);
            if (rule == null) {
                continue;
            }
            AppInfo allowedApp = rule.validate(appInfo.appId);
            if (allowedApp != null) {
                if (allowedApp.sharedUid) {
                    sidRuleMap.updateSuidRule(allowedApp.uid, rule);
                    if (sidRuleMap.isSuidBlocked(allowedApp.uid)) {
                        continue;
                    }
                }
                allowedApps.add(allowedApp);
            }
        }

        AppTunnelPolicy policy = new AppTunnelPolicy(allowedApps, true, mMdmAppRules,allPkgs);
        // This uses integer division. With 10 packages the limit is 10/2+1 = 6, so 7 or more
        // allowed apps switch the policy to a blacklist. With 9 packages the limit is 5.
        if (allowedApps.size() > (allPkgs.size()/2 + 1)) {
            policy.convertToBlackList();
        }
        return policy;
    }

    private AppTunnelRule getMatchingWildcardRule(String mdmApp) {
        // Rules are in most-specific-first order, so the first match is the most specific one.
        for (AppTunnelRule rule : mAsaWildcardRules) {
            if (rule.matchWildcard(mdmApp)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Sort wildcard rules so that least specific are first
     */
    public static class AppTunnelRuleComparator implements Comparator<AppTunnelRule> {
        @Override
        public int compare(AppTunnelRule rule1, AppTunnelRule rule2) {
            int result;
            // Wildcard rules sort before exact rules. Two wildcard rules are ordered by how many
            // dot-separated parts they have.
            if (rule1.hasWildcard() || rule2.hasWildcard()) {
                // rule with a wildcard is less than rule without a wildcard
                if (rule1.hasWildcard() && !rule2.hasWildcard()) {
                    result = -1;
                } else if (!rule1.hasWildcard() && rule2.hasWildcard()) {
                    result = 1;
                } else {
                    // rule with fewer levels is less than rule with more levels
                    int numParts1 = rule1.getPackageName().split("\\.").length;
                    int numParts2 = rule2.getPackageName().split("\\.").length;
                    // Comparing the int counts as doubles gives the same sign as an integer
                    // comparison.
                    result = Double.compare(numParts1, numParts2);
                }
            } else {
                // neither rule has a wildcard, so no preference
                result = 0;
            }
            return result;
        }
    }
}
