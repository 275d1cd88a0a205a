/*
 * Backs a certificate picker whose rows are two fixed authentication-mode labels followed by the
 * available certificates. Rows 0 and 1 hold the translated Disabled and Automatic labels, and
 * certificates start at row 2 in the order the caller supplied. The current mode and the selected
 * certificate decide which row shows a checkmark. Each getView call inflates a fresh row, choosing
 * the certificate or label layout by the item's type, and returns null when inflation or lookup
 * fails.
 */
package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.VpnCertificate;
import com.cisco.anyconnect.vpn.android.ui.CertUtils;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter listing the certificate authentication modes and the certificates users can pick for authentication.
 */
public class CertificateListAdapter extends BaseAdapter
{
    private static final String ENTITY_NAME = "CertificateListAdapter";

    private LayoutInflater mInflater;
    private VpnCertificate mSelectedCert;
    private CertAuthMode mCertAuthMode;
    /**
     * Mixed contents: String labels sit at INDEX_CERTIFICATE_DISABLED and
     * INDEX_CERTIFICATE_AUTOMATIC, and VpnCertificate objects start at
     * INDEX_CERTIFICATE_CERTS_START; getView relies on this by testing each item's type.
     */
    private final List<Object> mCertSelectionList = new ArrayList<Object>();
    private Resources mRes;
    /**
     * -1 marks that the default expiration text color has not been read yet; getCertView fills it
     * from the first certificate row it builds.
     */
    private int mCertValidColor = -1;

    /**
     * These indices match the order in which addCertModeOptions adds the labels, so changing
     * either one alone misplaces the mode checkmarks.
     */
    public static final int INDEX_CERTIFICATE_DISABLED = 0;
    public static final int INDEX_CERTIFICATE_AUTOMATIC = 1;
    public static final int INDEX_CERTIFICATE_CERTS_START = 2;

    private void addCertModeOptions()
    {
        mCertSelectionList.clear();
        mCertSelectionList.add(UITranslator.getString(R.string.cert_auth_mode_disabled));
        mCertSelectionList.add(UITranslator.getString(R.string.cert_auth_mode_automatic));
    }

    public CertificateListAdapter(Context context, List<VpnCertificate> list)
    {
        this.mRes = context.getResources();
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Add static view contents
        addCertModeOptions();
        // The list must not be null, since addAll throws on null. Only its elements are kept, so
        // later changes to the caller's list are not seen.
        mCertSelectionList.addAll(list);

        // Starts in Automatic mode with no selected certificate, so row 1 carries the checkmark
        // until setCertAuthMethod changes the mode.
        mCertAuthMode = CertAuthMode.Automatic;
    }

    public void updateItems(List<VpnCertificate> certs)
    {
        mCertSelectionList.clear();

        // Add static view contents
        addCertModeOptions();
        mCertSelectionList.addAll(certs);

        // Goes through the override below, which may drop the selection; for example, if the
        // selected certificate is not among the new certs, getSelectedCert returns null
        // afterwards.
        this.notifyDataSetChanged();
    }

    /**
     * {@inheritDoc BaseAdapter#notifyDataSetChanged()}
     *
     * Ensures we clear the selected certificate if it no longer appears in the new list.
     */
    @Override
    public void notifyDataSetChanged()
    {
        // Membership is tested with contains, so it depends on VpnCertificate's equals; the
        // selection survives only if an equal certificate is still listed.
        if (mSelectedCert != null && !mCertSelectionList.contains(mSelectedCert))
        {
            mSelectedCert = null;
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mCertSelectionList.size();
    }

    @Override
    public Object getItem(int location)
    {
        return mCertSelectionList.get(location);
    }

    @Override
    public long getItemId(int location)
    {
        // The row position doubles as the id, so ids shift when the list is updated.
        return location;
    }

    /**
     * Set's a certificate as being selected. Only applies to user-selected certs
     *
     * @param hash of certificate to select in the list
     */
    public boolean setSelectedCert(byte[] hash)
    {
        // mCertAuthMode determines if a user certificate is currently in use.
        if (CertAuthMode.Manual == mCertAuthMode)
        {
            // Only Manual mode keeps a selection, so setCertAuthMethod(Manual) must come first.
            // The hash is compared by content with Arrays.equals, and the first matching
            // certificate wins; in any other mode, or with no match, the selection is cleared and
            // false is returned.
            for (Object item : mCertSelectionList)
            {
                if (item instanceof VpnCertificate &&
                    Arrays.equals(((VpnCertificate) item).GetHash(), hash))
                {
                    mSelectedCert = (VpnCertificate) item;
                    return true;
                }
            }
        }
        mSelectedCert = null;
        return false;
    }

    /**
     * Returns the currently selected certificate
     *
     * @return currently selected certificate
     */
    public VpnCertificate getSelectedCert()
    {
        return mSelectedCert;
    }

    /**
     * Sets the certificate authentication mode
     *
     */
    public void setCertAuthMethod(CertAuthMode certAuthMode)
    {
        // Only stores the mode; rows show the new checkmark once the caller calls
        // notifyDataSetChanged or the list redraws.
        mCertAuthMode = certAuthMode;
    }

    @Override
    public View getView(int location, View convertView, ViewGroup parent)
    {
        // convertView is not reused; an out-of-range location or an inflation failure is logged
        // and yields a null view.
        View view = null;
        try
        {
            view = mCertSelectionList.get(location) instanceof VpnCertificate ?
                   getCertView(location) :
                   getTextView(location);
        }
        catch (IndexOutOfBoundsException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Location passed to getView was out of bounds.", e);
        }
        catch (InflateException ie)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
        }

        return view;
    }

