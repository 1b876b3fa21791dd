package com.lanbelor.user.manager;

import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.configuration.manager.ConfigurationManager;
import com.lanbelor.ldap.connection.config.LdapConfiguration;
import com.lanbelor.ldap.connection.control.password.PasswordPolicyUtil;
import com.lanbelor.ldap.connection.control.password.exception.InsufficientPasswordQualityException;
import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.organisation.manager.OrganisationManager;
import com.lanbelor.security.checksum.MD5;
import com.lanbelor.security.checksum.SHA;
import com.lanbelor.user.dataobject.OrganisationalRoles;
import com.lanbelor.user.dataobject.PolicyModuleRoles;
import com.lanbelor.user.dataobject.SpiritUser;
import com.lanbelor.user.exception.DuplicateUserUIDException;
import com.lanbelor.user.exception.WrongPasswordException;
import com.lanbelor.user.exception.WrongUserException;
import com.lanbelor.user.password.quality.PasswordQuality;
import com.lanbelor.user.password.quality.SpiritPasswordQuality;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.Subject;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.util.encoders.Base64;

/**
 * Manages users, their roles and access rights on the LDAP server.
 */
public class UserManager extends UserBase {

  /** serialVersionUID. */
  private static final long serialVersionUID = -4457576226838372254L;

  /** organisation data management. */
  private OrganisationManager organisation_manager = null;

  /**
   * Constructor.
   */
  public UserManager()  {
    super();
    this.organisation_manager = new OrganisationManager(getLdapConnection());
  }

  /**
   * Constructor.
   *
   * @param connection
   *          LDAP connection
   */
  public UserManager(LdapConnection connection) {
    super(connection);
    this.organisation_manager = new OrganisationManager(connection);
  }

  /**
   * Escapes the special characters of a value used inside an LDAP search
   * filter.
   *
   * @param value
   *          the raw value
   * @return the escaped value
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    final StringBuilder sb = new StringBuilder();
    for (final char c : value.toCharArray()) {
      switch (c) {
        case '\\':
          sb.append("\\5c");
          break;
        case '*':
          sb.append("\\2a");
          break;
        case '(':
          sb.append("\\28");
          break;
        case ')':
          sb.append("\\29");
          break;
        case '\0':
          sb.append("\\00");
          break;
        default:
          sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the user information of a user.
   *
   * @param uid
   *          The loginname of the user to lookup
   * @return The users information
   * @exception WrongUserException
   *              This exception is thrown if the given user does not exist.
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. This includes a same
   *              {@link com.lanbelor.user.exception.WrongUserException}
   */
  public SpiritUser getUserForUID(String uid)
      throws WrongUserException, NamingException, IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final Hashtable<String, Attributes> usr = getLdapEntries(dctx,
          getBaseDN(), "(&(objectclass=person)(uid=" + escapeFilterValue(uid) + "))");
      if (usr == null || usr.size() == 0) {
        throw new WrongUserException("Cannot find User " + uid +
            " on LDAP");
      }
      final String rdn = usr.keys().nextElement();
      final Attributes attrs = usr.get(rdn);

      final SpiritUser user = new SpiritUser(rdn, attrs);

      if (user.getOrganisationDN() != null) {
        user.setOrganisation(organisation_manager.getOrganisationForDN(user
            .getOrganisationDN()));
      }

      user.setLoginIPAddress(InetAddress.getLocalHost().getHostAddress());

      setActiveUserFlag(dctx, user);
      setLegalAuthenticatorFlag(dctx, user);
      setAuthorization(dctx, user);

