package com.lanbelor.ldap.connection.module;

import com.lanbelor.ldap.connection.config.LdapConfiguration;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Opens directory contexts from the settings it holds at that moment. Every context sends the
 * password policy request control, so the directory answers with its response control.
 */
public class LdapConnection implements Serializable {

	private static final long serialVersionUID = -1270386225513066104L;

	/** OID of the password policy request and response control. */
	public static final String PASSWORD_POLICY_OID = "1.3.6.1.4.1.42.2.27.8.5.1";

	private LdapConfiguration configuration = null;

	/**
	 * @param configuration the connection settings
	 */
	public LdapConnection(LdapConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * @return the settings in use
	 */
	public LdapConfiguration getLdapConfiguration() {
		return( this.configuration);
	}

	/**
	 * @param configuration the settings that the next contexts use
	 */
	public void setLdapConfiguration(LdapConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Binds with the current settings.
	 *
	 * @return a new context, to be closed by the caller
	 * @throws NamingException if the server cannot be reached or the bind fails
	 */
	public LdapContext openContext() throws NamingException {
		LdapConfiguration cfg = this.configuration;
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, (cfg.isSSL() ? "ldaps://" : "ldap://") + cfg.getHost() + ":" + cfg.getPort());
		env.put(Context.SECURITY_AUTHENTICATION, cfg.getAuthenticationMethod());
		env.put(Context.SECURITY_PRINCIPAL, cfg.getPrincipal());
		env.put(Context.SECURITY_CREDENTIALS, cfg.getCredentials());
		env.put("java.naming.ldap.attributes.binary", "userPassword");
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.connect.pool", String.valueOf(cfg.isConnectionPool()));
		if (cfg.isConnectionPool()) {
			setPoolProperty("debug", cfg.getConnectionPoolDebugLevel());
			setPoolProperty("initsize", cfg.getConnectionPoolInitialSize());
			setPoolProperty("maxsize", cfg.getConnectionPoolMaximumSize());
			setPoolProperty("prefsize", cfg.getConnectionPoolPreferedSize());
			setPoolProperty("timeout", cfg.getConnectionPoolTimeout());
		}
		Control[] controls = new Control[] { new BasicControl(PASSWORD_POLICY_OID) };
		LdapContext ctx = new InitialLdapContext(env, controls);
		ctx.setRequestControls(controls);
		return( ctx);
	}

	private static void setPoolProperty(String name, Object value) {
		// the JDK reads its pool settings from system properties
		if (value != null)
			System.setProperty("com.sun.jndi.ldap.connect.pool." + name, value.toString());
	}
}
