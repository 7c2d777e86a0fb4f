/*
 * The same four boxed integers as QuadIntHolder, but an unrelated type.
 */
package net.evsavo.document.model;

public class QuadIntHolderB {
    public Integer first;
    public Integer second;
    public Integer third;
    public Integer fourth;
}
