/*
 * Another memberless PairTextProps2 subclass; all of its state comes from its ancestors.
 */
package net.evsavo.document.model;

public class EmptyTextPropsC extends PairTextProps2 {
}
