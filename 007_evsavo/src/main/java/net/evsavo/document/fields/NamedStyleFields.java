/*
 * Holds a style's name and ids as boxed values, so each one can be null.
 */
package net.evsavo.document.fields;

/**
 * Snapshot of the members of a NamedStyle; a null member is not taken over.
 */
public class NamedStyleFields {
    public String name;
    public Integer id;
    public Integer builtInId;
}
