package net.evsavo.document;

import java.util.LinkedList;

/**
 * This is implemented by classes that hold a LinkedList of elements as their body. It allows access to that body for
 * processing.
 */
public interface BodyHolder extends ElementBodyHolder
{

	/**
	 * The body for this list holder.
	 * 
	 * @return body of the object
	 * 
	 */
	public LinkedList getElementBody();

}
