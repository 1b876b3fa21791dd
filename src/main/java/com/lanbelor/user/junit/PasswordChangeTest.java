/*
 * Sets up five users, one for each stored password form, and two more tied to a strict password
 * policy entry, then changes their passwords through the shared UserManager. Every check reads the
 * result back, either through the manager or by a fresh simple bind against the directory.
 * setUpBeforeClass must run first, because add and binds both use the static manager it assigns.
 * tearDownAfterClass removes the seven users by uid and then the policy entry.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordToShortException;
import com.lanbelor.ldap.connection.config.FileLdapConfiguration;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongPasswordException;
import com.lanbelor.user.manager.UserDecrypt;
import com.lanbelor.user.manager.UserManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password changes for each stored form, the answers of the directory's password policy and
 * encrypted credentials. The users and the strict policy are removed afterwards.
 */
public class PasswordChangeTest extends LdapTestConnection
{
	/**
	 * Each encoding gives one user, uid "pwd-" plus the encoding, whose first password is that uid
	 * plus "-old".
	 */
	private static final String[] ENCODINGS = { "plain", "md5", "smd5", "sha", "ssha" };
	private static final String STRICT = "cn=strict,ou=policies,dc=junit,dc=net";
	/**
	 * Shared by all tests and helpers; it stays null until setUpBeforeClass assigns it.
	 */
	private static UserManager manager = null;


	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		// Assigned before the add loop, because add calls manager.addUser.
		manager = new UserManager(getSimpleLdapTestConnection());
		for (String encoding : ENCODINGS)
			add("pwd-" + encoding, encoding);
		LdapContext ctx = getSimpleLdapTestConnection().openContext();
		try {
			BasicAttributes policy = new BasicAttributes(true);
			BasicAttribute object_class = new BasicAttribute("objectClass", "organizationalRole");
			object_class.add("pwdPolicy");
			policy.put(object_class);
			policy.put("cn", "strict");
			policy.put("pwdAttribute", "userPassword");
			// A minimum length of 12 rejects "short-1" (7 characters) and accepts "long-enough-1"
			// (13). pwdMinAge 3600 keeps a second change within an hour from going through.
			// pwdCheckQuality 2 makes the server refuse any password whose quality it cannot
			// check, which the hashed strict-md5 case relies on.
			policy.put("pwdMinLength", "12");
			policy.put("pwdCheckQuality", "2");
			policy.put("pwdMinAge", "3600");
			// createSubcontext returns a context for the new entry, which is closed at once.
			ctx.createSubcontext(new LdapName(STRICT), policy).close();
		} finally {
			ctx.close();
		}
		// Both strict users are first added normally, then pointed at the policy through their
		// pwdPolicySubentry attribute.
		for (String encoding : new String[] { "plain", "md5" })
			setAttribute(add("strict-" + encoding, encoding).getDN(), "pwdPolicySubentry", STRICT);
	}


	@AfterClass
	public static void tearDownAfterClass() throws Exception
	{
		for (String uid : new String[] { "pwd-plain", "pwd-md5", "pwd-smd5", "pwd-sha", "pwd-ssha", "strict-plain", "strict-md5" })
			manager.removeUser(manager.getUserForUID(uid));
		LdapContext ctx = getSimpleLdapTestConnection().openContext();
		try {
			ctx.destroySubcontext(new LdapName(STRICT));
		} finally {
			ctx.close();
		}
	}


	private static SpiritUser add(String uid, String encoding) throws Exception
	{
		// For uid "pwd-md5" this gives cn "Password pwd-md5" and the password "pwd-md5-old",
		// stored in the md5 form.
		SpiritUser user = new SpiritUser("Password " + uid, new String[] { "Password" }, uid, uid + "-old", encoding);
		user.setActiveUser(true);
		return( manager.addUser(user, false, false, false));
	}


	/**
	 * Opening and closing a fresh context with the user's DN tests the password itself. Only
	 * AuthenticationException maps to false; any other naming failure propagates.
	 */
	private static boolean binds(String uid, String password) throws Exception
	{
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		FileLdapConfiguration cfg = new FileLdapConfiguration();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + cfg.getHost() + ":" + cfg.getPort());
		env.put(Context.SECURITY_PRINCIPAL, manager.getUserForUID(uid).getDN());
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			new InitialLdapContext(env, null).close();
			return( true);
		} catch (AuthenticationException e) {
			return( false);
		}
	}


	/**
	 * The result is UserDecrypt.PREFIX followed by Base64 of a random 12-byte nonce and the
	 * AES-GCM ciphertext with its 128-bit tag. The key is the hex-decoded decryptKey property.
	 */
	private static String encrypt(String value) throws Exception
	{
		byte[] nonce = new byte[12];
		new SecureRandom().nextBytes(nonce);
		GCMBlockCipher cipher = (GCMBlockCipher) GCMBlockCipher.newInstance(AESEngine.newInstance());
		cipher.init(true, new AEADParameters(new KeyParameter(Hex.decode(FileLdapConfiguration.load().getProperty("decryptKey"))), 128, nonce));
		byte[] plain = value.getBytes(StandardCharsets.UTF_8);
		// getOutputSize counts the tag, so "pwd-sha" (7 bytes) needs 7 + 16 = 23 bytes, and data
		// is 35 bytes long.
		byte[] data = new byte[12 + cipher.getOutputSize(plain.length)];
		System.arraycopy(nonce, 0, data, 0, 12);
		// doFinal appends its output and the tag right after the bytes processBytes wrote.
		cipher.doFinal(data, 12 + cipher.processBytes(plain, 0, plain.length, data, 12));
		return( UserDecrypt.PREFIX + Base64.toBase64String(data));
	}


	@Test
	public void changeKeepsTheStoredForm() throws Exception
	{
		for (String encoding : ENCODINGS) {
			String uid = "pwd-" + encoding;
			// Each change must keep the stored form, so the new password binds and the old one no
			// longer does.
			manager.changePassword(uid, uid + "-old", uid + "-new");
			Assert.assertEquals(encoding, manager.getUserForUID(uid).getPasswordEncoding());
			Assert.assertTrue(uid, binds(uid, uid + "-new"));
			Assert.assertFalse(uid, binds(uid, uid + "-old"));
		}
	}


	@Test (expected = WrongPasswordException.class)
	public void wrongPasswordAgainstSaltedForm() throws Exception
	{
		manager.changePassword("pwd-ssha", "wrong-password", "pwd-ssha-other");
	}


	@Test
	public void policyAnswers() throws Exception
	{
		try {
			manager.changePassword("strict-plain", "strict-plain-old", "short-1");
			Assert.fail("too short");
		} catch (PasswordToShortException e) {
			// the length rule
		}
		try {
			// The catch would also accept subclasses such as PasswordToShortException, hence the
			// check for the exact class.
			manager.changePassword("strict-md5", "strict-md5-old", "long-enough-1");
			Assert.fail("a hashed password passed the quality check");
		} catch (InsufficientPasswordQualityException e) {
			Assert.assertEquals(InsufficientPasswordQualityException.class, e.getClass());
		}
		// This change succeeds and starts the minimum-age window that the next change runs into.
		manager.changePassword("strict-plain", "strict-plain-old", "long-enough-1");
		try {
			manager.changePassword("strict-plain", "long-enough-1", "long-enough-2");
			Assert.fail("changed again within the minimum age");
		} catch (PasswordPolicyException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("passwordTooYoung"));
		}
	}


	@Test
	public void encryptedCredentials() throws Exception
	{
		// Uid, old and new password are all encrypted. The old value "pwd-sha-new" is the password
		// that changeKeepsTheStoredForm sets.
		manager.changePassword(encrypt("pwd-sha"), encrypt("pwd-sha-new"), encrypt("pwd-sha-crypt"));
		Assert.assertTrue(binds("pwd-sha", "pwd-sha-crypt"));
		String damaged = encrypt("pwd-sha");
		// The character at index 10 becomes 'B' if it was 'A' and 'A' otherwise, so the value
		// always differs from the original.
		damaged = damaged.substring(0, 10) + (damaged.charAt(10) == 'A' ? 'B' : 'A') + damaged.substring(11);
		try {
			UserDecrypt.decrypt(damaged);
			Assert.fail("a damaged value was decrypted");
		} catch (InvalidCipherTextException e) {
			// the tag does not match
		}
	}
}
