/*
 * Runs the activation of Samsung enterprise licenses one at a time and reports a single overall
 * result through a callback. The constructor registers a broadcast receiver for the two license
 * status actions. setLicense records the keys, and requestLicenses starts a chain of requests.
 * Each success broadcast moves the chain on through requestNextLicense, and each failure ends it.
 * mCurrentLicense marks the license whose status broadcast is awaited. It is read and changed only
 * while holding the instance lock, which the receiver and the public synchronized methods share.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;
import java.util.Map;

public class KnoxLicenseRequester {
    private static final String ENTITY_NAME = "KnoxLicenseRequester";

    /**
     * Called with true once every license that has a key has been requested and confirmed, or at
     * once if no key was set. Called with false on the first failed status or on an exception
     * while handling a broadcast.
     */
    public interface IKnoxLicenseRequesterCB {
        void onKnoxLicenseResult(boolean success);
    }

    /**
     * The declaration order sets the request order, because getNextLicenseToRequest walks ordinals
     * upward, so EDM_LICENSE is always tried before KNOX_LICENSE.
     */
    public enum KnoxLicenseType {
        EDM_LICENSE, KNOX_LICENSE
    }

    private final Context mContext;
    private final IKnoxLicenseRequesterCB mCb;
    /**
     * A license type is requested only if it has an entry here, even an entry whose key is null.
     */
    private final Map<KnoxLicenseType, String> mLicenseKeys = new HashMap<KnoxLicenseType, String>();
    /**
     * A true value means the type is already held and is skipped. setLicense stores false, and
     * requestLicenses empties the map.
     */
    private final Map<KnoxLicenseType, Boolean> mLicenseStatus = new HashMap<KnoxLicenseType, Boolean>();
    /**
     * The license whose activation result is awaited. A null value means no request is in
     * progress, and broadcasts are then ignored.
     */
    private KnoxLicenseType mCurrentLicense;

    private BroadcastReceiver mLicenseActivationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks the outer instance so that handling a broadcast cannot interleave with
            // setLicense or requestLicenses.
            synchronized (KnoxLicenseRequester.this) {
                if (mCurrentLicense == null) {
                    // Not waiting on a requested license
                    return;
                }
                // Either action is accepted whatever the current license is; the extras to read
                // are chosen by mCurrentLicense, not by the action received.
                if (intent.getAction().equalsIgnoreCase("edm.intent.action.license.status")
                        || intent.getAction()
                                .equalsIgnoreCase("edm.intent.action.knox_license.status")) {
                    // handle result of requested license
                    AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "onreceive");
                    try {
                        Integer errorCode;

                        if (mCurrentLicense == KnoxLicenseType.EDM_LICENSE) {
                            // -1 is only the fallback when the extra is absent, and the code is
                            // used only in the failure log.
                            errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
                        } else {
                            errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);
                        }

                        String status;
                        if (mCurrentLicense == KnoxLicenseType.EDM_LICENSE) {
                            status = intent.getStringExtra("edm.intent.extra.license.status");
                        } else {
                            status = intent.getStringExtra("edm.intent.extra.knox_license.status");
                        }
                        // A missing status counts as success. Any other value than the exact
                        // string "success" counts as failure.
                        if (status == null || status.equals("success")) {
                            if (mCurrentLicense == KnoxLicenseType.EDM_LICENSE) {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                        "EDM license activation successful");
                            } else {
                                AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                        "Knox license activation successful");
                            }
                            // Moves on to the next license, or finishes with a true callback.
                            requestNextLicense();
                        } else {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                    "Failed to activate license: status=" + status + " code=" + errorCode);
                            onLicenseError();
                        }
                    } catch (Exception e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Exception activating license: "
                                + e);
                        onLicenseError();
                    }
                }
            }
        }

        // Reports failure first and then clears mCurrentLicense, so the chain stops and later
        // status broadcasts are dropped.
        private void onLicenseError() {
            mCb.onKnoxLicenseResult(false);
            mCurrentLicense = null;
        }

    };

    public KnoxLicenseRequester(Context context, IKnoxLicenseRequesterCB cb) {
        mContext = context;
        mCb = cb;
        IntentFilter intentFilter = new IntentFilter("edm.intent.action.license.status");
        intentFilter.addAction("edm.intent.action.knox_license.status");

        // The receiver stays registered until destroy is called, even after the final callback.
        mContext.registerReceiver(mLicenseActivationReceiver, intentFilter);
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so a repeated call is absorbed
     * by the empty catch.
     */
    public void destroy() {
        try {
            mContext.unregisterReceiver(mLicenseActivationReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * A later call for the same type replaces its key and marks that type as not held.
     */
    public synchronized void setLicense(KnoxLicenseType type, String key) {
        mLicenseKeys.put(type, key);
        mLicenseStatus.put(type, false);
    }

    /**
     * Clearing the statuses makes hasLicense false for every type, so each type with a key is
     * requested again, starting from the first ordinal.
     */
    public synchronized void requestLicenses() {
        mLicenseStatus.clear();
        requestNextLicense();
    }

    /**
     * The search starts one ordinal past mCurrentLicense, or at 0 when idle, and returns the first
     * type with a key that is not yet held. For example, with only a KNOX_LICENSE key set,
     * EDM_LICENSE (ordinal 0) is skipped and KNOX_LICENSE is returned. After KNOX_LICENSE (ordinal
     * 1, equal to length 2 minus 1) succeeds, null is returned.
     */
    private KnoxLicenseType getNextLicenseToRequest() {
        int licNum = 0;

        if (mCurrentLicense != null) {
            if (mCurrentLicense.ordinal() >= KnoxLicenseType.values().length - 1) {
                // Done with all licenses
                return null;
            }

            licNum = mCurrentLicense.ordinal() + 1;
        }

        for (int i = licNum; i < KnoxLicenseType.values().length; i++) {
            KnoxLicenseType lic = KnoxLicenseType.values()[i];

            if (useLicense(lic) && !hasLicense(lic)) {
                return lic;
            }
        }

        return null;
    }

    /**
     * An absent entry is treated as not held.
     */
    private boolean hasLicense(KnoxLicenseType lic) {
        if (mLicenseStatus.containsKey(lic) == false)
            return false;

        return mLicenseStatus.get(lic);
    }

    private boolean useLicense(KnoxLicenseType lic) {
        if (mLicenseKeys.containsKey(lic) == false)
            return false;

        return true;
    }

    /**
     * Callers hold the instance lock. A null result resets the state to idle before reporting
     * success.
     */
    private void requestNextLicense() {
        KnoxLicenseType nextLicense = getNextLicenseToRequest();

        if (nextLicense == null) {
            mCurrentLicense = null;
            mCb.onKnoxLicenseResult(true);
        } else {
            requestLicense(nextLicense);
        }
    }

    private void requestLicense(KnoxLicenseType nextLicense) {
        AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Requesting license: " + nextLicense);
        // This is set before activation starts, so the status broadcast can be matched to this
        // license.
        mCurrentLicense = nextLicense;

        switch (nextLicense) {
            case EDM_LICENSE:
                EnterpriseLicenseManager edmmgr = EnterpriseLicenseManager.getInstance(mContext);
                edmmgr.activateLicense(mLicenseKeys.get(nextLicense));
                break;

            case KNOX_LICENSE:
                KnoxEnterpriseLicenseManager mgr = KnoxEnterpriseLicenseManager.getInstance(mContext);
                mgr.activateLicense(mLicenseKeys.get(nextLicense));
                break;
        }
    }

}
