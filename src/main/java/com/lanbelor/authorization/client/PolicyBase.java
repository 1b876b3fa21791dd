package com.lanbelor.authorization.client;

import com.lanbelor.ldap.connection.config.FileLdapConfiguration;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Directory access shared by the managers: searches, changes and the well-known nodes (the PWP
 * root, the legal authenticators and the role nodes of the modules).
 */
public class PolicyBase implements Serializable {

	private static final long serialVersionUID = 4203620937151452215L;

	/** What a search returns unless the caller names the attributes. */
	private static final String[] ENTRY_ATTRIBUTES = { "*", "entryCSN", "modifiersName", "modifyTimestamp",
			"pwdChangedTime", "pwdAccountLockedTime", "pwdReset" };

	/** What a change returns, for setModification. */
	private static final String[] MODIFICATION_ATTRIBUTES = { "entryCSN", "modifiersName", "modifyTimestamp" };

	private static final Pattern NAMES = Pattern.compile("NAME\\s+(\\([^)]*\\)|'[^']*')");

	private LdapConnection connection = null;

	/**
	 * Connects with the default settings file.
	 */
	public PolicyBase() {
		this(new LdapConnection(new FileLdapConfiguration()));
	}

	/**
	 * @param connection the directory connection
	 */
	public PolicyBase(LdapConnection connection) {
		this.connection = connection;
	}

	/**
	 * @return the directory connection
	 */
	public LdapConnection getLdapConnection() {
		return( this.connection);
	}

	/**
	 * @return a new context, to be closed by the caller
	 * @throws NamingException if the directory cannot be reached
	 * @throws IOException not thrown by this connection; declared for its callers
	 */
	public LdapContext openConnection() throws NamingException, IOException {
		return( this.connection.openContext());
	}

	/**
	 * @return the DN below which this application keeps its data
	 */
	public String getBaseDN() {
		return( this.connection.getLdapConfiguration().getBaseDN());
	}

	/**
	 * @return the top of the directory tree
	 */
	public String getRootDN() {
		return( this.connection.getLdapConfiguration().getRootDN());
	}

	/**
	 * @return the naming contexts of the directory
	 */
	public String[] getBaseDNs(LdapContext ctx) throws NamingException {
		Attribute contexts = ctx.getAttributes("", new String[] { "namingContexts" }).get("namingContexts");
		String[] dns = new String[contexts == null ? 0 : contexts.size()];
		for (int i = 0; i < dns.length; i++)
			dns[i] = (String) contexts.get(i);
		return( dns);
	}

	/**
	 * @return the DN of the PWP root, which is created where missing
	 */
	public String getPWPRootDN(LdapContext ctx) throws NamingException {
		return( getPWPRootDN(ctx, false));
	}

	/**
	 * Users, whether added alone or with their groups and policies, stand below the one PWP root.
	 *
	 * @param only_user true where the user is added without its groups and policies
	 * @return the DN of the PWP root (cn=IHE-ITI-PWP), which is created where missing
	 */
	public String getPWPRootDN(LdapContext ctx, boolean only_user) throws NamingException {
		String dn = "cn=IHE-ITI-PWP," + getBaseDN();
		if (getLdapEntry(ctx, dn) == null)
			addLdapEntry(ctx, dn, entry("organizationalRole", "IHE-ITI-PWP"));
		return( dn);
	}

	/**
	 * Removes the PWP root with all users below it.
	 *
	 * @return false if there was none
	 */
	public boolean removePWPRoot() throws NamingException, IOException {
		LdapContext ctx = openConnection();
		try {
			return( removeLdapEntryAndSubtree(ctx, "cn=IHE-ITI-PWP," + getBaseDN()));
		} finally {
			ctx.close();
		}
	}

