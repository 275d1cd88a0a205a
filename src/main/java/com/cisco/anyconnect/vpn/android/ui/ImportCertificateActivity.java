package com.cisco.anyconnect.vpn.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.IVpnService;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionCB;
import com.cisco.anyconnect.vpn.android.service.ServiceConnectionManager;
import com.cisco.anyconnect.vpn.android.service.VpnServiceResult;
import com.cisco.anyconnect.vpn.android.service.helpers.uri.FileRetriever;
import com.cisco.anyconnect.vpn.android.util.AppLog;

/**
 * Imports a client certificate: the user picks a PKCS12 file and enters its password, and the VPN
 * service imports it. Returns RESULT_OK with the new certificate's hash under "cert_hash".
 */
public class ImportCertificateActivity extends ACActivity
{
    private static final String ENTITY_NAME = "ImportCertificateActivity";
    private static final int PICK_FILE_REQUEST = 1;

    private final ServiceConnectionManager mServiceConnection = new ServiceConnectionManager(new ServiceConnectionCB(this)
    {
        @Override
        public void OnServiceConnected(IVpnService vpnService)
        {
        }
    });

    private String mFile;
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!mServiceConnection.Activate())
        {
            Globals.OnTerminalError(this, UITranslator.getString(R.string.failed_to_connect_to_service));
            return;
        }
        if (null == savedInstanceState)
        {
            Intent intent = new Intent("com.cisco.anyconnect.vpn.android.FILE_PICKER_SHOW_INTENT");
            intent.putExtra("INSTRUCTION_TEXT", UITranslator.getString(R.string.cert_picker_instruction_text));
            startActivityForResult(intent, PICK_FILE_REQUEST);
        }
        else
        {
            mFile = savedInstanceState.getString("PICKED_FILE");
            if (null != mFile)
            {
                askPassword(null);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("PICKED_FILE", mFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (PICK_FILE_REQUEST == requestCode && RESULT_OK == resultCode && null != data.getStringExtra("PICKED_FILE"))
        {
            mFile = data.getStringExtra("PICKED_FILE");
            askPassword(null);
        }
        else
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /** Asks for the file's password; the message tells why the last attempt failed. */
    private void askPassword(String message)
    {
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mDialog = new AlertDialog.Builder(this)
                .setTitle(UITranslator.getString(R.string.cert_import_password_title))
                .setMessage(message)
                .setView(password)
                .setCancelable(false)
                .setPositiveButton(UITranslator.getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        importCertificate(password.getText().toString());
                    }
                })
                .setNegativeButton(UITranslator.getString(R.string.cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .create();
        mDialog.show();
    }

    private void importCertificate(String password)
    {
        IVpnService service = mServiceConnection.GetService();
        String error;
        try
        {
            if (null == service)
            {
                error = UITranslator.getString(R.string.failed_to_connect_to_service);
            }
            else
            {
                byte[] pkcs12 = new FileRetriever(this).retrieve(mFile, FileRetriever.SupportedURISchemes.file);
                VpnServiceResult result = service.ImportPKCS12WithPassword(pkcs12, password);
                if (VpnServiceResult.SUCCESS == result)
                {
                    Intent data = new Intent();
                    data.putExtra("cert_hash", result.getExtras().getByteArray(VpnServiceResult.EXTRA_CERTIFICATE_HASH));
                    setResult(RESULT_OK, data);
                    Toast.makeText(this, UITranslator.getString(R.string.cert_import_success), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                error = service.GetErrorString(result);
                if (null == error)
                {
                    error = UITranslator.getString(R.string.cert_import_failed);
                }
            }
        }
        catch (Exception e)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "certificate import failed", e);
            error = String.format(UITranslator.getString(R.string.cert_import_failed_reason), e.getMessage());
        }
        askPassword(error);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mServiceConnection.Deactivate();
        if (null != mDialog)
        {
            mDialog.dismiss();
        }
    }
}
