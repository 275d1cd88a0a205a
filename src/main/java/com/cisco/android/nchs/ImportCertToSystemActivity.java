/*
 * Bridges a caller's certificate bytes to Android's KeyChain install screen and turns its outcome
 * into this activity's result. onCreate reads the blob, the PKCS12 flag and the name from the
 * starting intent and launches the installer. onActivityResult passes the installer's result code
 * on, and finishWithResult adds the boolean extra, which is true only for RESULT_OK. A missing
 * blob or a missing installer finishes at once with RESULT_CANCELED.
 */
package com.cisco.android.nchs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;

import com.cisco.android.nchs.support.SystemCertificateManager;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Hands a certificate (or a PKCS12 bundle) to Android's certificate installer, which asks the user
 * to confirm, and finishes with the installer's result; the result data says under
 * KEY_CERT_IMPORT_RESULT whether the certificate was installed.
 */
public class ImportCertToSystemActivity extends Activity
{
    private static final String ENTITY_NAME = "ImportCertToSystemActivity";

    private static final int INSTALL_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A recreated activity has already launched the installer, and its answer still arrives in
        // onActivityResult, so launching again would show the screen twice.
        if (null != savedInstanceState)
        {
            return;
        }
        Intent request = getIntent();
        byte[] blob = request.getByteArrayExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_BLOB);
        if (null == blob)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No certificate to import");
            finishWithResult(RESULT_CANCELED);
            return;
        }
        // Without the flag, the blob is sent as a single certificate rather than a PKCS12 bundle.
        boolean isPkcs12 = request.getBooleanExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_PKCS12, false);
        Intent install = KeyChain.createInstallIntent();
        install.putExtra(isPkcs12 ? KeyChain.EXTRA_PKCS12 : KeyChain.EXTRA_CERTIFICATE, blob);
        install.putExtra(KeyChain.EXTRA_NAME,
                request.getStringExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS));
        try
        {
            startActivityForResult(install, INSTALL_ID);
        }
        catch (ActivityNotFoundException e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "No certificate installer", e);
            finishWithResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (INSTALL_ID == requestCode)
        {
            finishWithResult(resultCode);
        }
    }

    private void finishWithResult(int resultCode)
    {
        Intent data = new Intent();
        // Example: the user backs out, the installer returns RESULT_CANCELED (0), and the extra is
        // false.
        data.putExtra(SystemCertificateManager.KEY_CERT_IMPORT_RESULT, RESULT_OK == resultCode);
        setResult(resultCode, data);
        finish();
    }
}