      return writeToRemoteNode(user);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Changes the password of a user.
   *
   * @param uid
   *          The user id of a user which shall be modified
   * @param oldPassword
   *          The user's current password
   * @param newPassword
   *          The user's new password
   * @return The modified user
   * @throws InvalidCipherTextException
   *           thrown if user credentials cannot be decrypted
   * @throws IOException
   *           thrown if external data cannot be read
   * @throws NamingException
   *           thrown if right infrastructe for operation is not available
   * @throws PasswordPolicyException
   *           thrown if password policy verification fails
   * @throws WrongUserException
   *           thrown if user details are wrong
   * @throws ConfigurationException
   *           thrown if external configuration cannot be read
   */
  public SpiritUser changePassword(String uid, String oldPassword,
      String newPassword) throws InvalidCipherTextException, IOException,
      NamingException, PasswordPolicyException, WrongUserException,
      ConfigurationException {

    uid = UserDecrypt.decrypt(uid);
    String oldPasswordPlain = UserDecrypt.decrypt(oldPassword);
    String newPasswordPlain = UserDecrypt.decrypt(newPassword);

    final SpiritUser user = getUserForUID(uid);

    // do not continue in case the password is not valid
    validatePassword(user, newPasswordPlain);

    // check if user is authenticated
    String storedPassword = new String(user.getUserPassword()[0].getBytes(),
        "UTF-8");
    String encoding = null;
    if (storedPassword.toLowerCase().startsWith("{md5}")) {
      try {
        final MD5 md5 = new MD5();

        if (!oldPasswordPlain.toLowerCase().startsWith("{md5}")) {
          oldPassword = "{MD5}"
              + md5.getBase64Encoded(oldPasswordPlain
                  .getBytes("UTF-8"));
        }
        newPassword = "{MD5}"
            + md5.getBase64Encoded(newPasswordPlain.getBytes("UTF-8"));
        encoding = "md5";
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      }
    } else if (storedPassword.toLowerCase().startsWith("{smd5}")) {
      try {
        final MD5 md5 = new MD5();
        // 16 is the usual Byte length of a MD5 value
        final byte[] tmp = Base64.decode(storedPassword.substring(6));
        if (tmp != null) {
          final int len = tmp.length - 16;
          if (len > 0) {
            final byte[] salt = new byte[len];
            for (int x = 0; x < len; x++) {
              salt[x] = tmp[x + 16];
            }
            if (!oldPasswordPlain.toLowerCase().startsWith("{smd5}")) {
              oldPassword = "{SMD5}"
                  + md5.getBase64Encoded(
                      oldPasswordPlain.getBytes("UTF-8"), salt);
            }
            newPassword = "{SMD5}"
                + md5.getBase64Encoded(
                    newPasswordPlain.getBytes("UTF-8"), salt);
            encoding = "smd5";
          }
        }
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      }
    } else if (storedPassword.toLowerCase().startsWith("{sha}")) {
      try {
        final SHA sha = new SHA();
        if (!oldPasswordPlain.toLowerCase().startsWith("{sha}")) {
          oldPassword = "{SHA}"
              + sha.getBase64Encoded(oldPasswordPlain
                  .getBytes("UTF-8"));
        }
        newPassword = "{SHA}"
            + sha.getBase64Encoded(newPasswordPlain.getBytes("UTF-8"));
        encoding = "sha";
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      }
    } else if (storedPassword.toLowerCase().startsWith("{ssha}")) {
      try {
        final SHA sha = new SHA();
        final byte[] tmp = Base64.decode(storedPassword.substring(6));
        if (tmp != null) {
          // 20 is the usual Byte length of a SHA value
          final int len = tmp.length - 20;
          if (len > 0) {
            final byte[] salt = new byte[len];
            for (int x = 0; x < len; x++) {
              salt[x] = tmp[x + 20];
            }
            if (!oldPasswordPlain.toLowerCase().startsWith("{ssha}")) {
              oldPassword = "{SSHA}"
                  + sha.getBase64Encoded(
                      oldPasswordPlain.getBytes("UTF-8"), salt);
            }
            newPassword = "{SSHA}"
                + sha.getBase64Encoded(
                    newPasswordPlain.getBytes("UTF-8"), salt);
            encoding = "ssha";
          }
        }

      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      }
    } else {
      oldPassword = oldPasswordPlain;
      newPassword = newPasswordPlain;
      encoding = "plain";
    }

    if (!storedPassword.equalsIgnoreCase(oldPassword)) {
      throw new WrongPasswordException("Password mismatch!");
    }

    user.setUserPassword(new String[] { newPassword }, encoding);

    final LdapConfiguration cfg = getLdapConnection()
        .getLdapConfiguration();
    try {

      LdapConfiguration bind = new LdapConfiguration() {

        /**
         * serialVersionUID.
         */
        private static final long serialVersionUID = 8232297030329731199L;

        public void writeConfig(OutputStream stream) throws FileNotFoundException,
            IOException {
          // not needed
        }

        public void writeConfig() throws FileNotFoundException, IOException {
          // not needed
        }

        public void setIsSSL(boolean isSSL) {
          // not needed
        }

        public void setSubject(Subject subject) {
          // not needed
        }

        public void setPrincipal(String principal) {
          // not needed
        }

        public void setPort(int port) {
          // not needed
        }

        public void setPasswordQualityImplementation(String impl) {
          // not needed
        }

        public void setHost(String host) {
          // not needed
        }

        public void setCredentials(String credentials) {
          // not needed
        }

        public void setBaseDN(String base_dn) {
          // not needed
        }

        public void setAuthenticationMethod(String authentication_method) {
          // not needed
        }

        public boolean hasRemoteNodes() {
          // not needed
          return false;
        }

        @Override
        public boolean isSSL() {
          return cfg.isSSL();
        }

        @Override
        public Subject getSubject() {
          return cfg.getSubject();
        }

        @Override
        public String getRootDN() {
          return cfg.getRootDN();
        }

        public int getRemoteNodesLength() {
          // not needed
          return 0;
        }

        public LdapConfiguration getRemoteNode(int node_count) {
          // not needed
          return null;
        }

        public String getPrincipal() {
          return user.getDN();
        }

        @Override
        public int getPort() {
          return cfg.getPort();
        }

        public String getPasswordQualityImplementation() {
          // not needed
          return null;
        }

        @Override
        public String getHost() {
          return cfg.getHost();
        }

        public String getCredentialsPlain() {
          // not needed
          return null;
        }

        public String getCredentials() {
          return oldPasswordPlain;
        }

        @Override
        public String getBaseDN() {
          return cfg.getBaseDN();
        }

        @Override
        public String getAuthenticationMethod() {
          return cfg.getAuthenticationMethod();
        }

        @Override
        public boolean isConnectionPool() {
          return cfg.isConnectionPool();
        }

        @Override
        public String getConnectionPoolDebugLevel() {
          return cfg.getConnectionPoolDebugLevel();
        }

        @Override
        public Integer getConnectionPoolInitialSize() {
          return cfg.getConnectionPoolInitialSize();
        }

        @Override
        public Integer getConnectionPoolMaximumSize() {
          return cfg.getConnectionPoolMaximumSize();
        }

        @Override
        public Integer getConnectionPoolPreferedSize() {
          return cfg.getConnectionPoolPreferedSize();
        }

        @Override
        public Integer getConnectionPoolTimeout() {
          return cfg.getConnectionPoolTimeout();
        }

      };
      getLdapConnection().setLdapConfiguration(bind);

      this.updatePassword(user, false);
    } catch (final Exception e) {
      if (e instanceof AuthenticationException) {
        final Object resolvedObject = ((AuthenticationException) e)
            .getResolvedObj();
        if (resolvedObject != null && resolvedObject instanceof LdapContext) {
          PasswordPolicyUtil.getMessage((LdapContext) resolvedObject);
        }
      }
      if (e instanceof InvalidAttributeValueException) {
        final Object resolvedObject = ((InvalidAttributeValueException) e)
            .getResolvedObj();
        if (resolvedObject != null && resolvedObject instanceof LdapContext) {
          PasswordPolicyUtil.getMessage((LdapContext) resolvedObject);
        }
        throw (InvalidAttributeValueException) e;
      } else {
        e.printStackTrace();
        throw new NamingException(e.getMessage());
      }
    } finally {
      getLdapConnection().setLdapConfiguration(cfg);
    }
    return user;
  }

  /**
   * Validates a new password against the configured password quality
   * implementation.
   *
   * @param user
   *          user for whom the password shall be validated
   * @param new_password
   *          password to be validated
   * @throws IOException
   *           thrown if the password security settings cannot be read or the
   *           configured implementation cannot be instantiated
   * @throws InsufficientPasswordQualityException
   *           thrown if password quality does not meet requirements
   * @throws ConfigurationException
   *           thrown if external configuration data cannot be read
   */
  private void validatePassword (SpiritUser user, String new_password) throws IOException, InsufficientPasswordQualityException, ConfigurationException
  {
    String impl = null;
    Configuration configuration = null;
    try {
      final ConfigurationManager configuration_manager = new ConfigurationManager(
          getLdapConnection());
      configuration = configuration_manager
          .getConfigurationFor("TMEDConfig");
      boolean customPasswordSecurity = configuration.getBooleanValue(
          new String[] { "TMED", "Password Security" }, "Custom Security");
      if (customPasswordSecurity) {
        impl = configuration
            .getStringValue(new String[] { "TMED",
                "Password Security" },
                "Password Security Implementation");
      }
    } catch (final Exception e) {
      e.printStackTrace();
      throw new IOException(
          "Error happens while reading password security settings!");
    }
    PasswordQuality quality;
    if (impl != null && impl.length() != 0
        && !impl.contains("SpiritPasswordQuality")) {
      quality = null;
      try {
        final Class<?> quality_class = Class.forName(impl);
        
        quality = (PasswordQuality) quality_class.newInstance();
      } catch (final Exception e) {
        System.out.println("Instantiation of " + impl + " failed!");
        e.printStackTrace();
        throw new IOException(
            "Instantiation of " + impl + " failed!");
      }
      quality.validatePassword(user, new_password);
    } else {
      SpiritPasswordQuality spq = new SpiritPasswordQuality(
          getLdapConnection());
      spq.validatePassword(user, new_password);
    }
  }
  
