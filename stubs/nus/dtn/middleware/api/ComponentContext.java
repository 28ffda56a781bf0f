package nus.dtn.middleware.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DTN middleware: the services of one phone, by name.
 */
public class ComponentContext {
	public void registerService(String name, Object service) {
		services.put(name, service);
	}

	/**
	 * @return the service registered under the name, or null
	 */
	public Object getService(String name) {
		return services.get(name);
	}

	public void unregisterService(String name) {
		services.remove(name);
	}

	private Map<String, Object> services = new ConcurrentHashMap<String, Object>();
}
