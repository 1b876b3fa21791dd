package com.lanbelor.organisation.manager;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.objectclass.core.Organization;

import java.io.IOException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

/**
 * Reads the organisations of the directory.
 */
public class OrganisationManager extends PolicyBase {

	private static final long serialVersionUID = -2311924473717914020L;

	/**
	 * @param connection the directory connection
	 */
	public OrganisationManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @param dn the DN of the organisation
	 * @return the organisation, or null if there is no entry at the DN
	 */
	public Organization getOrganisationForDN(String dn) throws NamingException, IOException {
		LdapContext ctx = openConnection();
		try {
			Attributes entry = getLdapEntry(ctx, dn);
			return( entry == null ? null : new Organization(dn, entry));
		} finally {
			ctx.close();
		}
	}

	/**
	 * @param root_dn where the search starts
	 * @param name the name (o) of the organisation
	 * @return the first organisation of that name
	 * @throws NameNotFoundException if there is none
	 */
	public Organization getOrganisationForName(LdapContext ctx, String root_dn, String name) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// the name is passed as a filter argument, which the search escapes
		NamingEnumeration<SearchResult> results = ctx.search(new LdapName(root_dn),
				"(&(objectClass=organization)(o={0}))", new Object[] { name }, controls);
		if (!results.hasMore())
			throw new NameNotFoundException("No organisation " + name + " below " + root_dn);
		SearchResult result = results.next();
		return( new Organization(result.getNameInNamespace(), result.getAttributes()));
	}
}
