package com.lanbelor.ldap.connection.control.password;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordInHistoryException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordToShortException;
import com.lanbelor.ldap.connection.module.LdapConnection;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Reads the password policy response control (draft-behera-ldap-password-policy).
 */
public class PasswordPolicyUtil {

	private static final String[] ERRORS = { "passwordExpired", "accountLocked", "changeAfterReset",
			"passwordModNotAllowed", "mustSupplyOldPassword", "insufficientPasswordQuality",
			"passwordTooShort", "passwordTooYoung", "passwordInHistory" };

	/**
	 * Throws the exception that matches the error of the last operation's response control, and
	 * returns when the control carries no error.
	 *
	 * @param ctx the context of the last operation
	 * @throws PasswordPolicyException the error that the directory reported
	 * @throws NamingException if the controls cannot be read
	 */
	public static void getMessage(LdapContext ctx) throws PasswordPolicyException, NamingException {
		Control[] controls = ctx.getResponseControls();
		for (int i = 0; controls != null && i < controls.length; i++) {
			if (!LdapConnection.PASSWORD_POLICY_OID.equals(controls[i].getID()))
				continue;
			int error = readError(controls[i].getEncodedValue());
			if (error == 8)
				throw new PasswordInHistoryException("The password is in the password history!");
			if (error == 6)
				throw new PasswordToShortException("The password is too short!");
			if (error == 5)
				throw new InsufficientPasswordQualityException("The password quality is insufficient!");
			if (error >= 0)
				throw new PasswordPolicyException("Password policy error: "
						+ (error < ERRORS.length ? ERRORS[error] : String.valueOf(error)));
		}
	}

	/**
	 * The value is SEQUENCE { warning [0] OPTIONAL, error [1] ENUMERATED OPTIONAL }.
	 *
	 * @return the error, or -1 if there is none
	 */
	private static int readError(byte[] value) {
		if (value == null || value.length < 2)
			return( -1);
		int pos = 1;
		pos += lengthOctets(value, pos);
		while (pos < value.length) {
			int tag = value[pos++] & 0xff;
			int length = readLength(value, pos);
			pos += lengthOctets(value, pos);
			if (tag == 0x81) {
				int error = 0;
				for (int i = 0; i < length; i++)
					error = (error << 8) | (value[pos + i] & 0xff);
				return( error);
			}
			pos += length;
		}
		return( -1);
	}

	private static int lengthOctets(byte[] value, int pos) {
		return( (value[pos] & 0x80) == 0 ? 1 : 1 + (value[pos] & 0x7f));
	}

	private static int readLength(byte[] value, int pos) {
		if ((value[pos] & 0x80) == 0)
			return( value[pos]);
		int length = 0;
		for (int i = 1; i <= (value[pos] & 0x7f); i++)
			length = (length << 8) | (value[pos + i] & 0xff);
		return( length);
	}
}
