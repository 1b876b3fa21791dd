package com.lanbelor.ldap.connection.control.password.exception;

/**
 * A password was refused by the password policy.
 */
public class PasswordPolicyException extends Exception {

	private static final long serialVersionUID = 5301772830612307641L;

	/**
	 * @param txt the message
	 */
	public PasswordPolicyException(String txt) {
		super(txt);
	}
}
