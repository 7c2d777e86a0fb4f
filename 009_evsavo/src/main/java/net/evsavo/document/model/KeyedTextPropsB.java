/*
 * Memberless KeyedBaseProps subclass; its key and text fields are all inherited.
 */
package net.evsavo.document.model;

public class KeyedTextPropsB extends KeyedBaseProps {
}
