package com.lanbelor.ldap.objectclass.core;

import java.io.Serializable;

/**
 * An organizationalUnit entry, held as the unit a user is logged in.
 */
public class OrganizationalUnit implements Serializable
{
	private static final long serialVersionUID = 3705443627734790254L;
}
