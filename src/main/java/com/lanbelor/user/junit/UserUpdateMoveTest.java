/*
 * Exercises updates and moves of a stored user through UserManager.addUser against the test
 * directory. setUp adds the user "update" before each test and tearDown removes it again by uid,
 * so every test starts from the same entry. The holds helper reads one attribute straight from the
 * directory, showing group memberships that the reloaded user object alone does not.
 */
package com.lanbelor.user.junit;

import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserManager;

import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Updates and moves of a user through addUser; the user is removed after each test. Each save
 * rewrites the password, which the password policy keeps in its history by the second, so saves
 * stand a second apart.
 */
public class UserUpdateMoveTest extends LdapTestConnection
{
	/**
	 * The group whose roleOccupant values list the users given the TransactionBroker NoPermissions
	 * role.
	 */
	private static final String ROLE_DN = "cn=NoPermissions,cn=TransactionBroker,dc=junit,dc=net";
	/**
	 * The group whose member values list the legal authenticators.
	 */
	private static final String LEGAL_DN = "cn=legal authenticators,dc=junit,dc=net";
	private UserManager manager = null;


	@Before
	public void setUp() throws Exception
	{
		manager = new UserManager(getSimpleLdapTestConnection());
		SpiritUser user = new SpiritUser("Update User", new String[] { "Update" }, "update", "update-1", "md5");
		user.setGivenName(new String[] { "Up" });
		user.setO(new String[] { "junit" });
		manager.addUser(user, false, false, false);
	}


	@After
	public void tearDown() throws Exception
	{
		// Looked up by uid, not by DN, because moveAfterChangeOfCN changes the DN.
		manager.removeUser(manager.getUserForUID("update"));
	}


	/**
	 * Opens and closes its own context on each call, and gives false both when the attribute is
	 * missing and when it lacks the value.
	 */
	private static boolean holds(String dn, String id, String value) throws Exception
	{
		LdapContext ctx = getSimpleLdapTestConnection().openContext();
		try {
			Attribute attribute = ctx.getAttributes(new LdapName(dn), new String[] { id }).get(id);
			return( attribute != null && attribute.contains(value));
		} finally {
			ctx.close();
		}
	}


	/**
	 * A new object on each call, so no test shares role state that another changed.
	 */
	private static OrganisationalRoles junitRole()
	{
		return( new OrganisationalRoles("junit", "dc=junit,dc=net", new PolicyModuleRoles("TransactionBroker", "NoPermissions")));
	}


	@Test
	public void updateAttributesFlagsAndRoles() throws Exception
	{
		SpiritUser user = manager.getUserForUID("update");
		// A user just added through these flags is expected to be inactive.
		Assert.assertFalse(user.isActiveUser());
		user.setGivenName(new String[] { "Down" });
		user.setActiveUser(true);
		user.setLegalAuthenticator(true);
		user.addOrganisationalRole(junitRole());
		Thread.sleep(1000);
		manager.addUser(user, true, false, false);

		// Reloaded so that the assertions check what was stored, not the local object.
		user = manager.getUserForUID("update");
		Assert.assertEquals("Down", user.getGivenName()[0]);
		Assert.assertTrue(user.isActiveUser());
		// The active state is stored as the absence of pwdAccountLockedTime; deactivating sets it
		// again further down.
		Assert.assertNull(user.getPwdAccountLockedTime());
		Assert.assertTrue(user.isLegalAuthenticator());
		Assert.assertEquals("TransactionBroker", user.getPolicyModuleRolesForOrganisation("junit")[0].getModule());
		Assert.assertTrue(holds(ROLE_DN, "roleOccupant", user.getDN()));

		user.setActiveUser(false);
		user.setLegalAuthenticator(false);
		user.removeOrganisationalRole("junit");
		Thread.sleep(1000);
		manager.addUser(user, true, false, false);

		user = manager.getUserForUID("update");
		Assert.assertFalse(user.isActiveUser());
		Assert.assertNotNull(user.getPwdAccountLockedTime());
		Assert.assertFalse(user.isLegalAuthenticator());
		Assert.assertEquals(0, user.getOrganisationalRoles().length);
		// Removing the organisational role must also take the DN out of the group's roleOccupant.
		Assert.assertFalse(holds(ROLE_DN, "roleOccupant", user.getDN()));
	}


	@Test
	public void staleCopyWithoutConcurrencyCheck() throws Exception
	{
		SpiritUser first = manager.getUserForUID("update");
		// Two copies read from the same state; saving the first makes the second stale.
		SpiritUser second = manager.getUserForUID("update");
		first.addDescription("first");
		Thread.sleep(1000);
		manager.addUser(first, true, false, false);
		second.addDescription("second");
		Thread.sleep(1000);
		// The stale copy is saved last and is not rejected, so its descriptions replace the first
		// copy's and "first" is lost.
		manager.addUser(second, false, false, false);
		Assert.assertTrue(holds(second.getDN(), "description", "second"));
		Assert.assertFalse(holds(second.getDN(), "description", "first"));
	}


	@Test
	public void moveAfterChangeOfCN() throws Exception
	{
		SpiritUser user = manager.getUserForUID("update");
		user.setLegalAuthenticator(true);
		user.addOrganisationalRole(junitRole());
		Thread.sleep(1000);
		manager.addUser(user, false, false, false);
		String old_dn = user.getDN();

		user = manager.getUserForUID("update");
		user.setCN(new String[] { "Moved User" });
		// A changed CN moves the entry: the new DN is built from the new CN under ou=users of the
		// PWP root.
		manager.addUser(user, false, false, false, false);

		SpiritUser moved = manager.getUserForUID("update");
		Assert.assertEquals("cn=Moved User,ou=users,cn=IHE-ITI-PWP,dc=junit,dc=net", moved.getDN());
		Assert.assertTrue(moved.isLegalAuthenticator());
		Assert.assertFalse(moved.isActiveUser());
		Assert.assertEquals(1, moved.getPolicyModuleRolesForOrganisation("junit").length);
		// After the move, neither the role group nor the legal authenticator group may still hold
		// the old DN.
		Assert.assertFalse(holds(ROLE_DN, "roleOccupant", old_dn));
		Assert.assertFalse(holds(LEGAL_DN, "member", old_dn));
		try {
			// The old DN must be gone, so the look-up is expected to throw WrongUserException.
			manager.getUserForDN(old_dn);
			Assert.fail("the old entry is still there");
		} catch (WrongUserException e) {
			// moved away
		}
	}


	@Test
	public void rolesAndFlagsOfACNWithParentheses() throws Exception
	{
		// A CN with parentheses and an asterisk checks that the DN is handled literally when group
		// memberships are added and removed.
		SpiritUser user = new SpiritUser("Round (Bracket) User*", new String[] { "Round" }, "round", "round-1", "md5");
		user.setO(new String[] { "junit" });
		user.setLegalAuthenticator(true);
		user.addOrganisationalRole(junitRole());
		manager.addUser(user, false, false, false);
		try {
			user = manager.getUserForUID("round");
			Assert.assertTrue(user.isLegalAuthenticator());
			Assert.assertEquals(1, user.getOrganisationalRoles().length);
			Assert.assertTrue(holds(ROLE_DN, "roleOccupant", user.getDN()));
			user.setLegalAuthenticator(false);
			Thread.sleep(1000);
			manager.addUser(user, true, false, false);
			Assert.assertFalse(holds(LEGAL_DN, "member", user.getDN()));
		} finally {
			// Removed here because tearDown only removes "update".
			manager.removeUser(manager.getUserForUID("round"));
		}
	}
}
