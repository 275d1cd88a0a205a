package com.cisco.anyconnect.vpn.android.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public class AboutActivity extends ACActivity {
    private static final String ENTITY_NAME = "AboutActivity";

    /**
     * Blocks are added to the scroll container in this array's order. They are read with
     * getString, not UITranslator, so their text is not passed through translation.
     */
    private static final int[] LEGAL_TEXT_BLOCKS = new int[] {
        R.string.legal_text_eula,
        R.string.legal_text_privacy_policy,
        R.string.legal_text_openssl,
        R.string.legal_text_curl,
        R.string.legal_text_all_rights_reserved,
        R.string.legal_text_permissions,
        R.string.legal_text_warranty,
        R.string.legal_text_copyright_holder ,
        R.string.legal_text_busybox,
     };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must run first because it acquires application resources and sets the
        // title. setContentView must then come before any findViewById, or every lookup would
        // return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView operatingModeView = (TextView) findViewById(R.id.about_tv_ac_runningmode);

        if (operatingModeView == null) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                    "Cannot find view for operatingModeView");
            Globals.OnTerminalError(this,
                    UITranslator.getString(R.string.error_view_not_found));
        } else {
            populateOperatingMode(operatingModeView);

            TextView userGuideView = (TextView) findViewById(R.id.about_tv_ac_user_guide);
            if (userGuideView == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Cannot find view for user guide");
                Globals.OnTerminalError(this,
                        UITranslator.getString(R.string.error_view_not_found));
            } else {
                populateUserGuide(userGuideView);

                TextView copyrightView = (TextView) findViewById(R.id.about_tv_ac_copyright);
                if (copyrightView == null) {
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Cannot find view for copyright");
                    Globals.OnTerminalError(this,
                            UITranslator.getString(R.string.error_view_not_found));
                } else {
                    copyrightView.setText(R.string.copyright);

                    ViewGroup legalContainer = (ViewGroup) findViewById(R.id.about_ll_scroll_container);
                    if (legalContainer == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Cannot find view for legal text");
                        Globals.OnTerminalError(this,
                                UITranslator.getString(R.string.error_view_not_found));
                    } else {
                        populateLegalText(legalContainer);

                        TextView version = (TextView) findViewById(R.id.about_tv_ac_version);
                        if (version == null) {
                            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                    "Cannot find view for version text");
                            Globals.OnTerminalError(this,
                                    UITranslator.getString(R.string.error_view_not_found));
                        } else {
                            version.setText(getVersionText());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * With an empty build tag the result is the translated label, a space and the build version.
     * With a non-empty tag such as "beta" it becomes "<label> <version> (beta)".
     */
    private String getVersionText() {
        StringBuilder sb = new StringBuilder();

        sb.append(UITranslator.getString(R.string.about_version_label));
        sb.append(" ");

        sb.append(getString(R.string.cvc_build_ver));

        // add build tag only if it is not empty
        if (getString(R.string.cvc_build_tag).length() > 0) {
            String versionTag = UITranslator.getString(R.string.cvc_build_tag);
            if (null != versionTag && versionTag.length() > 0) {
                sb.append(" (");
                sb.append(versionTag);
                sb.append(")");
            }
        }

        return sb.toString();
    }

    private TextView createLegalTextView(String text) {
        // Inflating with a null root means the block's root layout parameters are not applied.
        // addView in populateLegalText attaches the view with the container's defaults.
        TextView res = (TextView)getLayoutInflater().inflate(R.layout.about_legal_text_block, null);

        res.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        res.setMovementMethod(LinkMovementMethod.getInstance());

        return res;
    }

    private void populateLegalText(ViewGroup parent) {
        for (int block: LEGAL_TEXT_BLOCKS) {
            TextView view = createLegalTextView(getString(block));
            parent.addView(view);
        }
    }

    private void populateUserGuide(TextView textView) {
        // The link resource must hold only the opening anchor tag. The translated label is
        // appended as the link text, and the anchor is closed here with "</a>" before HTML
        // parsing.
        String text = getString(R.string.about_online_user_guide_label_link)
                + UITranslator.getString(R.string.about_online_user_guide_label) + "</a>";
        textView.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void populateOperatingMode(TextView textView) {
        // Shows the display name that Prerequisites returns for this app's package name.
        textView.setText(Prerequisites.getDisplayName(getPackageName()));
    }
}
