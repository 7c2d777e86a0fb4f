/*
 * Extends BaseElementProps with a DocHeader reference and a ListBody reference.
 */
package net.evsavo.document.model;

import net.evsavo.document.DocHeader;
import net.evsavo.document.ListBody;

public class HeaderBodyProps extends BaseElementProps {
  public DocHeader header;
  public ListBody listBody;
}
