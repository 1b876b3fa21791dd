package com.lanbelor.configuration;

import com.lanbelor.configuration.exception.ConfigurationException;

import java.io.Serializable;
import java.util.Map;

/**
 * The values of one configuration, each under a path of sections and a key.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = -8617330384512064325L;

	private final String name;
	private final Map<String, String> values;

	/**
	 * @param name the name of the configuration
	 * @param values the values by {@link #key(String[], String)}
	 */
	public Configuration(String name, Map<String, String> values) {
		this.name = name;
		this.values = values;
	}

	/**
	 * @return the map key of a value
	 */
	public static String key(String[] path, String key) {
		return( String.join("\n", path) + "\n" + key);
	}

	/**
	 * @throws ConfigurationException if there is no such value
	 */
	public String getStringValue(String[] path, String key) throws ConfigurationException {
		String value = values.get(key(path, key));
		if (value == null)
			throw new ConfigurationException(this.name + " has no value " + String.join(" / ", path) + " / " + key);
		return( value);
	}

	/**
	 * @throws ConfigurationException if there is no such value or it is not a number
	 */
	public int getIntValue(String[] path, String key) throws ConfigurationException {
		String value = getStringValue(path, key);
		try {
			return( Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			throw new ConfigurationException(this.name + " / " + key + " is not a number: " + value);
		}
	}

	/**
	 * @return true if the value is "true", ignoring case
	 * @throws ConfigurationException if there is no such value
	 */
	public boolean getBooleanValue(String[] path, String key) throws ConfigurationException {
		return( Boolean.parseBoolean(getStringValue(path, key).trim()));
	}
}
