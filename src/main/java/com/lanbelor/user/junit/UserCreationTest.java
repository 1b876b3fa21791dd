/*
 * Populates the LDAP test directory through UserManager.addUser and checks its failure cases.
 * Setup builds one shared manager, removes the password policy root and requests the
 * TransactionBroker NoPermissions template before any test runs. Each SpiritUser's third and
 * fourth constructor arguments are the UID and the password, and the fifth names the hash scheme.
 * Roles are attached as PolicyModuleRoles wrapped in OrganisationalRoles. The entries written here
 * are what UserAccessTest, UserModificationTest and UserRemoveTest later read, change and delete.
 */
package com.lanbelor.user.junit;

import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.junit.base.LdapTestConnection;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.DuplicateUserUIDException;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.manager.UserManager;

import java.io.IOException;

import javax.naming.NamingException;

import org.junit.BeforeClass;
import org.junit.Test;

public class UserCreationTest extends LdapTestConnection
{
	//	 PRIVATE CLASS MEMBERS
	private static UserManager manager = null;
	
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception
	{
		LdapConnection connection = getSimpleLdapTestConnection();
		manager = new UserManager(connection);
		
		//remove the password policy root
		manager.removePWPRoot();
		
		//fetch the policy template of the existing module
		PolicyManager pm = new PolicyManager(connection);
		// The returned template is not kept. If this call throws, every test in the class fails,
		// since an exception in a @BeforeClass method stops the whole class.
		pm.getPolicyTemplateFor("TransactionBroker", "NoPermissions");
	}
	
	
	//	 ACCESS CLASS MEMBERS
	@Test
	public void addUser()
		throws DuplicateUserUIDException, NamingException, IOException, ConcurrentModificationException, ConfigurationException, TemplateException, 
				TemplateAvailabilityException, PasswordPolicyException
	{
		//1st User, plain, no access
		SpiritUser user = new SpiritUser("Inactive User", new String[]{"User"}, "user1", "user1", "plain");
		user.setGivenName(new String[]{"user1"});
		// The first flag is false here. addUserDuplicate passes true for the same UID and expects
		// DuplicateUserUIDException instead.
		manager.addUser(user, false, false, false);
		
		//2nd User, md5, active
		user = new SpiritUser("Active User", new String[]{"User"}, "user2", "user2", "md5");
		user.setO(new String[]{"org"});
		user.setGivenName(new String[]{"user2"});
		user.setActiveUser(true);
		
		//add users policy module permissions
		PolicyModuleRoles pmr = new PolicyModuleRoles("TransactionBroker", "NoPermissions");
		OrganisationalRoles or = new OrganisationalRoles("junit", "dc=junit,dc=net", pmr);
		// The same OrganisationalRoles object is attached to user3 below, so both users carry an
		// identical junit organisation role.
		user.addOrganisationalRole(or);
		manager.addUser(user, false, false, false);
		
		//3rd User, sha, active policy module TransactionBroker
		user = new SpiritUser("Active TransactionBroker-Policy User", new String[]{"User"}, "user3", "user3", "sha");
		user.setO(new String[]{"junit"});
		user.setGivenName(new String[]{"user3"});
		user.setActiveUser(true);
		user.addOrganisationalRole(or);
		manager.addUser(user, false, false, false);
	}
	
	
	@Test
	public void addOrganisationalUser()
		throws DuplicateUserUIDException, NamingException, IOException, ConcurrentModificationException, ConfigurationException, TemplateException, 
				TemplateAvailabilityException, PasswordPolicyException
	{
		//1st User, plain, inactive legal authenticator
		SpiritUser user = new SpiritUser("Organisational User1", new String[]{"OrgUser"}, "org_user1", "org_user1", "plain");
		user.setGivenName(new String[]{"org_user1"});
		// This user is a legal authenticator but is never set active, the combination
		// UserAccessTest expects for Org2's only member.
		user.setLegalAuthenticator(true);
		// Two O values make this user a member of both Org1 and Org2, which UserAccessTest counts
		// per organisation.
		user.setO(new String[]{"Org1", "Org2"});
		manager.addUser(user, false, false, false);
		
		//2nd User, md5, active
		user = new SpiritUser("Organisational User2", new String[]{"OrgUser"}, "org_user2", "org_user2", "md5");
		user.setGivenName(new String[]{"org_user2"});
		user.setActiveUser(true);
		// Sharing Org1 with org_user1 is what gives Org1 two members, while Org3 gets this user
		// alone.
		user.setO(new String[]{"Org1", "Org3"});
		manager.addUser(user, false, false, false);
	}
	
	
	@Test (expected = DuplicateUserUIDException.class)
	public void addUserDuplicate()
		throws DuplicateUserUIDException, NamingException, IOException, ConcurrentModificationException, ConfigurationException, TemplateException, 
				TemplateAvailabilityException, PasswordPolicyException
	{
		SpiritUser user = new SpiritUser("Inactive User", new String[]{"User"}, "user1", "user1", "plain");
		user.setGivenName(new String[]{"user1"});
		// This user has the same UID, user1, as the first user in addUser. With the first flag
		// true, the add must be rejected with DuplicateUserUIDException.
		manager.addUser(user, true, false, false);
	}
	
	
	@Test (expected = NamingException.class)
	public void addUserNotExistingPWP()
		throws DuplicateUserUIDException, NamingException, IOException, ConcurrentModificationException, ConfigurationException, TemplateException, 
				TemplateAvailabilityException, PasswordPolicyException
	{
		SpiritUser user = new SpiritUser("Active NotExisting-Policy User", new String[]{"User"}, "user4", "user4", "sha");
		user.setGivenName(new String[]{"user4"});
		user.setActiveUser(true);
		
		//add users policy module permissions
		PolicyModuleRoles pmr = new PolicyModuleRoles("NotExisting", "NoPermissions");
		// The role names module NotExisting together with an organisation DN under
		// dc=junit,dc=net.
		OrganisationalRoles or = new OrganisationalRoles("JUnit Organisation", "o=JUnit Organisation,dc=junit,dc=net", pmr);
		user.addOrganisationalRole(or);
		// The test passes only if this add ends in a NamingException.
		manager.addUser(user, false, false, false);
	}
	
	
	@Test (expected = ConcurrentModificationException.class)
	public void addUserConcurrentModificationException()
			throws DuplicateUserUIDException, NamingException, IOException, ConcurrentModificationException, WrongUserException, InterruptedException, ConfigurationException, TemplateException, 
					TemplateAvailabilityException, PasswordPolicyException
	{
		//get
		SpiritUser user1 = manager.getUserForUID("user1");
		
		//change but dont save
		user1.addDescription("description");
		// The pauses keep the first read, the first save and the second save in different seconds.
		Thread.sleep(1000);
		
		//edit
		SpiritUser user2 = manager.getUserForUID("user1");
		user2.addDescription(null);
		// user1 is saved first and changes the entry, so user2, which was read before that save,
		// is stale when it is written.
		manager.addUser(user1, true, false, false);
		Thread.sleep(1000);
		// Saving the stale copy is expected to throw ConcurrentModificationException, even though
		// its only local change is addDescription(null).
		manager.addUser(user2, true, false, false);
	}
}
