package net.evsavo.util;

/**
 * Holds two final references. Equality stays Object identity, since only toString is overridden.
 */
@SuppressWarnings("PublicField")
public class Pair<T1,T2> {
	/**
	 * The first member of the Pair.
	 */
	public final T1 first;
	/**
	 * The second member of the Pair.
	 */
	public final T2 second;

	public Pair(final T1 first, final T2 second) {
		this.first = first;
		this.second = second;
	}
	@Override
	public String toString() {
		return "(" + first + "," + second + ")"; 
	}

}
