/*
 * Two boxed integers, first and second, with no base class.
 */
package net.evsavo.document.model;

public class PairIntHolder {
    public Integer first;
    public Integer second;
}
