package net.evsavo.util;

/**
 * Immutable pair of two values.
 */
public class Pair<T1, T2>
{
	/**
	 * Fields are final, but the referenced objects are not copied. equals and hashCode are
	 * Object's identity versions.
	 */
	public final T1 first;
	public final T2 second;

	/**
	 * Constructor.
	 *
	 * @param first first object.
	 * @param second second object.
	 */
	public Pair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Get the first item.
	 *
	 * @return the first item.
	 */
	public T1 getFirst() {
		return first;
	}
	/**
	 * Get the second item.
	 *
	 * @return the second item.
	 */
	public T2 getSecond() {
		return second;
	}
}
