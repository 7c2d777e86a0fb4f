/*
 * Lets callers get an element's body as a raw LinkedList.
 */
package net.evsavo.document;

import java.util.LinkedList;

public interface ElementBodyHolder {

	public LinkedList getElementBody();
}
