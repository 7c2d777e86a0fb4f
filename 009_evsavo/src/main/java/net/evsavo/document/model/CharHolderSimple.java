/*
 * Subclass of CharHolder with no added members.
 */
package net.evsavo.document.model;

public class CharHolderSimple extends CharHolder {
}
