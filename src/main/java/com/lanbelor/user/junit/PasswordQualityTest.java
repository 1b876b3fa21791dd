/*
 * Stores each password-quality setting as the description of its own entry below the TMED settings
 * in the directory. The tests change these settings, check the SpiritPasswordQuality minimums and
 * the EGPPasswordQuality rules, and confirm that UserManager.changePassword uses whichever
 * implementation the settings name. After every test, tearDown writes all SEED values back, so no
 * test sees another's settings.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordToShortException;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.PasswordMinimumDigitException;
import com.lanbelor.user.exception.PasswordMinimumLowerCaseCharacterException;
import com.lanbelor.user.exception.PasswordMinimumSpecialCharacterException;
import com.lanbelor.user.exception.PasswordMinimumUpperCaseCharacterException;
import com.lanbelor.user.manager.UserManager;
import com.lanbelor.user.password.quality.PasswordQuality;
import com.lanbelor.user.password.quality.SpiritPasswordQuality;
import com.lanbelor.user.password.quality.custom.EGPPasswordQuality;

import java.io.IOException;
import java.util.Date;

import javax.naming.directory.BasicAttributes;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * The quality rules and the choice of their implementation, read from TMEDConfig in the directory.
 * Each test puts the seed's settings back.
 */
public class PasswordQualityTest extends LdapTestConnection
{
	/**
	 * Begins with a comma: set turns key "minimumDigits" into "cn=minimumDigits,cn=Password
	 * Security,cn=TMED,cn=TMEDConfig,dc=junit,dc=net".
	 */
	private static final String SETTINGS = ",cn=Password Security,cn=TMED,cn=TMEDConfig,dc=junit,dc=net";
	/**
	 * Keys must match the directory's entry names exactly as written.
	 */
	private static final String[][] SEED = { { "minimumLenght", "6" }, { "minimumUpperCase", "0" }, { "minimumLowerCase", "1" },
			{ "minimumDigits", "0" }, { "minimumSpecialCharacter", "1" }, { "Custom Security", "false" },
			{ "Password Security Implementation", "com.lanbelor.user.password.quality.SpiritPasswordQuality" } };


	private static void set(String key, String value) throws Exception
	{
		setAttribute("cn=" + key + SETTINGS, "description", value);
	}


	@After
	public void tearDown() throws Exception
	{
		for (String[] setting : SEED)
			set(setting[0], setting[1]);
	}


	/**
	 * The catch takes the base class, so a subclass reaches the exact class check. A message of ""
	 * always matches, so such calls check the class alone.
	 */
	private static void assertRejected(PasswordQuality quality, SpiritUser user, String password, Class<?> rejection, String message)
	{
		try {
			quality.validatePassword(user, password);
			Assert.fail(password + " passed");
		} catch (InsufficientPasswordQualityException e) {
			Assert.assertEquals(password, rejection, e.getClass());
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}


	@Test
	public void spiritMinimumsFromTheDirectory() throws Exception
	{
		// Minimums: 9 characters, 1 upper case, 2 lower case, 1 digit and 1 special character.
		String[][] minimums = { { "minimumLenght", "9" }, { "minimumUpperCase", "1" }, { "minimumLowerCase", "2" }, { "minimumDigits", "1" },
				{ "minimumSpecialCharacter", "1" } };
		for (String[] minimum : minimums)
			set(minimum[0], minimum[1]);
		SpiritPasswordQuality quality = new SpiritPasswordQuality(getSimpleLdapTestConnection());
		// "Ab1-xyz" has only 7 characters. Each later candidate has 9 and misses exactly one rule.
		// The accepted "Abcdef1-x" has 1 upper, 6 lower, 1 digit and "-".
		assertRejected(quality, null, "Ab1-xyz", PasswordToShortException.class, "");
		assertRejected(quality, null, "abcdef1-x", PasswordMinimumUpperCaseCharacterException.class, "");
		assertRejected(quality, null, "ABCDEF1-X", PasswordMinimumLowerCaseCharacterException.class, "");
		assertRejected(quality, null, "Abcdefg-x", PasswordMinimumDigitException.class, "");
		assertRejected(quality, null, "Abcdefg1x", PasswordMinimumSpecialCharacterException.class, "");
		Assert.assertTrue(quality.validatePassword(null, "Abcdef1-x"));
	}


	@Test
	public void egpRules() throws Exception
	{
		BasicAttributes attributes = new BasicAttributes(true);
		attributes.put("cn", "Egon Paul");
		attributes.put("sn", "Paul");
		attributes.put("givenName", "Egon");
		attributes.put("uid", "epx");
		// Surname "Paul" and uid "epx" are the values that the "Surname" and "UID" rejections
		// below find inside the passwords.
		SpiritUser user = new SpiritUser("cn=Egon Paul,dc=junit,dc=net", attributes);
		user.setPwdChangedTime(new Date());

		EGPPasswordQuality quality = new EGPPasswordQuality();
		// "Ab1-xy" is 6 characters long and is rejected as too short.
		assertRejected(quality, null, "Ab1-xy", PasswordToShortException.class, "");
		assertRejected(quality, null, "abcdefgh12", InsufficientPasswordQualityException.class, "Character");
		assertRejected(quality, user, "Xy-paul-12", InsufficientPasswordQualityException.class, "Surname");
		assertRejected(quality, user, "Q-epx-7a", InsufficientPasswordQualityException.class, "UID");
		assertRejected(quality, null, "Butterfly!", InsufficientPasswordQualityException.class, "Trivial");
		// The same password passes without a user, so the "today" rejection comes from
		// pwdChangedTime being now. With pwdMustChange set it passes even for this user.
		assertRejected(quality, user, "Qx7#vRt9pL", InsufficientPasswordQualityException.class, "today");
		Assert.assertTrue(quality.validatePassword(null, "Qx7#vRt9pL"));
		user.setPwdMustChange(true);
		Assert.assertTrue(quality.validatePassword(user, "Qx7#vRt9pL"));
	}


	@Test
	public void implementationChosenBySettings() throws Exception
	{
		UserManager manager = new UserManager(getSimpleLdapTestConnection());
		// "aaaaaa-" meets the seed rules: 7 characters, 6 lower case and 1 special character.
		SpiritUser user = new SpiritUser("Quality User", new String[] { "Quality" }, "quality", "aaaaaa-", "plain");
		user.setGivenName(new String[] { "Q" });
		manager.addUser(user, false, false, true);
		try {
			set("Custom Security", "true");
			set("Password Security Implementation", EGPPasswordQuality.class.getName());
			// Under the seed rules "bbbbbb-" would pass, so the EGP message shows that the
			// configured implementation was loaded.
			try {
				manager.changePassword("quality", "aaaaaa-", "bbbbbb-");
				Assert.fail("EGPPasswordQuality was not used");
			} catch (InsufficientPasswordQualityException e) {
				Assert.assertEquals("Insufficient Character Quality", e.getMessage());
			}
			set("Password Security Implementation", "com.example.NoSuchQuality");
			// A class name that cannot be loaded must surface as an IOException naming it.
			try {
				manager.changePassword("quality", "aaaaaa-", "bbbbbb-");
				Assert.fail("an implementation that does not load was used");
			} catch (IOException e) {
				Assert.assertTrue(e.getMessage().contains("com.example.NoSuchQuality"));
			}
		} finally {
			// Runs even if an assertion fails. tearDown then restores the settings.
			manager.removeUser(manager.getUserForUID("quality"));
		}
	}
}
