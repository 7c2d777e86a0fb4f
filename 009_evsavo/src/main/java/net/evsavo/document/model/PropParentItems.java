/*
 * Pairs an IPropParent reference with a raw list of items.
 */
package net.evsavo.document.model;

import java.util.List;

import net.evsavo.document.IPropParent;

public class PropParentItems {
  public IPropParent parent;
  public List items;
}
