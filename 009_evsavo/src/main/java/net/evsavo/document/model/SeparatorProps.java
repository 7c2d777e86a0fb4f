/*
 * BaseElementProps subclass with no members, distinguished from its siblings only by type.
 */
package net.evsavo.document.model;

public class SeparatorProps extends BaseElementProps {
}
