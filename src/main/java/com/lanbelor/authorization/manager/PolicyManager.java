package com.lanbelor.authorization.manager;

import com.lanbelor.authorization.client.PolicyBase;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.IOException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

/**
 * Reads the policy templates: the role nodes of the modules of the organisation root.
 */
public class PolicyManager extends PolicyBase {

	private static final long serialVersionUID = -687931508813221840L;

	/**
	 * @param connection the directory connection
	 */
	public PolicyManager(LdapConnection connection) {
		super(connection);
	}

	/**
	 * @param module the module
	 * @param role the role in the module
	 * @return the template, the role node cn=role,cn=module of the organisation root
	 * @throws TemplateAvailabilityException if the module has no such role
	 */
	public Attributes getPolicyTemplateFor(String module, String role)
			throws TemplateAvailabilityException, NamingException, IOException {
		LdapContext ctx = openConnection();
		try {
			return( getLdapEntry(ctx, getAuthorizationRoleDN(ctx, getOrganizationRoot(), module, role)));
		} catch (NameNotFoundException e) {
			throw new TemplateAvailabilityException(e.getMessage());
		} finally {
			ctx.close();
		}
	}
}
