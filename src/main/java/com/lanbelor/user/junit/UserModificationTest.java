/*
 * Drives UserManager.changePassword, whose arguments are UID, current password and new password,
 * against user1 as created by UserCreationTest. The tests share directory state: once
 * changePassword succeeds, user1's password is user1-new. The wrong-password and same-password
 * cases expect exactly that state, so they depend on changePassword having run before them. The
 * password quality exceptions appear in every throws clause, but no test expects them.
 */
package com.lanbelor.user.junit;

import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordInHistoryException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.exception.PasswordMinimumDigitException;
import com.lanbelor.user.exception.PasswordMinimumLowerCaseCharacterException;
import com.lanbelor.user.exception.PasswordMinimumSpecialCharacterException;
import com.lanbelor.user.exception.PasswordMinimumUpperCaseCharacterException;
import com.lanbelor.user.exception.WrongPasswordException;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserManager;

import java.io.IOException;

import javax.naming.NamingException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserModificationTest extends LdapTestConnection
{
	//	 PRIVATE CLASS MEMBERS
	private static UserManager manager = null;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		LdapConnection connection = getSimpleLdapTestConnection();
		manager = new UserManager(connection);
	}
	
	
	//	 ACCESS CLASS MEMBERS
	@Test
	public void changePassword()
		throws WrongPasswordException, WrongUserException, NamingException, IOException, ConfigurationException, PasswordMinimumDigitException, 
		PasswordMinimumSpecialCharacterException, PasswordMinimumUpperCaseCharacterException, PasswordMinimumLowerCaseCharacterException, PasswordPolicyException, 
		InvalidCipherTextException
	{
		// This call succeeds only while user1's password is still user1, its value at creation.
		// Afterwards the stored password is user1-new.
		manager.changePassword("user1", "user1", "user1-new");
	}
	
	
	@Test (expected = WrongUserException.class)
	public void changePasswordWrongUser()
		throws WrongPasswordException, WrongUserException, NamingException, IOException, ConfigurationException, PasswordMinimumDigitException, 
		PasswordMinimumSpecialCharacterException, PasswordMinimumUpperCaseCharacterException, PasswordMinimumLowerCaseCharacterException, 
		PasswordPolicyException, InvalidCipherTextException
	{
		// The UID userWrong has no entry, so the call must fail with WrongUserException even
		// though the passwords match those of the successful call.
		manager.changePassword("userWrong", "user1", "user1-new");
	}
	
	
	@Test (expected = WrongPasswordException.class)
	public void changePasswordWrongPassword()
		throws WrongPasswordException, WrongUserException, NamingException, IOException, ConfigurationException, PasswordMinimumDigitException, 
		PasswordMinimumSpecialCharacterException, PasswordMinimumUpperCaseCharacterException, PasswordMinimumLowerCaseCharacterException, 
		PasswordPolicyException, InvalidCipherTextException
	{
		// This is the same call as in changePassword. It fails only because the old password user1
		// is no longer current once that test has run.
		manager.changePassword("user1", "user1", "user1-new");
	}
	
	
	@Test (expected = PasswordInHistoryException.class)
	public void changePasswordSamePassword()
		throws WrongPasswordException, WrongUserException, NamingException, IOException, ConfigurationException, PasswordMinimumDigitException, 
		PasswordMinimumSpecialCharacterException, PasswordMinimumUpperCaseCharacterException, PasswordMinimumLowerCaseCharacterException, 
		PasswordPolicyException, InvalidCipherTextException
	{
		// Here the current password is right, so the expected PasswordInHistoryException comes
		// from reusing user1-new as the new password.
		manager.changePassword("user1", "user1-new", "user1-new");
	}
}
