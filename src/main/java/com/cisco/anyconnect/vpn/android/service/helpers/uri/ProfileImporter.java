package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Imports a profile from a file or a download into the VPN service. The work runs on its own
 * thread; the result is reported through the callback's ImportEndCB.
 */
public class ProfileImporter
{
    private static final String ENTITY_NAME = "ProfileImporter";
    private static final String DEFAULT_PROFILE_NAME = "profile.xml";

    private final IImportOperationCB mCB;
    private final IVpnService mVpnService;
    private final FileRetriever mRetriever;
    private volatile boolean mCancelled;

    public ProfileImporter(IImportOperationCB cb, Context context, IVpnService vpnService)
    {
        mCB = cb;
        mVpnService = vpnService;
        mRetriever = new FileRetriever(context);
    }

    /**
     * Starts the import of the profile at the location (a path or a file URI for file, a URL
     * otherwise). Returns false if it could not start.
     */
    public boolean processImport(final String location, final FileRetriever.SupportedURISchemes scheme)
    {
        if (null == location || null == scheme || null == mVpnService)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected null input");
            return false;
        }

        mCB.ImportStartCB(UITranslator.getString(R.string.profile_import_in_progress));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                importProfile(location, scheme);
            }
        }, ENTITY_NAME).start();
        return true;
    }

    private void importProfile(String location, FileRetriever.SupportedURISchemes scheme)
    {
        boolean success = false;
        String message;
        try
        {
            byte[] data = mRetriever.retrieve(location, scheme);
            success = mVpnService.ImportProfile(getProfileName(location),
                                                Base64.encodeToString(data, Base64.NO_WRAP));
            message = UITranslator.getString(success ? R.string.profile_import_success : R.string.profile_import_failed);
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "profile import from " + location + " failed", e);
            message = String.format(UITranslator.getString(R.string.profile_import_failed_reason), e.getMessage());
        }

        if (!mCancelled)
        {
            mCB.ImportEndCB(success, message, null);
        }
    }

    /** The file name at the end of the location, or the default profile name. */
    private static String getProfileName(String location)
    {
        String name = Uri.parse(location).getLastPathSegment();
        return (null == name || name.length() == 0) ? DEFAULT_PROFILE_NAME : name;
    }

    /** Abandons the import: no result is reported. */
    public void Cancel()
    {
        mCancelled = true;
        mRetriever.cancel();
    }
}
