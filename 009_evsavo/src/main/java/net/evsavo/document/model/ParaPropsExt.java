/*
 * Adds no members to ParaProps; it differs only in its runtime type.
 */
package net.evsavo.document.model;

public class ParaPropsExt extends ParaProps {
}
