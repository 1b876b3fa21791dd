package com.lanbelor.user.exception;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;

/**
 * Thrown if the password has too few special characters.
 */
public class PasswordMinimumSpecialCharacterException extends InsufficientPasswordQualityException
{
	/**
	 * Defines the serial version UID for serialization interface.
	 */
	private static final long serialVersionUID = -2322791617215086827L;
	
	
	//	 CONSTRUCTORS
	public PasswordMinimumSpecialCharacterException(String exception)
	{
		// Carries only the message. Extending InsufficientPasswordQualityException lets callers
		// handle every password quality failure through one catch.
		super(exception);
	}
}
