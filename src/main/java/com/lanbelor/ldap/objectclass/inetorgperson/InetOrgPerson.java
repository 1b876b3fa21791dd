package com.lanbelor.ldap.objectclass.inetorgperson;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.ldap.Rdn;

/**
 * An inetOrgPerson entry: its DN and its attributes, the operational ones of the password policy
 * and of the last change included.
 */
public class InetOrgPerson implements Serializable
{
	private static final long serialVersionUID = 6135406313683185853L;
	private String dn = null;
	private BasicAttributes attributes = new BasicAttributes(true);
	private String password_encoding = null;


	/**
	 * Create an empty person.
	 */
	public InetOrgPerson()
	{
	}


	/**
	 * Create the person of a directory entry.
	 *
	 * @param dn the DN of the entry
	 * @param entry the attributes of the entry
	 */
	public InetOrgPerson(String dn, Attributes entry)
	{
		this.dn = dn;
		setAttributes(entry);
	}


	/**
	 * Create a new person; the password is encoded when the person is stored.
	 *
	 * @param cn common name
	 * @param sn surname
	 * @param uid the user identifier
	 * @param password the password
	 * @param encoding plain, md5, smd5, sha or ssha
	 */
	public InetOrgPerson(String cn, String[] sn, String uid, String password, String encoding)
	{
		set("objectClass", new String[] { "top", "person", "organizationalPerson", "inetOrgPerson" });
		setCN(new String[] { cn });
		set("sn", sn);
		setUid(new String[] { uid });
		setUserPassword(new String[] { password }, encoding);
	}


	/**
	 * Replace all attributes by those of an entry; binary passwords are read as UTF-8.
	 *
	 * @param entry the attributes, or null for none
	 */
	public void setAttributes(Attributes entry)
	{
		this.attributes = new BasicAttributes(true);
		this.password_encoding = null;
		if( entry == null)
			return;
		try {
			NamingEnumeration<? extends Attribute> e = entry.getAll();
			while( e.hasMore()) {
				Attribute attribute = e.next();
				BasicAttribute copy = new BasicAttribute(attribute.getID());
				for( int i=0; i<attribute.size(); i++) {
					Object value = attribute.get(i);
					copy.add( value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value);
				}
				this.attributes.put(copy);
			}
		} catch (NamingException e) {
			throw new IllegalArgumentException(e);
		}
		String[] passwords = getUserPassword();
		if( passwords != null && passwords.length > 0 && passwords[0] != null) {
			String password = passwords[0].toLowerCase();
			this.password_encoding = "plain";
			for( String encoding : new String[] { "md5", "smd5", "sha", "ssha" })
				if( password.startsWith("{" + encoding + "}"))
					this.password_encoding = encoding;
		}
	}


	/**
	 * @return a copy of the attributes of this person
	 */
	public BasicAttributes getLdapAttributes()
	{
		return( (BasicAttributes) this.attributes.clone());
	}


	/**
	 * Take over the values of a modification result (entryCSN, modifiersName, modifyTimestamp).
	 *
	 * @param modification the attributes the directory returned after a change
	 */
	public void setModification(Attributes modification)
	{
		if( modification == null)
			return;
		Enumeration<String> e = modification.getIDs();
		while( e.hasMoreElements()) {
			Attribute attribute = modification.get(e.nextElement());
			this.attributes.put((Attribute) attribute.clone());
		}
	}


	/**
	 * @return the DN, or null before it is known
	 */
	public String getDN()
	{
		return( this.dn);
	}


	/**
	 * Set the DN below a parent: cn=common name,parent.
	 *
	 * @param parent_dn the DN of the parent entry
	 */
	public void createDN(String parent_dn)
	{
		this.dn = "cn=" + Rdn.escapeValue(getCN()[0]) + "," + parent_dn;
	}


	/**
	 * @return the common names (cn), or null
	 */
	public String[] getCN()
	{
		return( get("cn"));
	}


	/**
	 * @param cn the common names, or null to remove them
	 */
	public void setCN(String[] cn)
	{
		set("cn", cn);
	}


	/**
	 * @return the surnames (sn), or null
	 */
	public String[] getSN()
	{
		return( get("sn"));
	}


	/**
	 * @return the given names, or null
	 */
	public String[] getGivenName()
	{
		return( get("givenName"));
	}


	/**
	 * @param given_name the given names, or null to remove them
	 */
	public void setGivenName(String[] given_name)
	{
		set("givenName", given_name);
	}


	/**
	 * @return the user identifiers (uid), or null
	 */
	public String[] getUid()
	{
		return( get("uid"));
	}


