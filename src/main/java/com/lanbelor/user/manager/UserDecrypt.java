package com.lanbelor.user.manager;

import com.lanbelor.ldap.connection.config.FileLdapConfiguration;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Decrypts the credentials that a client sends encrypted: "{AES}" followed by the Base64 of a
 * 12 byte nonce and the AES/GCM cipher text (with its 128 bit tag) of the UTF-8 value, under the
 * key decryptKey of ldap.properties. Any other value is taken as plain text.
 */
public class UserDecrypt {

	/** The prefix of an encrypted value. */
	public static final String PREFIX = "{AES}";

	/**
	 * @param value an encrypted or a plain value
	 * @return the plain value
	 * @throws InvalidCipherTextException if an encrypted value is damaged or made under another key
	 */
	public static String decrypt(String value) throws InvalidCipherTextException {
		if (value == null || !value.startsWith(PREFIX))
			return( value);
		byte[] data;
		try {
			data = Base64.decode(value.substring(PREFIX.length()));
		} catch (RuntimeException e) {
			throw new InvalidCipherTextException("Not Base64: " + e.getMessage());
		}
		if (data.length < 12)
			throw new InvalidCipherTextException("Encrypted value too short");
		GCMBlockCipher cipher = (GCMBlockCipher) GCMBlockCipher.newInstance(AESEngine.newInstance());
		byte[] key = Hex.decode(FileLdapConfiguration.load().getProperty("decryptKey"));
		cipher.init(false, new AEADParameters(new KeyParameter(key), 128, Arrays.copyOf(data, 12)));
		byte[] plain = new byte[cipher.getOutputSize(data.length - 12)];
		int length = cipher.processBytes(data, 12, data.length - 12, plain, 0);
		length += cipher.doFinal(plain, length);
		return( new String(plain, 0, length, StandardCharsets.UTF_8));
	}
}
