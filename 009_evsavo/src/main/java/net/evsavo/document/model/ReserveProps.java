/*
 * Memberless BaseElementProps subclass whose instances carry only the inherited element fields.
 */
package net.evsavo.document.model;

public class ReserveProps extends BaseElementProps {
}
