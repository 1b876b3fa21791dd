package com.lanbelor.user.dataobject;

import java.io.Serializable;

/**
 * Pairs an application name with a permission string. Both stay null until set when the empty
 * constructor is used.
 */
public class UserPermission implements Serializable
{
	// =========================================================================
	//  VARIABLES
	// =========================================================================
	private static final long serialVersionUID = 4189427784611628862L;
	private String application = null;
	private String permission = null;
	
	// =========================================================================
	//  METHODS
	// =========================================================================
	
	
	
	/**
	 * Create a empty UserPermission
	 */
	public UserPermission()
	{
		
	}
	
	
	/**
	 * Create a new UserPermission for the application.
	 * 
	 * @param application the application name
	 * @param permission the permission
	 */
	public UserPermission(String application, String permission)
	{
		// Values are stored as given, with no check for null or empty strings.
		this.application = application;
		this.permission = permission;
	}
	
	
	public void setApplication(String application)
	{
		this.application = application;
	}
	
	
	public String getApplication()
	{
		return( this.application);
	}

	
	/**
	 * Set permission string.
	 * 
	 * @param permission the permission to set.
	 */
	public void setPermission( String permission)
	{
		this.permission = permission;
	}
	
	
	public String getPermission()
	{
		return( this.permission);
	}
}
