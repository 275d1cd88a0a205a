package com.cisco.android.nchs.support.reflection;

import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Basic reflection methods
 *
 */
public class ICSApiReflection {

	private static final String ENTITY_NAME = "ICSReflection";
	/**
	 *
	 * Reflect and call method
	 *
	 * @param classname class in which method resides
	 * @param methodname name of method to be invoked
	 * @param params parameter classes
	 * @param receiver the receiving object
	 * @return the return value of the reflected method, null if invocation fails
	 */
	private static Object reflectAndCallMethod(String classname, String methodname, Class[] params, Object receiver) {
		// An empty argument array matches the zero-parameter methods this overload is used for.
		return reflectAndCallMethod(classname, methodname, params, receiver, new Object[0]);
	}

	/**
	 * Reflect and call a method
	 *
	 * @param classname class in which method resides
	 * @param methodname name of method to be invoked
	 * @param params parameter classes
	 * @param receiver the receiving object
	 * @param args the arguments passed to the method
	 * @return the return value of the reflected method, null if invocation fails
	 */
	private static Object reflectAndCallMethod(String classname, String methodname, Class[] params, Object receiver, Object[] args) {
		Object res = null;
		try{
			Class c = Class.forName(classname);
			// getMethod matches only public methods, inherited ones included, whose parameter
			// types equal params exactly; a boxed type in params would not match a primitive
			// parameter.
			Method m = c.getMethod(methodname, params);
			// Any failure, including an exception thrown inside the invoked method, is caught
			// below, so null means either failure or a method that returned null. A null receiver
			// works only for static methods.
			res = m.invoke(receiver, args);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not reflect and call method:" + classname + " " + methodname);
		}
		return res;
	}

