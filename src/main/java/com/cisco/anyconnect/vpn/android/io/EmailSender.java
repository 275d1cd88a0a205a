/*
 * Builds and launches a feedback email through the system share chooser. The constructor fixes the
 * recipient, message and extra info, and the two setters add an optional file and optional text,
 * so they must be called before send() to take effect. send() puts the subject and body on an
 * ACTION_SEND intent. When a file is set, it exposes the file through a FileProvider content URI
 * and grants read access on that URI to each app that can handle the intent.
 */
package com.cisco.anyconnect.vpn.android.io;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.File;
import java.util.List;

public class EmailSender
{
	public static final String ENTITY_NAME = "EmailSender";
	
    private final String SUBJECT_HEADER = "AnyConnect:Feedback:Android:";
    private final String mTo;
        	
    private String mMessage;
    private String mOtherInfo;
    private String mSubject = "";  // is set in send
    private File mAttachedFile;
    private String mFileName;
    private String mAttachedText;
    
	private final Context mContext;
    
    public EmailSender(Context contex, String to, String userInput, String otherInfo)
    {
    	mContext = contex;
    	mTo = to;
		mMessage = userInput;
		mOtherInfo = otherInfo;
    }
    
    public void setFileAttachment(File file)
    {
        mAttachedFile = file;
    }
    
    public void setTextAttchment(String text)
	{
	    mAttachedText = text;
	}
    
    public void send()
    {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
	    
	    // The subject is rebuilt on every send as the fixed header followed directly by the device
	    // model, with no separator.
	    mSubject = SUBJECT_HEADER + Build.MODEL;
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, mMessage + "\n" + mOtherInfo);
	    
		Uri logBundleUri = null;
		if (mAttachedFile != null)
		{
			// FileProvider throws IllegalArgumentException if the file lies outside the paths
			// configured for this authority.
			logBundleUri = FileProvider.getUriForFile(mContext, "com.cisco.anyconnect.vpn.android.io.fileprovider", mAttachedFile);
		}
		
		// Resolution matches on the intent's action and type, so the recipient and stream extras
		// added later do not change this list.
		List<ResolveInfo> resInfoList =
		        mContext.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// Let every app that can handle the intent read the attachment
		if (logBundleUri != null)
		{
			for (ResolveInfo resolveInfo : resInfoList) {
			    String packageName = resolveInfo.activityInfo.packageName;
				mContext.grantUriPermission(packageName, logBundleUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		
	    if (mTo != null)
		    {
			    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mTo});
		    }
		    
		    // The URI and the grants were made before the existence check, so a missing file still
		    // gets grants but is left out of the attachment.
		    if (mAttachedFile != null)
		    {
	                mFileName = mAttachedFile.getAbsolutePath();
	                try
	                {
	                    if (mAttachedFile.exists() == true)
	                    {
	                        emailIntent.putExtra(Intent.EXTRA_STREAM, logBundleUri);
	                    }
	                    else
	                    {
	                        AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to attach file " + mFileName);
	                    }
	                }
	                catch (SecurityException se)
	                {
	                    AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "failed to attach file", se);
	                }
		    }
	    // This overwrites the body set earlier, giving message, other info and text, each
	    // separated by a newline; a null field shows up as "null".
	    if(mAttachedText != null){
	    	emailIntent.putExtra(Intent.EXTRA_TEXT, mMessage + "\n" + mOtherInfo + "\n" + mAttachedText);

	    }
		
	    mContext.startActivity(Intent.createChooser(emailIntent, UITranslator.getString(R.string.sending_email)));
    }
}