  /**
   * Returns all users whose sn or givenName equals name.
   *
   * @param name
   *          The search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application.
   */
  public SpiritUser[] searchForName(String name) throws NamingException,
      IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
          getPWPRootDN(dctx), "(|(sn=" + escapeFilterValue(name) + ")(givenName="
              + escapeFilterValue(name) + "))");
      if (entries.size() == 0) {
        return new SpiritUser[0];
      }

      final List<SpiritUser> userList = new ArrayList<SpiritUser>();
      final Enumeration<String> e = entries.keys();
      while (e.hasMoreElements()) {
        final String rdn = e.nextElement();
        final Attributes attrs = entries.get(rdn);

        final SpiritUser user = new SpiritUser(rdn, attrs);
        if (user.getCN() != null) {
          if (user.getCN()[0].equals("IHE-ITI-PWP")) {
            continue;
          }
        }
        setActiveUserFlag(dctx, user);
        setLegalAuthenticatorFlag(dctx, user);
        userList.add(setAuthorization(dctx, user));

      }

      return userList.toArray(new SpiritUser[0]);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Returns all users with sn=fname and givenName=lname.
   *
   * @param fname
   *          Value matched against sn
   * @param lname
   *          Value matched against givenName
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForName(String fname, String lname)
      throws NamingException, IOException {
    return searchUser("(&(objectclass=person)(sn=" + escapeFilterValue(fname)
            + ")(givenName=" + escapeFilterValue(lname) + "))");
  }

  /**
   * Returns all users with uid=loginname.
   *
   * @param loginname
   *          The loginname to lookup
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application.
   */
  public SpiritUser[] searchForLoginName(String loginname)
      throws NamingException, IOException {
    return searchUser("(&(objectclass=person)(uid="
            + escapeFilterValue(loginname) + "))");
  }

  /**
   * Returns all users with cn=common_name.
   *
   * @param common_name
   *          The common name of the user to lookup
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForCN(String common_name) throws NamingException,
      IOException {
    return searchUser("(&(objectclass=person)(cn="
            + escapeFilterValue(common_name) + "))");
  }

  /**
   * Returns all users with initials==initials.
   *
   * @param initials
   *          Search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForInitials(String initials)
      throws NamingException, IOException {
    return searchUser("(&(objectclass=person)(initials="
            + escapeFilterValue(initials) + "))");
  }

  /**
   * Returns all users with o==organisation.
   *
   * @param organisation
   *          Search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForOrganisation(String organisation)
      throws NamingException, IOException {
    return searchUser("(&(objectclass=person)(o="
            + escapeFilterValue(organisation) + "))");
  }

  /**
   * Returns all users with employeeNumber==employee_number.
   *
   * @param employee_number
   *          Search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForEmployeeNumber(String employee_number)
      throws NamingException, IOException {
    return searchUser("(&(objectclass=person)(employeeNumber="
            + escapeFilterValue(employee_number) + "))");
  }

  /**
   * Returns all users with emails==email.
   *
   * @param email
   *          Search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchForMail(String email) throws NamingException,
      IOException {
    return searchUser("(&(objectclass=person)(mail="
            + escapeFilterValue(email) + "))");
  }

  /**
   * Returns any kind of users with your search_filter.
   *
   * @param search_filter
   *          Search parameter
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] searchUser(String search_filter) throws NamingException,
      IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
          getPWPRootDN(dctx), search_filter);
      if (entries.size() == 0) {
        return null;
      }

      final SpiritUser[] users = new SpiritUser[entries.size()];
      int count = 0;

      final Enumeration<String> e = entries.keys();
      while (e.hasMoreElements()) {
        final String rdn = e.nextElement();
        final Attributes attrs = entries.get(rdn);

        final SpiritUser user = new SpiritUser(rdn, attrs);
        users[count++] = user;
      }

      return users;
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Gets a user by his dn on LDAP.
   *
   * @param dn
   *          The dn of the user
   * @return The user object
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   * @exception WrongUserException
   *              This exception is thrown if there is no such user on the dn.
   */
  public SpiritUser getUserForDN(String dn) throws NamingException,
      IOException, WrongUserException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final Attributes attrs = getLdapEntry(dctx, dn);
      if (attrs == null) {
        throw new WrongUserException("Cannot find User " + dn
            + " on LDAP");
      }

      final SpiritUser user = new SpiritUser(dn, attrs);

      if (user.getOrganisationDN() != null) {
        user.setOrganisation(organisation_manager.getOrganisationForDN(user
            .getOrganisationDN()));
      }
      user.setLoginIPAddress(InetAddress.getLocalHost().getHostAddress());

      setActiveUserFlag(dctx, user);
      setLegalAuthenticatorFlag(dctx, user);
      setAuthorization(dctx, user);

      return writeToRemoteNode(user);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Returns all users.
   *
   * @return A list of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] getUserList() throws NamingException, IOException {
    return getUserList(false, false);
  }

  /**
   * Returns hierarchical users. Either startint at the rootDN or the baseDN. If
   * both parameters are set to false, the PWPRootDN will be used.
   *
   * @param root_search
   *          Start the search at rootDN.
   * @param subtree_search
   *          Start the search at baseDN.
   * @return List of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] getUserList(boolean root_search, boolean subtree_search)
      throws NamingException, IOException {
    return getUserList(root_search, subtree_search, null);
  }

  public SpiritUser[] getUserList(boolean root_search, boolean subtree_search,
      String[] returnAttributes) throws NamingException, IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final List<SpiritUser> userList = new ArrayList<SpiritUser>();
      Hashtable<String, Attributes> entries = null;

	    if (root_search) {
	      entries = getLdapEntries(dctx, getRootDN(),
	          "(objectclass=person)", returnAttributes);
	    } else if (subtree_search) {
	      entries = getLdapEntries(dctx, getBaseDN(),
	          "(objectclass=person)", returnAttributes);
	    } else {
	      entries = getLdapEntries(dctx, getPWPRootDN(dctx),
	          "(objectclass=person)", returnAttributes);
	    }

	    final Enumeration<String> e = entries.keys();
	    while (e.hasMoreElements()) {
	      final String rdn = e.nextElement();
	      final Attributes attrs = entries.get(rdn);
        final SpiritUser user = new SpiritUser(rdn, attrs);
        if (user.getCN()[0].equals("IHE-ITI-PWP")) {
          continue;
        }
        setActiveUserFlag(dctx, user);
        setLegalAuthenticatorFlag(dctx, user);
        userList.add(setAuthorization(dctx, user));
	    }

      return userList.toArray(new SpiritUser[0]);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Returns all users of an organisation.
   *
   * @param organisation_name
   *          The return parameter
   * @return List of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] getUserListForOrganisation(String organisation_name)
      throws NamingException, IOException {
    return getUserListForOrganisation(organisation_name, null);
  }

  /**
   * Returns all users of an organisation.
   *
   * @param organisation_name
   *          The return parameter
   * @return List of users
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   */
  public SpiritUser[] getUserListForOrganisation(String organisation_name,
      String[] returnAttributes) throws NamingException, IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      final List<SpiritUser> userList = new ArrayList<SpiritUser>();

      final Hashtable<String, Attributes> entries = getLdapEntries(
          dctx, getBaseDN(), "(&(objectclass=person)(o="
              + escapeFilterValue(organisation_name) + "))", returnAttributes);

      final Enumeration<String> e = entries.keys();
      while (e.hasMoreElements()) {
        final String rdn = e.nextElement();
        final Attributes attrs = entries.get(rdn);

        final SpiritUser user = new SpiritUser(rdn, attrs);

        if (user.getCN()[0].equals("IHE-ITI-PWP")) {
          continue;
        }

        setActiveUserFlag(dctx, user);
        setLegalAuthenticatorFlag(dctx, user);
        userList.add(setAuthorization(dctx, user));
      }

      return userList.toArray(new SpiritUser[0]);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  /**
   * Adds the user to the LDAP server or updates user changes to the LDAP server
   * by calling updateChanges.
   *
   * @param user
   *          the user to be added or wshose changes shall be updated to LDAP
   * @param checkConcurrency
   *          Indicates whether LDAP will check for concurrency issues
   * @return The changed user object
   * @exception PasswordPolicyException
   *              This exception is thrown if prerequisite password qualities
   *              are not met
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   * @exception ConcurrentModificationException
   *              This exception is thrown if two users update the object at the
   *              same time.
   * @exception TemplateException
   *              This exception is thrown if the template file does not exist
   *              or templates cannot be replaced.
   * @exception TemplateAvailabilityException
   *              This exception is thrown if templates are not available
   * @exception ConfigurationException
   *              This exception is thrown if any error occurs during the
   *              retrieval of a configuration.
   */
  public SpiritUser addUser(SpiritUser user, boolean checkConcurrency)
      throws PasswordPolicyException, NamingException, IOException,
      DuplicateUserUIDException, ConcurrentModificationException,
      TemplateException, TemplateAvailabilityException, ConfigurationException {
    return addUser(user, checkConcurrency, false);
  }

  /**
   * Adds the user without its' groups and policies to the LDAP server or
   * updates user changes without its groups and policies to the LDAP server by
   * calling updateChanges.
   *
   * @param user
   *          the user to be added or wshose changes shall be updated to LDAP
   * @param checkConcurrency
   *          Indicates whether LDAP will check for concurrency issues
   * @param isAddOnlyUser
   *          if true, no groups of names or policies will be added
   * @return The changed user object
   * @exception PasswordPolicyException
   *              This exception is thrown if prerequisite password qualities
   *              are not met
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   * @exception ConcurrentModificationException
   *              This exception is thrown if two users update the object at the
   *              same time.
   * @exception TemplateException
   *              This exception is thrown if the template file does not exist
   *              or templates cannot be replaced.
   * @exception TemplateAvailabilityException
   *              This exception is thrown if templates are not available
   * @exception ConfigurationException
   *              This exception is thrown if any error occurs during the
   *              retrieval of a configuration.
   */
  public SpiritUser addUser(SpiritUser user, boolean checkConcurrency,
      boolean isAddOnlyUser) throws PasswordPolicyException, NamingException,
      IOException, DuplicateUserUIDException,
      ConcurrentModificationException, TemplateException,
      TemplateAvailabilityException, ConfigurationException {
    return addUser(user, checkConcurrency, isAddOnlyUser, true);
  }

  /**
   * Adds the user without its' groups and policies to the LDAP server or
   * updates user changes without its groups and policies to the LDAP server by
   * calling updateChanges.
   *
   * @param user
   *          the user to be added or wshose changes shall be updated to LDAP
   * @param checkConcurrency
   *          Indicates whether LDAP will check for concurrency issues
   * @param isAddOnlyUser
   *          if true, no groups of names or policies will be added
   * @param validatePassword
   *          if true, the password will be validated. Otherwise it will be
   *          persisted as it is
   *
   * @return The changed user object
   * @exception PasswordPolicyException
   *              This exception is thrown if prerequisite password qualities
   *              are not met
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   * @exception ConcurrentModificationException
   *              This exception is thrown if two users update the object at the
   *              same time.
   * @exception TemplateException
   *              This exception is thrown if the template file does not exist
   *              or templates cannot be replaced.
   * @exception TemplateAvailabilityException
   *              This exception is thrown if templates are not available
   * @exception ConfigurationException
   *              This exception is thrown if any error occurs during the
   *              retrieval of a configuration.
   */
  public SpiritUser addUser(SpiritUser user, boolean checkConcurrency,
      boolean isAddOnlyUser, boolean validatePassword)
          throws PasswordPolicyException, NamingException, IOException,
          DuplicateUserUIDException, ConcurrentModificationException,
          TemplateException, TemplateAvailabilityException,
          ConfigurationException {
    return addUser(user, checkConcurrency, isAddOnlyUser, validatePassword, true);
  }

  /**
   * Adds the user without its' groups and policies to the LDAP server or
   * updates user changes without its groups and policies to the LDAP server by
   * calling updateChanges.
   *
   * @param user
   *          the user to be added or wshose changes shall be updated to LDAP
   * @param checkConcurrency
   *          Indicates whether LDAP will check for concurrency issues
   * @param isAddOnlyUser
   *          if true, no groups of names or policies will be added
   * @param validatePassword
   *          if true, the password will be validated. Otherwise it will be
   *          persisted as it is
   *
   * @return The changed user object
   * @exception PasswordPolicyException
   *              This exception is thrown if prerequisite password qualities
   *              are not met
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception IOException
   *              This exception is thrown when the method is unable to create
   *              an output format from the organisation roles object structure
   *              because the roles information might be faulty or there is a
   *              problem with the TMED application. 
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   * @exception ConcurrentModificationException
   *              This exception is thrown if two users update the object at the
   *              same time.
   * @exception TemplateException
   *              This exception is thrown if the template file does not exist
   *              or templates cannot be replaced.
   * @exception TemplateAvailabilityException
   *              This exception is thrown if templates are not available
   * @exception ConfigurationException
   *              This exception is thrown if any error occurs during the
   *              retrieval of a configuration.
   */
  public SpiritUser addUser(SpiritUser user, boolean checkConcurrency,
      boolean isAddOnlyUser, boolean validatePassword, boolean isUpdate)
          throws NamingException, IOException, DuplicateUserUIDException,
          ConcurrentModificationException, TemplateException,
          TemplateAvailabilityException, ConfigurationException, 
          PasswordPolicyException {

    if (validatePassword) {
      // do not continue in case the password is not valid
      validatePassword(user, user.getUserPassword()[0]);
    }
    
    LdapContext dctx = null;
    try {
      dctx = openConnection();

      if (user.getDN() == null) {
        user.setPwdMustChange(true);
        if (isAttributeEntryExisting(dctx,
            getUsersRootDN(dctx, isAddOnlyUser), "(&(objectclass=person)(cn="
                + escapeFilterValue(user.getCN()[0]) + "))")) {
          user.setCN(new String[] { user.getCN()[0] + " "
              + user.getUid()[0] });
        }

        user = addUser(dctx, user, isAddOnlyUser);
        saveUserLegalAuthenticationActivation(dctx, user);
        if (!isAddOnlyUser) {
          saveAuthorization(dctx, user);
        }
      } else if (isUpdate) {
        user = updateChanges(dctx, user, checkConcurrency);
        saveUserLegalAuthenticationActivation(dctx, user);
        if (!isAddOnlyUser) {
          saveAuthorization(dctx, user);
        }
      } else {
        final String oldDN = user.getDN();
        user.createDN(getUsersRootDN(dctx, isAddOnlyUser));
        String newDN = user.getDN();

        final String plainOldDN = Rdn.unescapeValue(oldDN).toString();
        final String plainNewDN = Rdn.unescapeValue(newDN).toString();

        if (plainOldDN != null && plainNewDN != null
            && !plainOldDN.equals(plainNewDN)) {

          if (isAttributeEntryExisting(dctx,
              getUsersRootDN(dctx, isAddOnlyUser), "(&(objectclass=person)(cn="
                  + escapeFilterValue(user.getCN()[0]) + "))")) {
            user.setCN(new String[] { user.getCN()[0] + " "
                + user.getUid()[0] });
            user.createDN(getUsersRootDN(dctx, isAddOnlyUser));

            newDN = user.getDN();
          }

          if (isAttributeEntryExisting(dctx,
              getUsersRootDN(dctx, isAddOnlyUser), "(&(objectclass=person)(cn="
                  + escapeFilterValue(user.getCN()[0]) + "))")) {
            user = updateChanges(dctx, user, checkConcurrency);
            saveUserLegalAuthenticationActivation(dctx, user);
            if (!isAddOnlyUser) {
              saveAuthorization(dctx, user);
            }
          } else {
            user.setEntryCSN(null);
            user.setModifiersName(null);
            user.setModifyTimestamp(null);
            user.setPwdChangedTime(null);
            user = addUser(dctx, user, isAddOnlyUser, false);
            saveUserLegalAuthenticationActivation(dctx, user);
            if (!isAddOnlyUser) {
              saveAuthorization(dctx, user);
            }
            copyEntries(dctx, oldDN, newDN, true);
            removeUser(oldDN);
          }
        }
      }
    } catch (final ConcurrentModificationException e) {
      e.setLdapObject(new SpiritUser(user.getDN(), e.getAttributes()));
      throw e;
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
    return provideChangesToRemoteNode(user);
  }

  /**
   * Adds the user entry to LDAP after checking that its loginname is unique.
   *
   * @param dctx
   *          LDAP context
   * @param onlyUser
   *          The user object to add
   * @return The changed user object
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   */
  private SpiritUser addUser(LdapContext dctx, SpiritUser onlyUser,
      boolean isOnlyUser) throws NamingException, DuplicateUserUIDException {
    return addUser(dctx, onlyUser, isOnlyUser, true);
  }


  /**
   * Adds the user entry to LDAP.
   *
   * @param dctx
   *          LDAP context
   * @param onlyUser
   *          The user object to add
   * @param validateUserUID
   *          if true, an existing user with the same loginname is rejected
   * @return The changed user object
   * @exception NamingException
   *              This exception is thrown if there has been a problem with the
   *              LDAP server or one of the dependent servers.
   * @exception DuplicateUserUIDException
   *              Loginnames are unique on LDAP. If a username already exists,
   *              this exception will be thrown.
   */
  private SpiritUser addUser(LdapContext dctx, SpiritUser onlyUser,
      boolean isOnlyUser, boolean validateUserUID) throws NamingException,
      DuplicateUserUIDException {

    if (validateUserUID) {
      final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
          getRootDN(), "(&(objectclass=person)(uid="
              + escapeFilterValue(onlyUser.getUid()[0]) + "))");
      // user exists
      if (entries.size() >= 1) {
        throw new DuplicateUserUIDException("User with loginname "
            + onlyUser.getUid()[0]
                + " exist, please choose a other loginname!");
      }
    }

    onlyUser = encodePasswords(onlyUser);
    if (!onlyUser.isActiveUser()) {
      onlyUser.setPwdAccountLockedTime(new Date());
    }
    if (onlyUser.getDN() == null) {
      onlyUser.createDN(getUsersRootDN(dctx, isOnlyUser));
    }

    final Attributes modification = addLdapEntry(dctx,
        onlyUser.getDN(), onlyUser.getLdapAttributes());
    onlyUser.setModification(modification);

    return onlyUser;
  }

  public boolean isUserExisting(SpiritUser user) throws NamingException,
      IOException {
    return isUserExisting(user, false);
  }

  public boolean isUserExisting(SpiritUser user, boolean only_user)
      throws NamingException, IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      return isAttributeEntryExisting(dctx,
          getUsersRootDN(dctx, only_user), "(&(objectclass=person)(cn="
              + escapeFilterValue(user.getCN()[0]) + "))");
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  private SpiritUser updateChanges(LdapContext dctx, SpiritUser user,
      boolean check_concurrency) throws NamingException, IOException,
      ConcurrentModificationException {

    if (user.getDN() == null) {
      return user;
    }

    if (check_concurrency) {
      final Attributes stored = getLdapEntry(dctx, user.getDN());
      if (stored != null && !String.valueOf(stored.get("entryCSN")).equals(
          String.valueOf(user.getLdapAttributes().get("entryCSN")))) {
        throw new ConcurrentModificationException("User " + user.getDN()
            + " was changed since it was read", stored);
      }
    }

    user = encodePasswords(user);

    Enumeration<? extends Attribute> en = user.getLdapAttributes()
        .getAll();
    final List<ModificationItem> list = new ArrayList<ModificationItem>();

    boolean hasPwdAccountLockedTime = false;

    while (en.hasMoreElements()) {
      final Attribute attribute = en.nextElement();

      if (attribute.getID().equals("entryCSN")
          || attribute.getID().equals("modifiersName")
          || attribute.getID().equals("modifyTimestamp")
          || attribute.getID().equals("pwdChangedTime")) {
        continue;
      } else if (attribute.getID().equals("pwdAccountLockedTime")) {
        hasPwdAccountLockedTime = true;
        continue;
      } else if (attribute.getID().equals("shadowExpire")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowExpire")));
        continue;
      } else if (attribute.getID().equals("shadowFlag")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowFlag")));
        continue;
      } else if (attribute.getID().equals("shadowInactive")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowInactive")));
        continue;
      } else if (attribute.getID().equals("shadowLastChange")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowLastChange")));
        continue;
      } else if (attribute.getID().equals("shadowMax")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowMax")));
        continue;
      } else if (attribute.getID().equals("shadowMin")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowMin")));
        continue;
      } else if (attribute.getID().equals("shadowWarning")) {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(
                "shadowWarning")));
        continue;
      } else {
        list.add(new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, attribute));
      }
    }

    if (user.isActiveUser()) {
      if (hasPwdAccountLockedTime) {
        final ModificationItem mi = new ModificationItem(
            DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(
                "pwdAccountLockedTime"));
        modifyLdapEntry(dctx, user.getDN(),
            new ModificationItem[] { mi });
      }
    } else {
      user.setPwdAccountLockedTime(new Date());
    }

    final Attributes modification = modifyLdapEntry(dctx,
        user.getDN(),
        list.toArray(new ModificationItem[0]));
    user.setModification(modification);
    if (!user.isActiveUser()) {
      // on its own, since the password policy unlocks where the same change sets the password
      user.setModification(modifyLdapEntry(dctx, user.getDN(),
          new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
              user.getLdapAttributes().get("pwdAccountLockedTime")) }));
    }
    return user;
  }

  private SpiritUser updatePassword(SpiritUser user, boolean check_concurrency)
      throws NamingException, IOException, ConcurrentModificationException {

    if (user.getDN() == null) {
      return user;
    }

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      user = encodePasswords(user);

      final Attribute attribute = user.getLdapAttributes().get(
          "userPassword");
      final Attribute pwdAccountLockedTime = user.getLdapAttributes()
          .get("pwdAccountLockedTime");

      final ModificationItem modification = new ModificationItem(
          DirContext.REPLACE_ATTRIBUTE, attribute);
      user.setModification(modifyLdapEntry(dctx, user.getDN(),
          new ModificationItem[] { modification }));

      if (pwdAccountLockedTime != null) {
        final ModificationItem accountLockedTimeModification = new ModificationItem(
            DirContext.REPLACE_ATTRIBUTE, pwdAccountLockedTime);
        modifyLdapEntry(dctx, user.getDN(),
            new ModificationItem[] { accountLockedTimeModification });
      }

      return user;
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  private SpiritUser writeToRemoteNode(SpiritUser user) {
    return user;
  }

  private SpiritUser provideChangesToRemoteNode(SpiritUser user) {
    return user;
  }

  public boolean removeUser(SpiritUser user) throws NamingException,
      IOException {

    if (user.getDN() == null) {
      throw new NamingException("DN not available");
    }
    return removeUser(user.getDN());
  }

  public boolean removeUser(String dn) throws NamingException, IOException {

    LdapContext dctx = null;
    try {
      dctx = openConnection();

      return removeUser(dctx, dn);
    } finally {
      if (dctx != null) {
        dctx.close();
      }
    }
  }

  private boolean removeUser(LdapContext dctx, String dn)
      throws NamingException, IOException {

    if (removeLdapEntryAndSubtree(dctx, dn)) {
      removeUserAccountActivation(dctx, dn);
      removeUserLegalAuthenticationActivation(dctx, dn);
      return removeAuthorization(dctx, dn);
    }

    return false;
  }

  private SpiritUser setActiveUserFlag(LdapContext dctx, SpiritUser user) {


    final Date locked = user.getPwdAccountLockedTime();
    if (locked != null) {
      user.setActiveUser(false);
    } else {
      user.setActiveUser(true);
    }

    return user;
  }

  private SpiritUser setLegalAuthenticatorFlag(LdapContext dctx,
      SpiritUser user) throws NamingException {

    final String userDN = escapeFilterValue(user.getDN());
    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        getBaseDN(), "(&(objectClass=groupOfNames)(cn=legal authenticators)(member="
            + userDN + "))");
    if (entries == null || entries.size() == 0) {
      user.setLegalAuthenticator(false);
    } else {
      user.setLegalAuthenticator(true);
    }

    return user;
  }

  private SpiritUser setAuthorization(LdapContext dctx, SpiritUser user)
      throws NamingException, IOException {

    if (isSpiritSchemaAvailable()) {
      return getOrganisationalRoles(dctx, user);
    } else {
      return getIHEAuthorization(user);
    }
  }

  private SpiritUser getOrganisationalRoles(LdapContext dctx, SpiritUser user)
      throws NamingException {

    final String userDN = escapeFilterValue(user.getDN());
    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        getRootDN(), "(&(objectclass=tianiAuthorization)(roleOccupant="
            + userDN + "))");
    if (entries == null || entries.size() == 0) {
      return user;
    } else {
      final List<OrganisationalRoles> organisation_list = new ArrayList<OrganisationalRoles>();

      final Enumeration<String> e = entries.keys();
      while (e.hasMoreElements()) {
        final String rdn = e.nextElement();

        String organisation_name = getOrganisationNameFromRDN(rdn);
        if (organisation_name != null
            && organisation_name.equals("altes AKH")) {
          organisation_name = "Neues Wiener AKH";
        }
        final String organisation_dn = getOrganisationDNFromRDN(rdn);
        final String module = getNameFromNode(getNodeFromRDN(getParentFromRDN(rdn)));
        final Attributes attrs = entries.get(rdn);

        boolean user_has_organisation = false;
        for (int x = 0; x < user.getO().length; x++) {
          if (user.getO()[x].equals(organisation_name)) {
            user_has_organisation = true;
          }
        }

        if (!user_has_organisation) {
          continue;
        }

        boolean organisation_added = false;
        boolean module_added = false;
        for (int i = 0; i < organisation_list.size(); i++) {
          if (organisation_list.get(i).getOrganisationName()
              .equals(organisation_name)) {
            organisation_added = true;
            final PolicyModuleRoles[] module_roles = organisation_list
                .get(i).getModuleRoles();
            for (int x = 0; x < module_roles.length; x++) {
              if (module_roles[x].getModule().equals(module)) {
                module_added = true;
                module_roles[x].addRole((String) attrs.get("cn")
                    .get());
              }
            }
            if (!module_added) {
              organisation_list.get(i).addModuleRole(
                  new PolicyModuleRoles(module, (String) attrs
                      .get("cn").get()));
            }
          }
        }

        if (!organisation_added) {
          organisation_list
          .add(new OrganisationalRoles(organisation_name,
              organisation_dn, new PolicyModuleRoles(module,
                  (String) attrs.get("cn").get())));
        }
      }

      user.setOrganisationalRoles(organisation_list);
      return user;
    }
  }

  private SpiritUser getIHEAuthorization(SpiritUser user) {

    final List<OrganisationalRoles> l = new ArrayList<OrganisationalRoles>();
    l.add(new OrganisationalRoles(getOrganisationNameFromRDN(getOrganizationRoot()), getOrganisationDNFromRDN(getOrganizationRoot()),
        new PolicyModuleRoles("IHE", "IHE")));
    user.setOrganisationalRoles(l);

    return user;
  }

  private SpiritUser saveUserLegalAuthenticationActivation(LdapContext dctx,
      SpiritUser user) throws NamingException, IOException {

    // check if data is available
    final String legal_authenticator_root = getLegalAuthenticatorsRootDN(dctx);
    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        legal_authenticator_root,
        "(&(objectclass=groupOfNames)(member=cn=mustAttribute))");
    if (entries.size() == 0) {
      addGroupOfNamesMustAttribute(dctx, legal_authenticator_root);
    }

    // modify group of names
    modifyActivation(dctx, user, legal_authenticator_root);

    return user;
  }

  private void addGroupOfNamesMustAttribute(LdapContext dctx, String root_dn)
      throws NamingException, IOException {

    final ModificationItem[] modifications = new ModificationItem[1];

    modifications[0] = new ModificationItem(
        DirContext.ADD_ATTRIBUTE, new BasicAttribute("member",
            "cn=mustAttribute"));

    modifyLdapEntry(dctx, root_dn, modifications);
  }

  private void modifyActivation(LdapContext dctx, SpiritUser user,
      String root_dn) throws NamingException, IOException {

    final boolean activation = user.isLegalAuthenticator();

    final List<ModificationItem> modifications = new ArrayList<ModificationItem>();

    final String userDN = escapeFilterValue(user.getDN());
    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        root_dn, "member=" + userDN);
    if (entries.size() == 0 && activation) {
      modifications.add(new ModificationItem(
          DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", user
              .getDN())));
    } else if (entries.size() != 0 && !activation) {
      modifications.add(new ModificationItem(
          DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member",
              user.getDN())));
    }

    if (modifications.size() == 0) {
      return;
    }

    modifyLdapEntry(dctx, root_dn,
        modifications.toArray(new ModificationItem[0]));
  }

  private void removeUserAccountActivation(LdapContext dctx, String user_dn)
      throws NamingException, IOException {

    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        "(&(objectclass=groupOfNames)(cn=active users)(member="
            + escapeFilterValue(user_dn) + "))");

    if (entries == null || entries.size() == 0) {
      return;
    }

    final Enumeration<String> e = entries.keys();
    while (e.hasMoreElements()) {
      final String active_user_node = e.nextElement();

      final ModificationItem[] modifications = new ModificationItem[1];
      modifications[0] = new ModificationItem(
          DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member",
              user_dn));

      modifyLdapEntry(dctx, active_user_node, modifications);
    }
  }

  private void removeUserLegalAuthenticationActivation(LdapContext dctx,
      String user_dn) throws NamingException, IOException {

    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        "(&(objectclass=groupOfNames)(cn=legal authenticators)(member="
            + escapeFilterValue(user_dn) + "))");

    if (entries == null || entries.size() == 0) {
      return;
    }

    final Enumeration<String> e = entries.keys();
    while (e.hasMoreElements()) {
      final String legal_authenticator_node = e.nextElement();

      final ModificationItem[] modifications = new ModificationItem[1];
      modifications[0] = new ModificationItem(
          DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member",
              user_dn));

      modifyLdapEntry(dctx, legal_authenticator_node, modifications);
    }
  }

  /*
   * Changes the Organizational Roles of a User.
   *
   * @param dctx LDAP context
   *
   * @param user The User with new OrganisationalRoles
   *
   * @return The changed user
   *
   * @exception NamingException This exception is thrown if there has been a
   * problem with the LDAP server or one of the dependent servers.
   *
   * @exception IOException This exception is thrown when the method is unable
   * to create an output format from the organisation roles object structure
   * because the roles information might be faulty or there is a problem with
   * the TMED application. This includes a same
   * {@link com.lanbelor.user.exception.WrongUserException}
   *
   * @exception TemplateException This exception is thrown if the template file
   * does not exist or templates cannot be replaced.
   *
   * @exception ConcurrentModificationException This exception is thrown if
   * something goes wrong
   *
   * @exception TemplateAvailabilityException This exception is thrown if
   * templates are not available
   *
   * @exception ConfigurationException This exception is thrown if any error
   * occurs during the retrieval of a configuration.
   */
  private SpiritUser saveAuthorization(LdapContext dctx, SpiritUser user)
      throws NamingException, IOException, TemplateException,
      ConcurrentModificationException, TemplateAvailabilityException,
      ConfigurationException {

    final OrganisationalRoles[] organisationRoles = user
        .getOrganisationalRoles();

    if (!isSpiritSchemaAvailable()) {
      return user;
    }

    final String userDN = escapeFilterValue(user.getDN());

    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        getRootDN(), "(&(objectclass=tianiAuthorization)(roleOccupant="
            + userDN + "))");

    for (final OrganisationalRoles organisationRole : organisationRoles) {

      String organisation_dn = null;
      if (organisationRole.getOrganisationDN() == null) {
        final Organization org = organisation_manager.getOrganisationForName(
            dctx, getRootDN(),
            organisationRole.getOrganisationName());
        organisation_dn = org.getDN();
      } else {
        organisation_dn = organisationRole.getOrganisationDN();
      }

      final PolicyModuleRoles[] moduleRoles = organisationRole
          .getModuleRoles();
      for (final PolicyModuleRoles moduleRole : moduleRoles) {

        final String module = moduleRole.getModule();

        final String[] roles = moduleRole.getRoles();
        for (final String role : roles) {

          final String roleRDN = getAuthorizationRoleDN(dctx,
              organisation_dn, module, role);
          final Hashtable<String, Attributes> entry = getLdapEntries(
              dctx, roleRDN,
              "(&(objectclass=tianiAuthorization)(roleOccupant="
                  + userDN + "))");

          if (entry.size() == 0) {
            // group of names not found, this user does not have the role
            // set for the given organisation
            final ModificationItem[] modifications = new ModificationItem[1];
            modifications[0] = new ModificationItem(
                DirContext.ADD_ATTRIBUTE,
                new BasicAttribute("roleOccupant", user
                    .getDN()));
            modifyLdapEntry(dctx, roleRDN, modifications);
          } else if (entry.size() == 1) {

            // role is already assigned, keep it
            entries.remove(roleRDN);
          } else {
            // group of names should only appear once
          }
        }
      }
    }

    // These roles are no longer assigned to our user
    final Enumeration<String> e = entries.keys();
    while (e.hasMoreElements()) {
      final String role_rdn = e.nextElement();

      final ModificationItem[] modifications = new ModificationItem[1];
      modifications[0] = new ModificationItem(
          DirContext.REMOVE_ATTRIBUTE,
          new BasicAttribute("roleOccupant", user.getDN()));
      modifyLdapEntry(dctx, role_rdn, modifications);
    }

    return user;
  }

  private boolean removeAuthorization(LdapContext dctx, String user_dn)
      throws NamingException, IOException {

    final Hashtable<String, Attributes> entries = getLdapEntries(dctx,
        "(&(objectclass=tianiAuthorization)(roleOccupant=" + escapeFilterValue(user_dn)
        + "))");
    if (entries == null || entries.size() == 0) {
      return true;
    }

    final Enumeration<String> e = entries.keys();
    while (e.hasMoreElements()) {
      final String policy_node = e.nextElement();

      final ModificationItem[] modifications = new ModificationItem[1];
      modifications[0] = new ModificationItem(
          DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(
              "roleOccupant", user_dn));

      modifyLdapEntry(dctx, policy_node, modifications);
    }

    return true;
  }

  private SpiritUser encodePasswords(SpiritUser user) {

    final String[] passwords = user.getUserPassword();

    final String[] encoded_passwords = new String[passwords.length];
    for (int i = 0; i < passwords.length; i++) {
      encoded_passwords[i] = encodePassword(passwords[i],
          user.getPasswordEncoding());
    }

    user.setUserPassword(encoded_passwords, user.getPasswordEncoding());
    return user;
  }

  private static String encodePassword(String password, String encoding) {

    if (encoding == null || encoding.equals("plain")) {
      return password;
    }

    if (password.toLowerCase().startsWith("{md5}")
        || password.toLowerCase().startsWith("{sha}")
        || password.toLowerCase().startsWith("{smd5}")
        || password.toLowerCase().startsWith("{ssha}")) {
      return password;
    }

    if (encoding.equals("md5")) {
      try {
        final MD5 md5 = new MD5();
        return "{MD5}"
        + md5.getBase64Encoded(password.getBytes("UTF-8"));
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else if (encoding.equals("smd5")) {
      try {
        // Use a Pseudo Random Number Creator for Salt
        final SecureRandom random = SecureRandom
            .getInstance("SHA1PRNG");
        final byte[] salt = new byte[8];
        random.nextBytes(salt);

        final MD5 md5 = new MD5();
        return "{SMD5}"
        + md5.getBase64Encoded(password.getBytes("UTF-8"), salt);
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else if (encoding.equals("sha")) {
      try {
        final SHA sha = new SHA();
        return "{SHA}"
        + sha.getBase64Encoded(password.getBytes("UTF-8"));
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else if (encoding.equals("ssha")) {
      try {
        // Use a Pseudo Random Number Creator for Salt
        final SecureRandom random = SecureRandom
            .getInstance("SHA1PRNG");
        final byte[] salt = new byte[8];
        random.nextBytes(salt);

        final SHA sha = new SHA();
        return "{SSHA}"
        + sha.getBase64Encoded(password.getBytes("UTF-8"), salt);
      } catch (final NoSuchAlgorithmException e1) {
        e1.printStackTrace();
      } catch (final UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    } else {
      return password;
    }
    return password;
  }

  public static void main(String args[]) throws Exception
  {
    UserManager um = new UserManager();
    SpiritUser user = null;

    user = um.getUserForUID("testuser");
    System.out.println(user);
    user = new SpiritUser(user.getDN(), user.getLdapAttributes());
    user.setAttributes(null);
    user.setUid(new String[] { "testuser" });
    user.setUserPassword(new String[] { "<password>" }, "md5");
    System.out.println(user.getDN());
    System.out.println(user);
    um.addUser(user, false);

    PolicyModuleRoles[] moduleRoles = user.getPolicyModuleRolesForOrganisation("spirit");
    if (moduleRoles != null)
    {
      for (PolicyModuleRoles moduleRole : moduleRoles)
      {
        System.out.println("moduleRole.getModule() " + moduleRole.getModule());
        if (moduleRole.getModule().equalsIgnoreCase("SpiritEHR"))
        {
          String[] roles = moduleRole.getRoles();
          boolean isExistingRole = false;
          for (String role : roles)
          {
            System.out.println("role " + role);
            if (role.equals("Administrator"))
            {
              isExistingRole = true;
            }
          }
          if (!isExistingRole)
          {
            moduleRole.addRole("SpiritEHR");
            System.out.println("HALLO");
          }
        }
      }
    }
  }
}
