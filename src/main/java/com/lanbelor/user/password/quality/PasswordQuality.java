/*
 * Contract for checking a password for a given user, with InsufficientPasswordQualityException
 * declared for rejecting it.
 */
package com.lanbelor.user.password.quality;

import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.user.dataobject.SpiritUser;

public interface PasswordQuality {

	public boolean validatePassword(SpiritUser user, String password) throws InsufficientPasswordQualityException;
}
