package com.lanbelor.security.checksum;

import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests, as in {MD5} and {SMD5} passwords.
 */
public class MD5 extends Checksum {

	/**
	 * @throws NoSuchAlgorithmException if the platform has no MD5
	 */
	public MD5() throws NoSuchAlgorithmException {
		super("MD5");
	}
}
