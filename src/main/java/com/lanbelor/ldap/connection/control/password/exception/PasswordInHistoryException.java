package com.lanbelor.ldap.connection.control.password.exception;

/**
 * The password is one of the passwords kept in the history.
 */
public class PasswordInHistoryException extends PasswordPolicyException {

	private static final long serialVersionUID = 7705513937045893419L;

	/**
	 * @param txt the message
	 */
	public PasswordInHistoryException(String txt) {
		super(txt);
	}
}
