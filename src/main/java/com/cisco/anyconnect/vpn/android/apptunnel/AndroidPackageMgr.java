/*
 * Turns PackageManager records into the app tunnel's package descriptions. getPackageInfo builds a
 * DetailedPackageInfo for one package, including a certificate fingerprint, and getAllPackages
 * lists every installed package as AppInfo. Both read the PackageManager taken from the context at
 * construction, and both return null when the lookup itself fails.
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.android.util.MultiUserUtils;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gets info about packages from Android's PackageManager
 */
public class AndroidPackageMgr implements IPackageMgr {

    private static final String ENTITY_NAME = "AndroidPackageMgr";

    private final PackageManager mPackageManager;

    public AndroidPackageMgr(Context context) {
        mPackageManager = context.getPackageManager();
    }

    /**
     * The signature is the lower case hex SHA-1 digest of the package's first signing
     * certificate, the form in which rules name their certificate ids.
     */
    @Override
    public DetailedPackageInfo getPackageInfo(String pkgName) {
        PackageInfo info;
        try {
            // GET_SIGNATURES is needed here; without it info.signatures is not filled and no
            // signature would be added.
            info = mPackageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        DetailedPackageInfo.Builder builder = new DetailedPackageInfo.Builder(pkgName, info.versionCode)
                .withSharedUid(info.sharedUserId);
        if (info.applicationInfo != null) {
            builder.withUid(MultiUserUtils.getUserFreeAppId(info.applicationInfo.uid));
        }
        // Only the first signer is used; if digesting fails, getSignatureId gives null and that
        // null is what the builder receives.
        if (info.signatures != null && info.signatures.length > 0) {
            builder.withSignature(getSignatureId(info.signatures[0]));
        }
        return builder.build();
    }

    @Override
    public Set<AppInfo> getAllPackages() {
        List<PackageInfo> packages;
        try {
            packages = mPackageManager.getInstalledPackages(0);
        } catch (RuntimeException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to list packages", e);
            return null;
        }
        Set<AppInfo> out = new HashSet<AppInfo>();
        for (PackageInfo info : packages) {
            // The listing uses flags 0, so no signatures are fetched. A package without
            // applicationInfo gets uid 0, and the boolean tells only whether a shared user id is
            // set.
            int uid = (info.applicationInfo == null) ? 0 : MultiUserUtils.getUserFreeAppId(info.applicationInfo.uid);
            out.add(new AppInfo(info.packageName, uid, info.sharedUserId != null));
        }
        return out;
    }

    private static String getSignatureId(Signature signature) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte unsigned in two digits, so -1 becomes "ff" and 10 becomes
                // "0a"; the 20-byte SHA-1 digest thus gives 40 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "failed to digest signature", e);
            return null;
        }
    }
}
