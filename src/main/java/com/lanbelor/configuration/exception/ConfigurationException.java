package com.lanbelor.configuration.exception;

/**
 * A configuration or one of its values cannot be read.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 4046521339081633106L;

	/**
	 * @param txt the message
	 */
	public ConfigurationException(String txt) {
		super(txt);
	}
}
