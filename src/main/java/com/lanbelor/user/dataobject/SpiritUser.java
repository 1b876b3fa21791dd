package com.lanbelor.user.dataobject;

import com.lanbelor.ldap.connection.control.password.exception.PasswordPolicyException;
import com.lanbelor.ldap.objectclass.core.Organization;
import com.lanbelor.ldap.objectclass.core.OrganizationalUnit;
import com.lanbelor.ldap.objectclass.inetorgperson.InetOrgPerson;
import com.lanbelor.xml.reader.XmlReader;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.security.auth.Subject;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 
 * The spirit user object.
 */
public class SpiritUser extends InetOrgPerson
{
	//===============================================================
	//  VARIABLES
	//===============================================================
	private static final long serialVersionUID = -4248626779813081861L;
	private Subject subject = null;
    private List<OrganisationalRoles> organisational_roles = null;
    /**
     * Holds at most one active role per module, keyed by the lower-cased module name.
     */
    private HashMap<String, String> active_roles = new HashMap<String, String>();
    private Organization home_organisation = null;
    private Organization login_organisation = null;
    private OrganizationalUnit login_unit = null;
    private String ip_address = null;
    private boolean is_active_user = false;
    private boolean is_legal_authenticator = false;
    private String base64_identity_assertion = null;
    private String base64_treatment_relationship_assertion = null;
    private PasswordPolicyException password_policy_exception = null;
    
	
    //===============================================================
    //  METHODS
    //===============================================================
    public SpiritUser()
    {
    	super();
    	// Every constructor starts with an empty list, so add and remove work at once.
    	organisational_roles = new ArrayList<OrganisationalRoles>();
    }
    
    
    public SpiritUser(String rdn, Attributes entry) 
	{
		super(rdn, entry);
		organisational_roles = new ArrayList<OrganisationalRoles>();
	}
    
    
    /**
     * Constructor for the InetOrgPerson with the simple LD Person Attributes
     * Password is encoded if no encoding type is specified with clear text. 
     * 
     * @param cn 		common name (required)
     * @param sn 		surname (required)
     * @param uid 		the user identifier
     * @param password 	(userPassword)
     * @param encoding 	is used to encode password, if no encoding given plain text
     */
    public SpiritUser( 	String cn, 
    					String[] sn, 
    					String uid, 
    					String password, 
    					String encoding)
    {
    	super(cn, sn, uid, password, encoding);
    	organisational_roles = new ArrayList<OrganisationalRoles>();
    }
	
    
    
    
    /**
     * Set the default security authentication subject.
     * 
     * @param subject the security subject
     */
    public void setSubject( Subject subject)
    {
    	this.subject = subject;
    }
    
    
    /**
     * Get the default security authentication subject.
     * 
     * @return The default security subject
     */
    public Subject getSubject()
    {
    	return( this.subject);
    }
    
    
    
    
    /**
     * Get the Module Specific roles for this user object and specific
     * organization.
     * 
     * @param organisation the organization name
     * @return the module roles of the user for the organization, or null if none
     */
    public PolicyModuleRoles[] getPolicyModuleRolesForOrganisation(String organisation)
    {
    	OrganisationalRoles[] organisations = getOrganisationalRoles();
    	
    	for(int i=0; i<organisations.length; i++)
    	{
    		// Organisation names compare with exact case, unlike module names in
    		// OrganisationalRoles, and the first match wins. Returns null, not an empty array,
    		// when none matches.
    		if( organisations[i].getOrganisationName().equals(organisation))
    			return( organisations[i].getModuleRoles() );
    	}    	
    	
    	return( null);
    }
    
    
    /**
     * Set Organizational roles for the spirit user
     * 
     * @param organisational_roles the organizational roles
     */
    public void setOrganisationalRoles( List<OrganisationalRoles> organisational_roles )
    {
    	// Stores the list by reference, including null. The add, remove and array setter methods
    	// need a non-null list afterwards.
    	this.organisational_roles = organisational_roles;
    }
    
    
    /**
     * Set organisational roles for the spirit user
     * 
     * @param organisational_roles the organizational roles
     */
    public void setOrganisationalRoles( OrganisationalRoles[] organisational_roles)
    {
    	// Clears and refills the current list in place. A list earlier handed to
    	// setOrganisationalRoles(List) is therefore changed for its other holders too.
    	this.organisational_roles.clear();
    	for ( int i=0; i<organisational_roles.length; i++)
    		this.organisational_roles.add( organisational_roles[i]);
    }

    
    /**
     * getOrganisational roles returns the organizational roles for the spirit
     * user.
     * 
     * @return the array of Organizational roles of the user
     */
    public OrganisationalRoles[] getOrganisationalRoles()
    {
    	// Null can arrive through setOrganisationalRoles(List). Callers still get an empty array
    	// here rather than null.
    	if( organisational_roles == null)
    		return( new OrganisationalRoles[] {} );
    	
    	return( organisational_roles.toArray( new OrganisationalRoles[0]));
    }
    
    
    /**
     * get the organisational roles of the user for the organization specified in
     * the ldap user
     * 
     * @return The Organisationalroles object of the user
     */
    public OrganisationalRoles getUserOrganisationRoles()
    {
    	OrganisationalRoles[] roles = getOrganisationalRoles();
    	for(int i=0; i<roles.length; i++)
    		if( roles[i].getOrganisationName().equals(this.getOrganisation().getO()[0]))
    			return( roles[i]);
    	
    	return( null);
    }
    
    
    
