package com.lanbelor.user.exception;

/**
 * In case of using the wrong User or non existing User.
 * 
 */
public class WrongUserException extends Exception {

	private static final long serialVersionUID = 3869076695800920492L;

	/**
	 * Checked exception, outside the password policy exception hierarchy.
	 */
	public WrongUserException(String txt) {
		super(txt);
	}
}
