/*
 * Extends ParaBase, as ParaProps does, with boxed first and second integers.
 */
package net.evsavo.document.model;

public class PairProps extends ParaBase {
    public Integer first;
    public Integer second;
}