	/**
	 * @return the DN of the legal authenticators group, created with the cn=mustAttribute member
	 *         where missing
	 */
	public String getLegalAuthenticatorsRootDN(LdapContext ctx) throws NamingException {
		String dn = "cn=legal authenticators," + getBaseDN();
		if (getLdapEntry(ctx, dn) == null) {
			BasicAttributes attributes = entry("groupOfNames", "legal authenticators");
			attributes.put(new BasicAttribute("member", "cn=mustAttribute"));
			addLdapEntry(ctx, dn, attributes);
		}
		return( dn);
	}

	/**
	 * @return the DN of the role node cn=role,cn=module,organisation
	 * @throws NameNotFoundException if the organisation has no such module or role
	 */
	public String getAuthorizationRoleDN(LdapContext ctx, String organisation_dn, String module, String role)
			throws NamingException {
		String dn = "cn=" + Rdn.escapeValue(role) + ",cn=" + Rdn.escapeValue(module) + "," + organisation_dn;
		if (getLdapEntry(ctx, dn) == null)
			throw new NameNotFoundException("No role " + role + " of module " + module + " in " + organisation_dn);
		return( dn);
	}

	/**
	 * @return the DN below which the organisations stand
	 */
	public String getOrganizationRoot() {
		return( getBaseDN());
	}

	/**
	 * @return the value of the first o or dc component of the DN, or null
	 */
	public String getOrganisationNameFromRDN(String rdn) {
		LdapName name = name(rdn);
		int i = organisationIndex(name);
		return( i < 0 ? null : name.getRdn(i).getValue().toString());
	}

	/**
	 * @return the DN from its first o or dc component on, or null
	 */
	public String getOrganisationDNFromRDN(String rdn) {
		LdapName name = name(rdn);
		int i = organisationIndex(name);
		return( i < 0 ? null : name.getPrefix(i + 1).toString());
	}

	private static int organisationIndex(LdapName name) {
		for (int i = name.size() - 1; i >= 0; i--) {
			String type = name.getRdn(i).getType();
			if (type.equalsIgnoreCase("o") || type.equalsIgnoreCase("dc"))
				return( i);
		}
		return( -1);
	}

	/**
	 * @return the value of a node, for example TransactionBroker of cn=TransactionBroker
	 */
	public String getNameFromNode(String node) {
		return( name(node).getRdn(0).getValue().toString());
	}

	/**
	 * @return the first component of the DN
	 */
	public String getNodeFromRDN(String rdn) {
		LdapName name = name(rdn);
		return( name.getRdn(name.size() - 1).toString());
	}

	/**
	 * @return the DN of the parent
	 */
	public String getParentFromRDN(String rdn) {
		LdapName name = name(rdn);
		return( name.getPrefix(name.size() - 1).toString());
	}

	private static LdapName name(String dn) {
		try {
			return( new LdapName(dn));
		} catch (InvalidNameException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * @return true if the directory's schema holds the object class
	 */
	public boolean fetchObjectClass(LdapContext ctx, String name) throws NamingException {
		String subschema = (String) ctx.getAttributes("", new String[] { "subschemaSubentry" })
				.get("subschemaSubentry").get();
		Attribute classes = ctx.getAttributes(name(subschema), new String[] { "objectClasses" }).get("objectClasses");
		for (int i = 0; i < classes.size(); i++) {
			Matcher names = NAMES.matcher((String) classes.get(i));
			if (names.find() && names.group(1).toLowerCase().contains("'" + name.toLowerCase() + "'"))
				return( true);
		}
		return( false);
	}

	/**
	 * Searches the subtree below the root DN.
	 */
	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String filter) throws NamingException {
		return( getLdapEntries(ctx, getRootDN(), filter));
	}

	/**
	 * Searches the subtree below a base, with the password policy and change attributes.
	 */
	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String base, String filter)
			throws NamingException {
		return( getLdapEntries(ctx, base, filter, null));
	}

