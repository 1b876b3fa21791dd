package com.lanbelor.user.exception;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;

/**
 * Thrown if the password has too few lower case characters.
 */
public class PasswordMinimumLowerCaseCharacterException extends InsufficientPasswordQualityException
{
	/**
	 * Defines the serial version UID for serialization interface.
	 */
	private static final long serialVersionUID = 7115013704393208520L;
	
	
	//	 CONSTRUCTORS
	public PasswordMinimumLowerCaseCharacterException(String exception)
	{
		// Carries only the message. Extending InsufficientPasswordQualityException lets callers
		// handle every password quality failure through one catch.
		super(exception);
	}
}
