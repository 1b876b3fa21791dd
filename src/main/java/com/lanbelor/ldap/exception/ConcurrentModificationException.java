package com.lanbelor.ldap.exception;

import javax.naming.directory.Attributes;

/**
 * The entry was changed by another writer since it was read.
 */
public class ConcurrentModificationException extends Exception {

	private static final long serialVersionUID = -2913488209412657411L;

	private final Attributes attributes;
	private Object ldap_object = null;

	/**
	 * @param txt the message
	 * @param attributes the entry as it is stored now
	 */
	public ConcurrentModificationException(String txt, Attributes attributes) {
		super(txt);
		this.attributes = attributes;
	}

	/**
	 * @return the entry as it is stored now
	 */
	public Attributes getAttributes() {
		return( this.attributes);
	}

	/**
	 * @param ldap_object the stored entry as an object of its class
	 */
	public void setLdapObject(Object ldap_object) {
		this.ldap_object = ldap_object;
	}
}
