/*
 * Checks the SpiritUser and role data objects without a directory. It covers Base64 encoded SAML
 * assertions parsed into DOM elements, and the merge, letter-case and removal rules of module
 * roles, organisational roles and per-module user roles. Each test builds its own objects, so the
 * tests need no order.
 */
package com.lanbelor.user.junit;

import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Assert;
import org.junit.Test;

/**
 * The assertions of a user and the rules of its roles.
 */
public class UserDataObjectTest
{
	/**
	 * A minimal assertion with its namespace, so that after parsing both the local name
	 * "Assertion" and the attribute ID "a1" can be checked.
	 */
	private static final String ASSERTION = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"a1\"/>";


	@Test
	public void assertionsDecodeFromBase64() throws Exception
	{
		SpiritUser user = new SpiritUser();
		// A new user holds no identity assertion, so the element getter must give null rather than
		// fail.
		Assert.assertNull(user.getIdentityAssertionAsElement());
		// The setters take Base64 text of the UTF-8 bytes, not the XML itself.
		String encoded = Base64.getEncoder().encodeToString(ASSERTION.getBytes(StandardCharsets.UTF_8));
		user.setIdentityAssertion(encoded);
		user.setTreatmentRelationshipAssertion(encoded);
		Assert.assertEquals("Assertion", user.getIdentityAssertionAsElement().getLocalName());
		Assert.assertEquals("a1", user.getTreatmentRelationshipAssertionAsElement().getAttribute("ID"));
		// An empty string is expected to clear the assertion, so the element getter gives null
		// again.
		user.setTreatmentRelationshipAssertion("");
		Assert.assertNull(user.getTreatmentRelationshipAssertionAsElement());
	}


	@Test
	public void moduleRolesRules()
	{
		PolicyModuleRoles module = new PolicyModuleRoles("Portal", "Reader");
		// setRoles is expected to add to the constructor's "Reader" rather than replace it, giving
		// Reader then Writer.
		module.setRoles(new String[] { "Writer" });
		Assert.assertArrayEquals(new String[] { "Reader", "Writer" }, module.getRoles());

		OrganisationalRoles organisation = new OrganisationalRoles("Org", "o=Org", module);
		// "Archive" and "ARCHIVE" stay separate entries and are added to the existing "Portal", so
		// the count is 1 + 2 = 3.
		organisation.setModuleRoles(new PolicyModuleRoles[] { new PolicyModuleRoles("Archive", "Admin"), new PolicyModuleRoles("ARCHIVE", "Reader") });
		Assert.assertEquals(3, organisation.getModuleRoles().length);
		// Lookup by module ignores case: "PORTAL" finds the roles of "Portal".
		Assert.assertArrayEquals(new String[] { "Reader", "Writer" }, organisation.getAuthorizationRolesForModule("PORTAL"));
		Assert.assertEquals(0, organisation.getAuthorizationRolesForModule("Unknown").length);
		// Removal ignores case too, so "archive" drops both archive entries, leaving 3 - 2 = 1.
		organisation.removeModuleRole("archive");
		Assert.assertEquals(1, organisation.getModuleRoles().length);
	}


	@Test
	public void userRolesRules()
	{
		SpiritUser user = new SpiritUser();
		user.addOrganisationalRole(new OrganisationalRoles("Org", "o=Org", new PolicyModuleRoles("Portal", "Reader")));
		Assert.assertEquals("Portal", user.getPolicyModuleRolesForOrganisation("Org")[0].getModule());
		// Lookup by organisation name is case-sensitive, so "org" finds nothing and gives null,
		// not an empty array.
		Assert.assertNull(user.getPolicyModuleRolesForOrganisation("org"));
		user.removeOrganisationalRole("Org");
		Assert.assertEquals(0, user.getOrganisationalRoles().length);

		user.setRoleForModule("Portal", "Reader");
		// The module key ignores case, so this call replaces the "Portal" entry: one entry
		// remains, holding "Writer".
		user.setRoleForModule("PORTAL", "Writer");
		Assert.assertEquals("Writer", user.getRoleForModule("portal"));
		Assert.assertEquals(1, user.getRoles().size());
		user.removeRoleForModule("PORTAL");
		Assert.assertNull(user.getRoleForModule("portal"));
	}
}
