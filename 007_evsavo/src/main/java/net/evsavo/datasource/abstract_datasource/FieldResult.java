/*
 * Pairs a value with its mode. Both are fixed in the constructor and are only read after that.
 */
package net.evsavo.datasource.abstract_datasource;

/**
 * A field read from a result row with the mode it is to be used in: 1 for a single value, 0 for a
 * row or a result set that is walked further.
 */
public class FieldResult {
	private final Object value;
	/**
	 * Nothing here checks that the mode is 0 or 1.
	 */
	private final int mode;

	public FieldResult(Object value, int mode) {
		this.value = value;
		this.mode = mode;
	}

	public Object getValue() {
		return value;
	}

	public int getMode() {
		return mode;
	}
}
