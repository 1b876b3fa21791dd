package com.lanbelor.releaseinfo;

import java.util.Date;

/**
 * The release values of a program.
 */
public abstract class ReleaseInfo {

	/**
	 * @return the date of the build
	 */
	public abstract Date getBuildDate();

	/**
	 * @return the project
	 */
	public abstract String getProject();

	/**
	 * @return the time stamp of the build
	 */
	public abstract String getBuildTimeStamp();

	/**
	 * @return the copyright holder
	 */
	public abstract String getCopyright();

	/**
	 * @return the mail address
	 */
	public abstract String getMail();

	/**
	 * @return the version
	 */
	public abstract String getVersion();

	/**
	 * @return the source revision of the build
	 */
	public abstract String getBuildRevision();

	/**
	 * @return the company
	 */
	public abstract String getCompany();

	/**
	 * @return the host that built it
	 */
	public abstract String getBuildHost();

	/**
	 * @return the number of the build
	 */
	public abstract String getBuildNumber();

	/**
	 * @return the home page
	 */
	public abstract String getHome();
}
