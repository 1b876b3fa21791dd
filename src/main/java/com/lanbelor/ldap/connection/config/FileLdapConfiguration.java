/*
 * Loads the connection settings from ldap.properties on the class path once, when the object is
 * built, and answers each LdapConfiguration getter from that one Properties object. A missing file
 * fails at construction with an UncheckedIOException. Keys left out of the file come back as null,
 * except that authentication falls back to "simple" and the switches to false.
 */
package com.lanbelor.ldap.connection.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Reads the connection settings from the file ldap.properties on the class path.
 */
public class FileLdapConfiguration implements LdapConfiguration {

	private static final long serialVersionUID = 2671386052245471583L;

	private final Properties properties;

	/**
	 * Reads the default settings file.
	 */
	public FileLdapConfiguration() {
		this.properties = load();
	}

	/**
	 * Reads ldap.properties from the class path.
	 *
	 * @return the settings
	 */
	public static Properties load() {
		Properties properties = new Properties();
		// getResourceAsStream returns null rather than throwing when the file is absent, so the
		// null is turned into an IOException and handled with read errors.
		try (InputStream in = FileLdapConfiguration.class.getResourceAsStream("/ldap.properties")) {
			if (in == null)
				throw new IOException("ldap.properties is not on the class path");
			properties.load(in);
		} catch (IOException e) {
			// Wrapping in an unchecked exception lets the constructor and load declare no checked
			// exceptions.
			throw new UncheckedIOException(e);
		}
		return( properties);
	}

	private Integer getInteger(String key) {
		String value = properties.getProperty(key);
		// Surrounding blanks are trimmed, so " 389 " gives 389. A value that is not a number
		// throws NumberFormatException.
		return( value == null ? null : Integer.valueOf(value.trim()));
	}

	public String getHost() {
		return( properties.getProperty("host"));
	}

	public int getPort() {
		return( getInteger("port"));
	}

	public boolean isSSL() {
		// Only "true", in any case, turns SSL on.
		return( Boolean.parseBoolean(properties.getProperty("ssl")));
	}

	public Subject getSubject() {
		// The file cannot supply a Subject, so none is ever given.
		return( null);
	}

	public String getAuthenticationMethod() {
		return( properties.getProperty("authentication", "simple"));
	}

	public String getPrincipal() {
		return( properties.getProperty("principal"));
	}

	public String getCredentials() {
		return( properties.getProperty("credentials"));
	}

	public String getRootDN() {
		return( properties.getProperty("rootDN"));
	}

	public String getBaseDN() {
		return( properties.getProperty("baseDN"));
	}

	public boolean isConnectionPool() {
		return( Boolean.parseBoolean(properties.getProperty("connectionPool")));
	}

	public String getConnectionPoolDebugLevel() {
		return( properties.getProperty("connectionPool.debug"));
	}

	public Integer getConnectionPoolInitialSize() {
		return( getInteger("connectionPool.initialSize"));
	}

	public Integer getConnectionPoolMaximumSize() {
		return( getInteger("connectionPool.maximumSize"));
	}

	public Integer getConnectionPoolPreferedSize() {
		return( getInteger("connectionPool.preferedSize"));
	}

	public Integer getConnectionPoolTimeout() {
		return( getInteger("connectionPool.timeout"));
	}
}
