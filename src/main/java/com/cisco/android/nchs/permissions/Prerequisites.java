/*
 * Works out, from the running package's name, the device's API level, CPU ABI and Knox context,
 * and the permissions granted to the package, how this app may run and whether it can run at all.
 * CheckIncompatibility tests a fixed list of blocking conditions and returns the first match.
 * CheckPrerequisites picks one permission route and caches it in a static field, so later calls,
 * including the one made by hasAvfAppTunnel, reuse that first answer. CheckPrerequisites also sets
 * the static isRootedPackage flag that haveRootAccess reads, so haveRootAccess returns false until
 * CheckPrerequisites has run for the rooted package.
 */
package com.cisco.android.nchs.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cisco.anyconnect.vpn.android.localization.UITranslator;
import com.cisco.anyconnect.vpn.android.system.AndroidSystemProperties;
import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.MultiUserUtils;
import com.cisco.anyconnect.vpn.android.util.SystemPropertyUtil;
import com.cisco.anyconnect.vpn.android.R;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.lang.reflect.Method;

public final class Prerequisites {

    private static final String ENTITY_NAME                         = "Prerequisites";
    
    // AnyConnect Packages
    public static final String HTC_PACKAGE                          = "com.cisco.anyconnect.vpn.android.htc";
    public static final String AVF_PACKAGE                          = "com.cisco.anyconnect.vpn.android.avf";
    public static final String SAMSUNG_LEGACY_PACKAGE               = "com.cisco.anyconnect.vpn.android.samsung";
    public static final String SAMSUNG_PACKAGE                      = "com.cisco.anyconnect.vpn.android.samsung43";
    public static final String MOTOROLA_PACKAGE                     = "com.cisco.anyconnect.vpn.android.motorola";
    public static final String LENOVO_PACKAGE                       = "com.cisco.anyconnect.vpn.android.lenovo";
    public static final String ROOTED_PACKAGE                       = "com.cisco.anyconnect.vpn.android.rooted";
    public static final String UNIVERSAL_PACKAGE                    = "com.cisco.anyconnect.vpn.android.universal";
    
    // Android API Levels
    public static final int ICE_CREAM_SANDWICH_API_LEVEL            = 14;
    public static final int ICE_CREAM_SANDWICH_MR1_API_LEVEL        = 15;
    public static final int JELLY_BEAN_MR1_API_LEVEL                = 17;
    public static final int JELLY_BEAN_MR2_API_LEVEL                = 18;
    /**
     * Compared against SDK_INT by CheckIncompatibility, hasAvfAppTunnel and useMultitableRoutes.
     */
    public static int L_API_LEVEL = android.os.Build.VERSION_CODES.LOLLIPOP;
    public static final int KIT_KAT_API_LEVEL = android.os.Build.VERSION_CODES.KITKAT;


    // Permissions
    private static final String UNIVERSAL_PERMISSION                = "com.cisco.permission.CISCO_VPN_ACCESS";

    /**
     * Each constant carries a one-byte code equal to its ordinal, 0 through 5, read through
     * getCode.
     */
    public enum Permissions {
        HAVE_PERMISSIONS_PATCH(0),
        HAVE_PERMISSIONS_UNIVERSAL(1),
        HAVE_ROOT_PRIVS(2),
        HAVE_AVF_PRIVS(3),
        NO_PRIVS(4),
        UNKNOWN(5);
        
        byte mCode;
        
        Permissions(int code) {
            // Masking keeps only the low eight bits; the values 0 to 5 used here pass through
            // unchanged.
            mCode = (byte)(code & 0XFF);
        }
        
        public byte getCode() {
            return mCode;
        }
    }

    /**
     * Each case pairs a string resource id for its message with a preference key; the key decides
     * whether the case is fatal.
     */
    public enum Incompatibility {
        UNKNOWN(R.string.incompat_unknown, null),
        HTC_PACKAGE_DEPRECATED(R.string.incompat_htc_package_deprecate, "htc_package_deprecated"),
        SAMSUNG_LEGACY_PACKAGE_DEPRECATED(R.string.incompat_samsung_package_deprecate, "samsung_legacy_package_deprecated"),
        HTC_PACKAGE_50_DEPRECATED(R.string.incompat_htc_50_package_deprecate, null),
        CONTAINER_NOT_SUPPORTED(R.string.container_not_supported, null),
        NO_X86_SUPPORT(R.string.incompat_no_x86_support, null);

        private int mMsgId;
        private String mPrefKey;
        
        Incompatibility(int msgId, String prefKey) {
            mMsgId = msgId;
            mPrefKey = prefKey;
        }
        
        public int getMessage() {
            return mMsgId;
        }
        
