package com.lanbelor.authorization.exception;

/**
 * A policy template is not available.
 */
public class TemplateAvailabilityException extends Exception {

	private static final long serialVersionUID = 6663290128472815262L;

	/**
	 * @param txt the message
	 */
	public TemplateAvailabilityException(String txt) {
		super(txt);
	}
}
