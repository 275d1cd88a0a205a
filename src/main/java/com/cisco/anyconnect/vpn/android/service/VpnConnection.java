package com.cisco.anyconnect.vpn.android.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.ByteUtils;
import com.cisco.anyconnect.vpn.jni.CertAuthMode;
import com.cisco.anyconnect.vpn.jni.ConnectProtocolType;
import com.cisco.anyconnect.vpn.jni.HostEntry;
import com.cisco.anyconnect.vpn.jni.IPsecAuthMode;

import java.io.Serializable;
import java.util.Arrays;

public class VpnConnection implements Serializable, Parcelable 
{
	private static final String ENTITY_NAME = "VpnConnection";

	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<VpnConnection> CREATOR = new Parcelable.Creator<VpnConnection>() 
	{
		@Override
		public VpnConnection createFromParcel(Parcel in) 
		{
			return new VpnConnection(in);
		}

		@Override
		public VpnConnection[] newArray(int size) 
		{
			return new VpnConnection[size];
		}
	};
	
	// FIPS mode setting of the connection
	public enum FipsMode
	{
		Default,
		Enable,
		Disable
	}

	// Refer to comment for SetId() method
	private String mId;

	private ConnectionType mType;
	private String mName;
	private String mHost;
	private CertAuthMode mCertAuthMode;
	private byte[] mCertHash;
	private String mProfileName;
	private IPsecAuthMode mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
	private String mIKEIdentity = "";
	private ConnectProtocolType mConnectProtocolType = ConnectProtocolType.Ssl;
	private String mCertCommonName;
	private FipsMode mFipsMode = FipsMode.Default;

	/**
	 * Instantiates a new vpn connection.
	 */
	public VpnConnection() 
	{
		initDefaults();
	}
	
