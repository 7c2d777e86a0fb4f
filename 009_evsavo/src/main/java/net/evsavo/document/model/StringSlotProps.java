/*
 * Instantiable StringSlot that adds nothing to the inherited slot fields.
 */
package net.evsavo.document.model;

public class StringSlotProps extends StringSlot {
}
