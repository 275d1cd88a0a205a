/*
 * Links a connection's certificate settings to the certificate chooser activity. A click sends the
 * stored hash and the mode name; the parent activity must pass its onActivityResult calls on to
 * this row's public method. A manual choice first stores the certificate's hash and short subject
 * name, then the mode, and then the summary is refreshed. Every read and write goes through the
 * row's persistence helpers, not through a field of its own.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

/**
 * The certificate row of a connection. A click opens the certificate chooser with the
 * connection's mode and hash; the choice that comes back is stored into the connection's
 * certificate keys, and the row shows it: disabled, automatic or the certificate's name.
 */
public class AnyConnectCertificatePreference extends AnyConnectPreference
                                             implements AnyConnectPreference.AnyConnectPreferenceOnClickListener
{
    /**
     * The only request code onActivityResult accepts; another request the parent starts with code
     * 1 would be taken for the chooser's answer.
     */
    private static final int CERTIFICATE_EDITOR_REQUEST = 1;

    private Activity mParentActivity;

    public AnyConnectCertificatePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        SetAnyConnectPreferenceOnClickListener(this);
    }

    public void SetParentActivity(Activity parent)
    {
        mParentActivity = parent;
    }

    public void onAnyConnectPreferenceClick(AnyConnectPreference pref)
    {
        Intent intent = new Intent("com.cisco.anyconnect.vpn.android.CERTIFICATE_EDITOR_SHOW_INTENT");
        // With no hash stored, the extra is null.
        intent.putExtra("CertHash", getBytesProperty(Globals.VPN_CONNECTION_KEY_CERT_HASH, null));
        // The mode goes out by name as a String, but it comes back as a Serializable CertAuthMode
        // extra.
        intent.putExtra("CertAuthMode", getCertAuthMode().name());
        mParentActivity.startActivityForResult(intent, CERTIFICATE_EDITOR_REQUEST);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancel, a foreign request or a missing intent leaves the stored values and the summary
        // as they were.
        if (CERTIFICATE_EDITOR_REQUEST != requestCode || Activity.RESULT_OK != resultCode || null == data)
        {
            return;
        }

        CertAuthMode mode = (CertAuthMode) data.getSerializableExtra("CertAuthMode");
        VpnCertificate cert = data.getParcelableExtra("SelectedCertificate");
        // Manual without a certificate stores only the mode, so the summary shows whatever name
        // was stored before.
        if (CertAuthMode.Manual == mode && null != cert)
        {
            // The certificate goes in before the mode, which takes it along.
            persistBytesForKey(Globals.VPN_CONNECTION_KEY_CERT_HASH, cert.GetHash());
            persistStringForKey(Globals.VPN_CONNECTION_KEY_CERT_NAME,
                    new X509NameParser(cert.GetX509().getSubjectDN()).getShortName());
        }
        // A missing mode stores nothing, but the summary below is still redrawn.
        if (null != mode)
        {
            persistStringForKey(Globals.VPN_CONNECTION_KEY_CERTAUTHMODE, mode.name());
        }
        UpdateSummary();
    }

    private CertAuthMode getCertAuthMode()
    {
        // Automatic is assumed when no mode is stored; valueOf throws IllegalArgumentException for
        // a stored name CertAuthMode lacks.
        return CertAuthMode.valueOf(getStringProperty(Globals.VPN_CONNECTION_KEY_CERTAUTHMODE, CertAuthMode.Automatic.name()));
    }

    @Override
    public void UpdateFromPersistenceManager()
    {
        UpdateSummary();
    }

    /**
     * Shows the connection's certificate choice; nothing is stored under the row's own key.
     */
    @Override
    public void UpdateSummary()
    {
        switch (getCertAuthMode())
        {
            case Disabled:
                SetSummary(UITranslator.getString(R.string.cert_auth_mode_disabled));
                break;
            case Manual:
                // Manual shows the stored certificate short name, not the mode.
                SetSummary(getStringProperty(Globals.VPN_CONNECTION_KEY_CERT_NAME, null));
                break;
            // Automatic and any other mode besides Disabled and Manual show the automatic label.
            default:
                SetSummary(UITranslator.getString(R.string.cert_auth_mode_automatic));
                break;
        }
    }
}
