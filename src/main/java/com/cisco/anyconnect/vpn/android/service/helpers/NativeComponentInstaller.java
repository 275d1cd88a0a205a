/*
 * Installs a native network component through a separately running host service reached over AIDL,
 * reporting start and end through a callback. A call to InstallNativeComponents reports the start,
 * then starts and binds the host service. The connection callback runs synchronous checks (device
 * support, device info, removing an existing install), copies busybox and the matching archive and
 * signature, and hands the install call to a background task. Each end of an install goes through
 * returnResult, which deletes the copied files, unbinds, broadcasts on success and reports the
 * code. The static helpers compare the bundled build version with the one stored under the
 * "vpnagentver" property.
 */
package com.cisco.anyconnect.vpn.android.service.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.cisco.android.nchs.NetworkComponentHostService;
import com.cisco.android.nchs.aidl.INetworkComponentHostService;
import com.cisco.android.nchs.aidl.NCHSReturnCode;
import com.cisco.android.nchs.aidl.StringBuilderParcel;
import com.cisco.android.nchs.io.FileUtils;
import com.cisco.android.nchs.permissions.Prerequisites;
import com.cisco.anyconnect.vpn.android.R;
import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.ui.Globals;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.AppLog.Severity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**This implementation uses the NCHS for installing the required native components
 * needed by the VPN engine native component.  
 */
public class NativeComponentInstaller {

	private static final String ENTITY_NAME = "NativeComponentInstaller";
	private Context              mContext = null;                     
	private IInstallNativeComponentsCB mCB;                 		  //callback functions on install begin and end 
	/**
	 * Set when the service connects and used both on the main thread and by the background task;
	 * cleanup unbinds only while it is non-null.
	 */
	private INetworkComponentHostService mNCHService;
	/**
	 * Files-dir path of the copied archive; it stays null until a copy succeeds, and cleanup
	 * deletes whatever path is set.
	 */
	private String mNativeComponentArchivePath = null; 
	private String mNativeComponentSignaturePath = null; 
	/**
	 * Holds the last started install task, so a repeated connect does not start a parallel install
	 * and cancelInstall can stop it.
	 */
	private AsyncTask <String, Void, ReturnCode> mInstallerTask; 
	
	/** constructor
	 * @param c context used to access Android APIs.
	 * @param cb callback methods used to report back installation results.
	*/
	public NativeComponentInstaller(Context c, IInstallNativeComponentsCB cb)
	{
		mContext = c;
		mCB = cb;
	}
	
	/**
	 * Only starts the work; the result arrives later through InstallEndCB, or before this returns
	 * if starting or binding fails synchronously.
	 */
	public void InstallNativeComponents() {
		mCB.InstallStartCB(UITranslator.getString(R.string.installing_components));
		startAndBindNCHS();
	}
	
	//Start the NCHS and bind to it; the install continues once the service is connected
	private void startAndBindNCHS() {
		ComponentName serviceName = mContext.startService(new Intent(mContext,
		        NetworkComponentHostService.class));
		// A null component name means no service could be started, which ends the install with
		// ERROR before any bind is tried.
		if (serviceName == null) {
			String msg = "Failed to start NCHS service";
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
	        returnResult(ReturnCode.ERROR);
		}
		else {
			// The intent's action is the AIDL interface name and its class is set explicitly, so
			// the bind targets that service class in this package.
			Intent service = new Intent(INetworkComponentHostService.class.getName());
			service.setClassName(mContext, NetworkComponentHostService.class.getName());
			boolean status = mContext.bindService(service, mNCHSConnection, Context.BIND_AUTO_CREATE);
			// On success the install continues in onServiceConnected; on failure cleanup skips
			// unbinding because mNCHService is still null.
			if (!status) {
				String msg = "Failed to bind to NCHS service";
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
		        returnResult(ReturnCode.ERROR);
			}
		}
	}
	
