/*
 * Carries only the inherited BaseElementProps fields and adds no members.
 */
package net.evsavo.document.model;

public class SpacerProps extends BaseElementProps {
}
