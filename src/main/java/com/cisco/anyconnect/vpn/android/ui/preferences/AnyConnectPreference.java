/*
 * A clickable LinearLayout row that shows a title and a summary. The constructor reads its key,
 * title, summary and default value from XML attributes, and values are stored through an
 * IPersistenceManager attached later with SetAnyConnectPersistenceManager. Until a manager is
 * attached, every read helper returns the caller's default and every write helper returns false.
 * Subclasses implement UpdateFromPersistenceManager to refresh themselves from storage, and a row
 * click is forwarded to one registered listener, only while the row is enabled. A successful
 * string write calls UpdateSummary, which shows the stored value or, when that is blank, falls
 * back to the XML summary.
 */
package com.cisco.anyconnect.vpn.android.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

public abstract class AnyConnectPreference extends LinearLayout implements View.OnClickListener
{
    /**
     * Attribute names the constructor loop compares by exact string equality; the value of "key"
     * becomes the persistence key.
     */
    private static final String SUMMARY_KEY = "summary";
    private static final String KEY_KEY = "key";
    private static final String TITLE_KEY = "title";
    private static final String DEFAULT_VALUE_KEY = "defaultValue";
    private static final String ENTITY_NAME = "AnyConnectPreference";
    /**
     * Zero is not a valid Android resource id, so it means "no resource" both for attribute
     * lookups and for mDefSummaryTextResId.
     */
    private static final int UNSET_RES_ID = 0;

    private CharSequence                		mTitle;
    private CharSequence                		mSummary;
    /**
     * Null when the XML has no key attribute; UpdateSummary and the persist helpers pass it to the
     * persistence manager unchanged.
     */
    private final String                		mKey;
    private String                				mDefaultValue;
    private IPersistenceManager         		mPersistMgr;
    private int                      	    	mWidgetLayoutResId;

    /**
     * Resource id of the XML summary, kept so UpdateSummary can translate it again whenever the
     * stored value is blank; it stays UNSET_RES_ID when the summary was a literal string or
     * absent.
     */
    private final int                   		mDefSummaryTextResId;
    private final Context               		mContext;

    /**
     * Only one listener is held; a later SetAnyConnectPreferenceOnClickListener call replaces the
     * earlier one.
     */
    private AnyConnectPreferenceOnClickListener mClickListener;

    private TextView mTitleTextView;
    private TextView mSummaryTextView;

    public interface AnyConnectPreferenceOnClickListener
    {
        void onAnyConnectPreferenceClick(AnyConnectPreference pref);
    }

    public AnyConnectPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;

        // The loop collects these in locals because mKey and mDefSummaryTextResId are final and
        // can be assigned only once, after the loop.
        String key = null;
        int defSummaryTextResId = UNSET_RES_ID;

        setClickable(true);

        // Inflate the base ui
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the row layout to this view. It must run before the attribute loop, because
        // SetTitle and SetSummary write into the text views found just below.
        inflater.inflate(R.layout.anyconnect_preference, this, true);

        mTitleTextView = (TextView) findViewById(R.id.preference_title);
        mSummaryTextView = (TextView) findViewById(R.id.preference_summary);

