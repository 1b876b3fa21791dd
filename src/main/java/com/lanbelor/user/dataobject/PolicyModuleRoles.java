package com.lanbelor.user.dataobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Pairs a module name with the roles held in it. Roles keep insertion order and duplicates are
 * kept.
 */
public class PolicyModuleRoles implements Serializable 
{
	// =====================================================
	// = VARIABLES
	// =====================================================
	private static final long serialVersionUID = -6316692838420761082L;
	private String module = null;
	private List<String> roles = null;


	/**
	 * Create empty module roles object
	 */
	public PolicyModuleRoles()
	{
		roles = new ArrayList<String>();
	}
	
	
	/**
	 * Create new module roles object specific for one role.
	 * 
	 * @param module the module name
	 * @param role a role
	 */
	public PolicyModuleRoles(String module, String role)
	{
		roles = new ArrayList<String>();
		this.module = module;
		this.addRole(role);
		
	}
	
	
	/**
	 * Create new module roles object with a set of roles.
	 * 
	 * @param module the module name
	 * @param roles set of roles
	 */
	public PolicyModuleRoles(String module, String[] roles )
	{
		this.roles = new ArrayList<String>();
		this.module = module;
		for( int i=0; i<roles.length; i++)
			this.addRole( roles[i]);
	}

	
	/**
	 * Create new module roles object with existing roles.
	 * 
	 * @param module the module name
	 * @param roles existing roles
	 */
	public PolicyModuleRoles(String module, List<String> roles)
	{
		this.module = module;
		// The list is stored as given and shared with the caller. It must not be null, since
		// addRole, getRoles and toString use it unchecked.
		this.roles = roles;
	}
	
	
	/**
	 * setModule sets the module name for this Policy Module roles
	 * 
	 * @param module module name
	 */
	public void setModule( String module)
	{
		this.module = module;
	}

	
	/**
	 * getModule returns the module name for this Policy Module roles
	 * 
	 * @return The module name
	 */
	public String getModule()
	{
		return( this.module);
	}
	
	
	/**
	 * setRoles adds the roles to this Policy Module roles object
	 * 
	 * @param roles the roles
	 */
	public void setRoles( String[] roles)
	{
		// Appends to the existing roles instead of replacing them, unlike setRoles(List).
		for( int i=0; i<roles.length; i++)
			this.addRole( roles[i]);
	}
	

	/**
	 * setRoles set the roles for this Policy Module roles object
	 * 
	 * @param roles the roles
	 */
	public void setRoles( List<String> roles)
	{
		this.roles = roles;
	}
	

	/**
	 * addRole adds a "new" role to a Policy Module roles object
	 * 
	 * @param role new role
	 */
	public void addRole(String role)
	{
		roles.add( role);
	}
	

	/**
	 * getRoles return the Roles as string array
	 * 
	 * @return the roles
	 */
	public String[] getRoles()
	{
		// A new array on each call, so changing it does not touch this object.
		return( roles.toArray(new String[0]));
	}

	
	/**
	 * removeRole remove a role from the Policy Module roles
	 * object
	 * 
	 * @param role the role to remove
	 */
	public void removeRole(String role)
	{
		// Removes only the first equal role, and the comparison is case sensitive. This differs
		// from module name lookups in OrganisationalRoles, which ignore case.
		roles.remove( role);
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
		
		buffer.append("Application: " + this.module + "\n");
		for( int i=0; i< roles.size(); i++)
			buffer.append( "Role: " + this.roles.get(i) + "\n");
		
		return( buffer.toString());
	}
}
