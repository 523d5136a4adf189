/*
 * Names cache files by the MD5 digest of the key's bytes, written in base 36.
 */
package bravevex.android.sdk.download;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import bravevex.android.sdk.log.ErrorLogger;

public class Md5FileNameGenerator extends FileNameGenerator {
	private byte[] encode(byte[] input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");

			md.update(input);
			return md.digest();
		} catch (NoSuchAlgorithmException e) {
			ErrorLogger.logError(e);
		}
		return null;
	}

	@Override
	public String getBaseName(String url) {
		// Encodes the key with the platform default charset.
		byte[] key = url.getBytes();
		byte[] input = encode(key);
		// BigInteger reads the 16 digest bytes as signed two's complement. abs drops the sign, and
		// toString(36) gives a name of varying length without leading zeros.
		BigInteger bi = new BigInteger(input);
		return bi.abs().toString(36);
	}
}
