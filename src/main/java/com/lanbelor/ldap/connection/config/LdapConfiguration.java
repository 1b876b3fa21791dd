package com.lanbelor.ldap.connection.config;

import java.io.Serializable;

import javax.security.auth.Subject;

/**
 * The settings of a directory connection.
 */
public interface LdapConfiguration extends Serializable {

	/**
	 * @return the host name of the directory server
	 */
	public String getHost();

	/**
	 * @return the port of the directory server
	 */
	public int getPort();

	/**
	 * @return true if the connection uses ldaps
	 */
	public boolean isSSL();

	/**
	 * @return the security subject of the connection, or null
	 */
	public Subject getSubject();

	/**
	 * @return the authentication method, for example "simple"
	 */
	public String getAuthenticationMethod();

	/**
	 * @return the DN that binds
	 */
	public String getPrincipal();

	/**
	 * @return the password of the principal
	 */
	public String getCredentials();

	/**
	 * @return the top of the directory tree
	 */
	public String getRootDN();

	/**
	 * @return the DN below which this application keeps its data
	 */
	public String getBaseDN();

	/**
	 * @return true if connections are pooled
	 */
	public boolean isConnectionPool();

	/**
	 * @return the debug level of the connection pool, or null
	 */
	public String getConnectionPoolDebugLevel();

	/**
	 * @return the number of connections opened at first, or null
	 */
	public Integer getConnectionPoolInitialSize();

	/**
	 * @return the largest number of pooled connections, or null
	 */
	public Integer getConnectionPoolMaximumSize();

	/**
	 * @return the preferred number of pooled connections, or null
	 */
	public Integer getConnectionPoolPreferedSize();

	/**
	 * @return the idle time in milliseconds after which a pooled connection closes, or null
	 */
	public Integer getConnectionPoolTimeout();
}
