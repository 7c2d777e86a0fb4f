/*
 * Groups body references: a raw list of sections, one ElementSection, a ListBody, an index and a
 * flag. Because sections is a raw List, its elements come back as Object and need a cast.
 */
package net.evsavo.document.model;

import java.util.List;

import net.evsavo.document.ListBody;
import net.evsavo.document.element.ElementSection;

public class DocBodyFields {
  public List sections;
  public ElementSection section;
  public ListBody body;
  public Integer index;
  public Boolean flag;
}
