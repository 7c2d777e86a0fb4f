/*
 * Extends ShapeProps2 with shape text and metadata: a ListBody, label, title, name and description
 * strings, an edge, and visible and locked switches. It also holds vertical alignment and text
 * direction, a primary and an alternate ElementTextbox with a hasAlt flag, a CharProperty, a shape
 * tree, an XML element and a z-order.
 */
package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.CharProperty;
import net.evsavo.document.ListBody;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.word.ElementTextbox;

public class ShapeTextProps extends ShapeProps2 {
  public ListBody listBody;
  public StringProperty label;
  public net.evsavo.document.element.drawing.EdgeProperty edge;
  public BoolProperty visible;
  public BoolProperty locked;
  public net.evsavo.document.element.word.VerticalAlignment vAlign;
  public net.evsavo.document.element.word.TextDirection2 textDir;
  public StringProperty title;
  public ElementTextbox textbox;
  public ElementTextbox altTextbox;
  /**
   * hasAlt is a separate boxed Boolean, and nothing here keeps it in step with whether altTextbox
   * is set.
   */
  public Boolean hasAlt;
  public CharProperty charValue;
  public StringProperty description;
  public StringProperty name;
  public net.evsavo.format.pptx.ShapeTree shapeTree;
  public net.evsavo.util.xml.Element2 xmlElement;
  public Integer zOrder;
}
