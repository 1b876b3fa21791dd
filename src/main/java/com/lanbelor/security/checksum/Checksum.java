package com.lanbelor.security.checksum;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * A message digest in the Base64 form of the userPassword schemes: the digest, then the salt.
 */
abstract class Checksum {

	private final MessageDigest digest;

	Checksum(String algorithm) throws NoSuchAlgorithmException {
		this.digest = MessageDigest.getInstance(algorithm);
	}

	/**
	 * @return Base64 of the digest of the data
	 */
	public String getBase64Encoded(byte[] data) {
		return( Base64.getEncoder().encodeToString(digest.digest(data)));
	}

	/**
	 * @return Base64 of the digest of data and salt, followed by the salt
	 */
	public String getBase64Encoded(byte[] data, byte[] salt) {
		digest.update(data);
		byte[] hash = digest.digest(salt);
		byte[] value = new byte[hash.length + salt.length];
		System.arraycopy(hash, 0, value, 0, hash.length);
		System.arraycopy(salt, 0, value, hash.length, salt.length);
		return( Base64.getEncoder().encodeToString(value));
	}
}
