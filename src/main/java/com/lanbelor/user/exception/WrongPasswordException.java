package com.lanbelor.user.exception;

import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;

/**
 * In case of using the wrong password or another password is not allowed.
 * 
 */
public class WrongPasswordException extends PasswordPolicyException {

	private static final long serialVersionUID = -8972006852818842561L;

	/**
	 * Extends PasswordPolicyException, so handlers catching that type also catch this.
	 */
	public WrongPasswordException(String txt) {
		super(txt);
	}
}