	/**
	 * Reflect and return data member
	 * @param classname fully qualified class name
	 * @param membername member name
	 * @param receiver class instance to read the field from, OR null if we want to use a static field
	 * @return the member value as an object OR null if we fail
	 */
	public static Object reflectAndGetDataMember(String classname, String membername, Object receiver) {
		Object res = null;
		try {
			Class c = Class.forName(classname);
			// getField finds only public fields. A null receiver reads a static field.
			Field m = c.getField(membername);
			res = m.get(receiver);
		} catch (Exception e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "could not reflect and getField:" + classname + " " + membername, e);
		}
		return res;
	}

	/**
	 * Reflection for libcore
	 */
	public static class  LibCoreReflector {
		private static final String AF_INET_MEMBER_NAME = "AF_INET";

		private static final String OS_MEMBER_NAME = "os";
		private static final String SOCK_DGRAM_MEMBER_NAME = "SOCK_DGRAM";
		private static final String SOCK_STREAM_MEMBER_NAME = "SOCK_STREAM";

		private static final String LIBCORE_CLASS_NAME = "libcore.io.Libcore";
		/**
		 * OsConstants lives in a different package from API 20 on, and the choice is fixed once
		 * when this class loads.
		 */
		private static final String OS_CONSTANTS_CLASS_NAME = (Build.VERSION.SDK_INT < LibCoreReflector.ANDROID_L_API_LEVEL) ? "libcore.io.OsConstants" : "android.system.OsConstants";
		private static final String METHOD_NAME_SOCKET = "socket";
		/**
		 * Integer.TYPE is the same as int.class, so this describes socket(int, int, int).
		 */
		private static final Class[] PARAMS_SOCKET = {Integer.TYPE, int.class, int.class};

		private static final int ANDROID_L_API_LEVEL = 20;


		/**
		 * Reflect open socket
		 *
		 * @param isStream true for TCP, false for UDP
		 * @return the filedescriptor for new socket, null if failed
		 */
		public static FileDescriptor socket(boolean isStream) {
			FileDescriptor retval = null;

			// os is a static field, so no receiver is passed.
			Object osObj = ICSApiReflection.reflectAndGetDataMember(LIBCORE_CLASS_NAME, OS_MEMBER_NAME, null);
			if (osObj == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "osObj returned null");
				return null;
			}
			 // get AF_INET
			Integer res = (Integer)(ICSApiReflection.reflectAndGetDataMember(OS_CONSTANTS_CLASS_NAME, AF_INET_MEMBER_NAME, null));
			if (res == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "af_inet returned null");
				return null;
			}
			int af_inet = res.intValue();
			// get socket type
			String socketType = (isStream) ? SOCK_STREAM_MEMBER_NAME : SOCK_DGRAM_MEMBER_NAME;
			res = (Integer)(ICSApiReflection.reflectAndGetDataMember(OS_CONSTANTS_CLASS_NAME,  socketType, null));
			if (res == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "sock_stream returned null");
				return null;
			}
			int sockType = res.intValue();

			// libcore method
			retval = (FileDescriptor)(ICSApiReflection.reflectAndCallMethod(osObj.getClass().getName(), METHOD_NAME_SOCKET, PARAMS_SOCKET, osObj, new Object[]{Integer.valueOf(af_inet), Integer.valueOf(sockType), 0}));
			return retval;
		}
	}

	/**
	 * ParcelFileDescriptor reflector
	 */
	public static class  ParcelFileDescriptorReflector {
		/**
		 * -1 is never a valid descriptor, so callers can compare results against it.
		 */
		public static final int INVALID_FD = -1;
		private static final String METHOD_NAME_DUP = "dup";
		private static final String METHOD_NAME_DETACHFD = "detachFd";
		private static final String METHOD_NAME_GETFD = "getFd";
		private static final Class[] PARAMS_DUP = {FileDescriptor.class};
		private static final Class[] PARAMS_GETFD = new Class[0];
		private static final Class[] PARAMS_DETACHFD = new Class[0];

		/**
		 * Reflect and dup a file descriptor
		 *
		 * @param fd the file descriptor to duplicate
		 * @return the new filedescriptor, null if failure
		 */
		public static ParcelFileDescriptor dupFD(FileDescriptor fd) {
			ParcelFileDescriptor retval = null;
			// dup is static, hence the null receiver. The returned ParcelFileDescriptor holds a
			// new descriptor that must be closed independently of fd.
			retval = (ParcelFileDescriptor)(ICSApiReflection.reflectAndCallMethod(ParcelFileDescriptor.class.getName(), METHOD_NAME_DUP, PARAMS_DUP, null, new Object[]{fd}));
			if (retval == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "reflection failed (null object returned)");
			}
			return retval;
		}

		/**
		 * Reflect and getFd  from a ParcelFileDescriptor
		 *
		 * @param pfd the ParcelFileDescriptor
		 * @return the file descriptor value, INVALID_FD if reflection failed
		 */
		public static int getFD(ParcelFileDescriptor pfd) {
			int retval;
			// pfd keeps ownership of the descriptor, so the returned value must not be closed
			// separately.
			Integer res = (Integer)(ICSApiReflection.reflectAndCallMethod(ParcelFileDescriptor.class.getName(), METHOD_NAME_GETFD, PARAMS_GETFD, pfd));
			if (res == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "reflection failed (null object returned)");
				retval = INVALID_FD;
			} else {
				retval = res.intValue();
			}
			return retval;
		}

		/**
		 * Reflect and detachFD  from a ParcelFileDescriptor
		 *
		 * @param pfd the ParcelFileDescriptor
		 * @return the file descriptor value, INVALID_FD if cannot detach
		 */
		public static int detachFD(ParcelFileDescriptor pfd) {
			int retval;
			// After detaching, pfd no longer owns the descriptor and the caller becomes
			// responsible for closing it.
			Integer res = (Integer)(ICSApiReflection.reflectAndCallMethod(ParcelFileDescriptor.class.getName(), METHOD_NAME_DETACHFD, PARAMS_DETACHFD, pfd));
			if (res == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "reflection failed (null object returned)");
				retval = INVALID_FD;
			} else {
				retval = res.intValue();
			}
			return retval;
		}
	}
	/**
	 * FileDescriptor reflector
	 */

	public static class  FileDescriptorReflector {
		private static final String METHOD_NAME_GET_INT = "getInt$";
		private static final Class[] PARAMS_GET_INT = new Class[0];
		/**
		 * Reflect and getInt from a FileDescriptor
		 *
		 * @param fd the fd object
		 * @return the descriptor value, -1 if reflection failed
		 */
		public static int getInt(FileDescriptor fd) {
			int retval;
			Integer res = (Integer)(ICSApiReflection.reflectAndCallMethod(FileDescriptor.class.getName(), METHOD_NAME_GET_INT, PARAMS_GET_INT, fd));
			if (res == null) {
				AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "reflection failed (null object returned)");
				// Same value as ParcelFileDescriptorReflector.INVALID_FD.
				retval = -1;
			} else {
				retval = res.intValue();
			}
			return retval;
		}
	}
}
