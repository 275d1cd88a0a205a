// Stand-in for the Samsung enterprise SDK's CertificateInfo, which cannot be had: one certificate,
// parcelled as its type and encoding.
package android.app.enterprise;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class CertificateInfo implements Parcelable {
    private final Certificate mCertificate;

    public static final Parcelable.Creator<CertificateInfo> CREATOR = new Parcelable.Creator<CertificateInfo>() {
        public CertificateInfo createFromParcel(Parcel in) {
            String type = in.readString();
            byte[] encoded = in.createByteArray();
            if (type == null || encoded == null) {
                return new CertificateInfo(null);
            }
            try {
                return new CertificateInfo(CertificateFactory.getInstance(type)
                        .generateCertificate(new ByteArrayInputStream(encoded)));
            } catch (CertificateException e) {
                return new CertificateInfo(null);
            }
        }

        public CertificateInfo[] newArray(int size) {
            return new CertificateInfo[size];
        }
    };

    public CertificateInfo(Certificate certificate) {
        mCertificate = certificate;
    }

    public Certificate getCertificate() {
        return mCertificate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] encoded = null;
        try {
            encoded = mCertificate == null ? null : mCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            encoded = null;
        }
        dest.writeString(encoded == null ? null : mCertificate.getType());
        dest.writeByteArray(encoded);
    }
}
