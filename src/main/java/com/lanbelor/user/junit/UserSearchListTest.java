/*
 * Runs UserManager search, list and look-up calls against a test directory reached through
 * LdapTestConnection. setUpBeforeClass adds a user whose values hold the filter characters *, (
 * and ). It also adds a decoy whose values put X in their place, so an unescaped wildcard or group
 * would match both. The tests share these static fields and rely on entries already in the
 * directory, such as testuser and the PWP root. tearDownAfterClass removes both added users.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.connection.config.FileLdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.manager.UserManager;

import java.util.Arrays;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Search, lists and look-up against the directory. A user whose values hold *, ( and ) stands
 * beside a decoy that a wildcard would match too; both are removed afterwards.
 */
public class UserSearchListTest extends LdapTestConnection
{
	/**
	 * Set once in setUpBeforeClass and read by every test; the tests never change these entries.
	 */
	private static UserManager manager = null;
	private static SpiritUser user = null;
	private static SpiritUser decoy = null;


	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		manager = new UserManager(getSimpleLdapTestConnection());
		// The users returned by addUser carry the DNs that the tests compare search results
		// against.
		user = manager.addUser(person("Search (Person)*", "Sea*rch", "Gi(ven)", "uid*1", "I*", "Org*", "E(1)", "m*@example.org"), false, false, false);
		decoy = manager.addUser(person("Search XPersonXX", "SeaXrch", "GiXvenX", "uidX1", "IX", "OrgX", "EX1X", "mX@example.org"), false, false, false);
	}


	@AfterClass
	public static void tearDownAfterClass() throws Exception
	{
		manager.removeUser(user);
		manager.removeUser(decoy);
	}


	/**
	 * Builds an inetOrgPerson user from attributes whose ids ignore case (BasicAttributes(true)),
	 * with a fixed password and no DN of its own.
	 */
	private static SpiritUser person(String cn, String sn, String given_name, String uid, String initials, String o, String employee_number, String mail)
	{
		BasicAttributes attributes = new BasicAttributes(true);
		attributes.put("objectClass", "inetOrgPerson");
		String[][] values = { { "cn", cn }, { "sn", sn }, { "givenName", given_name }, { "uid", uid }, { "initials", initials },
				{ "o", o }, { "employeeNumber", employee_number }, { "mail", mail }, { "userPassword", "secret-1" } };
		for (String[] value : values)
			attributes.put(value[0], value[1]);
		return( new SpiritUser(null, attributes));
	}


	/**
	 * Exactly one hit, and it must be the user itself; a second hit would be the decoy matched
	 * through a special character.
	 */
	private static void assertOnlyUser(SpiritUser[] found)
	{
		Assert.assertNotNull(found);
		Assert.assertEquals(1, found.length);
		Assert.assertEquals(user.getDN(), found[0].getDN());
	}


	private static List<String> dns(SpiritUser[] users)
	{
		// Compares by DN because each search returns new objects.
		return( Arrays.stream(users).map(SpiritUser::getDN).toList());
	}


	@Test
	public void searchMatchesOnlyTheValueItself() throws Exception
	{
		assertOnlyUser(manager.searchForName("Sea*rch"));
		assertOnlyUser(manager.searchForName("Gi(ven)"));
		// Both values are given in one call, and the single hit shows they are combined without
		// losing their escaping.
		assertOnlyUser(manager.searchForName("Sea*rch", "Gi(ven)"));
		assertOnlyUser(manager.searchForLoginName("uid*1"));
		assertOnlyUser(manager.searchForCN("Search (Person)*"));
		assertOnlyUser(manager.searchForInitials("I*"));
		assertOnlyUser(manager.searchForOrganisation("Org*"));
		assertOnlyUser(manager.searchForEmployeeNumber("E(1)"));
		assertOnlyUser(manager.searchForMail("m*@example.org"));
		// searchUser takes a raw filter that the caller escapes: \2a is the LDAP filter escape for
		// *, so this matches uid "uid*1" literally.
		assertOnlyUser(manager.searchUser("(uid=uid\\2a1)"));
	}


	@Test
	public void searchWithoutMatch() throws Exception
	{
		// No match gives an empty array here but null from searchForLoginName, so callers must
		// handle both forms.
		Assert.assertEquals(0, manager.searchForName("Nobody").length);
		Assert.assertNull(manager.searchForLoginName("nobody"));
	}


	@Test
	public void listsFromEachStart() throws Exception
	{
		// An entry already in the directory that the default list leaves out, while each of the
		// two flags brings it in.
		String testuser = "cn=Test User,ou=people,o=spirit,dc=junit,dc=net";
		List<String> pwp = dns(manager.getUserList());
		Assert.assertTrue(pwp.containsAll(List.of(user.getDN(), decoy.getDN())));
		Assert.assertFalse(pwp.contains(testuser));
		// getUserList() is expected to return as many users as getUserList(false, false).
		Assert.assertEquals(pwp.size(), manager.getUserList(false, false).length);
		Assert.assertTrue(dns(manager.getUserList(true, false)).containsAll(List.of(user.getDN(), testuser)));
		Assert.assertTrue(dns(manager.getUserList(false, true)).containsAll(List.of(user.getDN(), testuser)));

		// The attribute list limits what is read: cn is filled, while uid, which is not asked for,
		// stays null.
		SpiritUser[] names = manager.getUserList(false, false, new String[] { "cn", "o" });
		Assert.assertNotNull(names[0].getCN());
		Assert.assertNull(names[0].getUid());

		// The organisation value is matched literally, so "Org*" finds only the user and not the
		// decoy's "OrgX".
		SpiritUser[] organisation = manager.getUserListForOrganisation("Org*");
		Assert.assertEquals(1, organisation.length);
		Assert.assertEquals(user.getDN(), organisation[0].getDN());
	}


	@Test
	public void lookupWithOrganisationRolesAndFlags() throws Exception
	{
		// Relies on testuser in the directory, with organisation o=spirit, one SpiritEHR role and
		// both flags set.
		SpiritUser testuser = manager.getUserForUID("testuser");
		Assert.assertEquals("o=spirit,dc=junit,dc=net", testuser.getOrganisation().getDN());
		Assert.assertEquals("spirit", testuser.getOrganisation().getO()[0]);
		PolicyModuleRoles[] roles = testuser.getPolicyModuleRolesForOrganisation("spirit");
		Assert.assertEquals(1, roles.length);
		Assert.assertEquals("SpiritEHR", roles[0].getModule());
		Assert.assertArrayEquals(new String[] { "Administrator" }, roles[0].getRoles());
		Assert.assertTrue(testuser.isActiveUser());
		Assert.assertTrue(testuser.isLegalAuthenticator());
	}


	@Test
	public void userExisting() throws Exception
	{
		Assert.assertTrue(manager.isUserExisting(user));
		Assert.assertTrue(manager.isUserExisting(user, true));
		Assert.assertFalse(manager.isUserExisting(new SpiritUser("Nobody Here", new String[] { "Here" }, "nobody", "pwd", "plain")));
	}


	@Test
	public void pwpRootsAndSchema() throws Exception
	{
		// getPWPRoots works on a context that the caller opens and must close, hence the finally.
		LdapContext ctx = getSimpleLdapTestConnection().openContext();
		try {
			Assert.assertArrayEquals(new String[] { "cn=IHE-ITI-PWP,dc=junit,dc=net" }, manager.getPWPRoots(ctx));
		} finally {
			ctx.close();
		}
		Assert.assertTrue(manager.isSpiritSchemaAvailable());
		// A configuration with port 1, where no directory listens. The schema check must throw
		// CommunicationException rather than report the schema as missing.
		FileLdapConfiguration closed = new FileLdapConfiguration() {
			@Override
			public int getPort() {
				return( 1);
			}
		};
		try {
			new UserManager(new LdapConnection(closed)).isSpiritSchemaAvailable();
			Assert.fail("the schema was known without a directory");
		} catch (CommunicationException e) {
			// the lookup's error reaches the caller
		}
	}
}
