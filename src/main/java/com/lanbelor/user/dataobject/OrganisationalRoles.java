package com.lanbelor.user.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The Organizational roles object.
 */
public class OrganisationalRoles implements Serializable
{
	// =========================================================================
	// VARIABLES
	// =========================================================================
	private static final long serialVersionUID = -3248035567687086236L;
	private String organisation_name = null;
	private String organisation_dn = null;
	private List<PolicyModuleRoles> module_roles = null;
	
	
	// =========================================================================
	// METHODS
	// =========================================================================
	/**
	 * Create empty organizational roles.
	 */
	public OrganisationalRoles()
	{
		module_roles = new ArrayList<PolicyModuleRoles>();
	}
	
	
	/**
	 * Create new organizational roles for specific organization.
	 * 
	 * @param organisation_name the name of the organization (o)
	 * @param organisation_dn the dn of the organization
	 * @param module_role a module specific role
	 */
	public OrganisationalRoles(String organisation_name, String organisation_dn, PolicyModuleRoles module_role)
	{
		// The list must exist before addModuleRole runs, hence this order. A null role is stored
		// as a null entry.
		module_roles = new ArrayList<PolicyModuleRoles>();
		this.organisation_name = organisation_name;
		this.organisation_dn = organisation_dn;
		this.addModuleRole(module_role);
	}
	
	
	/**
	 * Create new organizational roles for specific organization.
	 * 
	 * @param organisation_name the name of the organization (o)
	 * @param organisation_dn the dn of the organization
	 * @param module_roles module specific roles
	 */
	public OrganisationalRoles(
			String organisation_name,
			String organisation_dn,
			PolicyModuleRoles[] module_roles)
	{
		this.module_roles = new ArrayList<PolicyModuleRoles>();
		this.organisation_name = organisation_name;
		this.organisation_dn = organisation_dn;
		this.setModuleRoles(module_roles);
	}
	
	
	/**
	 * Create new organisational roles for specific organization with existing
	 * module roles.
	 * 
	 * @param organisation_name the name of the organization (o)
	 * @param organisation_dn the dn of the organization
	 * @param module_roles module specific roles
	 */
	public OrganisationalRoles(String organisation_name, String organisation_dn, List<PolicyModuleRoles> module_roles)
	{
		this.organisation_name = organisation_name;
		this.organisation_dn = organisation_dn;
		// The list is stored as given, not copied, so later changes by the caller show here. It
		// must not be null, since the other methods use it without a check.
		this.module_roles = module_roles; 
	}
	
	
	/**
	 * Set the name of the organization.
	 * 
	 * @param organisation_name the name of the organization
	 */
	public void setOrganisationName(String organisation_name)
	{
		this.organisation_name = organisation_name;
	}
	
	
	/**
	 * Set the organization distinguished name.
	 * 
	 * @param organisation_dn the distinguished name of the organization
	 */
	public void setOrganisationDN(String organisation_dn)
	{
		this.organisation_dn = organisation_dn;
	}
	
	
	/**
	 * Get the name of the organization.
	 * 
	 * @return The name of the organization (o)
	 */
	public String getOrganisationName()
	{
		return( this.organisation_name);
	}
	
	
	/**
	 * Get the distinguished name of the organization.
	 * 
	 * @return the distinguished name of the organization.
	 */
	public String getOrganisationDN()
	{
		return( this.organisation_dn);
	}
	
	
	/**
	 * Add the module roles to the this organizational roles
	 * 
	 * @param module_roles the module roles
	 */
	public void setModuleRoles(PolicyModuleRoles[] module_roles)
	{
		// Appends to the current entries rather than replacing them, unlike setModuleRoles(List).
		// A null array throws NullPointerException.
		for( int i=0; i<module_roles.length; i++) {
			this.addModuleRole( module_roles[i]);
		}
	}
	
	
	/**
	 * Replace the module roles of this organizational roles
	 * 
	 * @param module_roles the module roles
	 */
	public void setModuleRoles(List<PolicyModuleRoles> module_roles)
	{
		// Replaces the whole list by reference. The same list is then shared with the caller.
		this.module_roles = module_roles;
	}
	
	
	/**
	 * Add the module role to the this organizational roles
	 * 
	 * @param module_role a module role
	 */
	public void addModuleRole(PolicyModuleRoles module_role)
	{
		module_roles.add( module_role);
	}
	
	
	/**
	 * Get the module roles of this object.
	 * 
	 * @return the module roles of this object
	 */
	public PolicyModuleRoles[] getModuleRoles()
	{
		// Builds a fresh array on each call, so changing the array leaves this object unchanged.
		// The PolicyModuleRoles objects inside are still shared.
		return module_roles.toArray(new PolicyModuleRoles[0]);
	}
	
	
	/**
	 * Remove the specific module role (a module and roles object).
	 * 
	 * @param module_role the module role
	 */
	public void removeModuleRole(PolicyModuleRoles module_role)
	{
		// Removes only the first entry equal to the argument. PolicyModuleRoles does not override
		// equals, so the match is by identity: only the same object is removed, not an
		// equal-looking copy.
		this.module_roles.remove( module_role);
	}
	
	
	/**
	 * Remove the module role object by the module name.
	 * 
	 * @param module_name the module name
	 */
	public void removeModuleRole(String module_name)
	{
		for( int i=0; i<module_roles.size(); i++)
		{
			// Module names match ignoring case, the same rule used by
			// getAuthorizationRolesForModule.
			if( module_roles.get(i).getModule().equalsIgnoreCase(module_name))
			{
				module_roles.remove(i--);
			}
		}
	}
	
		
	/**
	 * Returns the roles for a module for this organizational role
	 * 
	 * @param module the module name
	 * @return the roles for the module
	 */	
	public String[] getAuthorizationRolesForModule( String module)
	{
		// Returns the roles of the first entry whose module name matches, ignoring case. Later
		// entries for the same module are never consulted.
		for( int i=0; i<module_roles.size(); i++)
		{
			if( module_roles.get(i).getModule().equalsIgnoreCase(module))
				return module_roles.get(i).getRoles();
		}
		
		// No match gives an empty array, never null, so callers can loop over the result without a
		// check.
		return new String[] {};
	}

	
	/**
	 * ToString method which writes the Module Role information out
	 * on a newline.
	 * 
	 * @return The roles information as string
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		
		// Writes only the organisation name, not the dn, followed by each module entry's own text.
		buffer.append("\nOrganisation: " + this.organisation_name + "\n");
		for( int i=0; i< module_roles.size(); i++)
			buffer.append( module_roles.get(i).toString());
		
		return( buffer.toString());
	}
}
