/*
 * Opens Android's key chain chooser once, forwards the user's pick to NetworkComponentHostService
 * as an ACTION_CERT_IMPORT_RESULT intent, then closes. The service gets the return code parcel and
 * the alias, which is null when nothing was picked.
 */
package com.cisco.android.nchs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.NCHSReturnCodeParcel;
import com.cisco.android.nchs.support.SystemCertificateManager;

/**
 * Lets the user pick a client certificate from Android's key chain and hands the choice to the
 * host service (ACTION_CERT_IMPORT_RESULT): COMPLETED with the alias, or USER_CANCELLED.
 */
public class ImportCertFromSystemActivity extends Activity implements KeyChainAliasCallback
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated from saved state, so the chooser is opened once
        // and not again on each recreation.
        if (null == savedInstanceState)
        {
            // Null key types, issuers and host, with port -1, put no filter on the offered keys
            // and suggest no alias.
            KeyChain.choosePrivateKeyAlias(this, this, null, null, null, -1, null);
        }
    }

    @Override
    public void alias(final String alias)
    {
        NCHSReturnCode code = (null == alias) ? NCHSReturnCode.RESULT_OPERATION_USER_CANCELLED
                                              : NCHSReturnCode.RESULT_OPERATION_COMPLETED;
        Intent result = new Intent(this, NetworkComponentHostService.class);
        result.setAction(NetworkComponentHostService.ACTION_CERT_IMPORT_RESULT);
        result.putExtra(NetworkComponentHostService.EXTRA_CERT_IMPORT_RESULT_CODE, new NCHSReturnCodeParcel(code));
        result.putExtra(SystemCertificateManager.EXTRA_CERT_IMPORT_RESULT_CERT_ALIAS, alias);
        startService(result);
        finish();
    }
}
