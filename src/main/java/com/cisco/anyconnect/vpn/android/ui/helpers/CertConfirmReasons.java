/*
 * Fills a container view with one text row per certificate confirmation reason. The container is
 * made visible only when a non-empty reason array is given. Each non-empty reason is inflated from
 * the cert_confirm_reason layout, passed through UITranslator, and appended in array order. Rows
 * whose layout or text view cannot be obtained are skipped with a log.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Confirmation reasons inflated into cert confirm activity to inform the user of why they have to
 * confirm the certificate
 */
public class CertConfirmReasons
{
    private final static String ENTITY_NAME = "CertConfirmReasons";

    /**
     * Initialize reasons and add them in the view
     *
     * @param confirmContainer Container holding all confirmation views
     */
    public static void initializeConfirmationReasons(Activity activity,
                                                     ViewGroup confirmContainer,
                                                     String[] confirmReasons)
    {
        if (null == confirmContainer)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                   "no confirmation container given");
            return;
        }
        // With no reasons, the container's visibility is left as it was, so it stays hidden if its
        // layout hides it by default.
        if (confirmReasons == null || confirmReasons.length == 0)
        {
            return;
        }
        // Shown once at least one reason exists, even if every reason is later skipped as empty.
        confirmContainer.setVisibility(View.VISIBLE);
        for (String reason : confirmReasons)
        {
            if (null == reason || reason.length() == 0)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "null or empty reason given");
                continue;
            }
            // Inflated without a parent; the row only appears through the addView below.
            View confirmLayout =
                activity.getLayoutInflater().inflate(R.layout.cert_confirm_reason, null);
            if (null == confirmLayout)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "unable to inflate confirm layout");
                continue;
            }
            TextView confirmText =
                (TextView) confirmLayout.findViewById(R.id.cert_confirm_reason_tv_text);
            if (null == confirmText)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                       "unable to confirm");
                continue;
            }
            else
            {
                confirmText.setText(UITranslator.getString(reason));
                confirmContainer.addView(confirmLayout);
            }
        }
    }
}