	/**
	 * Searches the subtree below a base.
	 *
	 * @param returnAttributes the attributes to return, or null for all and the password policy
	 *        and change attributes
	 * @return the entries by their full DN
	 */
	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String base, String filter,
			String[] returnAttributes) throws NamingException {
		return( search(ctx, base, filter, SearchControls.SUBTREE_SCOPE,
				returnAttributes == null ? ENTRY_ATTRIBUTES : returnAttributes));
	}

	/**
	 * @return the attributes of the entry, or null if there is none
	 */
	public Attributes getLdapEntry(LdapContext ctx, String dn) throws NamingException {
		return( getLdapEntry(ctx, dn, ENTRY_ATTRIBUTES));
	}

	private Attributes getLdapEntry(LdapContext ctx, String dn, String[] attributes) throws NamingException {
		try {
			return( ctx.getAttributes(name(dn), attributes));
		} catch (NameNotFoundException e) {
			return( null);
		}
	}

	/**
	 * @return the entryCSN, modifiersName and modifyTimestamp of the new entry
	 */
	public Attributes addLdapEntry(LdapContext ctx, String dn, Attributes attributes) throws NamingException {
		ctx.createSubcontext(name(dn), attributes).close();
		return( getLdapEntry(ctx, dn, MODIFICATION_ATTRIBUTES));
	}

	/**
	 * @return the entryCSN, modifiersName and modifyTimestamp after the change
	 */
	public Attributes modifyLdapEntry(LdapContext ctx, String dn, ModificationItem[] modifications)
			throws NamingException {
		ctx.modifyAttributes(name(dn), modifications);
		return( getLdapEntry(ctx, dn, MODIFICATION_ATTRIBUTES));
	}

	/**
	 * @return false if there is no such entry
	 */
	public boolean removeLdapEntryAndSubtree(LdapContext ctx, String dn) throws NamingException {
		if (getLdapEntry(ctx, dn, new String[] { "1.1" }) == null)
			return( false);
		for (String child : children(ctx, dn, new String[] { "1.1" }).keySet())
			removeLdapEntryAndSubtree(ctx, child);
		ctx.destroySubcontext(name(dn));
		return( true);
	}

	/**
	 * @return true if an entry below the base matches the filter
	 */
	public boolean isAttributeEntryExisting(LdapContext ctx, String base, String filter) throws NamingException {
		return( !getLdapEntries(ctx, base, filter, new String[] { "1.1" }).isEmpty());
	}

	/**
	 * Copies the entries below one DN to below another.
	 *
	 * @param subtree true to copy the whole subtree, false for the children alone
	 */
	public void copyEntries(LdapContext ctx, String oldDN, String newDN, boolean subtree) throws NamingException {
		Hashtable<String, Attributes> children = children(ctx, oldDN, new String[] { "*" });
		for (String child : children.keySet()) {
			String copy = getNodeFromRDN(child) + "," + newDN;
			ctx.createSubcontext(name(copy), children.get(child)).close();
			if (subtree)
				copyEntries(ctx, child, copy, true);
		}
	}

	private Hashtable<String, Attributes> children(LdapContext ctx, String dn, String[] attributes)
			throws NamingException {
		return( search(ctx, dn, "(objectClass=*)", SearchControls.ONELEVEL_SCOPE, attributes));
	}

	private Hashtable<String, Attributes> search(LdapContext ctx, String base, String filter, int scope,
			String[] attributes) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		controls.setReturningAttributes(attributes);
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		NamingEnumeration<SearchResult> results = ctx.search(name(base), filter, controls);
		while (results.hasMore()) {
			SearchResult result = results.next();
			entries.put(result.getNameInNamespace(), result.getAttributes());
		}
		return( entries);
	}

	private static BasicAttributes entry(String object_class, String cn) {
		BasicAttributes attributes = new BasicAttributes(true);
		BasicAttribute classes = new BasicAttribute("objectClass", "top");
		classes.add(object_class);
		attributes.put(classes);
		attributes.put(new BasicAttribute("cn", cn));
		return( attributes);
	}
}
