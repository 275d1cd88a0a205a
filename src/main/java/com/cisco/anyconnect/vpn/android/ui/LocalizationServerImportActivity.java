package com.cisco.anyconnect.vpn.android.ui;

import android.content.Intent;

import com.cisco.anyconnect.vpn.android.R;

/**
 * Asks for the server to import localization data from and the language to import. Returns
 * RESULT_OK with "address" and "langcode" once both are entered.
 */
public class LocalizationServerImportActivity extends BaseUriImportActivity
{
    private static final String ADDRESS_KEY = "l10n_server_address";
    private static final String LANG_CODE_KEY = "l10n_lang_code";

    @Override
    public int getPreferencesXml()
    {
        return R.layout.localization_server_import_preferences;
    }

    @Override
    public int getActivityLabel()
    {
        return R.string.tool_localization_server_import_name;
    }

    @Override
    public void onUserSubmit()
    {
        String address = mPersistMgr.GetStringProperty(ADDRESS_KEY, "").trim();
        String langCode = mPersistMgr.GetStringProperty(LANG_CODE_KEY, "").trim();
        if (address.length() == 0 || langCode.length() == 0)
        {
            setResult(RESULT_CANCELED);
        }
        else
        {
            Intent data = new Intent();
            data.putExtra("address", address);
            data.putExtra("langcode", langCode);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
