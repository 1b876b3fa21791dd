package com.lanbelor.user.password.quality;

/**
 * Counts the character classes of a password: upper case, lower case, digits and special
 * characters (all that is neither letter nor digit).
 */
public abstract class AbstractPasswordQuality implements PasswordQuality {

	protected int countUpperCase(String password) {
		return( (int) password.chars().filter(Character::isUpperCase).count());
	}

	protected int countLowerCase(String password) {
		return( (int) password.chars().filter(Character::isLowerCase).count());
	}

	protected int countDigits(String password) {
		return( (int) password.chars().filter(Character::isDigit).count());
	}

	protected int countSpecialCharacters(String password) {
		return( (int) password.chars().filter(c -> !Character.isLetterOrDigit(c)).count());
	}

	/**
	 * @return the password without its special characters
	 */
	protected String removeSpecialCharacter(String password) {
		return( password.replaceAll("[^\\p{L}\\p{N}]", ""));
	}
}
