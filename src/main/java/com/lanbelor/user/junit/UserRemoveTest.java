/*
 * Deletes the NotExisting-policy user through UserManager.removeUser and checks how removal and
 * later lookups behave for missing entries. removed_user_dn carries the deleted DN from removeUser
 * to accessRemovedUser, so accessRemovedUser needs removeUser to have run first.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongPasswordException;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserManager;

import java.io.IOException;

import javax.naming.NamingException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserRemoveTest extends LdapTestConnection
{
	//	 PRIVATE CLASS MEMBERS
	private static UserManager manager = null;
	private static String removed_user_dn = null;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		LdapConnection connection = getSimpleLdapTestConnection();
		manager = new UserManager(connection);
	}
	
	
	//	 ACCESS CLASS MEMBERS
	@Test
	public void removeUser() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		SpiritUser[] users = manager.getUserList();
		SpiritUser user = null;
		// If no entry has that CN, user stays null and the getDN call below throws
		// NullPointerException.
		for (int i = 0; i < users.length; i++)
		{
			if (users[i].getCN()[0].equals("Active NotExisting-Policy User"))
			{
				user = users[i];
			}
		}
		
		//remove the user
		removed_user_dn = user.getDN();
		Assert.assertTrue(manager.removeUser(user));
		// The six users that UserAccessTest counts leave five after this removal.
		Assert.assertEquals(5, manager.getUserList().length);
	}
	
	
	@Test (expected = NamingException.class)
	public void removeUserDNNotExisting() throws NamingException, IOException, ConcurrentModificationException
	{
		// This SpiritUser never had createDN called on it, so removal fails with NamingException
		// rather than returning false.
		manager.removeUser(new SpiritUser("NotExisting", new String[]{"NotExisting"}, "uid", "pwd", "md5"));
	}
	
	
	@Test
	public void removeUserNotExisting() throws NamingException, IOException, ConcurrentModificationException
	{
		SpiritUser u = new SpiritUser("NotExisting", new String[]{"NotExisting"}, "uid", "pwd", "md5");
		u.createDN("cn=NotExisting,dc=junit,dc=net");
		// With a DN that has no entry, removeUser reports false instead of throwing.
		Assert.assertFalse(manager.removeUser(u));
	}
	
	
	@Test (expected = WrongUserException.class)
	public void accessRemovedUser() throws NamingException, IOException, WrongUserException
	{
		// Looks up the DN saved by removeUser, which is still null if that test has not run.
		manager.getUserForDN(removed_user_dn);
	}
}
