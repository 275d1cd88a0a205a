/*
 * Holds one package's name, version, signature, uid and shared user id as immutable values set
 * through the nested Builder. Only the name and version are required by the Builder. The uid stays
 * 0 and the signature and shared user id stay null unless their setters are called before build().
 */
package com.cisco.anyconnect.vpn.android.apptunnel;

/**
 * Associates a signature with a package name and version
 */
public class DetailedPackageInfo {

    private final int mUid;
    private final String mSharedUid;
    private final String mPackageName;
    private final int mVersion;
    private final String mSig;

    private DetailedPackageInfo(Builder builder) {
        mPackageName = builder.mPackageName;
        mVersion = builder.mVersion;
        mSig = builder.mSig;
        mSharedUid = builder.mSharedUid;
        mUid = builder.mUid;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getSignature() {
        return mSig;
    }

    public int getUid() {
        return mUid;
    }

    public String getSharedUserId() {
        return mSharedUid;
    }

    /**
     * The shared-uid flag is true exactly when a shared user id string was set, so a package built
     * without withSharedUid reports false.
     */
    public AppInfo getAppInfo() {
        return new AppInfo(mPackageName, mUid, mSharedUid != null);
    }

    public static class Builder {

        private String mSharedUid;
        private final String mPackageName;
        private final int mVersion;
        private String mSig;
        private int mUid;

        public Builder(String pkg, int version) {
            mPackageName = pkg;
            mVersion = version;

        }

        /**
         * Each with-method returns the same builder so the calls can be chained before build().
         */
        public Builder withUid(int uid) {
            mUid = uid;
            return this;
        }

        public Builder withSignature(String sig) {
            mSig = sig;
            return this;
        }

        public Builder withSharedUid(String sid) {
            mSharedUid = sid;
            return this;
        }

        public DetailedPackageInfo build() {
            return new DetailedPackageInfo(this);
        }

    }
}
