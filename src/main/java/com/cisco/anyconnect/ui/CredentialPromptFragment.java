package com.cisco.anyconnect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.service.ConnectPromptInfoParcel;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.PromptEntry;
import com.cisco.anyconnect.vpn.jni.PromptEntry.PromptType;
import com.cisco.anyconnect.vpn.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Dialog that renders a ConnectPromptInfoParcel's prompt entries as labelled input, password and
 * combo rows, writes the user's entries back into the same parcel, and reports the outcome through
 * CredentialPromptCallback.
 */
public class CredentialPromptFragment extends DialogFragment {
    private static final String ENTITY_NAME = "CredentialPromptFragment";
    private static final String SHOW_PASSWORD = "show_password";

    private LayoutInflater mInflater;
    private ConnectPromptInfoParcel mPromptInfo;
    private CredentialPromptCallback mCallbackHandler;
    private Hashtable<String, View> mCredHash;
    private TextView mTV_banner;

    // Group Selection
    private int mSpinnerCreationFlag;
    private List<String> mTGlist;
    
    /**
     * Persists for the life of this fragment instance across dialog rebuilds on group change, but
     * is not written to the saved instance state.
     */
    private final Hashtable<String, String> mCachedCredMap = new Hashtable<String, String>();

    private LinearLayout mLinearLayout;
    private CheckBox mShowPasswordCheckbox;
    private LinearLayout mCredentialContainer;
    private HashMap<String, HashMap<String, Boolean>> mCredentialDisplayProperties;
    
    /**
     * When the system recreates the fragment it uses this constructor, so mPromptInfo is then
     * restored from the saved state or the activity intent in onCreateDialog.
     */
    public CredentialPromptFragment() {
        mPromptInfo = null;
    }

    public CredentialPromptFragment(final ConnectPromptInfoParcel pi) {
        mPromptInfo = pi;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCancel");
        // Every handler dereferences mCallbackHandler without a null check, so
        // setCredentialCallback must be called before the dialog can be used.
        dismiss();
        mCallbackHandler.OnCredentialCancel(mPromptInfo);
    }

