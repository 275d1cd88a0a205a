/*
 * Hex-encodes bytes, hashes bytes with SHA-1 into an uppercase hex string, and makes random
 * numbers as strings or bytes. The hash goes through bytesToHexString, so a digest of 20 bytes
 * comes back as 40 hex characters, and it is null when the algorithm is missing or the input is
 * null.
 */
package com.cisco.android.nchs.support;

import com.cisco.anyconnect.vpn.android.util.AppLog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * This class encapsulates cryptographic functionality used by the
 * API. Specifically it provides hex conversion, hash, and random value methods.
 * 
 */
public class CryptoAlgorithms
{
	private static final String ENTITY_NAME = CryptoAlgorithms.class.getSimpleName();

	static String hashToHexString( byte[] bytesToHash )
	{
		String strHash = null;
		
		try 
		{
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();
			md.update(bytesToHash);
			strHash = bytesToHexString( md.digest() );
		
		} catch (NoSuchAlgorithmException e) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "hashToHexString: failed to get SHA1 algorithm: "+e);
		}
		catch( NullPointerException ne ) {
			AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, "hashToHexString: failed to update bytes: "+ne);
		}
		
		return strHash;
	}

	public static String bytesToHexString( byte[] raw )
	{
		String hashHex = null;
		
		if( raw != null )
		{
			// Each byte takes two characters. For example, byte -1 masked with 0xFF is 255 and
			// becomes "FF", while byte 10 becomes "a", then "A", then "0A" after padding.
			final StringBuffer sb = new StringBuffer(raw.length << 1); // << 1 == 2x length
			for (int i = 0; i < raw.length; i++)
			{
				String hex = Integer.toHexString(raw[i] & 0xFF);
				hex = hex.toUpperCase();
				
				if (hex.length() < 2)
					sb.append("0");
				
				sb.append(hex);
			}
			
			hashHex = sb.toString();
		}
		
		return hashHex;
	}
	
	
	/**
	 * Returns random bytes
	 * */
	static byte[] GetRandomBytes()
	{
		// toByteArray gives the shortest big-endian two's-complement form. So 255 gives two bytes,
		// 0x00 and 0xFF, because of the sign bit.
		BigInteger bigInt = BigInteger.valueOf(getRandomInt());
		return bigInt.toByteArray();
	}
	
	static String GetRandomString(){
		return Integer.toString(getRandomInt());
	}
	
	private static int  getRandomInt(){
		Random generator = new Random();
		// The first draw sets a random bound below Integer.MAX_VALUE, and the returned value lies
		// between zero and that bound.
		int pick =  Math.abs(generator.nextInt(Integer.MAX_VALUE));
        return Math.abs(generator.nextInt(pick));
	}
}
