/*
 * Memberless abstract base; AbstractMarkProps extends it, adding two nullable fields.
 */
package net.evsavo.document.model;

public abstract class AbstractEmptyB {
}
