/*
 * Concrete, memberless TextPropsBase subclass, unlike its siblings, which extend PairTextProps2.
 */
package net.evsavo.document.model;

public class EmptyTextPropsD extends TextPropsBase {
}
