package nus.dtn.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the DTN middleware: a data part under a stack of headers. Reads and writes go to
 * the current part: the data part of a new message, the top header after addHeader() or
 * switchToHeader(), the data part again after removeHeader().
 */
public class DtnMessage implements Serializable {
	public DtnMessage addHeader() {
		headers.push(new Part());
		current = headers.peek();
		return this;
	}

	public void switchToHeader() {
		current = headers.peek();
	}

	public void removeHeader() {
		headers.pop();
		current = data;
	}

	public DtnMessage writeString(String value) {
		current.values.add(value);
		return this;
	}

	public DtnMessage writeInt(int value) {
		current.values.add(value);
		return this;
	}

	public String readString() {
		return (String) current.values.get(current.position++);
	}

	public int readInt() {
		return (Integer) current.values.get(current.position++);
	}

	/**
	 * Put the read position of every part back to its start
	 */
	public void rewindAll() {
		data.position = 0;
		for (Part header: headers) {
			header.position = 0;
		}
	}

	/**
	 * One part of the message; a transmitted copy starts reading at the beginning
	 */
	private static class Part implements Serializable {
		private List<Object> values = new ArrayList<Object>();
		private transient int position;
	}

	private Part data = new Part();
	private LinkedList<Part> headers = new LinkedList<Part>();
	private Part current = data;
}