        // attrs must not be null. If an attribute repeats, the later value overwrites the earlier
        // one.
        for(int i = 0; i < attrs.getAttributeCount(); ++i)
        {
            if(attrs.getAttributeName(i).equals(KEY_KEY))
            {
                key = attrs.getAttributeValue(i);
            }
            else if(attrs.getAttributeName(i).equals(TITLE_KEY))
            {
                // A title given as a string resource is translated through UITranslator, while a
                // literal title is used as written.
                int titleTextResId = attrs.getAttributeResourceValue(i, UNSET_RES_ID);
                if(titleTextResId != UNSET_RES_ID)
                {
                    SetTitle(UITranslator.getString(titleTextResId));
                }
                else
                {
                    SetTitle(attrs.getAttributeValue(i));
                }
            }
            else if(attrs.getAttributeName(i).equals(SUMMARY_KEY))
            {
                // A resource summary keeps its id here for later use by UpdateSummary; a literal
                // summary leaves it at UNSET_RES_ID.
                defSummaryTextResId = attrs.getAttributeResourceValue(i, UNSET_RES_ID);
                if(defSummaryTextResId != UNSET_RES_ID)
                {
                    SetSummary(UITranslator.getString(defSummaryTextResId));
                }
                else
                {
                    SetSummary(attrs.getAttributeValue(i));
                }
            }
            else if(attrs.getAttributeName(i).equals(DEFAULT_VALUE_KEY))
            {
                mDefaultValue = attrs.getAttributeValue(i);
            }
        }

        mKey = key;
        mDefSummaryTextResId = defSummaryTextResId;

