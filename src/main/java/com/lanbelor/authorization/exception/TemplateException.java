package com.lanbelor.authorization.exception;

/**
 * A policy template cannot be used.
 */
public class TemplateException extends Exception {

	private static final long serialVersionUID = 3127853990617458101L;

	/**
	 * @param txt the message
	 */
	public TemplateException(String txt) {
		super(txt);
	}
}
