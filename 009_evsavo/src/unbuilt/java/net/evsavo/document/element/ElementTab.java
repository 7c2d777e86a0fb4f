package net.evsavo.document.element;

import net.evsavo.document.TabAttributes;
import net.evsavo.document.model.TabProps;
import net.evsavo.env.Diagnostics;

/**
 * A tab in the text.
 * 
 */
public class ElementTab extends Element {
  /** Default leader character. */
  public static final char DEFAULT_LEADER = 'm';

  /** Alternate leader character. */
  public static final char ALT_LEADER = 'i';

  /** The information about the tab. */
  private TabAttributes attributes;

  /** width of the tab. */
  private int width;

  /** horizontal (starting) location of the tab. */
  private int x;

  /** True if tab (including leader) should be shown. */
  private boolean flag;

  /** leader character. */
  private char leader;

  /**
   * Constructs a tab element with the default width.
   */
  public ElementTab() {
    super();
    attributes = null;
    width = 720;
    leader = DEFAULT_LEADER;
  }

  /**
   * Constructs a tab element.
   * 
   * @param attr the information about the tab.
   */
  public ElementTab(TabAttributes attr) {
    super();
    attributes = attr;
    // The starting width is taken from the position in attr, so attr must not be null.
    width = attr.getPosition();
    leader = DEFAULT_LEADER;
  }

  /**
   * Copy Constructor.
   *
   * @param origElement the element we are copying.
   */
  public ElementTab(ElementTab origElement) {
    super(origElement);
    // attributes refers to the same object as in the original, so changing that object affects
    // both tabs.
    attributes = origElement.attributes;
    width = origElement.width;
    flag = origElement.flag;
    leader = origElement.leader;
  }

  /**
   * Makes a copy of this element.
   * 
   * @param checkInternal not used.
   * @param ttt not used.
   * @return the copy.
   */
  public ElementTab copy(int checkInternal, int ttt) {
    ElementTab newElement = new ElementTab(this);

    return newElement;
  }

  @Override
  public boolean equals(Object o) {
    // x is not compared, so two tabs at different positions are equal if their width, flag, leader
    // and attributes match.
    if (!(o instanceof ElementTab))
      return false;
    ElementTab tab = (ElementTab) o;
    if ((tab.attributes == null) ? attributes != null : !tab.attributes.equals(attributes)) {
      return false;
    }
    if (tab.width != width) {
      return false;
    }
    if (tab.flag != flag) {
      return false;
    }
    if (tab.leader != leader) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses width, leader and attributes, which equals also compares, so equal tabs get the same
    // hash. flag and x are left out, which only makes collisions more likely.
    return width ^ leader ^ ((attributes == null) ? 0 : attributes.hashCode());
  }

  @Override
  public int getType() {
    return 8;
  }

  /**
   * Get the information about the tab.
   * 
   * @return the information about the tab.
   */
  public TabAttributes getAttributes() {
    return attributes;
  }

  /**
   * Set the information about the tab.
   * 
   * @param a the information about the tab.
   */
  public void setAttributes(TabAttributes a) {
    attributes = a;
  }

  /**
   * Sets the horizontal (starting) location of the tab.
   * 
   * @param x the horiz location of the tab
   */
  public void setX(int x) {
    this.x = x;
  }

  /**
   * Returns the horizontal (starting) location of the tab.
   * 
   * @return horiz location of the tab
   */
  public int getX() {
    return x;
  }

  /**
   * Set width of the tab.
   * 
   * @param w the width of the tab.
   */
  public void setWidth(int w) {
    width = w;
  }

  /**
   * Returns the width of the tab.
   * 
   * @return the width of the tab.
   */
  public int getWidth() {
    return width;
  }

  /**
   * True if tab (including leader) should be shown.
   * 
   * @return true if tab (including leader) should be shown.
   */
  public boolean isFlag() {
    return flag;
  }

  /**
   * Set if tab (including leader) should be shown.
   * 
   * @param b true if tab (including leader) should be shown.
   */
  public void setFlag(boolean b) {
    flag = b;
  }

  /**
   * Get the leader character.
   * 
   * @return the leader character.
   */
  public char getLeader() {
    return leader;
  }

  /**
   * Set the leader character.
   * 
   * @param chr the leader character.
   */
  public void setLeader(char chr) {
    leader = chr;
  }

  /**
   * Queryable property name.
   * 
   * @return The queryable name for this element.
   */
  @Override
  public String queryableName() {
    return "tab";
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();

    // Inserting at 0 on an empty builder is the same as appending. A null attributes prints as
    // "null".
    result.insert(0, "tab{x:" + x + ",w:" + width + ",");
    result.append(attributes).append("}");

    return result.toString();
  }

  @Override
  public void scale(ElementSection section, double scale) {
    super.scale(section, scale);
    // x is scaled relative to the section, but width only by the factor, so the new width does not
    // depend on where the tab sits.
    x = scaleX(section, x, scale);
    width = scaleWidth(width, scale);
  }

  /**
   * Specialized constructor that initializes from model TabProps object.
   *
   * @param tab The model TabProps object representation loaded from the template xml. 
   */
  public ElementTab(TabProps tab) {
    super(tab);
    if (tab.width != null)
      this.width = tab.width;
    if (tab.flag != null)
      this.flag = (tab.flag.booleanValue());
    if (tab.leader != null)
      this.leader = (char) (tab.leader.charValue());
    Diagnostics.trap();
  }

  @Override
  public Element duplicate(int i, int i1) {
    return copy(i, i1);
  }
}
