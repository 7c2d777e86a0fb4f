/*
 * Standalone pair of a boxed index and a boolean flag, both null initially.
 */
package net.evsavo.document.model;

public class IndexFlagHolder {
    public Integer index;
    public Boolean flag;
}
