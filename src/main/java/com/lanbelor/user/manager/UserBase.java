/*
 * Finds and prepares LDAP entries for user storage, using connection and search helpers inherited
 * from PolicyBase. getPWPRoots and getUsersRootDN work on a context the caller has already opened,
 * and getUsersRootDN creates the users branch when it is absent. isSpiritSchemaAvailable instead
 * opens its own context and caches the result of a schema probe in a nullable field.
 */
package com.lanbelor.user.manager;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.LdapContext;

public class UserBase extends PolicyBase {

	private static final long serialVersionUID = -5471907511498253194L;

	/**
	 * Null means the schema has not been probed yet; once the field is set, the directory is not
	 * asked again.
	 */
	private Boolean is_spirit_schema_available = null;
	
	public UserBase() {

	}
	
	public UserBase(LdapConnection connection) {
		super(connection);
	}
	
	/**
	 * The finally block closes the context even when the lookup throws, and the field then stays
	 * null, so a later call tries again.
	 */
	private void fetch() throws NamingException, IOException {

		LdapContext ctx = null;
		try {

			ctx = openConnection();
			is_spirit_schema_available = fetchObjectClass(ctx, "tianiUserDataRoot");

		} finally {

			if (ctx != null)
				ctx.close();

		}
	}

	/**
	 * Collects the DNs of cn=IHE-ITI-PWP entries found under every base DN. No hits give an empty
	 * array, and the order follows Hashtable key enumeration, which is unspecified.
	 */
	public String[] getPWPRoots(LdapContext ctx) throws NamingException {
		
		String[] base_dns = getBaseDNs(ctx);
		
		// get pwp roots
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < base_dns.length; i++) {
			Hashtable<String, Attributes> entries = getLdapEntries(ctx, base_dns[i], "(cn=IHE-ITI-PWP)");
			Enumeration<String> e = entries.keys();
			while (e.hasMoreElements()) {
				list.add(e.nextElement());
			}
		}
			
		return list.toArray(new String[0]);
	}

	/**
	 * A null or empty search result creates the branch, so a DN comes back unless a directory call
	 * fails; with several matches, the first key enumerated wins.
	 */
	protected String getUsersRootDN(LdapContext ctx, boolean only_user) throws NamingException {

		Hashtable<String, Attributes> entry = getLdapEntries(ctx, getPWPRootDN(
				ctx, only_user), "(ou=users)");

		if (entry == null || entry.size() == 0) {
			return createUsersRoot(ctx, getPWPRootDN(ctx, only_user));
		} else {
			return entry.keys().nextElement();
		}
	}

	private String createUsersRoot(LdapContext ctx, String parent_dn)
			throws NamingException {

		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("organizationalUnit");
		objectclass.add("top");

		BasicAttributes users_root = new BasicAttributes();
		users_root.put(objectclass);
		users_root.put(new BasicAttribute("ou", "users"));

		addLdapEntry(ctx, "ou=users," + parent_dn, users_root);

		// For parent "dc=example,dc=org" this returns "ou=users,dc=example,dc=org", the same name
		// the entry was added under.
		return "ou=users," + parent_dn;
	}
	
	/**
	 * Looked up once on first call and then served from the field.
	 *
	 * @throws NamingException if the directory cannot be asked
	 * @throws IOException if the connection settings cannot be read
	 */
	public boolean isSpiritSchemaAvailable() throws NamingException, IOException {
		if (is_spirit_schema_available == null) {
			fetch();
		}
		
		return is_spirit_schema_available.booleanValue();
	}
}
