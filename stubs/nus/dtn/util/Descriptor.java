package nus.dtn.util;

/**
 * Stand-in for the DTN middleware: an opaque handle that a layer gives out to its users.
 */
public class Descriptor {
}
