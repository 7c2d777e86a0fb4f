/*
 * Four boxed integers, first to fourth, all null until assigned.
 */
package net.evsavo.document.model;

public class QuadIntHolder {
    public Integer first;
    public Integer second;
    public Integer third;
    public Integer fourth;
}
