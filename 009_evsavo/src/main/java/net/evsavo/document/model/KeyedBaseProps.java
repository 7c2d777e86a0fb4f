/*
 * Abstract text properties adding a key index and key name that its subclasses share.
 */
package net.evsavo.document.model;

public abstract class KeyedBaseProps extends TextPropsBase {
    public Integer keyIndex;
    public String keyName;
}
