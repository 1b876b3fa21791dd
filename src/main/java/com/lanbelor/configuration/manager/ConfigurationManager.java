package com.lanbelor.configuration.manager;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads configurations from the directory. A configuration is the node cn=name below the base DN;
 * its sections are the nodes below it, and each value is a node of its key whose description
 * holds the value.
 */
public class ConfigurationManager extends PolicyBase {

	private static final long serialVersionUID = 7410552113069526478L;

	/**
	 * @param connection the directory connection
	 */
	public ConfigurationManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @param name the name of the configuration
	 * @return all its values
	 * @throws ConfigurationException if the directory has no such configuration
	 */
	public Configuration getConfigurationFor(String name) throws ConfigurationException, NamingException, IOException {
		LdapContext ctx = openConnection();
		try {
			String root = "cn=" + Rdn.escapeValue(name) + "," + getBaseDN();
			if (getLdapEntry(ctx, root) == null)
				throw new ConfigurationException("No configuration " + name);
			int depth = new LdapName(root).size();
			Map<String, String> values = new HashMap<String, String>();
			Hashtable<String, Attributes> entries = getLdapEntries(ctx, root, "(description=*)",
					new String[] { "description" });
			for (String dn : entries.keySet()) {
				// the names below the root, from the section next to it to the key
				List<Rdn> rdns = new LdapName(dn).getRdns();
				rdns = rdns.subList(depth, rdns.size());
				String[] path = new String[rdns.size() - 1];
				for (int i = 0; i < path.length; i++)
					path[i] = rdns.get(i).getValue().toString();
				String key = rdns.get(path.length).getValue().toString();
				values.put(Configuration.key(path, key), (String) entries.get(dn).get("description").get());
			}
			return( new Configuration(name, values));
		} finally {
			ctx.close();
		}
	}
}
