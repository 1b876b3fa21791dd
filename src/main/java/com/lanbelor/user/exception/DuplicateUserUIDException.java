/*
 * Checked exception carrying only a message; addUserDuplicate in UserCreationTest expects it.
 */
package com.lanbelor.user.exception;

public class DuplicateUserUIDException extends Exception {

	private static final long serialVersionUID = -3227909018119133500L;

	public DuplicateUserUIDException(String txt) {
		super(txt);
	}
}
