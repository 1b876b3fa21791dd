package com.lanbelor.user.exception;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;

/**
 * Thrown if the password has too few digits.
 */
public class PasswordMinimumDigitException extends InsufficientPasswordQualityException
{
	/**
	 * Defines the serial version UID for serialization interface.
	 */
	private static final long serialVersionUID = 8910817809746683749L;
	
	
	//	 CONSTRUCTORS
	public PasswordMinimumDigitException(String exception)
	{
		// Carries only the message. As an InsufficientPasswordQualityException it can be caught
		// together with the other quality failures.
		super(exception);
	}
}