	/**
	 * @param uid the user identifiers, or null to remove them
	 */
	public void setUid(String[] uid)
	{
		set("uid", uid);
	}


	/**
	 * @return the organisation names (o), or null
	 */
	public String[] getO()
	{
		return( get("o"));
	}


	/**
	 * @param o the organisation names, or null to remove them
	 */
	public void setO(String[] o)
	{
		set("o", o);
	}


	/**
	 * @return the passwords as stored or as set, or null
	 */
	public String[] getUserPassword()
	{
		return( get("userPassword"));
	}


	/**
	 * @param passwords the passwords
	 * @param encoding how they are to be encoded: plain, md5, smd5, sha or ssha
	 */
	public void setUserPassword(String[] passwords, String encoding)
	{
		set("userPassword", passwords);
		this.password_encoding = encoding;
	}


	/**
	 * @return plain, md5, smd5, sha or ssha: how the passwords are or are to be encoded
	 */
	public String getPasswordEncoding()
	{
		return( this.password_encoding);
	}


	/**
	 * @param description a further description value
	 */
	public void addDescription(String description)
	{
		Attribute attribute = this.attributes.get("description");
		if( attribute == null)
			this.attributes.put(new BasicAttribute("description", description));
		else
			attribute.add(description);
	}


	/**
	 * @param entry_csn the change sequence number of the entry, or null to drop it
	 */
	public void setEntryCSN(String entry_csn)
	{
		set("entryCSN", entry_csn == null ? null : new String[] { entry_csn });
	}


	/**
	 * @param modifiers_name who changed the entry last, or null to drop it
	 */
	public void setModifiersName(String modifiers_name)
	{
		set("modifiersName", modifiers_name == null ? null : new String[] { modifiers_name });
	}


	/**
	 * @param modify_timestamp when the entry was changed last, or null to drop it
	 */
	public void setModifyTimestamp(String modify_timestamp)
	{
		set("modifyTimestamp", modify_timestamp == null ? null : new String[] { modify_timestamp });
	}


	/**
	 * @return when the password was changed last, or null
	 */
	public Date getPwdChangedTime()
	{
		return( getDate("pwdChangedTime"));
	}


	/**
	 * @param changed when the password was changed last, or null
	 */
	public void setPwdChangedTime(Date changed)
	{
		set("pwdChangedTime", changed == null ? null : new String[] { format().format(changed) });
	}


	/**
	 * @return true if the password was reset and must be changed (pwdReset)
	 */
	public boolean getPwdMustChange()
	{
		String[] reset = get("pwdReset");
		return( reset != null && "TRUE".equalsIgnoreCase(reset[0]));
	}


	/**
	 * @param must_change true if the password must be changed (pwdReset)
	 */
	public void setPwdMustChange(boolean must_change)
	{
		set("pwdReset", must_change ? new String[] { "TRUE" } : null);
	}


	/**
	 * @return when the account was locked, or null if it is not locked
	 */
	public Date getPwdAccountLockedTime()
	{
		return( getDate("pwdAccountLockedTime"));
	}


	/**
	 * @param locked when the account was locked, or null to unlock it
	 */
	public void setPwdAccountLockedTime(Date locked)
	{
		set("pwdAccountLockedTime", locked == null ? null : new String[] { format().format(locked) });
	}


	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("DN: " + this.dn + "\n");
		Enumeration<String> ids = this.attributes.getIDs();
		while( ids.hasMoreElements()) {
			String id = ids.nextElement();
			if( !id.equalsIgnoreCase("userPassword"))
				buffer.append(this.attributes.get(id) + "\n");
		}
		return( buffer.toString());
	}


	private String[] get(String id)
	{
		Attribute attribute = this.attributes.get(id);
		if( attribute == null)
			return( null);
		String[] values = new String[attribute.size()];
		for( int i=0; i<values.length; i++) {
			try {
				values[i] = (String) attribute.get(i);
			} catch (NamingException e) {
				throw new IllegalStateException(e);
			}
		}
		return( values);
	}


	private void set(String id, String[] values)
	{
		if( values == null) {
			this.attributes.remove(id);
			return;
		}
		BasicAttribute attribute = new BasicAttribute(id);
		for( String value : values)
			attribute.add(value);
		this.attributes.put(attribute);
	}


	private Date getDate(String id)
	{
		String[] value = get(id);
		if( value == null)
			return( null);
		try {
			return( format().parse(value[0]));
		} catch (ParseException e) {
			// a value such as 000001010000Z (locked for good) is before any date
			return( new Date(0));
		}
	}


	private static SimpleDateFormat format()
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return( format);
	}
}
