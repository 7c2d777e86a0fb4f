package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.ListIterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.model.BoolFieldProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;

/**
 * Content Control markers (start / end).
 * Implements check box (w14:checkbox) content controls.
 * IS: 17.5.2.26
 * IS: 18.8.2
 * Ecma-376-1: 2.1.2
 * Ecma-376-3: 10.1.2
 * 
 */

public class ElementContentControlCheckBox extends ElementContentControlForm implements IElementFormCheckBox  {
   /**  If TRUE, the check box is checked. */
  private boolean checked;

  /**
   * Constructs the content control start.
   * 
   * @param controlType kind of control.
   * @param title descriptive title (the sdtPr XML).
   * @param tag tag.
   * @param body body (to add to KEY section)
   */
  public ElementContentControlCheckBox(int controlType, String title, String tag, ListBody body) {
    super(controlType, title, tag, body);
    // A null or unparsable title ends up in the catch and leaves the box unchecked.
    try {
      XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
      XmlElement2 node =
                (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
      if (node == null)
        return;
      
      // The path starts with //, so the search covers the whole document rather than only this
      // sdtPr.
      node =
          (XmlElement2) node.selectNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "//w14:checkbox/w14:checked");
      if (node == null)
          return;

      String s= node.readAttributeValueNs("w14:val","http://schemas.microsoft.com/office/word/2010/wordml");
      
      if (s == null || s.length()==0)
          return;
      s=s.trim().toLowerCase();
      // Only "1", "on" or "true" mean checked, after trimming and ignoring case. Any other value,
      // a missing value or a missing element leaves the box unchecked.
      this.checked=s.equals("1") || s.equals("on") || s.equals("true");
  
      
      } catch (Exception e) {
         Diagnostics.trap();
      }

  }
  
  /**
   * Copy Constructor.
   *
   * @param origElement the element we are copying.
   * @param typeOfCopy the type of copy.  If zero, the copy gets a new empty body.
   */
  public ElementContentControlCheckBox(ElementContentControlCheckBox origElement, int typeOfCopy) {
    super(origElement, typeOfCopy);
    this.checked=origElement.checked;
  }

  /**
   * Makes a copy of this element.
   * 
   * @param checkInternal not used.
   * @param typeOfCopy the type of copy.  If zero, the copy gets a new empty body.
   * @return the copy.
   */
  public ElementContentControlCheckBox copy3(int checkInternal, int typeOfCopy) {
    ElementContentControlCheckBox newElement = new ElementContentControlCheckBox(this, typeOfCopy);
    return newElement;
  }

  /**
   * Returns the bounding box of the element, made square.
   * @param ttt the line to use for the height/position; null if none.
   * @return the bounding box of the element; null if none.
   */
  @Override
  public net.evsavo.document.RectangleInt getBounds(ElementLine ttt) {
    RectangleInt rect = super.getBounds(ttt);
    if (rect==null)
       return null;

    if (rect.width < rect.height) {
        // width is too short
        rect.width=rect.height;
        return rect;
    }
    
    // Squares the box around its centre: width 300 and height 200 give a difference of 100, so y
    // moves up 50 and height becomes 300. A narrower box is widened to its height instead, keeping
    // x.
    int half=rect.width-rect.height;
    rect.y -= half/2;
    rect.height += half;
    
    return rect;
  }

  
  @Override
  public boolean isChecked() {
    return this.checked;
  }
  
  
  @Override
  public void setChecked(boolean checked) {
    // The field is set before the XML update, so it changes even if the update below fails.
    this.checked = checked;
    try {
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
        // The path is absolute, so the title's root must be w:sdtPr. Otherwise sdt is null and the
        // call ends in the catch.
        XmlElement2 sdt =
            (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
        
        XmlElement2 elm =
            (XmlElement2) sdt.selectNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
        if (elm == null) {
            Diagnostics.trap();
            elm = (XmlElement2)sdt.addChildElement("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox");
        }
        XmlElement2 elmX =
                     (XmlElement2)elm.selectNodeWithNamespace("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
        if (elmX == null) {
            Diagnostics.trap();
            elmX=(XmlElement2)elm.addChildElement("http://schemas.microsoft.com/office/word/2010/wordml", "w14:checked");
        }
        else {
            // Any existing value is removed before "1" or "0" is written.
            if (elmX.hasAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml"))
                elmX.removeAttributeNs("w14:val", "http://schemas.microsoft.com/office/word/2010/wordml");
        }
        elmX.setAttributeNs("w14:val","http://schemas.microsoft.com/office/word/2010/wordml",checked?"1":"0");
        
        // update stored XML
        this.title=doc.toXmlString(false);


    // update text shown.
        
        boolean found=false;
        // The shown text is a checked (U+2612) or empty (U+2610) ballot box. The first ElementText
        // in the body receives it, and one is added if there is none.
        String s = checked?"\u2612":"\u2610";
        ListIterator iterator = body.listIterator();
        while (iterator.hasNext()) {
            Element el=(Element)iterator.next();
            if (el instanceof ElementText)   {
               ((ElementText)el).setText(s);
               // remove the elements that follow the text.
               int n = iterator.nextIndex();  
                
                Diagnostics.assertTrue(body.size()>n);
               
               while (body.size()>n)
                   body.removeAt(n);
               found=true;
               break;
            }
        }
       
        if (!found) {
            Diagnostics.trap();
            body.addLinked(new ElementText(s));
        }
        
  } catch (Exception err) {
          Diagnostics.trap();
  }
  }   
  
  /**
   * Returns the mode: 0=OFF, 1=ON, 2=toggle.
   *
   * @return the mode: 0=OFF, 1=ON, 2=toggle.
   */
  @Override
  public int getMode() {
    // Always 0 (OFF), whatever the checked state.
    return 0;
  }
  
  /**
   * Returns TRUE if this element is checkable.
   *
   * @return TRUE if this element is checkable.
   */
  @Override
  public boolean isCheckable() {
      return true;
  }
  

    /**
     * Specialized constructor that initializes from model BoolFieldProps object.
     *
     * @param t The model BoolFieldProps object representation loaded from the template xml. 
     */
    public ElementContentControlCheckBox(BoolFieldProps t) {
      super(t);
      // From props, enabled fills checked.
      if (t.enabled != null)
          this.checked=t.enabled;
    }

    
    
    @Override
    public ElementContentControlForm copy2(int ttt, int typeOfCopy) {
      // copy, copy2 and duplicate all go through copy3, so every copy remains a checkbox and keeps
      // its checked state.
      return copy3(ttt, typeOfCopy);
    }

    @Override
    public ElementContentControl copy(int checkInternal, int typeOfCopy) {
      return copy3(checkInternal, typeOfCopy);
    }

    @Override
    public Element duplicate(int i, int i1) {
      return copy3(i, i1);
    }

}