	private ServiceConnection mNCHSConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceConnected");
	    	mNCHService = INetworkComponentHostService.Stub.asInterface(service);
	    	// A null interface ends the install with ERROR before the host is ever called.
	    	if (mNCHService == null) {
	    		String msg = "Stub.asInterface() failed.";
	    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
	    		returnResult(ReturnCode.ERROR);
	    	}
	    	else {
				ReturnCode result = installNativeComponents();
				// ASYNC_COMPLETION means the task now owns reporting the end, so nothing is
				// reported here; every other code is reported at once, with any unlisted code
				// reported as ERROR.
				if (ReturnCode.ASYNC_COMPLETION == result) {
					String msg = "Install completing asynchronously by InstallNativeComponentTask.";
		    		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, msg);
				}
				else if (ReturnCode.DEVICE_NOT_SUPPORTED == result) {
					String msg = "Device not supported.";
		    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(result);
				}
				else if (ReturnCode.DEVICE_INFO_NOT_AVAILABLE == result) {
					String msg = "No device info available";
		    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(result);
				}
				else if (ReturnCode.ERROR_ACCESS_DATA == result) {
					String msg = "Cannot access app data.";
		    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(result);
				}
				else {
					String msg = "Failed to install native component.";
		    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(ReturnCode.ERROR);
				}
	    	}
	    }

	    // A disconnect ends the install with ERROR. While the task is still pending or running,
	    // the task reports the end itself once its remote call fails.
	    public void onServiceDisconnected(ComponentName className) {
	    	AppLog.logDebugBuildFunctionEntry(ENTITY_NAME, "onServiceDisconnected");
	    	if (mInstallerTask != null && AsyncTask.Status.FINISHED != mInstallerTask.getStatus()) {
	    		return;
	    	}
	    	// Reporting before clearing mNCHService lets cleanup still see a non-null service and
	    	// call unbindService.
	    	returnResult(ReturnCode.ERROR);
	    	mNCHService = null;
	    }
	};

	/**
	 * Runs the checks in order and returns the first failure, or ASYNC_COMPLETION once the task is
	 * launched; each query result is kept in code and statusCode, which drive the uninstall
	 * decision below.
	 */
	private ReturnCode installNativeComponents() {
		NCHSReturnCode code = NCHSReturnCode.RESULT_OPERATION_ERROR;
		NCHSReturnCode uninstallCode = NCHSReturnCode.RESULT_OPERATION_ERROR;
		NCHSReturnCode statusCode = NCHSReturnCode.RESULT_OPERATION_ERROR; 
		//check if device supports components we need
		try {
			code = mNCHService.IsDeviceSupported().getCode();
			statusCode = code;
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != code) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Device is not supported");
				return ReturnCode.DEVICE_NOT_SUPPORTED; // no use in calling the
														// other functions
			}

		} catch (RemoteException re) {
			// A RemoteException here is only logged and the checks go on, so a failed support
			// query does not stop the install.
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", re);
		}
		
		//check to see device info is available.
		try {
			code = mNCHService.IsDeviceInfoAvailable().getCode();
			statusCode = code;
			if (NCHSReturnCode.RESULT_OPERATION_COMPLETED != code) {
				return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
			}
		} catch (RemoteException re) {			
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "got exception trying to determine device info presence", re);
			// Unlike the support check, a remote failure here ends the install as
			// DEVICE_INFO_NOT_AVAILABLE.
			return ReturnCode.DEVICE_INFO_NOT_AVAILABLE;
		}			
		
		//check if there is an existing install
		try 
		{
			code = mNCHService.IsNetworkComponentInstalled(mContext.getPackageName()).getCode();
			statusCode = code;
		} catch (RemoteException e) {
			// If this query throws, statusCode still holds RESULT_OPERATION_COMPLETED from the
			// device info check, so an uninstall is attempted anyway.
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
		} 
		
		// Any status except RESULT_OPERATION_FAILED, errors included, triggers an uninstall; only
		// RESULT_OPERATION_FAILED is taken to mean nothing is installed.
		if (!statusCode.equals(NCHSReturnCode.RESULT_OPERATION_FAILED)) {
			//uninstall existing component
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Uninstalling AnyConnect native components");
			try {
				uninstallCode = mNCHService.UninstallNetworkComponent(mContext.getPackageName()).getCode();
			} catch (RemoteException e) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
			} finally {
				// The uninstall result matters only when the query reported COMPLETED; for other
				// query results a failed uninstall is ignored and the install goes on. An
				// uninstall answering RESULT_OPERATION_ACCESS_APP_DATA maps to ERROR_ACCESS_DATA,
				// any other failure to ERROR.
				if (code.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)) {
					if (!uninstallCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)) {
						String msg = "Uninstall of native component failed.";
						AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
						if (NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA == code
								|| NCHSReturnCode.RESULT_OPERATION_ACCESS_APP_DATA == uninstallCode)
							return ReturnCode.ERROR_ACCESS_DATA;
						else
							return ReturnCode.ERROR;
					}
				}
			}
		}

		//install binaries needed
		try {
			// busybox is copied from the native assets bin path into the app's bin dir and marked
			// executable; any exception, interruption included, ends with ERROR.
			installBinaries(new String[] {
				"busybox"
			});
		} catch (Exception ex) {
			String msg = "Failed to install binaries"; 
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, ex);
			return ReturnCode.ERROR;
		}
		
		//copy the native component archive and signature from the assets to the files dir
		 try {
			// Prerequisites picks the PIE or non-PIE archive and signature pair; both files of the
			// pair are copied under their own names into the files dir.
			if (Prerequisites.usePieDynamicExecutable(mContext)){
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing pie Agent");
				 mNativeComponentArchivePath =  copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.zip"); 
				 mNativeComponentSignaturePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() +"NativeComponentArchives/vpnagentd/anyconnect_native_component_pie.sign");
			}
			else {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "installing non-pie Agent");
				mNativeComponentArchivePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component.zip");
				mNativeComponentSignaturePath = copyAssetToFilesDir(Globals.getNativeAssetsPath() + "NativeComponentArchives/vpnagentd/anyconnect_native_component.sign");
			}
		} catch (IOException e) {
			String msg = "Failed to copy native component file.";
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, e);
			return ReturnCode.ERROR;
		}		
		
		ReturnCode result;
		// copyAssetToFilesDir returns null instead of throwing when closing its streams fails, so
		// that case is caught here.
		if (mNativeComponentArchivePath == null || mNativeComponentSignaturePath == null) {
			String msg = "Failed to copy native component file.";
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
			return ReturnCode.ERROR;
		}
		
		// shouldn't already be installing but check anyway
		if (mInstallerTask == null || mInstallerTask.isCancelled() 
				|| (AsyncTask.Status.PENDING != mInstallerTask.getStatus() 
				&& AsyncTask.Status.RUNNING != mInstallerTask.getStatus())) {
			// install it!
			mInstallerTask = (new InstallNativeComponentTask()).execute(mNativeComponentArchivePath, 
					mNativeComponentSignaturePath);
			// The task receives archive then signature, the order doInBackground reads them in; a
			// new task starts only when none exists, the last was cancelled or it has finished,
			// and otherwise the pending or running task will report the end.
			result =  ReturnCode.ASYNC_COMPLETION; 
		}
		else {
			result =  ReturnCode.ASYNC_COMPLETION; //return as if we did it, since an install is already in progress
		}		
		
		return result;
	}

	/**
	 * Runs the host install call off the main thread and delivers its mapped result on the main
	 * thread through onPostExecute, or through onCancelled after cancelInstall.
	 */
	private class InstallNativeComponentTask extends AsyncTask<String, Void, ReturnCode> {
		@Override
		protected ReturnCode doInBackground(String... params) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Installing AnyConnect native components");
			// Guards the archive-then-signature argument pair set up by installNativeComponents.
			if (2 != params.length) {
				String msg = "Invalid number of arguments";
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
				return ReturnCode.ERROR;
			}
			
			String NativeComponentArchivePath = params[0];  
			String NativeComponentSignaturePath = params[1]; 
			
			NCHSReturnCode statusCode;
			try {
				// Passes this app's package name and its own uid along with both file paths.
				statusCode = mNCHService.InstallNetworkComponent(mContext.getPackageName(),
						NativeComponentArchivePath, NativeComponentSignaturePath, android.os.Process.myUid()).getCode();
			} catch (RemoteException re) {
				String msg = "Remote Exception occurred in NCHS aidl call.";
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, re);
				return ReturnCode.ERROR;
			}
			
			// Host codes map as RESULT_PRECONDITIONS_NOT_MET to DEVICE_NOT_SUPPORTED,
			// RESULT_OPERATION_TIMED_OUT to ERROR_TIMED_OUT, and any code besides these and
			// RESULT_OPERATION_COMPLETED to ERROR.
			if (statusCode.equals(NCHSReturnCode.RESULT_PRECONDITIONS_NOT_MET)){
				String msg = "Device not supported.";
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
				return ReturnCode.DEVICE_NOT_SUPPORTED;
			}
			else if (statusCode.equals(NCHSReturnCode.RESULT_OPERATION_TIMED_OUT)){
				String msg = "InstallNetworkComponent timed out.";
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
				return ReturnCode.ERROR_TIMED_OUT;
			}
			else if (statusCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)){
				// After a completed install the bundled build version is stored as the
				// "vpnagentver" property, which UpdateNeeded later reads back.
				try {
					// record the installed native component version
		    		String nativeComponentVersion = mContext.getString(R.string.cvc_build_ver);
		    		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Set native component version: " + nativeComponentVersion);
		    		statusCode = mNCHService.SetNetworkComponentProperty(mContext.getPackageName(), "vpnagentver", nativeComponentVersion).getCode();
		    	} catch (RemoteException re) {
		    		String msg = "Remote Exception occurred in NCHS aidl call.";
		    		AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, re);
					return ReturnCode.ERROR;
		    	} catch (Resources.NotFoundException e) {
					// If the version resource is missing, statusCode keeps
					// RESULT_OPERATION_COMPLETED from the install, so the task still returns
					// SUCCESS with no version stored.
					String msg = "Invalid string id.";
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, e);
				}

				// A host failure to store the version makes the whole install ERROR even though
				// the component was installed.
				if (!statusCode.equals(NCHSReturnCode.RESULT_OPERATION_COMPLETED)) {
					return ReturnCode.ERROR;
				}
				return ReturnCode.SUCCESS;
			}
			else {
				String msg = "InstallNetworkComponent failed. NCHSReturnCode: " + statusCode.name();
				AppLog.logDebugMessage(Severity.DBG_ERROR, NativeComponentInstaller.ENTITY_NAME, msg);
				return ReturnCode.ERROR;
			}
		}
		
		@Override 
		protected void onPostExecute(ReturnCode result) {
			// The default branch takes ERROR and any other code and reports ERROR.
			switch (result) {
				case SUCCESS: 
				{
					String msg = "Successfully installed native components.";
					AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, msg);
					returnResult(result);
					break;
				}
				case DEVICE_NOT_SUPPORTED: 
				{
					String msg = "Device not supported.";
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(result);
					break;
				}
				case ERROR_TIMED_OUT: 
				{
					String msg = "Operation timed out";
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(result);
					break;
				}
				default: // ERROR
				{
					String msg = "Failed to install native component.";
					AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg);
					returnResult(ReturnCode.ERROR);
					break;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute once the task was cancelled, so a
			// cancelled install still cleans up and reports ERROR.
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Native component install cancelled.");
			returnResult(ReturnCode.ERROR);
		}
	}

	/**
	 * cancel(true) may interrupt the background thread; nothing happens if no task was started,
	 * and a finished task cannot be cancelled, so its result stands.
	 */
	public void cancelInstall() {
		boolean stat;
		if (mInstallerTask != null) {
			stat = mInstallerTask.cancel(true);
			if (stat)
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Cancelled Native Component Install.");
		}
	}
	
	// copies an asset into the app's files dir; returns the destination path, or null if closing the streams failed
	private String copyAssetToFilesDir(String srcFile) throws IOException, FileNotFoundException{
		String destFile = null; 
		InputStream inputStream = null;
		OutputStream outputStream = null;
		if (srcFile == null) { return destFile; }
		
	    // The name after the last "/" becomes the destination name, e.g. "x/y/a.zip" gives
	    // "a.zip"; without a "/" lastIndexOf is -1 and the whole string is used.
	    String fileName = srcFile.substring( srcFile.lastIndexOf("/") + 1 );
		destFile = mContext.getFilesDir().getAbsolutePath() + "/" + fileName;
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Copying " + srcFile + " to " + destFile);
		
		try {
			inputStream = mContext.getAssets().open(srcFile);
			// MODE_WORLD_READABLE makes the copied file readable outside this app's uid.
			outputStream = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			copyFile(inputStream, outputStream);
		} finally {
			// Both streams are closed even when the copy throws; a close failure returns null, and
			// that return replaces any exception from the copy.
			try {
				if (inputStream != null) { inputStream.close(); }
				if (outputStream != null) { outputStream.flush();  outputStream.close(); }
			} catch (IOException io) {
				AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, io.getMessage());
				return null;
			}
		}
		return destFile;
	}
	
    private boolean copyFile(InputStream inputStream, OutputStream outputStream)
            throws IOException {

        // Copies in 1024-byte chunks until read returns -1; an IndexOutOfBoundsException from
        // write stops the copy and returns false, while other IOExceptions propagate.
        byte[] buffer = new byte[1024];

        int bytesRead;
        while (true) {
            bytesRead = inputStream.read(buffer);
            if (bytesRead == -1) {
                break;
            }
            try {
                outputStream.write(buffer, 0, bytesRead);
            } catch (IndexOutOfBoundsException e) {
                String msg = "OutputStream.write failed.";
                AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, msg, e);
                return false;
            }
        }
        return true;
    }
		
	private void returnResult(ReturnCode rc) {
		// Cleanup runs before the callback, so by the time InstallEndCB sees the code the copied
		// files are deleted and the service unbound.
		cleanup();

		// Only SUCCESS sends the install-complete broadcast; every code, SUCCESS included, then
		// goes to InstallEndCB.
		if (ReturnCode.SUCCESS == rc) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Succesfully installed necessary components");	
			Intent intent = new Intent("com.cisco.anyconnect.vpn.android.ACTION_APP_INSTALL_COMPLETE");
			mContext.sendBroadcast(intent);
		}
		mCB.InstallEndCB(rc);
	}
	
	private void installBinaries(String[] binaryNames) throws IOException, InterruptedException {
		// Each name is copied from the native assets bin path to the same name under the bin dir
		// and made executable; a failure on one name stops the loop and leaves earlier ones in
		// place.
		File binDir = Globals.GetBinDir(mContext);
		
		for (String file : binaryNames) {
			String srcAssetsPath = Globals.getNativeAssetsBinPath() + File.separator + file;
			String destPath = binDir.toString() +  File.separator + file;
			FileUtils.CopyFileFromAssets(mContext, srcAssetsPath, destPath);
			FileUtils.SetExecutable(destPath, true);
		}
	}
	
	private void cleanup() {
		//cleanup copied archives
		try {
			if (mNativeComponentArchivePath != null) {
				File f = new File(mNativeComponentArchivePath);
				// The result of delete is ignored, so a file that could not be removed stays
				// without notice; a SecurityException is only logged.
				f.delete();
			}
			
			if (mNativeComponentSignaturePath != null) {
				File f = new File(mNativeComponentSignaturePath);
				f.delete();
			}
		} catch (SecurityException se) {
			AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Delete not allowed.", se);
		}
		
		// Unbinding is skipped while mNCHService is null, as before any connection;
		// IllegalArgumentException covers unbinding when no longer bound.
		if (mNCHService != null) {
			try {
				mContext.unbindService(mNCHSConnection);
			} catch (IllegalArgumentException iae) {
				AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, "Not bound to NCHS.", iae);
			}
		}
	}
	
	/**
	 * Returns true only when the host answers and the stored "vpnagentver" text differs from
	 * availableVersion in any way; a null availableVersion or a remote failure gives false, so no
	 * update is requested.
	 */
	public static boolean UpdateNeeded(INetworkComponentHostService nchs, String packageName, String availableVersion) {
		boolean bValue = false;

		if ( availableVersion == null  ) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "unexpected null availableVersion string");
			return bValue;
		}
		
		StringBuilderParcel installedVersionBuilder = new StringBuilderParcel();		
		try {
			nchs.GetNetworkComponentProperty(packageName, "vpnagentver", installedVersionBuilder);
		} catch (RemoteException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Remote Exception occurred in NCHS aidl call.", e);
			return bValue;
		}
		String installedVersion = installedVersionBuilder.getStringBuilder().toString();
		
		String msg = "AnyConnect native component available version: " + availableVersion + " installed version: " + installedVersion;
		AppLog.logDebugMessage(Severity.DBG_INFO, ENTITY_NAME, msg);

		if (!availableVersion.equals(installedVersion)) {
			bValue = true;
		}
		
		return bValue;
	}

	public static final String getAvailableBuildVersion(Context context) {
		// A missing resource leaves this null, which UpdateNeeded treats as no update needed.
		String availableVersion = null;
		try {
			availableVersion = context.getResources().getString(R.string.cvc_build_ver);
		} catch (Resources.NotFoundException e) {
			AppLog.logDebugMessage(Severity.DBG_ERROR, ENTITY_NAME, "Invalid string id.", e);
		}
		return availableVersion;
	}

	/**
	 * ASYNC_COMPLETION only signals inside this class that the task will report and never reaches
	 * InstallEndCB; the other values are the codes the callback can receive.
	 */
	public enum ReturnCode {
		SUCCESS, ASYNC_COMPLETION, DEVICE_NOT_SUPPORTED, DEVICE_INFO_NOT_AVAILABLE, ERROR, ERROR_ACCESS_DATA, ERROR_TIMED_OUT
	}

	
}