        /**
         * A case with no preference key is fatal. For example, NO_X86_SUPPORT has a null key and
         * is fatal, while HTC_PACKAGE_DEPRECATED has a key and is not.
         */
        public boolean isFatal() {
            return mPrefKey == null;
        }
        
        public String getPrefKey() {
            return mPrefKey;
        }
    }
    
    // Static Members
    private static boolean isRootedPackage = false;
    /**
     * UNKNOWN marks that CheckPrerequisites has not run yet; any other value is the cached result.
     */
    private static Permissions permissionCheckResult = Permissions.UNKNOWN;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private Prerequisites(){
    }

    /***************************************************************************
     * Check the package and device for known incompatibilities.
     * @return the detected incompatibility, or null if there is none.
     **************************************************************************/
    public static Incompatibility CheckIncompatibility(Context ctx) {
        // Test for incompatibilities
        if (isHtcPackage(ctx))
        {
            // The package checks come first, so this package reports deprecation even on an x86
            // device or inside a container. On SDK 19, below LOLLIPOP (21), the result is
            // HTC_PACKAGE_DEPRECATED, which is not fatal; on 21 or later it is
            // HTC_PACKAGE_50_DEPRECATED, which has no preference key and so is fatal.
            return Build.VERSION.SDK_INT < L_API_LEVEL ?
                Incompatibility.HTC_PACKAGE_DEPRECATED :
                Incompatibility.HTC_PACKAGE_50_DEPRECATED;
        }
        else if (isSamsungLegacyPackage(ctx))
        {
            return Incompatibility.SAMSUNG_LEGACY_PACKAGE_DEPRECATED;
        }
        else if (isX86ABI() && !(AVF_PACKAGE.equals(ctx.getPackageName())))
        {
            // The AVF package is exempt from the x86 check; every other package on an x86 ABI gets
            // this fatal result.
            return Incompatibility.NO_X86_SUPPORT;
        }
        else if (isInsideContainer(ctx))
        {
            // isInsideContainer can only be true for SAMSUNG_PACKAGE, so this case is reached for
            // that package alone.
            return Incompatibility.CONTAINER_NOT_SUPPORTED;
        }

        // Everything is OK
        return null;
    }


    /***************************************************************************
     * Check the prerequisite permissions
     * @return the lowest permissions set that this process has.
     **************************************************************************/
    public static Permissions CheckPrerequisites(Context ctx) {
        // After the first call the cached value is returned at once, even when a different Context
        // is passed.
        if( Permissions.UNKNOWN != permissionCheckResult ) {
            return permissionCheckResult;
        }

        // Starts from NO_PRIVS; each later check runs only while the result is still NO_PRIVS, so
        // the first route that succeeds, in the order universal, patch, root, AVF, is the one
        // kept.
        permissionCheckResult = Permissions.NO_PRIVS;
        // Check universal permissions
        if( havePermissionsUniversal(ctx) ) {
            permissionCheckResult = Permissions.HAVE_PERMISSIONS_UNIVERSAL;
        }
        // Check patch permissions
        if( Permissions.NO_PRIVS == permissionCheckResult && havePermissionsPatch(ctx) ) {
            permissionCheckResult = Permissions.HAVE_PERMISSIONS_PATCH;
        }
        
        // Check root permissions
        isRootedPackage = ROOTED_PACKAGE.equals(ctx.getPackageName());
        
        // isRootedPackage is assigned just before this, because haveRootAccess returns false
        // unless that flag is set.
        if( Permissions.NO_PRIVS == permissionCheckResult && haveRootAccess() ) {
            permissionCheckResult = Permissions.HAVE_ROOT_PRIVS;
        }
        
        // Check AVF permissions
        if( Permissions.NO_PRIVS == permissionCheckResult && haveAVF(ctx) ) {
            permissionCheckResult = Permissions.HAVE_AVF_PRIVS;
        }
                
        AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME,  "Permissions available:  " + permissionCheckResult.toString() );
                