	/**
	 *  Constructor that accepts a parcel as argument
	 * @param in
	 */
	private VpnConnection(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Instantiates a new vpn connection.
	 *
	 * @param type the type
	 */
	public VpnConnection(ConnectionType type) 
	{
		this.mCertAuthMode = CertAuthMode.Automatic;
		this.mType = type;
		this.mConnectProtocolType = ConnectProtocolType.Ssl;
		initDefaults();
	}

	/**
	 * Instantiates a new vpn connection.
	 *
	 * @param source the source
	 */
	public VpnConnection(VpnConnection source) 
	{
		// FIPS mode is not copied, so the copy keeps Default.
		this.mName = source.mName;
		this.mHost = source.mHost;
		this.mProfileName = source.mProfileName;
		this.mCertAuthMode = source.mCertAuthMode;
		this.mType = source.mType;
		this.mCertCommonName = source.mCertCommonName;
		this.mIPsecAuthMode = source.mIPsecAuthMode;
		this.mIKEIdentity = source.mIKEIdentity;
		this.mConnectProtocolType = source.mConnectProtocolType;
		if (source.mCertHash != null) 
		{
			// The hash is cloned so the copy never shares its array with the source. The other
			// fields are plain references or enums.
			this.mCertHash = source.mCertHash.clone();
		}
		this.mId = source.mId;
		// initDefaults only fills fields still null, so it must run after the fields are assigned.
		initDefaults();
	}
	
	/**
	 * Instantiates a new vpn connection using a host entry.
	 * @param host the host
	 */
	public VpnConnection(HostEntry host)
	{
		SetHostEntry(host);
		// SetHostEntry always sets the type to Profile_Imported. This call only fills a cert auth
		// mode or protocol that the host entry left null.
		initDefaults();
	}

	public String getKnoxProfileName() {
		// Every occurrence of " (knox)" is removed, for example "Corp (knox)" gives "Corp". mName
		// must be non-null.
		String formattedKnoxProfileName = this.mName.replace(" (knox)", "");
		return formattedKnoxProfileName;
	}

	/**
	 * Read from parcel
	 * @param in
	 */
	private synchronized void readFromParcel(Parcel in)
	{
		mId = in.readString();
		// Fields are read in exactly the order writeToParcel writes them. Enums travel as
		// ordinals, so reordering either method or the constants of any of these enums breaks
		// unparcelling.
		mType = ConnectionType.values()[in.readInt()];
		mName = in.readString();
		mHost = in.readString();
		mCertAuthMode = CertAuthMode.values()[in.readInt()];
		mCertCommonName = in.readString();
		mProfileName = in.readString();
		mIPsecAuthMode = IPsecAuthMode.values()[in.readInt()];
		mIKEIdentity = in.readString();
		mConnectProtocolType = ConnectProtocolType.values()[in.readInt()];
		
		// A written length of 0 stands for a null hash, so an empty array also comes back as null.
		// FIPS mode is not in the parcel, so an unparcelled object keeps Default.
		int certHashLen = in.readInt();
		if (certHashLen > 0)
		{
			mCertHash = new byte[certHashLen];
			// The array is pre-sized from the length written before it, because readByteArray
			// requires the target length to match the stored one.
			in.readByteArray(mCertHash);
		}
		else
		{
			mCertHash = null;
		}		
	}
	
	/**
	 * Sets the id.
	 * Note: this object only stores the ID so it can be retrieved & used when required.
	 * @param id
	 */
	synchronized void SetId(String id)
	{
		this.mId = id;
	}
	
	/**
	 * Gets the id.
	 * Note: this object only stores the ID so it can be retrieved & used when required.
	 * @return id
	 */
	synchronized String GetId()
	{
		return mId;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public synchronized int describeContents() 
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public synchronized void writeToParcel(Parcel out, int flags) 
	{
		out.writeString(mId);
		out.writeInt(mType.ordinal());
		out.writeString(mName);
		out.writeString(mHost);
		out.writeInt(mCertAuthMode.ordinal());
		out.writeString(mCertCommonName);
		out.writeString(mProfileName);
		out.writeInt(mIPsecAuthMode.ordinal());
		out.writeString(mIKEIdentity);
		out.writeInt(mConnectProtocolType.ordinal());
		
		// The explicit length lets readFromParcel tell null apart from a present hash and size the
		// array before reading it.
		if (mCertHash == null)
		{
			out.writeInt(0);
		}
		else
		{
			out.writeInt(mCertHash.length);
			out.writeByteArray(mCertHash);
		}
	}

	/**
	 * Inits default values for cert auth mode, connection type and protocol type
	 */
	private void initDefaults() 
	{
		if (this.mCertAuthMode == null) 
		{
			this.mCertAuthMode = CertAuthMode.Automatic;
		}

		if (this.mType == null) 
		{
			// Manual is the type for connections created without a type or a host entry.
			this.mType = ConnectionType.Manual;
		}

		if (this.mConnectProtocolType == null) 
		{
			this.mConnectProtocolType = ConnectProtocolType.Ssl;
		}
	}

	/**
	 * Gets the cert auth mode.
	 *
	 * @return the cert auth mode
	 */
	public synchronized CertAuthMode GetCertAuthMode() 
	{
		return this.mCertAuthMode;
	}

	/**
	 * Gets the cert hash.
	 *
	 * @return the cert hash
	 */
	public synchronized byte[] GetCertHash() 
	{
		return this.mCertHash;
	}

	/**
	 * Gets the host.
	 *
	 * @return the host
	 */
	public synchronized String GetHost() 
	{
		return this.mHost;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public synchronized String GetName() 
	{
		return this.mName;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public synchronized ConnectionType GetType() 
	{
		return this.mType;
	}
	
	/**
	 * Sets the connection type
	 * @param type
	 */
	public synchronized void SetType(ConnectionType type)
	{
		this.mType = type;
	}

	/**
	 * Sets the cert auth mode.
	 *
	 * @param mCertAuthMode the new cert auth mode
	 */
	public synchronized void SetCertAuthMode(CertAuthMode mCertAuthMode) 
	{
		this.mCertAuthMode = mCertAuthMode;
	}

	/**
	 * Sets the cert auth mode to manual together with the certificate common name and hash.
	 *
	 * @param certCommonName the new cert common name
	 * @param certHash the new cert hash
	 */
	public synchronized void SetManualCertAuthMode(String certCommonName, byte[] certHash) 
	{
		this.mCertAuthMode = CertAuthMode.Manual;
		this.mCertCommonName = certCommonName;
		// The array is stored by reference, not copied. GetCertHash also hands out this same
		// array.
		this.mCertHash = certHash;
	}

	/**
	 * Sets the cert hash.
	 *
	 * @param certHash the new cert hash
	 */
	public synchronized void SetCertHash(byte[] certHash) 
	{
		this.mCertHash = certHash;
	}

	/**
	 * Gets the profile name.
	 *
	 * @return the profile name
	 */
	public synchronized String GetProfileName() 
	{
		return this.mProfileName;
	}

	/**
	 * Get authentication method for IPsec connection
	 * @return
	 */
	public synchronized IPsecAuthMode GetIPsecAuthMode() 
	{
		return this.mIPsecAuthMode;
	}

	/**
	 * Get IKE identity used when doing IPsec connection
	 * @return
	 */
	public synchronized String GetIKEIdentity() 
	{
		return this.mIKEIdentity;
	}
	
	/**
	 * Determines if IPsec is used in the connection
	 * @return true if IPsec is used
	 */
	public synchronized boolean GetIsIPsecUsed()
	{
		if (ConnectProtocolType.Ipsec == mConnectProtocolType)
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the profile name.
	 *
	 * @param profileName the new profile name
	 */
	public synchronized void SetProfileName(String profileName) 
	{
		this.mProfileName = profileName;
	}

	/**
	 * Sets the host.
	 *
	 * @param host the new host
	 */
	public synchronized void SetHost(String host) 
	{
		// Strip the URI specification string
		String prefixStr = new String("ipsec://");
		if (host != null && host.startsWith(prefixStr))
		{
			host = host.substring(prefixStr.length());
			SetConnectProtocolType(ConnectProtocolType.Ipsec); // Always us IPsec when user provided host contains ipsec://
		}
		
		this.mHost = host;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public synchronized void SetName(String name) 
	{
		this.mName = name;
	}

	/**
	 * Set authentication method for IPsec connection
	 * @param authMode
	 */
	public synchronized void SetIPsecAuthMode(IPsecAuthMode authMode)
	{
		this.mIPsecAuthMode = authMode;
	}
	
	/**
	 * Sets authentication method from its string form, converting it to the enumerated type
	 * @param authModeString
	 */
	public synchronized void SetIPsecAuthModeViaURI(String authModeString)
	{
		// for unknown type of Authentication, ANYCONNECT by default
		if (authModeString.equalsIgnoreCase("EAP-AnyConnect"))
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
		}
		else if (authModeString.equalsIgnoreCase("EAP-GTC"))
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_GTC;
		}
		else if (authModeString.equalsIgnoreCase("EAP-MD5"))
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MD5;
		}
		else if (authModeString.equalsIgnoreCase("EAP-MSCHAPv2"))
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_MSCHAPv2;
		}
		else if (authModeString.equalsIgnoreCase("IKE-RSA"))
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_RSA;
		}
		else
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
			AppLog.logDebugMessage(AppLog.Severity.DBG_WARN, ENTITY_NAME, "set IPsec Authentication Mode as default: EAP-AnyConnect");
		}
	}

