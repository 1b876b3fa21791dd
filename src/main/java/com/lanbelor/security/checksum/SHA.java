package com.lanbelor.security.checksum;

import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digests, as in {SHA} and {SSHA} passwords.
 */
public class SHA extends Checksum {

	/**
	 * @throws NoSuchAlgorithmException if the platform has no SHA-1
	 */
	public SHA() throws NoSuchAlgorithmException {
		super("SHA-1");
	}
}
