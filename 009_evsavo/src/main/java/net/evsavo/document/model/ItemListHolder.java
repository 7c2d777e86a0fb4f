/*
 * Wraps one raw List of items; its elements are untyped Object values, and the list is null until
 * set.
 */
package net.evsavo.document.model;

import java.util.List;

public class ItemListHolder {
  public List items;
}
