package nus.dtn.api.linklayer;

/**
 * Stand-in for the DTN middleware: told when a phone comes into range (true) or goes out of it
 * (false).
 */
public interface NeighbourListener {
	public void onNeighbourEvent(String neighbour, boolean connectionStatus);
}