    private void showPassword(boolean show) {

        // Only visible password entries that have a field in mCredHash are changed; every other
        // entry type is left alone.
        for (int i = 0; i < mPromptInfo.entries.length; i++) {
            PromptEntry promptEntry = mPromptInfo.entries[i];
            if (promptEntry.isVisible && promptEntry.type == PromptType.Prompt_Password) {
                // update the password textbox with the visible or masked input type
                EditText passwordField = (EditText) mCredHash.get(promptEntry.name);
                if (passwordField != null) {
                    int type;
                    if(show){
                        type = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                | InputType.TYPE_CLASS_TEXT;
                    }else {
                        type = InputType.TYPE_TEXT_VARIATION_PASSWORD
                                | InputType.TYPE_CLASS_TEXT;
                    }
                    passwordField.setInputType(type);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreate");
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so the inflater is ready when the views are built.
        mInflater = getActivity().getLayoutInflater();
    }

    private DialogInterface.OnClickListener button_ok_listen = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onclick");

            // gather the credential info from the UI, update mPromptInfo
            // then send the credentials back for processing

            for (int i = 0; i < mPromptInfo.entries.length; i++) {
                PromptEntry promptEntry = mPromptInfo.entries[i];

                if (promptEntry.isVisible && promptEntry.type == PromptType.Prompt_Input) {
                    // update the prompt entry value with the value from the text
                    // box
                    promptEntry.value = ((EditText) mCredHash.get(promptEntry.name)).getText().toString();
                } else if (promptEntry.isVisible && promptEntry.type == PromptType.Prompt_Password) {
                    // update the prompt entry value with the value from the text
                    // box
                    String text = ((EditText) mCredHash.get(promptEntry.name)).getText().toString();
                    // An empty password field keeps the value already in the entry, which matches
                    // the "unchanged" hint set when the field was built.
                    if (text.length() != 0) {
                        promptEntry.value = text;
                    }
                } else if (promptEntry.isVisible && promptEntry.type == PromptType.Prompt_Combo) {
                    /*
                     * NOTE: For combo box return value.
                     * 1. If comboKeys[] is not available then
                     *    the selected combo value is returned in promptEntry.value.
                     * 2. If comboKeys[] is available then
                     *    the selected combo key is returned in promptEntry.value.
                     */
                    Spinner spinnercontrol = (Spinner) mCredHash.get(promptEntry.name);
                    // The value stays null when nothing is selected or when the selected item is
                    // an empty string.
                    promptEntry.value = null;
                    if (spinnercontrol != null && -1 != spinnercontrol.getSelectedItemPosition()) {
                        String value =  null;
                        int pos = spinnercontrol.getSelectedItemPosition();
                        // The same position indexes comboKeys and comboValues, because the spinner
                        // is filled from comboValues in order.
                        if ((null  == promptEntry.comboKeys) || 
                                (0 == promptEntry.comboKeys.length)) {
                            value = promptEntry.comboValues[pos];
                        } else {
                            value = promptEntry.comboKeys[pos];
                        }
                        // If an Empty String is selected which might be one of combo entry (in titled group lists)
                        // then dont update the combo box to prompt entry
                        if (!value.isEmpty()) {
                            promptEntry.value = value;
                        }
                    }
                }

            }
            // The dialog is dismissed before the callback, so the handler sees the entries already
            // updated from the UI.
            dismiss();
            mCallbackHandler.OnCredentialSubmit(mPromptInfo);
        }
    };

    private View.OnClickListener show_password_listen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mShowPasswordCheckbox) {
                boolean isChecked = mShowPasswordCheckbox.isChecked();
                showPassword(isChecked);
                }
        }
    };

    private Spinner.OnItemSelectedListener spinner_select = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(final AdapterView<?> arg0) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
            // The spinner reports a selection once when it is first laid out, and the flag is 0
            // for that call. Only later, user-driven selections trigger a group change.
            if (1 == mSpinnerCreationFlag) {
                // The typed credentials must be cached before OnGroupChange so that
                // populateCachedCredentials can restore them when the dialog is rebuilt for the
                // new group.
                cacheCredentials();
                // mTGlist holds the group_list display values in spinner order, so position maps
                // directly to the group name.
                mCallbackHandler.OnGroupChange(mPromptInfo, mTGlist.get(position));
            }
            mSpinnerCreationFlag = 1;
        }
    };

    private DialogInterface.OnClickListener button_listen = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            switch (id) {
            case Dialog.BUTTON_NEGATIVE:
                AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "Canceling...");
                // Cancelling routes through onCancel, which dismisses the dialog and reports
                // OnCredentialCancel. The back button takes the same path.
                dialog.cancel();
                break;
            case Dialog.BUTTON_NEUTRAL:
                dismiss();
                mCallbackHandler.OnCredentialNeutral(mPromptInfo);
                break;
            }
        }
    };

    private View.OnClickListener button_cert_enroll_listen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is set on the shared parcel and the dialog is not dismissed here; the
            // callback decides what happens next.
            mPromptInfo.useEnrollmentCA = true;
            mCallbackHandler.OnCredentialCertRequested(mPromptInfo);
        }
    };


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog ret = null;
        // b starts as the saved state. Otherwise it is either the activity's extras or a new
        // bundle holding only the prompt info.
        Bundle b = savedInstanceState;
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onCreateDialog");
        // The prompt info comes from the saved state first, then from the constructor argument,
        // then from the launching intent's extras.
        if (savedInstanceState != null) {
            mPromptInfo = savedInstanceState
                    .getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        } else {
            if (mPromptInfo == null) {
                Intent i = getActivity().getIntent();
                b = i.getExtras();
                mPromptInfo = b.getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
            } else {
                // This bundle carries no display properties or show-password flag, so those read
                // as null and false below.
                b = new Bundle();
                b.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", mPromptInfo);
            }
        }
        // This key must match the one written in onSaveInstanceState, spelling included.
        mCredentialDisplayProperties = (HashMap<String, HashMap<String, Boolean>>)b.getSerializable("CredentialDisplayPropterties");
        // Reset so that the group spinner's first, automatic selection event is ignored.
        mSpinnerCreationFlag = 0;
        mCredHash = new Hashtable<String, View>();
        /*
         * Inflate the main container: passes in null as the root parent because we don't have a view at
         * this point to use as the parent. The binding code will set the layout LayoutParams at bind time.
         */
        mCredentialContainer = (LinearLayout) mInflater.inflate(R.layout.credential_container, null);

        mTV_banner = (TextView) mInflater.inflate(R.layout.credential_banner, null);
        // Inflate the scroll view into the container - instructing LayoutInflater to both use this view when
        // inflating & to attach the result of inflation into parent.
        ScrollView sv = (ScrollView) mInflater.inflate(R.layout.credential_scroll, mCredentialContainer).findViewById(R.id.credential_scroll);
        // On a missing view, a terminal error is reported and null is returned instead of a
        // dialog.
        if (sv == null) {
            Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
        } else {
            // Finally: inflate the layout into the parent (now with the ScrollView attached) and locate it so we
            // can add our child rows to it.
            mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.credential_layout, sv).findViewById(R.id.credential_layout);
            if (mLinearLayout == null) {
                Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
            } else {
                mTGlist = new ArrayList<String>();
                final View view = genCredDialog(b);
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                                    .setView(view)
                                                    .setTitle(R.string.app_name);
                // Now update the button names to the customized strings- captured from prompt title headers.
                builder.setPositiveButton(mPromptInfo.submitButtonName == null ? UITranslator.getString(R.string.ok) : mPromptInfo.submitButtonName, button_ok_listen);
                // A null label falls back to the translated default. The neutral button appears
                // only when the parcel supplies a label for it.
                builder.setNegativeButton(mPromptInfo.cancelButtonLabel == null ? UITranslator.getString(R.string.cancel) : mPromptInfo.cancelButtonLabel, button_listen);
                if (mPromptInfo.neutralButtonLabel != null) {
                    builder.setNeutralButton(mPromptInfo.neutralButtonLabel, button_listen);
                }
                ret = builder.create();
                // Force user to click a button to exit dialog, OR press back button (not shadow touch).
                ret.setCanceledOnTouchOutside(false);
            }
        }
        return ret;
    }
    
    /**
     * Cache the entered credentials before a group change
     */
    private void cacheCredentials() {
        // This does nothing until onCreateDialog has built mCredHash.
        if (mCredHash != null) {
            for (PromptEntry promptEntry : mPromptInfo.entries) {
                if (!promptEntry.isVisible) {
                    continue;
                }
                // Values from the prompt entries are stored first, and the typed text below then
                // overwrites them.
                if ((PromptType.Prompt_Input == promptEntry.type ||
                        PromptType.Prompt_Password == promptEntry.type) &&
                        promptEntry.value != null) {
                    mCachedCredMap.put(promptEntry.name, promptEntry.value);
                }
            }
            // Values typed into the text fields take precedence over the prompt entry values.
            for (HashMap.Entry<String, View> entry : mCredHash.entrySet()) {
                // EditText is a TextView, so input and password fields match here, while combo
                // Spinners are skipped.
                if (entry.getValue() instanceof TextView) {
                    TextView tv = (TextView) entry.getValue();
                    // An empty field does not replace a value that is already cached.
                    if (tv.getText().length() > 0) {
                        mCachedCredMap.put(entry.getKey(), tv.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Populate the PromptEntry's value from cached username and password
     */
    void populateCachedCredentials() {
        // Cached values are matched by entry name and override whatever value the server sent for
        // that entry.
        for (PromptEntry promptEntry : mPromptInfo.entries) {
            if (!promptEntry.isVisible) {
                continue;
            }
            final String cachedValue = mCachedCredMap.get(promptEntry.name);
            if (cachedValue != null) {
                promptEntry.value = cachedValue;
            }
        }
    }

    /**
     * Builds the rows for every visible entry into mLinearLayout and returns the outer container.
     * It returns null after reporting a terminal error when a required view is missing.
     */
    private View genCredDialog(Bundle b) {
        AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "genCredDialog");
        int last_password_index = -1;
        boolean set_focus = false;
        // When the bundle holds prompt info, it replaces mPromptInfo before the cached values are
        // applied.
        if (b != null && b.getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS") != null) {
            mPromptInfo = b.getParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS");
        }

        // If we have any credentials to cache, snag 'em now prior to creating
        // the dialog.
        populateCachedCredentials();

        // Both are cleared so the method can be rerun without leaving duplicate rows or stale view
        // references.
        mCredHash.clear();
        mLinearLayout.removeAllViews();
        View promptHeader = mInflater.inflate(R.layout.credential_header, null);
        if (promptHeader != null) {
            TextView tv_promptHeader = (TextView) promptHeader.findViewById(R.id.tv_header);
            if(tv_promptHeader != null){
                tv_promptHeader.setText(mPromptInfo.message);
                mLinearLayout.addView(promptHeader);
            }
        }

        // This is a list of views that corresponds to a prompt entry.
        // Each prompt entry will have 1 entry in the array
        // (a View if the data is only presented to the user)
        // or 2 entries (Combo, Input or Password prompts)
        // (e.g TextView, EditText)
        ArrayList<View> currentPromptEntryViews = new ArrayList<View>();
        for (int i = 0; i < mPromptInfo.entries.length; i++) {
            PromptEntry promptEntry = mPromptInfo.entries[i];
            // Reused for each entry, and holds only the views of the current entry.
            currentPromptEntryViews.clear();
            int combo_pos = -1;

            if (promptEntry.isVisible) {
                if (promptEntry.type == PromptType.Prompt_Combo) {
                    // A combo with no values gets no row and no mCredHash entry.
                    if (promptEntry.comboValues.length == 0) {
                        continue;
                    }
                    // With attachToRoot true, inflate returns the throwaway parent, so the row's
                    // children are looked up inside it. They are removed from it before being
                    // added to mLinearLayout, because a view that already has a parent cannot be
                    // added elsewhere.
                    LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.prompt_type_combo, new LinearLayout(getActivity()), true);
                    if (row == null) {
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    TextView tv_combo = (TextView) row.findViewById(R.id.tv_PromptEntry_Combo);
                    Spinner sp_combo = (Spinner) row.findViewById(R.id.sp_PromptEntry_Combo);
                    if (tv_combo == null || sp_combo == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Could not find spHeader or spCombo after inflation.");
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                    }

                    ArrayList<String> combolist = new ArrayList<String>();
                    for (int j = 0; j < promptEntry.comboValues.length; j++) {
                        combolist.add(promptEntry.comboValues[j]);
                        // A match is made against comboValues when there are no keys, or against
                        // comboKeys when there are exactly as many keys as values. When several
                        // items match, the last one wins.
                        if (((promptEntry.comboKeys == null) || (promptEntry.comboKeys.length == 0))
                                && (promptEntry.value.equals(promptEntry.comboValues[j]))
                                || (promptEntry.comboKeys != null) && (promptEntry.comboKeys.length == promptEntry.comboValues.length)
                                && (promptEntry.value.equals(promptEntry.comboKeys[j]))) {
                            combo_pos = j;
                            AppLog.logDebugBuildDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME,
                                    "Combo value selected: " + j + " " + promptEntry.comboValues[j]);
                        }
                    }
                    ArrayAdapter<String> comboadapt = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, combolist);
                    comboadapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    sp_combo.setAdapter(comboadapt);
                    // Only the combo named "group_list" triggers group changes. Rebuilding it
                    // resets the flag, so its initial selection is not reported as a change.
                    if (promptEntry.name.equals("group_list")) {
                        mSpinnerCreationFlag = 0;
                        mTGlist = combolist;
                        sp_combo.setOnItemSelectedListener(spinner_select);
                    }
                    // With no match, the spinner keeps its default first item.
                    if (combo_pos != -1) {
                        sp_combo.setSelection(combo_pos);
                    }
                    tv_combo.setText(promptEntry.getTrimmedLabel());
                    // Keep the reference to the view associated with the
                    // credential entry and push it onto the credential stack.
                    mCredHash.put(promptEntry.name, (View) sp_combo);
                    // First Remove the Views from layout for further adding
                    row.removeView(tv_combo);
                    row.removeView(sp_combo);
                    currentPromptEntryViews.add(tv_combo);
                    currentPromptEntryViews.add(sp_combo);
                } else if (promptEntry.type == PromptType.Prompt_Input) {
                    LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.prompt_type_input, new LinearLayout(getActivity()), true);
                    if (row == null) {
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    EditText et_input = (EditText) row.findViewById(R.id.et_PromptEntry_Input);
                    TextView tv_input = (TextView) row.findViewById(R.id.tv_PromptEntry_Input);
                    if (et_input == null || tv_input == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Could not find et_input or tv_input after inflation.");
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    tv_input.setText(promptEntry.getTrimmedLabel());
                    // Input fields are prefilled with the entry value, whereas password fields
                    // below are left blank.
                    et_input.setText(promptEntry.value);
                    // Keep the reference to the view associated with the
                    // credential entry and push it onto the credential stack.
                    mCredHash.put(promptEntry.name, (View) et_input);
                    // First Remove the Views from layout for further adding
                    row.removeView(tv_input);
                    row.removeView(et_input);
                    // Add new view entries to the pending views for further
                    // application of any modifications
                    currentPromptEntryViews.add(tv_input);
                    currentPromptEntryViews.add(et_input);
                    // To set the focus of the very first Prompt entry
                    if (!set_focus && (promptEntry.isEnabled)) {
                        et_input.requestFocus();
                        set_focus = true;
                    }
                } else if (promptEntry.type == PromptType.Prompt_Password) {
                    LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.prompt_type_password, new LinearLayout(getActivity()), true);
                    if (row == null) {
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    EditText et_password = (EditText) row.findViewById(R.id.et_password);
                    TextView tv_password = (TextView) row.findViewById(R.id.tv_password);
                    if (et_password == null || tv_password == null) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                                "Could not find et_password or tv_password after inflation.");
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    tv_password.setText(promptEntry.getTrimmedLabel());
                    // A stored password is never shown. A hint says it is unchanged, and the
                    // submit handler keeps it when the field is left empty.
                    if (promptEntry.value != null && promptEntry.value.length() != 0) {
                        et_password.setHint(R.string.credentials_password_unchanged);
                    }

                    // Keep the reference to the view associated with the
                    // credential entry and push it onto the credential stack.
                    mCredHash.put(promptEntry.name, (View) et_password);
                    // First Remove the Views from layout for further adding
                    row.removeView(tv_password);
                    row.removeView(et_password);
                    // Add new view entries to the pending views for further
                    // application of any modifications
                    currentPromptEntryViews.add(tv_password);
                    currentPromptEntryViews.add(et_password);
                    // To set the focus of the very first Prompt entry
                    if (!set_focus && (promptEntry.isEnabled)) {
                        et_password.requestFocus();
                        set_focus = true;
                    }
                } else if (promptEntry.type == PromptType.Prompt_Banner) {
                    // There is a single shared banner view. A later banner entry overwrites an
                    // earlier one, and the view is added at the bottom even when there are no
                    // banner entries.
                    TextView banner_text = (TextView) mTV_banner.findViewById(R.id.tv_banner);
                    if (banner_text == null) {
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    if (banner_text != null) {
                        banner_text.setText(promptEntry.value);
                    }
                } else if (promptEntry.type == PromptType.Prompt_Header) {
                    TextView tv_header = (TextView) mInflater.inflate(R.layout.credential_header, null);
                    if (tv_header == null) {
                        Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                        return null;
                    }
                    tv_header.setText(promptEntry.value);
                    currentPromptEntryViews.add(tv_header);
                }

                // Counts the position within the current entry's views. With the label-then-field
                // order used above, the field is last and gets IME_ACTION_DONE.
                int childCounter = 0;
                for (View v : currentPromptEntryViews) {
                    if (mCredentialDisplayProperties != null && mCredentialDisplayProperties.containsKey(promptEntry.name)) {
                        Map<String, Boolean> promptEntryDisplayProperties = mCredentialDisplayProperties.get(promptEntry.name);
                        // Display properties are applied before the isEnabled check. Both paths
                        // can only disable or hide a view, never re-enable it.
                        v = applyDisplayProperties(v, promptEntryDisplayProperties);
                    }
                    if (!promptEntry.isEnabled) {
                        v.setEnabled(false);
                        if (v instanceof EditText) {
                            v.setFocusable(false);
                            EditText e = (EditText) v;
                            // User should not modify the disabled value so the next button will proceed to selecting the button to proceed with
                            // the login (e.g ok button)
                            if (childCounter < currentPromptEntryViews.size() - 1) {
                                // add next focus to be the next view
                                e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            } else {
                                // last view of the entry finishes the input
                                e.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            }
                        }
                    }
                    childCounter++;
                    mLinearLayout.addView(v);
                }
                // Track only the last password prompt index.
                if (promptEntry.type == PromptType.Prompt_Password) {
                    // The child count right after the password's views is the index just past its
                    // field. For example, header (1) plus input label and field (2) plus password
                    // label and field (2) gives 5, so the checkbox is inserted at index 5.
                    last_password_index = mLinearLayout.getChildCount();
                }
            }
        }
        // If there is a VPN enrollment CA availablle then provide a vpn enroll
        // button
        if (mPromptInfo.hasEnrollmentCA) {
            Button b_cert = (Button) mInflater.inflate(R.layout.cert_enroll, null);
            if (b_cert != null) {
                b_cert.setOnClickListener(button_cert_enroll_listen);
                mLinearLayout.addView(b_cert);
            }
        }
        // The checkbox exists only when at least one visible password prompt was added, which is
        // why mShowPasswordCheckbox can be null elsewhere.
        if (-1 != last_password_index) {
            LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.prompt_type_show_password, new LinearLayout(getActivity()), true);
            if (row == null) {
                Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                return null;
            }
            mShowPasswordCheckbox = (CheckBox) row.findViewById(R.id.cb_show_password);
            if (mShowPasswordCheckbox == null) {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                        "Could not find cb_show_password after inflation.");
                Globals.OnTerminalError(getActivity(), UITranslator.getString(R.string.error_view_not_found));
                return null;
            }
            // Show Password checkbox corresponding to the last Password prompt.
            mShowPasswordCheckbox.setText(UITranslator.getString(R.string.credentials_show_password));
            mShowPasswordCheckbox.setOnClickListener(show_password_listen);
            row.removeView(mShowPasswordCheckbox);
            // Add show password after the last password
            mLinearLayout.addView(mShowPasswordCheckbox, last_password_index);
            // Restore the state of the show password
            if (b != null) {
                // Absent in a fresh bundle, getBoolean returns false, so passwords start masked.
                showPassword(b.getBoolean(SHOW_PASSWORD));
            }
        }
        // Add the banner at the bottom of the window
        mLinearLayout.addView(mTV_banner);
        return mCredentialContainer;
    }

    private View applyDisplayProperties(View v,
                                        Map<String, Boolean> displayProperties) {
        // editable property
        if (displayProperties.containsKey("editable")) {
                // A missing key leaves the view unchanged, and only false has an effect.
                if(!displayProperties.get("editable")){
                    v.setEnabled(false);
                    v.setFocusable(false);
                }
        }
        // visibility property
        if (displayProperties.containsKey("visible")) {
            if(!displayProperties.get("visible")){
                v.setVisibility(View.GONE);
            }
        }
        return v;
    }

    public void setCredentialCallback(final CredentialPromptCallback callback) {
        mCallbackHandler = callback;
    }

    /** The prompt to show when the dialog is next built, as for a re-prompt after a group change. */
    public void setPromptInfo(final ConnectPromptInfoParcel pi) {
        mPromptInfo = pi;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        AppLog.dt("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The show-password state is saved only when a password prompt produced the checkbox.
        if (mShowPasswordCheckbox != null) {
            outState.putBoolean(SHOW_PASSWORD, mShowPasswordCheckbox.isChecked());
        }
        // The key strings must match those read in onCreateDialog and genCredDialog.
        outState.putParcelable("com.cisco.anyconnect.vpn.android.AUTHENTICATION_SHOW_KEY_USER_PROMPTS", mPromptInfo);
        outState.putSerializable("CredentialDisplayPropterties", mCredentialDisplayProperties);
    }

    @Override
    public void onDestroy() {
        AppLog.dt("OnDestroy");
        super.onDestroy();
    }

    /**
     * Implemented by the host. Every method receives the same parcel this dialog edited in place.
     */
    public interface CredentialPromptCallback {
        void OnCredentialSubmit(ConnectPromptInfoParcel promptInfo);
        void OnCredentialCancel(ConnectPromptInfoParcel promptInfo);
        void OnCredentialNeutral(ConnectPromptInfoParcel promptInfo);
        void OnCredentialCertRequested(ConnectPromptInfoParcel promptInfo);
        void OnGroupChange(ConnectPromptInfoParcel promptInfo, String groupChange);
    }
}
