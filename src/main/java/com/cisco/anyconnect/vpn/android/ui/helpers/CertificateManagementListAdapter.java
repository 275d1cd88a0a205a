package com.cisco.anyconnect.vpn.android.ui.helpers;

import android.content.Context;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cisco.anyconnect.common.X509NameParser;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ManagedCertificate;
import com.cisco.anyconnect.vpn.android.ui.CertUtils;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ManagedCertInfo;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Communicates with the Cert Mgmt Lists being drawn to the UI
 * Handles updating data to be populated to the Cert Mgmt Lists
 *
 */
public class CertificateManagementListAdapter extends BaseAdapter
{
    /**
     * Keeps the context for its resources in getView and uses it once here to obtain the layout
     * inflater.
     */
    public CertificateManagementListAdapter(Context context)
    {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    public boolean hasDeletableCerts()
    {
        return mHasDeletableCerts;
    }

    /**
     * Update the contents of this adapter with newly provided list of certificates.
     * This will trigger a notifyDataChanged to be called on all observing UI components.
     * @param c - the list of certificates (may be empty)
     */
    public void updateCertificateList(List<ManagedCertificate> c)
    {
        // Both the list and the deletable flag are reset before rebuilding, so nothing from the
        // previous list carries over; an empty input leaves no rows and the flag false.
        mCompleteList.clear();
        mHasDeletableCerts = false;
        
        // The entries are copied into this adapter's own list, so later changes to the caller's
        // list do not alter what is shown.
        for(ManagedCertificate vpnCert: c)
        {
            /* if we have at least one cert that is not read-only, we have at least
             * one cert that is deletable.
             */
            if (!vpnCert.isReadOnly())
            {
                mHasDeletableCerts = true;
            }

            mCompleteList.add(vpnCert);
        }
        // Sorting happens before notifyDataSetChanged so observers never draw the list in arrival
        // order.
        sortList(mCompleteList);
        notifyDataSetChanged();
    }

    private void sortList(List<ManagedCertificate> listToBeSorted)
    {
        // Orders by subject short name, ignoring case; a certificate with no short name sorts
        // ahead of every named one.
        Comparator<ManagedCertificate> comp = new Comparator<ManagedCertificate>()
                {
                    @Override
                    public int compare(ManagedCertificate lhs, ManagedCertificate rhs)
                    {
                        String lname = lhs.getSubjectShortName();
                        String rname = rhs.getSubjectShortName();

                        // Two null names count as equal, which keeps the ordering consistent, e.g.
                        // null, null, "alpha", "Beta".
                        if (null == lname && null == rname) return 0;
                        if (null == lname) return -1;
                        if (null == rname) return 1;
                        
                        // "beta" and "Beta" compare as equal, and Collections.sort is stable, so
                        // such entries keep the order in which they were supplied.
                        return lname.compareToIgnoreCase(rname);
                    }
                };
        Collections.sort(listToBeSorted, comp);
    }

    /**
     * Overrides BaseAdapter functionality to get number of list items
     * @return size of list
     */
    @Override
    public int getCount()
    {
        return mCompleteList.size();
    }

    /**
     * Overrides BaseAdapter functionality to get an item from the list
     * @param position - the index of the list to get the string from
     * @return requested items in the list
     */
    @Override
    public Object getItem(int position)
    {
        return mCompleteList.get(position);
    }

    /**
     * Overrides BaseAdapter functionality to get item ids
     * @param position - the id to get
     * @return passed in position
     */
    @Override
    public long getItemId(int position)
    {
        // The id is simply the position, so it refers to a different certificate after the list is
        // re-sorted.
        return position;
    }

    /**
     * Overrides BaseAdapter functionality to get the views while filling the list
     * @param location - index of the list item that is being looked at
     * @param convertView - reference vew, if one is provided
     * @param parent - the parent view
     * @return View containing text for list item
     */
    @Override
    public View getView(int location, View convertView, ViewGroup parent)
    {
        // Inflate view found in "cert_management_list_item" to draw within the listview
        View certItem = null;
        // An out-of-range location or a failed inflate is logged and yields a null view instead of
        // propagating.
        try
        {
            // Listing corresponding cert
            ManagedCertificate vpnCert = mCompleteList.get(location);

            X509Certificate cert = vpnCert.GetX509();
            // A recycled row is reused as is; every field below is written again for this
            // certificate.
            if(convertView != null)
            {
                certItem = convertView;
            }
            else
            {
                certItem = mInflater.inflate(R.layout.cert_management_list_item, null);
            }

            if(certItem == null)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                       ENTITY_NAME,
                                       "no convertView provided and failed to inflate list item");
                certItem = null;
            }
            else
            {
                // Certificate CN
                TextView textView = (TextView)certItem.findViewById(R.id.cert_mgmt_list_cert_cn);
                if(textView != null)
                {
                    // get short str for cert
                    String text = vpnCert.getSubjectShortName();
                    if (text != null)
                    {
                        textView.setText(text);
                    }
                    else
                    {
                        textView.setText("");
                    }
                }

                // Certificate issuer
                textView = (TextView)certItem.findViewById(R.id.cert_mgmt_list_cert_issuer);
                if(textView != null)
                {
                    // get the cert issuer for the server cert short name
                    X509NameParser xnameParser = new X509NameParser(cert.getIssuerDN());
                    String text = xnameParser.getShortName();
                    if (text != null)
                    {
                        text = UITranslator.getString(R.string.issuer_label) + " " + 
                               text;
                        textView.setText(text);
                    }
                    else
                    {
                        textView.setText("");
                    }
                }

                TextView notYetValid = (TextView)certItem.findViewById(R.id.cert_mgmt_list_cert_not_yet_valid);
                
                // Cert Expiration Date
                textView = (TextView)certItem.findViewById(R.id.cert_mgmt_list_cert_expiration);
                // The expiration field's text color is read from the first row built and then
                // reused as the color for a valid certificate; -1 means it has not been read yet.
                if(-1 == mCertValidColor)
                {
                    mCertValidColor = textView.getCurrentTextColor();
                }
                CertUtils.CertValidity certValidity = CertUtils.getCertValidity(mContext.getResources(),
                                                                      cert,
                                                                      mCertValidColor);
                // The not-yet-valid line is shown only in that state and set to GONE otherwise, so
                // a recycled row never keeps it from an earlier certificate.
                if(certValidity.isNotYetValid)
                {
                    String notYetValidText = UITranslator.getString(R.string.not_yet_valid_label);
                    notYetValidText = notYetValidText + " " +
                                        Globals.CERT_DATE_FORMAT_DETAILS.format(cert.getNotBefore());
                    notYetValid.setText(notYetValidText);
                    notYetValid.setTextColor(certValidity.notBeforeColor);
                    notYetValid.setVisibility(View.VISIBLE);
                }
                else
                {
                    notYetValid.setVisibility(View.GONE);
                }

                // Builds "<expiration label> <date>", with " (<expired>!)" appended once the
                // certificate has expired.
                String text = UITranslator.getString(R.string.expiration_date_label);
                text = text + " " + Globals.CERT_DATE_FORMAT.format(cert.getNotAfter());

                if(certValidity.isExpired)
                {
                    text = text + " (" +  UITranslator.getString(R.string.expired) + "!)";
                }
                textView.setText(text);
                textView.setTextColor(certValidity.notAfterColor);



                // certificate type
                textView = (TextView)certItem.findViewById(R.id.cert_mgmt_list_cert_type);
                if (textView != null)
                {
                    text = getCertificateTypeString(vpnCert);
                    textView.setText(text);
                }

            }
        }
        catch(IndexOutOfBoundsException e)
        {
            certItem = null;
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Location passed to getView was out of bounds.",
                                   e);
        }
        catch(InflateException ie)
        {
            certItem = null;
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                   ENTITY_NAME,
                                   "Exception occured when inflating resources: ",
                                   ie);
        }
        return certItem;
    }

    /**
     * Creates and returns the correct type string to display for the given certificate
     * @param vpnCert - the certificate to produce a label
     * @return the string to display for the Cert Type field
     */
    private String getCertificateTypeString(ManagedCertificate vpnCert)
    {
        String ret;
        switch(vpnCert.GetCertType())
        {
            // client certificate
            case ManagedCertInfo.CERT_TYPE_CLIENT:
                // A certificate that is both a KeyChain and a device certificate is labeled as
                // KeyChain, because that check comes first.
                if (vpnCert.isKeyChainCert())
                {
                    ret = UITranslator.getString(R.string.cert_type_client_keychain);
                }
                else if (vpnCert.isCiscoDeviceCert())
                {
                    ret = UITranslator.getString(R.string.cert_type_client_cisco_device);
                }
                else
                {
                    ret = UITranslator.getString(R.string.cert_type_client);
                }
                break;

            // system trusted certificate
            case ManagedCertInfo.CERT_TYPE_SYSTEM_TRUSTED:
                // For a system trusted certificate, a property other than intermediate or root is logged
                // and shown as not applicable.
                switch(vpnCert.GetCertProperty())
                {
                    case ManagedCertInfo.CERT_PROPERTY_INTERMEDIATE:
                        ret = UITranslator.getString(R.string.cert_type_intermediate);
                        break;
                    case ManagedCertInfo.CERT_PROPERTY_ROOT:
                        ret = UITranslator.getString(R.string.cert_type_root);
                        break;
                    default:
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR,
                                               ENTITY_NAME,
                                               "Unexpected property for system trusted cert: "+vpnCert.GetCertProperty());
                        ret = UITranslator.getString(R.string.not_applicable);
                }
                break;

            // server certificate
            case ManagedCertInfo.CERT_TYPE_SERVER:
                ret = UITranslator.getString(R.string.cert_type_server);
                break;

            // An unknown type is shown as not applicable without being logged.
            default:
                ret = UITranslator.getString(R.string.not_applicable);
                break;
        }
        return ret;
    }


    /**
     * Collection containing certificate entries within the UI
     */
    private final List<ManagedCertificate> mCompleteList = new ArrayList<ManagedCertificate>();

    /**
     * Whether at least one listed certificate is not read-only and can be deleted.
     */
    private boolean mHasDeletableCerts = false;
    
    /**
     * used for the textView color, only pull it once (-1 until pulled)
     */
    private int mCertValidColor = -1;

    /**
     * Used to easily build the view layout for each cert
     */
    private final LayoutInflater mInflater;
    
    private final Context mContext;
    
    private static final String ENTITY_NAME = "CertMgmtList";
}
