/*
 * Declares nothing beyond the implicit no-argument constructor and Object's methods.
 */
package net.evsavo.document.model;

public class EmptyMarkerB {
}