    /**
     * Add an organizational role to the user object.
     * 
     * @param or the organizational role to add
     */
    public void addOrganisationalRole(OrganisationalRoles or)
    {
    	this.organisational_roles.add( or);
    }
    
    
    /**
     * Remove the organizational role from the user
     * 
     * @param or the organizational role
     */
    public void removeOrganisationalRole( OrganisationalRoles or)
    {
    	this.organisational_roles.remove( or);
    }
    
    
    /**
     * Remove the organizational role object by the organization name.
     * 
     * @param organisation the organization name of the organizational role object
     */
    public void removeOrganisationalRole(String organisation)
    {
    	for(int i=0; i<this.organisational_roles.size(); i++)
    	{
    		if( organisational_roles.get(i).getOrganisationName().equals( organisation))
    			this.organisational_roles.remove(i--);
    	}
    }
    
    
    /**
     * setRoleForModule sets a role of the user active for a module in this session.
     * 
     * @param module the module
     * @param role the role to set active.
     */
    public void setRoleForModule(String module, String role)
    {
    	// Keys are lower-cased, so "Portal" and "portal" share one entry, and a later call for the
    	// same module replaces the earlier role. A null module throws NullPointerException.
    	this.active_roles.put(module.toLowerCase(),  role);
    }
    
    
    /**
     * getRoleForModule returns the active role for the given module
     * 
     * @param module the module to check
     * @return The active role for module
     */
    public String getRoleForModule(String module)
    {
    	// The module name is lower-cased to match stored keys. Returns null when no role is active
    	// for it.
    	return( active_roles.get( module.toLowerCase()));
    }
    
    
    /**
     * Get the hashmap of currently active module Roles
     * 
     * @return the map of roles indexed by modulename
     */
    public HashMap<String, String> getRoles()
    {
    	// Returns the live map, not a copy, so changes made through it affect this user. Its keys
    	// are already lower case.
    	return( this.active_roles);
    }
    
    
    /**
     * removeRoleForModule removes a module, to eliminate a role for a module
     * 
     * @param module the module
     */
    public void removeRoleForModule(String module)
    {
    	this.active_roles.remove(module.toLowerCase());
    }
	
	
    /**
     * setOrganisation sets the organisation of the user with the properties associated
     * to that object. The login organisation is set to the same organisation.
     * 
     * @param organisation the home organisation of the user/patient in this application
     */
    public void setOrganisation(Organization organisation)
    {
    	this.home_organisation = organisation;
    	// The login organisation is overwritten with the home organisation here. Call
    	// setLoginOrganisation after this when the two differ; the reverse order loses the login
    	// value.
    	this.setLoginOrganisation( this.home_organisation);
    }
    
    
    /**
     * getOrganisation returns the organisation object of the user
     * 
     * @return the organisation this user belongs to
     */
    public Organization getOrganisation()
    {
    	return( this.home_organisation);
    }
    
    
    /**
     * getOrganisationDN looks for the first occurrence of "o=" in the user dn.
     * 
     * @return the dn part starting at the organisation, or null if none
     */
    public String getOrganisationDN()
    {
    	int organisation_index = 0;
    	String dn = this.getDN();
    	// A user without a dn yields null rather than an exception.
    	if( dn == null) {
    		return( null);
    	}
    	
    	// Takes everything from the first "o=" to the end. For example,
    	// "uid=user1,ou=staff,o=example,c=nl" gives "o=example,c=nl".
    	organisation_index = dn.indexOf( "o=");
    	if( organisation_index == -1) {
    		return( null);
    	}
    	return( dn.substring(organisation_index, dn.length()));
    }
    
    
    /**
     * setLoginOrganisation sets the organisation the user is logged in.
     * 
     * @param login_organisation the organisation the user is connected to
     */
    public void setLoginOrganisation( Organization login_organisation)
    {
    	this.login_organisation = login_organisation;
    }
    
    
    /**
     * getLoginOrganisation returns the organisation the user is connected to.
     * 
     * @return the user login organisation
     */
    public Organization getLoginOrganisation()
    {
    	return( this.login_organisation);
    }
    
    
    /**
     * Set the organizational unit the user is logged in.
     * 
     * @param login_unit the organizational unit the user is connected to
     */
    public void setLoginOrganisationalUnit(OrganizationalUnit login_unit)
    {
    	this.login_unit = login_unit;
    }
    
    
    /**
     * Get the organizational unit the user is logged in.
     * 
     * @return the OrganizationalUnit the user is connected to
     */
    public OrganizationalUnit getLoginOrganisationalUnit()
    {
    	return( this.login_unit);
    }
    
    
    /**
     * setLoginIPAddress sets the IP Address of the client from which the user
     * connects to the server.
     * 
     * @param ip_address the ip address of the client
     */
    public void setLoginIPAddress( String ip_address)
    {
    	this.ip_address = ip_address;
    }
    
    
    /**
     * getLoginIPAddress return the IP address of the ip host the user connects from to 
     * the server.
     * 
     * @return The ip address of the client
     */
    public String getLoginIPAddress()
    {
    	return( this.ip_address);
    }
    
    
    /**
     * Set if this user account is active.
     * 
     * @param is_active_user active or not
     */
    public void setActiveUser(boolean is_active_user)
    {
    	this.is_active_user = is_active_user;
    }
    
    
    /**
     * Check if the user account is an active account
     * 
     * @return true if user has an active account
     */
    public boolean isActiveUser()
    {
    	return( this.is_active_user);
    }
    
    
    /**
     * Set if the user is a legal authenticator and is allowed to allow treatment relations.
     * 
     * @param is_legal_authenticator legal authenticator or not
     */
    public void setLegalAuthenticator( boolean is_legal_authenticator)
    {
    	this.is_legal_authenticator = is_legal_authenticator;
    }
    
    
    /**
     * isLegalAuthenticator returns true if this user is allowed to allow a treatment relation.
     * 
     * @return the authentication status
     */
    public boolean isLegalAuthenticator()
    {
    	return( this.is_legal_authenticator);
    }
    
    
    /**
     * setIdentityAssertion sets the Base64 encoded saml identity assertion.
     * A null value is ignored.
     * 
     * @param base64_identity_assertion the Base64 encoded saml identity assertion
     */
    public void setIdentityAssertion(String base64_identity_assertion)
    {
    	// Null is ignored, so a null value never clears an assertion once set. An empty string is
    	// stored, and getIdentityAssertionAsElement then treats it as absent.
    	if( base64_identity_assertion == null) {
    		return;
    	}
    	this.base64_identity_assertion = base64_identity_assertion;
    }
    
    
    /**
     * Get the Base64 encoded identity assertion.
     * 
     * @return The encoded identity assertion or null if no assertion is present
     */
    public String getIdentityAssertion()
    {
    	if( base64_identity_assertion == null) {
    		return( null);
    	}
    	
    	return( base64_identity_assertion);    	
    }
    
    
    /**
     * Get the identity assertion and decode from string to Element and return as Element.
     * 
     * @return The decoded identity assertion or null if no assertion is present
     */
    public Element getIdentityAssertionAsElement() 
    			throws ParserConfigurationException, SAXException, IOException
    {
    	// Null or empty both mean no assertion, so no decoding or parsing is attempted.
    	if( base64_identity_assertion == null || base64_identity_assertion.length() == 0) {
    		return( null);
    	}
    	
    	// The decoded bytes are turned into a String with the platform default charset before
    	// parsing.
    	byte[] decoded_identity_assertion = Base64.decode( base64_identity_assertion);
    	
        XmlReader reader = new XmlReader();
		Element element = reader.read( new String( decoded_identity_assertion)).getDocumentElement();
		
    	return( element);    	
    }
    
    
    /**
     * setTreatmentRelationshipAssertion set the treatment relation assertion, which assures a 
     * relationship specific treatment relation between two users (healthcare provider to patient).
     * The assertion is set encoded with Base64. A null value is ignored.
     * 
     * @param base64_treatment_relation_assertion the treatment relation assertion
     */
    public void setTreatmentRelationshipAssertion( String base64_treatment_relation_assertion)
    {
    	// As with the identity assertion, null is ignored and an empty string is stored.
    	if( base64_treatment_relation_assertion == null) {
    		return;
    	}
    	this.base64_treatment_relationship_assertion = base64_treatment_relation_assertion;
    	
    }
    
    
    /**
     * getTreatmentRelationshipAssertion
     * 
     * @return The treatment relation assertion encoded with Base64
     */
    public String getTreatmentRelationshipAssertion()
    {    	
    	if( base64_treatment_relationship_assertion == null) {
    		return( null);
    	}
    	
    	return( base64_treatment_relationship_assertion);
    }
    
    
    /**
     * getTreatmentRelationshipAssertionAsElement
     * 
     * @return The decoded treatment relation assertion as Element or null if no assertion is present
     */
    public Element getTreatmentRelationshipAssertionAsElement()
    		throws ParserConfigurationException, SAXException, IOException
    {    	
    	if( base64_treatment_relationship_assertion == null 
    			|| base64_treatment_relationship_assertion.length() == 0) {
    		return( null);
    	}
    	
    	// Passes the decoded bytes straight to the reader, without the String step used for the
    	// identity assertion.
    	return( new XmlReader().read(
    			Base64.decode( base64_treatment_relationship_assertion)).getDocumentElement());
    }
    
    
    @Override
    public String toString()
    {
    	StringBuffer buffer = new StringBuffer();
    	
    	buffer.append( super.toString());
    	buffer.append( "Active: " + this.isActiveUser() + "\n");
    	buffer.append( "Legal Authenticator: " + this.isLegalAuthenticator() + "\n\n");
    	buffer.append( "Organisation:\n" + this.getOrganisation() + "\n");
    	// Each pass calls getOrganisationalRoles, which builds a new array. Entries are numbered
    	// from 0.
    	for( int i=0; i<getOrganisationalRoles().length; i++) {
    		buffer.append( "OrgRole[" + i + "]: " + this.getOrganisationalRoles()[i]);
    	}
    	
    	return( buffer.toString());
    }
    
    
    /**
     * Set the password policy exception.
     * 
     * @param password_policy_exception the password policy exception for the user
     */
    public void setPasswordPolicyException( PasswordPolicyException password_policy_exception)
    {
    	this.password_policy_exception = password_policy_exception;
    }
    
    
    /**
     * Get the password policy exception of the user account.
     * 
     * @return the password policy exception
     */
    public PasswordPolicyException getPasswordPolicyException()
    {
    	return( this.password_policy_exception);
    }
    
    
    @Override
    public BasicAttributes getLdapAttributes()
    {
    	// Adds nothing of its own. Roles, subject, assertions and login data stay in memory and
    	// are not part of the returned attributes.
    	return( super.getLdapAttributes());
    }  
}
