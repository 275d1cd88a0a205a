// Stand-in for the Samsung enterprise SDK's CertificateInfo parcelable declaration.
package android.app.enterprise;

parcelable CertificateInfo;
