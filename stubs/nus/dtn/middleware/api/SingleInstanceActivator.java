package nus.dtn.middleware.api;

/**
 * Stand-in for the DTN middleware: the base of a component that the middleware starts once on a
 * phone and stops again.
 */
public abstract class SingleInstanceActivator {
	/**
	 * Start the component with the services of its phone and its configuration
	 */
	public abstract void startComponent(ComponentContext componentContext,
			ComponentConfiguration configuration) throws Exception;

	/**
	 * Stop the component
	 */
	public abstract void stopComponent(ComponentContext componentContext)
			throws Exception;
}
