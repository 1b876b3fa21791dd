package com.lanbelor.ldap.connection.control.password.exception;

/**
 * The password does not meet the quality rules.
 */
public class InsufficientPasswordQualityException extends PasswordPolicyException {

	private static final long serialVersionUID = 2519947062318546303L;

	/**
	 * @param txt the message
	 */
	public InsufficientPasswordQualityException(String txt) {
		super(txt);
	}
}
