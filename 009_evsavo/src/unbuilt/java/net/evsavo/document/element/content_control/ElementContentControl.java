package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;

import net.evsavo.document.DocIterator;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.model.ContentControlProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Content Control markers (start / end).
 * IS: 17.5.2.26
 * IS: 18.8.2
 * Ecma-376-1: 2.1.2
 * Ecma-376-3: 10.1.2
 * 
 */

public class ElementContentControl extends ElementContentControlBase implements IElementBody, IElementPageBreak {
  /** all data is stored in this. */
  protected ListBody body;

  /** If this is a Quick Parts type, set to the Quick Parts name (without the UDT: prefix). Otherwise null. */
  private String quickPartName;

  /**
   * If TRUE we are currently displaying the placeholder text (if one provided).
   */
  protected boolean placeholder = true;

  /**
   * The alias (w:alias) of the content control.
   */
  protected String alias;

  /** The associated start content control. */
  private ElementContentControl previousBreak;

  /** The associated end content control. */
  private ElementContentControl nextBreak;

  /**
   * Constructs the content control start.
   * 
   * @param controlType kind of control.
   * @param title descriptive title (the sdtPr XML).
   * @param tag tag.
   * @param body body (to add to KEY section)
   */
  public ElementContentControl(int controlType, String title, String tag, ListBody body) {
    super(controlType, title, tag);
    this.body = body;
    // body must not be null, since its parent is set to this element.
    body.setParent(this);
    this.quickPartName = null;

    // A null title skips parsing and leaves alias and quickPartName null. Any parse or lookup
    // failure also leaves quickPartName null, though an alias read before the failure is kept.
    if (title != null) {
      try {
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
        XmlElement2 node =
            (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                "//w:sdtPr/w:alias");
        if (node != null)
          this.alias = node.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");

        node =
            (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                "//w:sdtPr/w:docPartList/w:docPartGallery");
        if (node != null
            && node.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
            && node.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
                .equals("Quick Parts")) {
          node =
              (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                  "//w:sdtPr/w:tag");
          this.quickPartName =
              (node == null || !node.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main")) ? ""
                  : node.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
          // Only a Quick Parts gallery whose tag starts with "UDT:" gets a name, with the prefix
          // removed: "UDT:Invoice" becomes "Invoice". A missing tag becomes "" and, like any other
          // tag, ends as null.
          if (this.quickPartName.startsWith("UDT:"))
            this.quickPartName = this.quickPartName.substring(4);
          else
            this.quickPartName = null;
        }
      } catch (Exception e) {
        Diagnostics.trap();
        this.quickPartName = null;
      }
    }
  }

  /**
   * Creates the content control start: factory method that decodes the title and creates the right object.
   * 
   * @param controlType kind of control.
   * @param inTable TRUE if in a table.
   * @param title descriptive title (the sdtPr XML).
   * @param tag tag.
   * @param body body (to add to KEY section)
   */
  public static ElementContentControl create(int controlType, boolean inTable, String title, String tag, ListBody body) {
    // The first matching child of sdtPr decides the class, in this order, so a checkbox wins over
    // any other marker also present. Date and picture controls get the plain class, as does
    // anything unrecognised. A null title throws inside the try and also ends with the plain
    // class.
    try {
      XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
      XmlElement2 sdtPr =
          (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
      if (sdtPr == null)
        return new ElementContentControl(controlType, title, tag, body);

      if (sdtPr.selectNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox") != null)
        return new ElementContentControlCheckBox(controlType, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:comboBox") != null)
        return new ElementContentControlComboBox(controlType, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:date") != null)
        return new ElementContentControl(controlType, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:dropDownList") != null)
        return new ElementContentControlDropDownList(controlType, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:picture") != null)
        return new ElementContentControl(controlType, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:text") != null)
        return new ElementContentControlPlainText(controlType, inTable, title, tag, body);
      if (sdtPr.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:richText") != null)
        return new ElementContentControlRichText(controlType, inTable, title, tag, body);

      return new ElementContentControl(controlType, title, tag, body);
    } catch (Exception e) {
      Diagnostics.trap();
    }
    return new ElementContentControl(controlType, title, tag, body);
  }

  /**
   * Copy Constructor.
   *
   * @param origElement the element we are copying.
   * @param typeOfCopy the type of copy.  If zero, the copy gets a new empty body.
   */
  protected ElementContentControl(ElementContentControl origElement, int typeOfCopy) {
    super(origElement);
    this.quickPartName = origElement.quickPartName;
    
    this.placeholder = origElement.placeholder;
    this.alias = origElement.alias;

    // typeOfCopy 0 gives an empty body, 1 builds a body from the original's, and 3 uses
    // copyWithParent. Any other value leaves body null.
    switch(typeOfCopy) {
      case 0:
        this.body = new ListBody(this);
        break;

      case 1:
        this.body = new ListBody(origElement.body,this);
        break;

      case 3:
        Diagnostics.trap();
        this.body = origElement.body.copyWithParent(this);
        this.body.setParent(this);
        break;

      default:
        break;
    }
  }

     /**
   * Makes a copy of this element.
   * 
   * @param checkInternal not used.
   * @param typeOfCopy the type of copy.  If zero, the copy gets a new empty body.
   * @return the copy.
   */
  public ElementContentControl copy(int checkInternal, int typeOfCopy) {
    ElementContentControl newElement = new ElementContentControl(this, typeOfCopy);

    return newElement;
  }
  
  /**
   * Gets the associated start content control.
   *
   * @return The associated start content control.
   */
  public ElementContentControl getPreviousBreak()
  {
	  return previousBreak;
  }
  
  /**
   * Sets the associated start content control.
   *
   * @param previousBreak The associated start content control.
   */
  @Override
  public void setPreviousPageBreak(Element previousBreak)
  {
	  // The cast throws ClassCastException for anything other than an ElementContentControl or
	  // null. setNextPageBreak does the same.
	  this.previousBreak = (ElementContentControl)previousBreak;
  }
  
  /**
   * Gets the associated end content control.
   *
   * @return The associated end content control.
   */
  public ElementContentControl getNextBreak()
  {
	  return nextBreak;
  }
  
  /**
   * Sets the associated end content control.
   *
   * @param nextBreak The associated end content control.
   */
  @Override
  public void setNextPageBreak(Element nextBreak)
  {
	  this.nextBreak = (ElementContentControl)nextBreak;
  }

  /**
   * Creates the End element that represents this element.
   *
   * @return the End element that represents this element.
   */
  @Override
  public Element getElement() {
    // Each call creates a new end element, so two calls never return the same object.
    return new ElementContentControlEnd(this);
  }

  /**
   * Returns the list body of this element.
   * 
   * @return the list body of this element.
   */
  @Override
  public ListBody getListBody() {
    return body;
  }

  
  /**
   * These form-style accessors map onto this class's fields: enabled reports whether placeholder
   * text is showing, and the value is the alias.
   */
  public boolean isEnabled() {
    return this.placeholder;
  }
  
  
  public String getValue5() {
    return this.alias;
  }
  
  
  public void setValue(String text) {
    this.alias = text;
  }
  
  
 
  /**
   * Returns the type of the element.
   * 
   * @return the element type.
   */
  @Override
  public int getType() {
    return 31;
  }

  /**
   * Returns a string representation of this object; useful for testing and debugging.
   * 
   * @return The class properties as a string.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder("ElementContentControl body size=");
    result.append(body.size());

    return result.toString();
  }
  
  /**
   * Returns true if this content control is a Quick Part.
   * @return true if this content control has a Quick Part name.
   */
  public boolean hasQuickPartName() {

    return this.quickPartName != null;
  }

  /**
   * If this content control is a Quick Part, the Quick Part name (without the UDT: prefix). Otherwise null.
   * @return the Quick Part name; null if this is not a Quick Part.
   */
  public String getQuickPartName() {

    return this.quickPartName;
  }

  public net.evsavo.document.RectangleInt getBounds(ElementLine lin) {
   
      net.evsavo.document.RectangleInt rect = null;

      // Builds the union of every paragraph's bounds and every text element's box in the body.
      // Returns null if the body holds neither.
      DocIterator it = new DocIterator(this.body);

        while (it.hasNext()) {
            Element el = (Element)it.nextElement();
            if (el instanceof ElementPara) {
                ElementPara para=(ElementPara)el;
                if (rect == null)
                   rect=para.getBounds();
                else {
                   rect= rect.union( para.getBounds());
                }
            } else if (el instanceof ElementText) {
                ElementText txt=(ElementText)el;
               int hgt;
               int tp;
               if (lin != null)
                   {
                   // With a line, the box spans the line's full height, split around its leading:
                   // y=1000, ascent 200, descent 50 and leading 40 give top 780 and height 290.
                   // Without a line, a fixed height of 240 sits directly above y.
                   tp=txt.getY()- lin.getMaxAscent()-lin.getLeading()/2;
                   hgt = lin.getMaxAscent()+lin.getDescent()+ lin.getLeading();
                   }
               else
                   {
                   hgt = 240;
                   tp = txt.getY()-hgt;
                   }
                if (rect == null)
                   rect = new RectangleInt(txt.getX(), tp, txt.getWidth()+180, hgt);
               else {
                    if (txt.getX()>=rect.x)
                        rect=rect.union(new RectangleInt(txt.getX(), tp,txt.getWidth(),hgt));
                    else {
                        // handle case where txt starts left of rect start
                        int w= txt.getWidth()-(rect.x-txt.getX());
                        if (w>0)
                            rect=rect.union(new RectangleInt(rect.x, tp,w,hgt));
                    }
               }
            }
        }
        return rect;
  }
  

  /**
   * Compares this object against the specified object.
   *
   * @param obj the object to compare.
   *
   * @return  TRUE if the objects are the same; FALSE otherwise.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }

    ElementContentControl that = (ElementContentControl) obj;

    // After the base fields, compares placeholder, the body's size rather than its contents, and
    // alias. hashCode uses the same values.
    if (this.placeholder != that.placeholder)
        return false;
    if (this.body.size() != that.body.size())
        return false;
    if (alias == null ? that.alias != null : !alias.equals(that.alias))
        return false;

    return true;
  }

  /**
   * Returns hash code.
   *
   * @return the hash code for this element
   */
  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + body.size();
    result = 31 * result + (placeholder ? 1 : 0);
    result = 31 * result + (alias == null ? 0 : alias.hashCode());
    return result;
  }

    /**
     * Queryable property name.
     *
     * @return The the queryable name for the given element. The queryable name
     *         is the name used when querying for elements from within expressions.
     */
    @Override
    public String queryableName() {
        return "contentcontrol";
    }

    /**
     * Specialized constructor that initializes from model ContentControlProps object.
     *
     * @param props The model ContentControlProps object representation loaded from the template xml. 
     */
    public ElementContentControl(ContentControlProps props) {
        super(props);
        // From props, placeholderText fills quickPartName and tag fills alias. The body is always
        // new and empty, and the start and end elements must be ElementContentControl instances.
        if (props.placeholderText != null)
            this.quickPartName = (props.placeholderText);
        if (props.showingPlaceholder != null)
            this.placeholder = (props.showingPlaceholder.booleanValue());
        if (props.tag != null)
            this.alias = (props.tag);
        if (props.startElement != null)
            this.previousBreak = (ElementContentControl)props.startElement;
        if (props.endElement != null)
            this.nextBreak = (ElementContentControl)props.endElement;
        this.body = new ListBody(this);
        
    }

    @Override
    public Element duplicate(int i1, int i2) {
    return copy(i1, i2);
    }

    @Override
    public Element getNextPageBreak() {
    // The page-break interface methods return the same start and end links as getPreviousBreak and
    // getNextBreak.
    return getNextBreak();
    }

    @Override
    public Element getPreviousPageBreak() {
    return getPreviousBreak();
    }
}
