/*
 * Adds nothing to ContentControlProps; BoolFieldProps, ListFieldProps and ContentControlText
 * extend it.
 */
package net.evsavo.document.model;

public class ContentControlEntry extends ContentControlProps {
}
