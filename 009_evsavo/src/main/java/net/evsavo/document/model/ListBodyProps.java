/*
 * Extends BaseElementProps with one ListBody reference.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;

public class ListBodyProps extends BaseElementProps {
  public ListBody listBody;
}
