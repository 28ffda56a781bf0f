package nus.dtn.api.fwdlayer;

import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;

/**
 * Stand-in for the DTN middleware: publishes a forwarding layer in the component context under
 * the configuration's configName, where upper layers find it.
 */
public class ForwardingLayerStub {
	public ForwardingLayerStub(ComponentContext context,
			ForwardingLayerInterface fwdLayer, ComponentConfiguration config) {
		this.context = context;
		this.name = config.getStringValue("configName");
		context.registerService(name, fwdLayer);
	}

	/**
	 * Unpublish the forwarding layer
	 */
	public void discard() {
		context.unregisterService(name);
	}

	private ComponentContext context;
	private String name;
}
