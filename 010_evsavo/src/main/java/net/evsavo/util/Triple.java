/*
 * Adds a final third value to Pair, whose constructor sets first and second, and prints all three
 * as (first,second,third).
 */
package net.evsavo.util;

public class Triple<T1,T2,T3> extends Pair<T1,T2> {
	/**
	 * The third member of the Triple.
	 */
	@SuppressWarnings("PublicField")
	public final T3 third;
	public Triple(final T1 first, final T2 second, final T3 third) {
		super(first, second);
		this.third = third;
	}
	@Override
	public String toString() {
		// String concatenation prints a null member as the word null.
		return "(" + first + "," + second + "," + third + ")"; 
	}
}