    private View getCertView(int location)
    {
        View certView;
        try
        {
            VpnCertificate vpnCert = (VpnCertificate) mCertSelectionList.get(location);
            X509Certificate cert = vpnCert.GetX509();

            // Inflated without a parent; text views missing from the layout are skipped, and a
            // null short name leaves the layout's default text.
            certView = mInflater.inflate(R.layout.certificate_list_item, null);
            if (null != certView)
            {
                // Set subject common name
                TextView cnView = (TextView) certView.findViewById(R.id.cert_list_cert_cn);
                if (null != cnView)
                {
                    X509NameParser parser = new X509NameParser(cert.getSubjectDN());
                    String text = parser.getShortName();
                    if (text != null)
                    {
                        cnView.setText(text);
                    }
                }

                // Set issuer
                TextView issuerView = (TextView) certView.findViewById(R.id.cert_list_cert_issuer);
                if (null != issuerView)
                {
                    X509NameParser parser = new X509NameParser(cert.getIssuerDN());
                    String text = parser.getShortName();
                    if (text != null)
                    {
                        issuerView.setText(UITranslator.getString(R.string.issuer_label) + " " +
                                           text);
                    }
                }

                // Set expiration date and color, if we are expired
                TextView expirationView = (TextView) certView.findViewById(R.id.cert_list_cert_expiration);
                TextView notYetValid = (TextView) certView.findViewById(R.id.cert_list_cert_not_yet_valid);
                // Reading the color once from a freshly inflated layout gives CertUtils a baseline
                // color for dates in range, and later rows reuse it.
                if (-1 == mCertValidColor)
                {
                    mCertValidColor = expirationView.getCurrentTextColor();
                }
                // CertUtils returns the validity flags together with a color for each date, which
                // the two date lines below apply.
                CertUtils.CertValidity validity = CertUtils.getCertValidity(mRes, cert, mCertValidColor);
                // see if we're not yet valid
                if (validity.isNotYetValid)
                {
                    // A not-yet-valid certificate gets an extra line with its start date in the
                    // detailed date format; otherwise that line is removed from the layout with
                    // GONE.
                    String notYetValidString = UITranslator.getString(R.string.not_yet_valid_label);
                    notYetValidString += " "
                            + Globals.CERT_DATE_FORMAT_DETAILS.format(cert.getNotBefore());
                    notYetValid.setText(notYetValidString);
                    notYetValid.setTextColor(validity.notBeforeColor);
                    notYetValid.setVisibility(View.VISIBLE);
                }
                else
                {
                    notYetValid.setVisibility(View.GONE);
                }
                String expirationString = UITranslator.getString(R.string.expiration_date_label);
                // The expiry line always shows; the expired label is appended only when CertUtils
                // flags the certificate as expired, giving label, date, then the expired text.
                expirationString += " " + Globals.CERT_DATE_FORMAT.format(cert.getNotAfter());
                if (validity.isExpired)
                {
                    expirationString += " " + UITranslator.getString(R.string.expired);
                }
                expirationView.setText(expirationString);
                expirationView.setTextColor(validity.notAfterColor);

                // show the checkmark next to the selected certificate if there is a selected certificate
                ImageView checkBox = (ImageView) certView.findViewById(R.id.cert_list_checkbox);
                // The checkmark appears only in Manual mode, on the row equal to the selected
                // certificate; every other certificate row hides it.
                if (null != checkBox)
                {
                    // user selected the certificate
                    if (CertAuthMode.Manual == mCertAuthMode &&
                        null != mSelectedCert &&
                        vpnCert.equals(mSelectedCert))
                    {
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setImageResource(R.drawable.connected_list_checkmark);
                    }
                    else
                    {
                        checkBox.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Location passed to getView was out of bounds.", e);
            certView = null;
        }
        catch (InflateException ie)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
            certView = null;
        }

        return certView;
    }

    private View getTextView(int location)
    {
        View itemView;
        try
        {
            itemView = mInflater.inflate(R.layout.cert_auth_mode_list_item, null);
            if (null != itemView)
            {
                TextView tv = (TextView) itemView.findViewById(R.id.tv_cert_auth_mode_list_item);
                if (null != tv)
                {
                    // Only label rows are routed here, so the cast to String holds as long as the
                    // labels stay at rows 0 and 1.
                    String text = (String) mCertSelectionList.get(location);
                    if (text != null)
                    {
                        tv.setText(text);
                    }

                    // Manual mode matches neither condition, so neither label row is marked in
                    // that mode.
                    if ((INDEX_CERTIFICATE_DISABLED == location &&
                         CertAuthMode.Disabled == mCertAuthMode) ||
                        (INDEX_CERTIFICATE_AUTOMATIC == location &&
                         CertAuthMode.Automatic == mCertAuthMode))
                    {
                        tv.setCompoundDrawablesWithIntrinsicBounds(0,
                                                                   0,
                                                                   R.drawable.connected_list_checkmark,
                                                                   0);
                    }
                }
                else
                {
                    // A layout without the label text view yields a null row rather than an
                    // unlabeled one.
                    itemView = null;
                }
            }
        }
        catch (InflateException ie)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Exception occured when inflating resources: ", ie);
            itemView = null;
        }

        return itemView;
    }
}
