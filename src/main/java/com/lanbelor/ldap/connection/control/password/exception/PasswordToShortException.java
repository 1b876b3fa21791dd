package com.lanbelor.ldap.connection.control.password.exception;

/**
 * The password is shorter than the minimum length.
 */
public class PasswordToShortException extends InsufficientPasswordQualityException {

	private static final long serialVersionUID = 1858390571420418427L;

	/**
	 * @param txt the message
	 */
	public PasswordToShortException(String txt) {
		super(txt);
	}
}
