package com.lanbelor.ldap.objectclass.core;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * An organization entry: its DN and its names (o).
 */
public class Organization implements Serializable
{
	private static final long serialVersionUID = -7316059466924183617L;
	private String dn = null;
	private String[] o = null;


	/**
	 * @param dn the DN of the entry
	 * @param entry the attributes of the entry
	 * @throws NamingException if the names cannot be read
	 */
	public Organization(String dn, Attributes entry) throws NamingException
	{
		this.dn = dn;
		Attribute o = entry.get("o");
		this.o = new String[o == null ? 0 : o.size()];
		for( int i=0; i<this.o.length; i++)
			this.o[i] = (String) o.get(i);
	}


	/**
	 * @return the DN of the organisation
	 */
	public String getDN()
	{
		return( this.dn);
	}


	/**
	 * @return the names (o) of the organisation
	 */
	public String[] getO()
	{
		return( this.o);
	}


	@Override
	public String toString()
	{
		return( "DN: " + this.dn + "\no: " + String.join(", ", this.o) + "\n");
	}
}