        return permissionCheckResult;
    }
    
    /**
     * Only SAMSUNG_PACKAGE can report true. Any exception while reaching the Knox manager, for
     * example when the SDK classes are absent, gives false rather than propagating.
     */
    public static boolean hasKnoxVpn(Context context) {
        if (!isSamsungPackage(context)) {
            return false;
        }
        try
        {
            EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
            EnterpriseKnoxManager.EnterpriseKnoxSdkVersion ver = mgr.getVersion();

            // True when the SDK version constant's ordinal is 3 or more, so the result follows the
            // enum's declared order.
            return ver.ordinal() >= 3;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public static int getKnoxVer() {
        try
        {
            EnterpriseKnoxManager mgr = EnterpriseKnoxManager.getInstance();
            EnterpriseKnoxManager.EnterpriseKnoxSdkVersion ver = mgr.getVersion();
            return ver.ordinal();
        }
        catch (Exception e)
        {
            // -1 signals that the Knox version could not be read at all; any valid ordinal is 0 or
            // more.
            return -1;
        }
    }
    
    /**
     * Returns false at once unless CheckPrerequisites has already marked this as the rooted
     * package.
     */
    public static boolean haveRootAccess() {
        if (!isRootedPackage) return false;
        try {
            // The checker class is looked up by name and its haveRootAccess method invoked by
            // reflection. Any failure to find or call it, or a null result on unboxing, lands in
            // the catch and yields false.
            Class<?> rootClass = Class.forName("com.cisco.anyconnect.vpn.android.process.RootChecker");
            Method haveRootAccessMethod = rootClass.getMethod("haveRootAccess");
            return (Boolean) haveRootAccessMethod.invoke(rootClass);
        } catch (Exception e) {
            AppLog.logDebugMessage( AppLog.Severity.DBG_INFO, ENTITY_NAME,  "haveRootAccess failed", e );
            return false;
        } 
    }

    public static boolean isRootedPackage() {
        return isRootedPackage;
    }
    
    /**
     * True for the AVF package and both SAMSUNG package variants, but only on API 14 or later.
     */
    private static boolean haveAVF(Context ctx) {
        return ((AVF_PACKAGE.equals(ctx.getPackageName()) ||
                isSamsungPackage(ctx) ||
                isSamsungLegacyPackage(ctx)) &&
                Build.VERSION.SDK_INT >= ICE_CREAM_SANDWICH_API_LEVEL );
    }

    /***************************************************************************
     * Query the package manager to see if we have universal permissions.
     * @return true if we have the universal permission, false otherwise.
     **************************************************************************/
    private static boolean havePermissionsUniversal(Context ctx) {
        // Checks the permission as granted to this app's own package name.
        int returnVal = ctx.getPackageManager().checkPermission( UNIVERSAL_PERMISSION, ctx.getPackageName() );
        return returnVal == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasSystemUid() {
        int uid = android.os.Process.myUid();
        // True only when the process runs under the system uid itself.
        return uid == android.os.Process.SYSTEM_UID;
    }

    public static boolean hasSystemSign(Context ctx) {
        // Compares the signing certificates of this app's uid with those of the system uid;
        // SIGNATURE_MATCH means they match.
        int returnVal = ctx.getPackageManager().checkSignatures(android.os.Process.myUid(), android.os.Process.SYSTEM_UID);
        return returnVal == PackageManager.SIGNATURE_MATCH;
    }

    /***************************************************************************
     * Query the package manager to see if we have the patched permissions.
     * @return true if we have the patched permissions, false otherwise.
     **************************************************************************/
    private static boolean havePermissionsPatch(Context ctx) {

        // For signature level permissions, first make sure the key matches
        if (!hasSystemSign(ctx)) {
            // Without the system signature none of the permission sets below is checked.
            return false;
        }

        // Android VPN permissions
        int aPermInt = ctx.getPackageManager().checkPermission( "android.permission.VPN", ctx.getPackageName() );
        int aPermInt2 = ctx.getPackageManager().checkPermission( "android.permission.NET_ADMIN", ctx.getPackageName() );
        int aPermInt3 = ctx.getPackageManager().checkPermission( "android.permission.NET_RAW", ctx.getPackageName() );
        
        // Each of the three permission families passes only when all three of its permissions are
        // granted; holding some from one family and some from another is not enough.
        if( aPermInt == PackageManager.PERMISSION_GRANTED
                && aPermInt2 == PackageManager.PERMISSION_GRANTED
                && aPermInt3 == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        
        // CTS permissions
        int aPermInt4 = ctx.getPackageManager().checkPermission( "cisco.permission.VPN", ctx.getPackageName() );
        int aPermInt5 = ctx.getPackageManager().checkPermission( "cisco.permission.NET_ADMIN", ctx.getPackageName() );
        int aPermInt6 = ctx.getPackageManager().checkPermission( "cisco.permission.NET_RAW", ctx.getPackageName() );

        if( aPermInt4 == PackageManager.PERMISSION_GRANTED
                && aPermInt5 == PackageManager.PERMISSION_GRANTED
                && aPermInt6 == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
           
        // HTC permissions
        int aPermInt7 = ctx.getPackageManager().checkPermission( "com.htc.framework.permission.VPN", ctx.getPackageName() );
        int aPermInt8 = ctx.getPackageManager().checkPermission( "com.htc.framework.permission.NET_ADMIN", ctx.getPackageName() );
        int aPermInt9 = ctx.getPackageManager().checkPermission( "com.htc.framework.permission.NET_RAW", ctx.getPackageName() );

        if( aPermInt7 == PackageManager.PERMISSION_GRANTED &&
                aPermInt8 == PackageManager.PERMISSION_GRANTED &&
                aPermInt9 == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }

        return false;
    }

    public static boolean isSamsungPackage(Context ctx) {
        return ctx.getPackageName().equals(SAMSUNG_PACKAGE);
    }
    
    private static boolean isSamsungLegacyPackage(Context ctx) {
        return ctx.getPackageName().equals(SAMSUNG_LEGACY_PACKAGE);
    }
    
    private static boolean isHtcPackage(Context ctx) {
        return ctx.getPackageName().equals(HTC_PACKAGE);
    }
    
    public static CharSequence getDisplayName(String pkgName) {
        // Used for any package name not matched below.
        String appName = "AnyConnect for Others";
        
        if( pkgName.equals(ROOTED_PACKAGE) ) {
            appName = "Rooted AnyConnect";
        }
        else if( pkgName.equals(AVF_PACKAGE) ) {
            // The only name built with a translated suffix; every other name is a fixed string.
            appName = "AnyConnect ICS+ "+UITranslator.getString(R.string.operating_mode_limited_features);
        }
        else if( pkgName.equals(SAMSUNG_LEGACY_PACKAGE) ) {
            appName = "Samsung AnyConnect for Android";
        }
        else if( pkgName.equals(SAMSUNG_PACKAGE) ) {
            appName = "Samsung AnyConnect for Android 4.3+";
        }
        else if( pkgName.equals(HTC_PACKAGE) ) {
            appName = "HTC AnyConnect";
        }
        else if( pkgName.equals(LENOVO_PACKAGE) ) {
            appName = "Lenovo AnyConnect";
        }
        else if( pkgName.equals(MOTOROLA_PACKAGE) ) {
            appName = "Motorola AnyConnect";
        }
        else if( pkgName.equals(UNIVERSAL_PACKAGE) ) {
            appName = "AnyConnect Plus";
        }
        
        return appName;
    }
    
    public static boolean hasKnoxPacketMeta(Context ctx) {
        boolean packetMetaSupported = false;
        try {
            // If this class cannot be loaded the exception is swallowed and false is returned
            // without calling hasKnoxVpn.
            Class.forName("com.sec.vpn.knox.GenericVpnContext");
            packetMetaSupported = hasKnoxVpn(ctx);
        } catch (ClassNotFoundException e) {}
        return packetMetaSupported;
    }
    
    public static boolean hasMdm() {
        if (Build.VERSION.SDK_INT < ICE_CREAM_SANDWICH_API_LEVEL) {
            return false;
        }
        return false;
    }

    public static boolean hasAvfAppTunnel(Context context) {
        // Calls CheckPrerequisites, so the first use runs and caches the full permission check.
        return Permissions.HAVE_AVF_PRIVS == CheckPrerequisites(context) &&
            Build.VERSION.SDK_INT >= L_API_LEVEL;
    }

    public static boolean useMultitableRoutes(Context context) {
        return Build.VERSION.SDK_INT >= L_API_LEVEL;
    }

    public static boolean usePieDynamicExecutable(Context context) {
        // True from API 17 onward.
        return Build.VERSION.SDK_INT >= JELLY_BEAN_MR1_API_LEVEL; 
    }

    public static boolean isX86ABI() {
        // Either source starting with x86, ignoring case, counts; for example an ABI of "x86_64"
        // matches.
        String sysPropAbi =
            SystemPropertyUtil.get("ro.product.cpu.abi");

        // Check both the system property and the build ABI
        return (sysPropAbi.toLowerCase().startsWith("x86") ||
                Build.CPU_ABI.toLowerCase().startsWith("x86"));
    }
    
    /**
     * Only SAMSUNG_PACKAGE is examined; every other package gets false.
     */
    public static boolean isInsideContainer(Context context) {

        boolean isInsideContainer = false;

        if(isSamsungPackage(context)) {

            // KnoxPrerequisites treats user ids below 100 as HOST. For example, user 150 whose
            // sys.knox.exists value does not start with the token "5" is MULTI_INSTANCE_CONTAINER,
            // and this method returns true.
            KnoxPrerequisites knoxPrereqs = new KnoxPrerequisites(MultiUserUtils.myUserId());
            KnoxPrerequisites.KnoxExecutionContext executionContext = knoxPrereqs.getExecutionContext(new AndroidSystemProperties());

            switch(executionContext) {

                case MULTI_INSTANCE_CONTAINER:
                    isInsideContainer = true;
                    break;

                case HOST:
                // A host run and a container-only context both leave the result false.
                case CONTAINER_ONLY:
                    break;

                // The three existing values are all handled above, so this branch runs only for a
                // constant not listed there.
                default:
                    AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME,
                            "Unknown Knox eecution context: " + executionContext);
                    break;
            }
        }

        return isInsideContainer;
    }
}
