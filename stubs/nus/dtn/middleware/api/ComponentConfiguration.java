package nus.dtn.middleware.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DTN middleware: the string properties that configure a component.
 */
public class ComponentConfiguration {
	public void addProperty(String name, String value) {
		properties.put(name, value);
	}

	/**
	 * @return the value of the property, or null when absent
	 */
	public String getStringValue(String name) {
		return properties.get(name);
	}

	/**
	 * @return the value of the property as an integer, or defaultValue when absent
	 */
	public int getIntegerValue(String name, int defaultValue) {
		String value = properties.get(name);
		return (value == null) ? defaultValue : Integer.parseInt(value);
	}

	private Map<String, String> properties = new ConcurrentHashMap<String, String>();
}