        // A tap anywhere on the row goes to onClick below.
        setOnClickListener(this);
    }

    public void setWidgetLayoutResource(int widgetLayoutResId)
    {
        mWidgetLayoutResId = widgetLayoutResId;
        // Replaces whatever the widget frame held, so after repeated calls only the latest widget
        // remains.
        View v = LayoutInflater.from(mContext).inflate(mWidgetLayoutResId, null);
        LinearLayout llWidgetFrame = (LinearLayout) findViewById(R.id.preference_widget_frame);
        llWidgetFrame.removeAllViews();
        llWidgetFrame.addView(v);
    }

    public final void SetAnyConnectPersistenceManager(IPersistenceManager persistenceManager)
    {
        mPersistMgr = persistenceManager;
    }

    /**
     * Base rows report LOCAL. Subclasses may override this, and AnyConnectPreferenceManager uses
     * the result to choose which manager to attach.
     */
    public AnyConnectPreferenceManager.PersistenceType getPersistenceType()
    {
    	return AnyConnectPreferenceManager.PersistenceType.LOCAL;
    }

    public final void SetTitle(CharSequence title)
    {
        mTitle = title;
        mTitleTextView.setText(mTitle);
    }

    public final void SetSummary(CharSequence summary)
    {
        mSummary = summary;
        mSummaryTextView.setText(mSummary);
    }

    public void SetAnyConnectPreferenceOnClickListener(AnyConnectPreferenceOnClickListener listener)
    {
        mClickListener = listener;
    }

    public String GetKey()
    {
        return mKey;
    }

    public CharSequence GetTitle()
    {
        return mTitle;
    }

    public CharSequence GetSummary()
    {
        return mSummary;
    }

    /**
     * True for null, empty or whitespace-only text; for example, "  " gives true and " a " gives
     * false.
     */
    private boolean isEmptyString(String val)
    {
        if(val == null || val.trim().length() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public abstract void UpdateFromPersistenceManager();

    public int getWidgetLayoutResource()
    {
        return mWidgetLayoutResId;
    }

    /**
     * Example: a stored "abc" shows abc. A stored null or "  " shows the translated summary
     * resource if there is one; otherwise the current summary is set again as it is. Without a
     * manager it logs and leaves the summary unchanged.
     */
    public void UpdateSummary()
    {
        if(mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "UpdateSummary: no persistence manager!");
            return;
        }

        String summary = mPersistMgr.GetStringProperty(mKey, null);
        if(!isEmptyString(summary))
        {
            SetSummary(summary);
        }
        else
        {
            if(mDefSummaryTextResId != UNSET_RES_ID)
            {
                SetSummary(UITranslator.getString(mDefSummaryTextResId));
                mPersistMgr.SetStringProperty(mKey, summary);
            }
            else
            {
                SetSummary(mSummary);
                mPersistMgr.SetStringProperty(mKey, summary);
            }
        }
    }

    /**
     * Clicks do nothing while the row is disabled or when no listener is set.
     */
    public void onClick(View v)
    {
        if(isEnabled() && mClickListener != null)
        {
            mClickListener.onAnyConnectPreferenceClick(this);
        }
    }

    protected Context getPreferenceContext()
    {
        return mContext;
    }

    protected boolean persistString(String value)
    {
        return persistStringForKey(mKey, value);
    }

    /**
     * Returns false when no manager is attached. On success UpdateSummary runs, and it reads mKey
     * rather than key, so a write under another key still redraws this row's own value.
     */
    protected boolean persistStringForKey(String key, String value)
    {
        boolean stat;

        if(mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "persistStringForKey: no peristence manager for key='" + key + "'");
            stat = false;
        }
        else
        {
            stat = mPersistMgr.SetStringProperty(key, value);
            if(stat)
            {
                UpdateSummary();
            }
            else
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "Could not commit changes to : " + mKey);
            }
        }

        return stat;
    }

    protected boolean persistBoolean(boolean value)
    {
        return persistBooleanForKey(mKey, value);
    }

    /**
     * Unlike the string variant, a successful boolean write does not refresh the summary.
     */
    protected boolean persistBooleanForKey(String key, boolean value)
    {
        boolean stat;

        if (mPersistMgr == null)
        {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "persistBooleanForKey: no peristence manager for key='" + key + "'");
            stat = false;
        }
        else
        {
            stat = mPersistMgr.SetBooleanProperty(key, value);
            if(!stat)
            {
                AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "AnyConnectPreference: could not commit changes to key=" + mKey);
            }
        }

        return stat;
    }

    protected boolean persistBytes(byte[] value)
    {
        // GetKey() returns mKey, so this matches the other single-value helpers.
        return persistBytesForKey(GetKey(), value);
    }

    // Will not be implmented for NCHS
    protected boolean persistBytesForKey(String key, byte[] value)
    {
        boolean stat;

        if (mPersistMgr == null)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "persistBytesForKey: no peristence manager for key='" + key + "'");
            stat = false;
        }
        else
        {
            stat = mPersistMgr.SetBytesProperty(key, value);
            if(!stat)
            {
            	AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "AnyConnectPreference: could not commit changes to key=" + mKey);
            }
        }

        return stat;
    }

    /**
     * Before a manager is attached this logs and returns defaultVal, so reads made during setup do
     * not fail.
     */
    protected String getStringProperty(String key, String defaultVal)
    {
    	String result;

        if (mPersistMgr == null)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getStringProperty: no persistence manager for key='" + key + "'");
            result = defaultVal;
        }
        else
        {
        	result = mPersistMgr.GetStringProperty(key, defaultVal);
        }

        return result;
    }

    protected boolean getBooleanProperty(String key, boolean defaultVal)
    {
    	boolean result;

        if (mPersistMgr == null)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getBooleanProperty: no persistence manager for key='" + key + "'");
            result = defaultVal;
        }
        else
        {
        	result = mPersistMgr.GetBooleanProperty(key, defaultVal);
        }

        return result;
    }

    protected byte[] getBytesProperty(String key, byte[] defaultVal)
    {
    	byte[] result;

        if (mPersistMgr == null)
        {
        	AppLog.logDebugMessage(AppLog.Severity.DBG_INFO, ENTITY_NAME, "getBytesProperty: no persistence manager for key='" + key + "'");
            result = defaultVal;
        }
        else
        {
        	result = mPersistMgr.GetBytesProperty(key, defaultVal);
        }

        return result;
    }

    /**
     * View.setEnabled does not reach child views, so the title and summary are enabled or disabled
     * here so that they draw in the matching state.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Explicitly set enable/disable on the children
        mTitleTextView.setEnabled(enabled);
        mSummaryTextView.setEnabled(enabled);
    }

    /**
     * Raw text of the defaultValue attribute, never resolved as a resource; null if the attribute
     * is absent.
     */
    protected String getDefaultValue()
    {
        return mDefaultValue;
    }
}
