package nus.dtn.api.fwdlayer;

/**
 * Stand-in for the DTN middleware: the error that the forwarding layer reports.
 */
public class ForwardingLayerException extends Exception {
	public ForwardingLayerException(String message) {
		super(message);
	}

	public ForwardingLayerException(String message, Throwable cause) {
		super(message, cause);
	}
}
