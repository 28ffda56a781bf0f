package nus.dtn.component.epidemic;

import nus.dtn.api.fwdlayer.ForwardingLayerStub;
import nus.dtn.api.linklayer.LinkLayerProxy;
import nus.dtn.middleware.api.ComponentConfiguration;
import nus.dtn.middleware.api.ComponentContext;
import nus.dtn.middleware.api.SingleInstanceActivator;

/**
 * Start Epidemic Fwd Layer
 */
public class EpidemicRoutingActivator extends SingleInstanceActivator {
	/**
	 * The link layer proxy is created first because EpidemicRoutingImpl registers its connection
	 * and neighbour listeners on it in its constructor.
	 */
	@Override
	public void startComponent(ComponentContext componentContext,
			ComponentConfiguration configuration) throws Exception {
		// Initialise Link Layer Proxy
		linkLayer = new LinkLayerProxy(componentContext);

		// Initialise Forwarding Layer Interface
		fwdLayer = new EpidemicRoutingImpl(configuration, linkLayer);

		// Register Forwarding Layer stub
		stub = new ForwardingLayerStub(componentContext, fwdLayer,
				configuration);
	}

	@Override
	public void stopComponent(ComponentContext componentContext)
			throws Exception {
		// Teardown runs in reverse order of creation: stub, then forwarding layer, then link layer
		// proxy.
		try {
			if (stub != null) {
				stub.discard();
			}
			if (fwdLayer != null) {
				fwdLayer.stop();
			}
			if (linkLayer != null) {
				linkLayer.discard();
			}
		} finally {
			// Fields are cleared even if a discard or stop throws, so a later start builds fresh
			// instances.
			stub = null;
			linkLayer = null;
			fwdLayer = null;
		}
	}

	/**
	 * Link Layer Proxy
	 */
	private LinkLayerProxy linkLayer = null;

	/**
	 * Forwarding Layer Implementation Class
	 */
	private EpidemicRoutingImpl fwdLayer = null;

	/**
	 * Forwarding Layer Stub
	 */
	private ForwardingLayerStub stub = null;
}
