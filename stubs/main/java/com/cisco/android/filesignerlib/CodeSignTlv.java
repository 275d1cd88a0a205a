// Stand-in for the maker's code-signing library (com.cisco.android.filesignerlib), which cannot be had:
// the signature structure ("code-sign TLV") of a signed file. Its layout is this project's own, and the
// build-time signer in stubs/build writes the same:
//   a sequence of records, each  tag (2 bytes) | length (4 bytes) | value (length bytes), big-endian;
//   tag 1: the signer's X.509 certificate (DER), exactly once;
//   tag 2: a signature: file type (2 bytes) followed by the SHA1withRSA signature of the file, once or more.
package com.cisco.android.filesignerlib;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

public class CodeSignTlv {
    public static final short TAG_CERTIFICATE = 1;
    public static final short TAG_SIGNATURE = 2;

    private final LogInterface mLogger;
    private byte[] mCert;
    private final Map<Short, byte[]> mSignatures = new HashMap<Short, byte[]>();
    private boolean mValid;

    public CodeSignTlv(LogInterface logger) {
        mLogger = logger;
    }

    /**
     * Parses the structure; any earlier content is dropped. Returns IsValid().
     */
    public boolean SetCodeSignTlv(byte[] data) {
        mCert = null;
        mSignatures.clear();
        mValid = false;
        if (data == null) {
            mLogger.log("CodeSignTlv: no data");
            return false;
        }

        ByteBuffer buf = ByteBuffer.wrap(data);
        while (buf.hasRemaining()) {
            if (buf.remaining() < 6) {
                mLogger.log("CodeSignTlv: truncated record header");
                return false;
            }
            short tag = buf.getShort();
            int length = buf.getInt();
            if (length < 0 || length > buf.remaining()) {
                mLogger.log("CodeSignTlv: record length " + length + " runs past the end");
                return false;
            }
            byte[] value = new byte[length];
            buf.get(value);

            if (tag == TAG_CERTIFICATE) {
                if (mCert != null) {
                    mLogger.log("CodeSignTlv: more than one certificate");
                    return false;
                }
                mCert = value;
            } else if (tag == TAG_SIGNATURE) {
                if (length < 3) {
                    mLogger.log("CodeSignTlv: empty signature record");
                    return false;
                }
                short fileType = (short) (((value[0] & 0xff) << 8) | (value[1] & 0xff));
                byte[] signature = new byte[length - 2];
                System.arraycopy(value, 2, signature, 0, signature.length);
                mSignatures.put(fileType, signature);
            } else {
                mLogger.debuglog("CodeSignTlv: skipping unknown tag " + tag);
            }
        }

        if (mCert == null || mSignatures.isEmpty()) {
            mLogger.log("CodeSignTlv: certificate or signature missing");
            return false;
        }
        try {
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(mCert));
        } catch (Exception e) {
            mLogger.log("CodeSignTlv: certificate cannot be parsed: " + e);
            return false;
        }
        mValid = true;
        return true;
    }

    public boolean IsValid() {
        return mValid;
    }

    /**
     * The signature recorded for the file type, or null if there is none or the structure is not
     * valid.
     */
    public byte[] GetSignatureForFileType(short fileType) {
        return mValid ? mSignatures.get(fileType) : null;
    }

    /**
     * The signer's certificate (DER), or null if the structure is not valid.
     */
    public byte[] GetCert() {
        return mValid ? mCert : null;
    }
}