	/**
	 * Set IKE Identity for IPsec connection
	 * @param authMode the IKE identity
	 */
	public synchronized void SetIKEIdentity(String authMode)
	{
		this.mIKEIdentity = authMode;
	}

	/**
	 * Use IPsec protocol in the connection
	 * @param isIpsec true to use IPsec, false to use SSL
	 */
	public synchronized void SetIsIPsecUsed(boolean isIpsec)
	{
		if (isIpsec)
		{
			mConnectProtocolType = ConnectProtocolType.Ipsec;	
		}
		else
		{
			mConnectProtocolType = ConnectProtocolType.Ssl;
		}
	}
	
	/**
	 * Gets the cert common name.
	 *
	 * @return the cert common name
	 */
	public synchronized String GetCertCommonName() 
	{
		return this.mCertCommonName;
	}

	/**
	 * Sets the cert common name.
	 *
	 * @param certCommonName the new cert common name
	 */
	public synchronized void SetCertCommonName(String certCommonName) 
	{
		this.mCertCommonName = certCommonName;
	}

	/**
	 * Check whether two vpn connections are points to same host and same profile
	 * @param someVpnConn
	 * @return
	 */
	public boolean IsProfileImportDupeOf(VpnConnection someVpnConn)
	{
		// Checks that name, host, type and profile are the same
		if (!someVpnConn.GetName().toLowerCase().equals(mName.toLowerCase()))
		{
			return false;
		}
		if (!someVpnConn.GetHost().toLowerCase().equals(mHost.toLowerCase()))
		{
			return false;
		}
		if (someVpnConn.GetType() != this.mType)
		{
			return false;
		}
		if (ConnectionType.Profile_Imported == this.mType)
		{
			if (!someVpnConn.GetProfileName().equals(this.mProfileName))
			{
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Compares two VPN connections. Matching IDs make them equal; otherwise an ID
	 * mismatch is ignored and the remaining attributes get compared, since an
	 * object may not have its ID set.
	 * @param o
	 * @return
	 */
	public boolean equalsIgnoreIDInequality(Object o) 
	{
		if (this == o)
		{
			return true;
		}

		if (o == null)
		{
			return false;
		}
		if (o.getClass() != getClass())
		{
			return false;
		}

		VpnConnection vpnConnection = (VpnConnection) o;
		// IDs are compared ignoring case. Matching IDs make the objects equal without looking at
		// other fields, but differing or missing IDs do not make them unequal.
		if (vpnConnection.GetId() != null && this.mId != null && vpnConnection.GetId().toLowerCase().equals(this.mId.toLowerCase()))
		{
	        return true;			
		}

		// From here on, name and host must be non-null on both objects.
		if (!vpnConnection.GetName().toLowerCase().equals(this.mName.toLowerCase()))
		{
			return false;
		}
		if (!vpnConnection.GetHost().toLowerCase().equals(this.mHost.toLowerCase()))
		{
			return false;
		}
		if (vpnConnection.GetCertAuthMode() != this.mCertAuthMode)
		{
			return false;
		}
		if (vpnConnection.GetType() != this.mType)
		{
			return false;
		}
		if (vpnConnection.GetConnectProtocol() != this.mConnectProtocolType)
		{
			return false;
		}
		if (vpnConnection.GetIPsecAuthMode() != this.mIPsecAuthMode)
		{
			return false;
		}
		if (!TextUtils.equals(vpnConnection.GetIKEIdentity(), this.mIKEIdentity))
		{
			return false;
		}
		// The hash is compared only when this object is in Manual mode. Arrays.equals treats two
		// null hashes as equal.
		if (CertAuthMode.Manual == this.mCertAuthMode)
		{
			if (!Arrays.equals(mCertHash, vpnConnection.GetCertHash())) 
			{
				return false;
			}
		}
		// The profile name only matters for profile-imported connections. In that case the other
		// object's profile name must be non-null.
		if (ConnectionType.Profile_Imported == this.mType)
		{
			if (!vpnConnection.GetProfileName().equals(this.mProfileName))
			{
				return false;
			}
		}
		
		return true;
	}
	
	/** 
	 * returns a description of the vpn connection object
	 * @return a description of the vpn connection object
	 */
	public String GetDescription()
	{
		// This method is not synchronized, and it throws if the type, cert auth mode, IPsec auth
		// mode or protocol is null.
		String att = "";
		att += "object ref is"+this.toString()+"\n"; 		
		att += "ID is"+this.mId+"\n"; 		
		att += "ConnectionType"+this.mType.toString()+"\n"; 		
		att += "mName is"+this.mName+"\n"; 		
		att += "mHost is"+this.mHost+"\n"; 		
		att += "mCertAuthMode is"+this.mCertAuthMode.toString()+"\n"; 		
		att += "mCertCommonName is"+this.mCertCommonName+"\n"; 		
		att += "mProfileName is"+this.mProfileName+"\n";
		att += "mIPsecAuthMode is"+this.mIPsecAuthMode.toString()+"\n";
		att += "mConnectProtocolType is"+this.mConnectProtocolType.toString()+"\n";
		att += "mIKEIdentity is"+this.mIKEIdentity+"\n";
		return att;
	}
	
	/**
	 * Gets the connection protocol type
	 * @return connection protocol type
	 */
	public synchronized ConnectProtocolType GetConnectProtocol()
	{
		return mConnectProtocolType;
	}
	
	/**
	 * Sets the connection protocol type
	 * @param protocolType connection protocol type
	 */
	public synchronized void SetConnectProtocolType(ConnectProtocolType protocolType)
	{
		mConnectProtocolType = protocolType;
	}

	/**
	 * Set the host entry
	 * @param hostEntry
	 */
	public synchronized void SetHostEntry(HostEntry hostEntry)
	{
		this.mName = hostEntry.name;
		this.mHost = hostEntry.host;
		this.mProfileName = hostEntry.profileName;
		this.mCertAuthMode = hostEntry.certificateAuthMode;
		this.mType = ConnectionType.Profile_Imported;
		this.mConnectProtocolType = hostEntry.protocol;
		this.mIPsecAuthMode = hostEntry.IPsecureAuthMode;
		if (this.mIPsecAuthMode == null)
		{
			this.mIPsecAuthMode = IPsecAuthMode.USER_AUTH_IKE_EAP_ANYCONNECT;
		}
		this.mIKEIdentity = hostEntry.ikeIdentity;

		// Hash and common name change only for Manual mode. For other modes the previous values
		// are kept.
		if (CertAuthMode.Manual == hostEntry.certificateAuthMode)
		{
			this.mCertHash = ByteUtils.hexStringToBytes(hostEntry.certHash);
			this.mCertCommonName = hostEntry.certCommonName;
		}

		// The name falls back to the bare host, before any user group is appended.
		if (mName == null || mName.equals("")) 
		{
			mName = mHost;
		} 

		// The user group is joined with exactly one slash. For example host "gw" with group
		// "sales" or "/sales" gives "gw/sales". A null host is skipped so it never becomes
		// "null/sales".
		if ((hostEntry.host != null) && (hostEntry.userGroup != null) && (hostEntry.userGroup.length() > 0))
		{
			if (hostEntry.userGroup.startsWith("/"))
			{
				mHost += hostEntry.userGroup;
			}
			else
			{
				mHost += "/" + hostEntry.userGroup;
			}
		}	
	}
	
	/**
	 * Gets the host entry
	 * @return HostEntry corresponding to the VPN Object
	 */
	public synchronized HostEntry GetHostEntry()
	{
		HostEntry hostEntry = new HostEntry();
		hostEntry.name = this.mName;
		hostEntry.host = this.mHost;
		hostEntry.profileName = this.mProfileName;
		hostEntry.certificateAuthMode = this.mCertAuthMode;
		// The host here includes any user group that SetHostEntry appended.
		hostEntry.certHash = ByteUtils.bytesToHexString(mCertHash);
		hostEntry.certCommonName = this.mCertCommonName;
		hostEntry.IPsecureAuthMode = this.mIPsecAuthMode;
		hostEntry.protocol = this.mConnectProtocolType;
		hostEntry.ikeIdentity = this.mIKEIdentity;
		hostEntry.isProfileImported = ConnectionType.Profile_Imported == this.mType? true:false;
		return hostEntry;
	}
	
	/**
	 * Gets the FipsMode
	 * @return FipsMode
	 */
	public synchronized FipsMode GetFipsMode()
	{
		return mFipsMode;
	}
	
	/**
	 * Sets the FipsMode
	 * @param fipsMode
	 */
	public synchronized void SetFipsMode(FipsMode fipsMode)
	{
		mFipsMode = fipsMode;
	}

	/**
	 * Only the Knox app-tunnel type counts as MDM-controlled. IsMDMImported and IsKnox also accept
	 * Profile_Knox_System.
	 */
	public synchronized boolean IsMDMControlled()
	{
		if (this.mType == ConnectionType.Profile_Knox_AppTunnel)
		{
			return true;
		}

		return false;
	}
	
	public synchronized boolean IsMDMImported()
	{
		if (this.mType == ConnectionType.Profile_Knox_AppTunnel 
				|| this.mType == ConnectionType.Profile_Knox_System)
		{
			return true;
		}
		return false;			
	}

	public synchronized boolean IsKnox()
	{
		if (this.mType == ConnectionType.Profile_Knox_AppTunnel 
				|| this.mType == ConnectionType.Profile_Knox_System)
		{
			return true;
		}
		return false;
	}
}
