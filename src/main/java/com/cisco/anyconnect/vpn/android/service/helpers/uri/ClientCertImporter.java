package com.cisco.anyconnect.vpn.android.service.helpers.uri;

import android.content.Context;
import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.service.ICertificateListener;
import com.cisco.anyconnect.vpn.android.service.IPromptHandler;
import com.cisco.anyconnect.vpn.android.service.IVpnCertificateList;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.VpnActivityGlobals;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.ConnectPromptInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Imports a PKCS12 client certificate from a file or a download into the VPN service. The
 * service asks for the file's password through a prompt; this importer hands the prompt to the
 * credential screen and reports the service's result through ImportEndCB (with the new
 * certificate's hash under "cert_hash").
 */
public class ClientCertImporter
{
    private static final String ENTITY_NAME = "ClientCertImporter";

    private final IImportOperationCB mCB;
    private final IVpnService mVpnService;
    private final FileRetriever mRetriever;
    private volatile boolean mInProgress;

    private final IPromptHandler mPromptHandler = new IPromptHandler.Stub()
    {
        @Override
        public void UserPromptCB(ConnectPromptInfoParcel prompt)
        {
            if (ConnectPromptInfo.ConnectPromptType.MANUAL_IMPORT_PKCS12 == prompt.type)
            {
                Intent intent = new Intent(VpnActivityGlobals.AUTHENTICATION_SHOW_INTENT);
                intent.putExtra(VpnActivityGlobals.AUTHENTICATION_SHOW_KEY_USER_PROMPTS, prompt);
                mCB.LaunchActivityOrService(intent, false);
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring unexpected prompt " + prompt.type);
            }
        }

        @Override
        public void BannerCB(String banner)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring unexpected BannerCB");
        }

        @Override
        public void CertBannerCB(String banner, byte[] certDer, String[] confirmReasons, boolean importAllowed)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "ignoring unexpected CertBannerCB");
        }

        @Override
        public Intent GetStartIntent()
        {
            return null;
        }
    };

    private final ICertificateListener mCertificateListener = new ICertificateListener.Stub()
    {
        @Override
        public void ImportPKCS12CompleteCB(byte[] certHash, String error)
        {
            boolean success = (null == error && null != certHash && certHash.length > 0);
            Map<String, Object> data = new HashMap<String, Object>();
            if (success)
            {
                data.put("cert_hash", certHash);
            }
            finish(success, success ? UITranslator.getString(R.string.cert_import_success)
                                    : String.format(UITranslator.getString(R.string.cert_import_failed_reason), error), data);
        }

        @Override
        public void ClientCertificateCB(IVpnCertificateList certList)
        {
        }

        @Override
        public void SCEPEnrollStartCB()
        {
        }

        @Override
        public void SCEPEnrollExitCB()
        {
        }
    };

    public ClientCertImporter(IImportOperationCB cb, Context context, IVpnService vpnService)
    {
        mCB = cb;
        mVpnService = vpnService;
        mRetriever = new FileRetriever(context);
    }

    /**
     * Starts the import of the PKCS12 file at the location. Returns false if it could not start.
     */
    public boolean processImport(ImportTypes type, final FileRetriever.SupportedURISchemes scheme, final String location)
    {
        if (ImportTypes.pkcs12 != type || null == scheme || null == location || null == mVpnService)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "unexpected input");
            return false;
        }

        mInProgress = true;
        mCB.ImportStartCB(UITranslator.getString(R.string.cert_import_in_progress));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                requestImport(scheme, location);
            }
        }, ENTITY_NAME).start();
        return true;
    }

    private void requestImport(FileRetriever.SupportedURISchemes scheme, String location)
    {
        try
        {
            byte[] data = mRetriever.retrieve(location, scheme);
            boolean registered;
            synchronized (this)
            {
                if (!mInProgress)
                {
                    return;
                }
                registered = mCB.RegisterCertificateListener(mCertificateListener) && mCB.RegisterPromptHandler(mPromptHandler);
            }
            if (!registered)
            {
                finish(false, UITranslator.getString(R.string.cert_import_failed), null);
                return;
            }
            VpnServiceResult result = mVpnService.RequestImportPKCS12(data);
            if (VpnServiceResult.SUCCESS != result)
            {
                String error = mVpnService.GetErrorString(result);
                finish(false, (null != error) ? error : UITranslator.getString(R.string.cert_import_failed), null);
            }
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "certificate import from " + location + " failed", e);
            finish(false, String.format(UITranslator.getString(R.string.cert_import_failed_reason), e.getMessage()), null);
        }
    }

    /** Reports the first end of the import and drops the registrations. */
    private void finish(boolean success, String message, Map<String, Object> data)
    {
        if (release())
        {
            mCB.ImportEndCB(success, message, data);
        }
    }

    private synchronized boolean release()
    {
        if (!mInProgress)
        {
            return false;
        }
        mInProgress = false;
        mCB.UnregisterCertificateListener(mCertificateListener);
        mCB.UnregisterPromptHandler();
        return true;
    }

    /** Abandons the import: no result is reported. */
    public void Cancel()
    {
        mRetriever.cancel();
        release();
    }
}
