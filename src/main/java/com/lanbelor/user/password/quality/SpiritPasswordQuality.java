/*
 * Enforces configurable minimums for length and for upper-case, lower-case, digit and special
 * characters. The constructor reads the five minimums once from the configuration store reached
 * through the LDAP connection. validatePassword then checks a password against them with counters
 * inherited from AbstractPasswordQuality, and it does not consult the user argument.
 */
package com.lanbelor.user.password.quality;

import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordToShortException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.PasswordMinimumDigitException;
import com.lanbelor.user.exception.PasswordMinimumLowerCaseCharacterException;
import com.lanbelor.user.exception.PasswordMinimumSpecialCharacterException;
import com.lanbelor.user.exception.PasswordMinimumUpperCaseCharacterException;

import java.io.IOException;

public class SpiritPasswordQuality extends AbstractPasswordQuality {

	/**
	 * A minimum of 0 never fails, since no count can be negative.
	 */
	private int length = 0;
	private int upper_case = 0;
	private int lower_case = 0;
	private int digits = 0;
	private int special = 0;
	
	/**
	 * Failures while creating the manager or fetching TMEDConfig are printed and rethrown as an
	 * IOException with a fixed message; errors while reading single values afterwards propagate as
	 * thrown.
	 */
	public SpiritPasswordQuality(LdapConnection connection) throws IOException, ConfigurationException {
		Configuration configuration = null;
		try {
			ConfigurationManager configuration_manager = new ConfigurationManager(connection);
			configuration = configuration_manager.getConfigurationFor("TMEDConfig");
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("Error happens while reading password security settings!");
		}
		
		// Every key sits under the path TMED / Password Security and must match the stored key
		// exactly as spelled here.
		this.length = configuration.getIntValue(new String[]{"TMED", "Password Security"}, "minimumLenght");
		this.upper_case = configuration.getIntValue(new String[]{"TMED", "Password Security"}, "minimumUpperCase");
		this.lower_case = configuration.getIntValue(new String[]{"TMED", "Password Security"}, "minimumLowerCase");
		this.digits = configuration.getIntValue(new String[]{"TMED", "Password Security"}, "minimumDigits");
		this.special = configuration.getIntValue(new String[]{"TMED", "Password Security"}, "minimumSpecialCharacter");
	}
	
	/**
	 * Rules run in a fixed order, and the first shortfall throws its own exception type, so only
	 * the earliest failure is reported. With a minimum length of 8, a 7-character password throws
	 * PasswordToShortException before any character class is counted.
	 */
	@Override
	public boolean validatePassword(SpiritUser user, String password) throws InsufficientPasswordQualityException {
		
		if (password.length() < this.length)
			throw new PasswordToShortException("The password has not the minimum lenght of '" + this.length + "' characters!");
		if (countUpperCase(password) < this.upper_case)
			throw new PasswordMinimumUpperCaseCharacterException("The password has not the minimum lenght of '" + this.upper_case + "' upper case characters!");
		if (countLowerCase(password) < this.lower_case)
			throw new PasswordMinimumLowerCaseCharacterException("The password has not the minimum lenght of '" + this.lower_case + "' lower case characters!");
		if (countDigits(password) < this.digits)
			throw new PasswordMinimumDigitException("The password has not the minimum of '" + this.digits + "' digits!");
		if (countSpecialCharacters(password) < this.special)
			throw new PasswordMinimumSpecialCharacterException("The password has not the minimum of '" + this.special + "' special characters!");
		
		// A rejected password never returns false; it always throws.
		return true;
	}
}
