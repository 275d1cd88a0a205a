/*
 * Describes one installed component so it can be passed between processes: its label, state, state
 * text, package and a map of service names to flags. The public constructor checks its arguments,
 * copies the services into a key-sorted TreeMap and looks up an Intent that can start the package.
 * The Parcelable methods write and read these same fields in one fixed order.
 */
package com.cisco.android.nchs.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NativeComponentInfo implements Parcelable
{
  private String mLabel;
  private TreeMap<String, Boolean> mServices;
  private NCHSState mState;
  private String mStateString;
  private String mPackage;
  private Intent mStartIntent;

  
  public NativeComponentInfo(Context context, String label, String stateString, NCHSState state, Map<String, Boolean> services, String packageID)
  { 
    // Every argument is required, including context, which is used only to reach the
    // PackageManager when the start intent is looked up.
    if (context == null || label == null || stateString == null || state == null || services == null || packageID == null)
    {
      throw new IllegalArgumentException("Cannot pass any null args to ComponentInfo constructor");
    }
    
    mLabel = label;
    mStateString = stateString;
    // Copying into a TreeMap detaches the field from the caller's map and sorts it by key. It is
    // also the concrete type that readFromParcel casts back to.
    mServices = new TreeMap<String, Boolean>(services);
    mState = state;
    
    mPackage = packageID;
    mStartIntent = null;
    populatePackageStartIntent(context);
  }

  
  /**
   * Prefers an activity that handles the component action inside this package. The first match
   * whose package name equals mPackage, ignoring case, gets an explicit ComponentName. Otherwise
   * the package's default launch intent is used, which may be null; in that case the null is only
   * logged.
   */
  private void populatePackageStartIntent(Context context)
  {
    PackageManager pm = context.getPackageManager();
    
    Intent i = new Intent("com.cisco.android.nchs.COMPONENT_ACTIVITY");
    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    final List<ResolveInfo> resolve = pm.queryIntentActivities(i, 0);

    for (ResolveInfo r : resolve)
    {
      // Reads mPackage through getPackageName, so the constructor must set mPackage before calling
      // this method.
      if (r.activityInfo.packageName.toLowerCase().equals(getPackageName().toLowerCase()))
      {
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.setComponent(new ComponentName(getPackageName(), r.activityInfo.name));
        mStartIntent = i;
        return;
      }
    }

    mStartIntent = pm.getLaunchIntentForPackage(getPackageName());
    if (mStartIntent == null)
    {
      AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "Component: " + mLabel + " has no intent to launch");
    }
  }
  
  
  public Intent getPackageStartIntent()
  {
    return mStartIntent;
  }
    
  
  public String getStateString()
  {
    return mStateString;
  }
  

  public String getPackageName()
  {
    return mPackage;
  }

  public NCHSState getState()
  {
    return mState;
  }
  

  public String getLabel()
  {
    return mLabel;
  }
  

  public Map<String, Boolean> getServices()
  {
    return mServices;
  }
  
  
  /**
   * Log tag used when no start intent can be found.
   */
  private static final String ENTITY_NAME = "NativeComponentInfo";

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(mLabel);
    dest.writeString(mStateString);
    dest.writeString(mPackage);
    // The state goes out as an ordinal, so sender and receiver need the same NCHSState constant
    // order. readFromParcel reads the fields back in exactly this order.
    dest.writeInt(mState.ordinal());
    dest.writeSerializable(mServices);
    // A null start intent is written as a null marker and comes back as null.
    dest.writeParcelable(mStartIntent, 0);
  }
  
  private NativeComponentInfo(Parcel in)
  {
    readFromParcel(in);
  }
  
  public void readFromParcel(Parcel in)
  {
    mLabel = in.readString();
    mStateString = in.readString();
    mPackage = in.readString();
    mState = NCHSState.values()[in.readInt()];
    // The unchecked cast relies on writeToParcel having serialized a TreeMap.
    mServices = (TreeMap<String, Boolean>) in.readSerializable();
    mStartIntent = (Intent) in.readParcelable(Intent.class.getClassLoader());
  }
  
  public static final Parcelable.Creator<NativeComponentInfo> CREATOR = new Parcelable.Creator<NativeComponentInfo>()
  {
    public NativeComponentInfo createFromParcel(Parcel in)
    {
      return new NativeComponentInfo(in);
    }

    public NativeComponentInfo[] newArray(int size)
    {
      return new NativeComponentInfo[size];
    }
  };


}
