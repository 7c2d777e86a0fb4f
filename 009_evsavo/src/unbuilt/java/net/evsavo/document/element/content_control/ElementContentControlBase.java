package net.evsavo.document.element.content_control;

import java.util.Objects;

import net.evsavo.document.element.Element;
import net.evsavo.document.model.NamedProps;

/**
 * Content control elements inherit from this.
 * 
 */
public abstract class ElementContentControlBase extends Element {
  /** SdtPlaceholder? Seems to be empty. Skip for now. */
  public static final int CONTROL_KIND_ZERO=0;
  /** w:comboBox. This is an editable drop down. You can select from the list or type in any value. */
  public static final int CONTROL_KIND_ONE=1;
  /** w:dropDownList. This is not editable drop down. You can only select from the list. */
  public static final int CONTROL_KIND_TWO=2;
  // DATE=3; CITATION=3. So since cannot tell is DATE or citation in MS template, treat same as CITATION.
  public static final int CONTROL_KIND_THREE=3;
  /** w:group */
  public static final int CONTROL_KIND_FOUR=4;

  /** Descriptive title; */
  protected String title;

  /** identifies the contentcontrol type. */
  protected int controlType;

  /** Tag (e.g. ((tag(CONTENT)))). */
  protected String tag;

  /** protect the input element from being changed. */
  protected boolean locked;

  /**
   * Leaves all fields at their defaults: null title and tag, type 0, and not locked.
   */
  protected ElementContentControlBase() {
      
  }
  /**
   * Constructs the content control start.
   * 
   * @param controlType kind of control.
   * @param title descriptive title.
   * @param tag tag.
   */
  public ElementContentControlBase(int controlType, String title, String tag) {
    super();
    this.controlType = controlType;
    this.title = title;
    this.tag = tag;
  }

  /**
   * Copy Constructor.
   *
   * @param origElement the element we are copying.
   */
  protected ElementContentControlBase(ElementContentControlBase origElement) {
    super(origElement);
    this.controlType = origElement.controlType;
    this.title = origElement.title;
    this.tag = origElement.tag;
    // The copy keeps the original's locked (tagged) state.
    this.locked = origElement.locked;
  }

  /**
   * Returns descriptive title.
   *
   * @return title descriptive title.
   */
  public String getTitle() {
    return title;
  }

  /**
   * Returns tag.
   *
   * @return tag tag.
   */
   public String getTag2() {
    return tag;
  }

  /**
   * Returns the control type.
   *
   * @return the control type.
   */
  public int getControlType() {
    return controlType;
  }
  
  /**
   * If this content control is contained in a group (or is the content control itself).
   * @return TRUE if this content control is contained in a group (or is the content control itself).
   */

  public boolean isTagged() {
    // The tagged state is stored in the locked field, so it is copied, compared and hashed as
    // locked.
    return this.locked;
  }
  /**
   * Mark that this content control is contained in a group (or is the content control itself).
   * @param b TRUE if this content control is contained in a group (or is the content control itself).
   */

  public void setTagged(boolean b) {
    this.locked=b;
  }
  
  public boolean hasContent()   {
     // Always false at this level.
     return false;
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
    // Because of getClass, instances of different subclasses are never equal even when their
    // fields match. tag and title may be null here and in hashCode.
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }

    ElementContentControlBase that = (ElementContentControlBase) obj;

    if (this.controlType != that.controlType)
        return false;
    if (this.locked != that.locked)
        return false;
    if (!Objects.equals(this.tag, that.tag))
        return false;
    if (!Objects.equals(this.title, that.title))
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
    // Built from the same four fields that equals compares, so equal controls get the same hash.
    int result = Objects.hashCode(title);
    result = 31 * result + Objects.hashCode(tag);
    result = 31 * result + this.controlType;
    result = 31 * result + (this.locked ? 1 : 0);
    return result;
  }
  
      /**
     * Specialized constructor that initializes from model NamedProps object.
     *
     * @param t The model NamedProps object representation loaded from the template xml. 
     */
    public ElementContentControlBase(NamedProps t) {
      // Props map as follows: name to title, alias to tag, order to controlType, and locked to
      // locked. Missing values keep the defaults.
      super(t);
      
      if (t.name != null)
          this.title = (t.name);
      if (t.alias != null)
          this.tag = (t.alias);
      if (t.order != null)
          this.controlType=t.order;
      if (t.locked != null)
          this.locked=t.locked;
    }

}
