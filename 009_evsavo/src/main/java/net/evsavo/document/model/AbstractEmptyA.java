/*
 * Abstract type with no members, so only its subclasses can be instantiated.
 */
package net.evsavo.document.model;

public abstract class AbstractEmptyA {
}
