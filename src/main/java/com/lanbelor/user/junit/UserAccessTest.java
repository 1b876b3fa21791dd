/*
 * Read-only JUnit checks of UserManager lookups against the LDAP test directory, reached through
 * the inherited simple test connection. The static manager is built once in setUpBeforeClass and
 * shared by every test. The expected counts, names and flags match the entries that
 * UserCreationTest adds. These assertions therefore hold only after that data exists, and the
 * count holds only until UserRemoveTest deletes one entry.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.connection.module.LdapConnection;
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

public class UserAccessTest extends LdapTestConnection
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
	public void getUserList() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		// Six is the number of distinct CNs in the one_of list of getUserForDN: the three users
		// from addUser, the NotExisting-policy user and the two organisational users.
		Assert.assertEquals(6, manager.getUserList().length);
	}
	
	
	@Test
	public void getUserListForOrganisation() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		// org_user1 has O values Org1 and Org2, and org_user2 has Org1 and Org3, so Org1 yields
		// both users while Org2 and Org3 yield one each.
		Assert.assertEquals(2, manager.getUserListForOrganisation("Org1").length);
		
		Assert.assertEquals(1, manager.getUserListForOrganisation("Org2").length);
		// Org2's only member is org_user1, which was created as a legal authenticator but never
		// set active.
		Assert.assertFalse(manager.getUserListForOrganisation("Org2")[0].isActiveUser());
		Assert.assertTrue(manager.getUserListForOrganisation("Org2")[0].isLegalAuthenticator());
		
		Assert.assertEquals(1, manager.getUserListForOrganisation("Org3").length);
		// Org3's only member is org_user2, which was set active and not made a legal
		// authenticator, so both flags are the reverse of Org2's.
		Assert.assertTrue(manager.getUserListForOrganisation("Org3")[0].isActiveUser());
		Assert.assertFalse(manager.getUserListForOrganisation("Org3")[0].isLegalAuthenticator());
		
	}
	
	
	@Test
	public void getUserForDN() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		// Only the first four listed users are looked up again. Each CN is checked against the
		// whole name list, so the test does not depend on the order getUserList returns.
		SpiritUser[] users = manager.getUserList();
		String[] one_of = {"Inactive User", "Active User", "Active TransactionBroker-Policy User",
				"Active NotExisting-Policy User", "Organisational User1", "Organisational User2"};
		// Round trip: the DN taken from the list must resolve back to an entry whose first CN is
		// one of the known names.
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(one_of, manager.getUserForDN(users[0].getDN()).getCN()[0]));
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(one_of, manager.getUserForDN(users[1].getDN()).getCN()[0]));
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(one_of, manager.getUserForDN(users[2].getDN()).getCN()[0]));
		Assert.assertTrue(assertObjectAtLeastOneOfEquals(one_of, manager.getUserForDN(users[3].getDN()).getCN()[0]));
	}
	
	
	@Test
	public void getUserForUID() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		//plain
		SpiritUser user = manager.getUserForUID("user1");
		Assert.assertEquals(user.getCN()[0], "Inactive User");
		// user1 was created without setActiveUser(true), so it reads back inactive.
		Assert.assertFalse(user.isActiveUser());
		
		//md5
		user = manager.getUserForUID("user2");
		Assert.assertEquals(user.getCN()[0], "Active User");
		Assert.assertTrue(user.isActiveUser());
		Assert.assertEquals(0, user.getOrganisationalRoles().length);
		// For an organisation the user has no roles in, the method answers null rather than an
		// empty array.
		Assert.assertNull(user.getPolicyModuleRolesForOrganisation("NotExisting"));
		
		//sha
		user = manager.getUserForUID("user3");
		Assert.assertNotNull(user);
		Assert.assertEquals(user.getCN()[0], "Active TransactionBroker-Policy User");
		Assert.assertTrue(user.isActiveUser());
		// user3 was given exactly one OrganisationalRoles entry, for organisation junit with
		// module TransactionBroker and role NoPermissions, and the following lines read it back
		// field by field.
		Assert.assertEquals(1, user.getOrganisationalRoles().length);
		System.out.println(user);
		Assert.assertEquals(user.getOrganisationalRoles()[0].getOrganisationName(), "junit");
		Assert.assertNotNull(user.getPolicyModuleRolesForOrganisation("junit"));
		Assert.assertEquals(user.getPolicyModuleRolesForOrganisation("junit")[0].getModule(), "TransactionBroker");
		Assert.assertEquals(user.getPolicyModuleRolesForOrganisation("junit")[0].getRoles()[0], "NoPermissions");
	}
	
	
	@Test (expected = WrongUserException.class)
	public void getUserForDNNotExisting() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		// A DN with no entry in the directory must surface as WrongUserException, not as a null
		// result.
		manager.getUserForDN("cn=NotExisting,dc=junit,dc=net");
	}
	
	
	@Test (expected = WrongUserException.class)
	public void getUserForUIDNotExisting() throws WrongPasswordException, WrongUserException, NamingException, IOException
	{
		// The same rule applies to lookup by UID: an unknown UID throws WrongUserException.
		manager.getUserForUID("NotExisting");
	}
}
