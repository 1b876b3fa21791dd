package com.lanbelor.user.exception;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;

/**
 * Thrown if the password has too few upper case characters.
 */
public class PasswordMinimumUpperCaseCharacterException extends InsufficientPasswordQualityException
{
	/**
	 * Defines the serial version UID for serialization interface.
	 */
	private static final long serialVersionUID = 6715764115833999668L;
	
	
	//	 CONSTRUCTORS
	public PasswordMinimumUpperCaseCharacterException(String exception)
	{
		// Carries only the message. Extending InsufficientPasswordQualityException lets callers
		// handle every password quality failure through one catch.
		super(exception);
	}
}
