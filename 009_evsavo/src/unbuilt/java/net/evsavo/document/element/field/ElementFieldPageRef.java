package net.evsavo.document.element.field;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.ParaTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * PAGEREF field whose argument names the bookmark to look up. "\h" marks it as a hyperlink, and
 * its displayed text is the page number set through setValue.
 */
public class ElementFieldPageRef extends ElementField {

  private String pageName;
  private boolean hyperlink = false;
  private ElementPara para;

  public ElementFieldPageRef(boolean fromXMLRule, String keyword, ListBody body) {
    super(fromXMLRule, null, keyword, body);

    String[] flist = splitArguments(keyword);
    // Index 0 is the field keyword itself, so switches and the name start at 1.
    for (int i = 1; i < flist.length; i++) {
      if (flist[i].equals("\\p"))
        Diagnostics.trap();
      else if (flist[i].equals("\\h"))
        hyperlink = true;
      else {
        // Only one non-switch argument is allowed. It becomes the bookmark name.
        AssertException._assert(pageName == null);
        pageName = flist[i];
      }
    }
    // A PAGEREF without a bookmark name is rejected here.
    AssertException._assert(pageName != null);
  }

  public ElementFieldPageRef(ElementFieldPageRef fld, int newStart) {
    super(fld, newStart);
    this.pageName = fld.pageName;
    this.hyperlink = fld.hyperlink;
    // The copy refers to the same paragraph object as the original, not a duplicate of it.
    this.para = fld.para;
  }

  /**
   * Standard copy "factory".
   */
  public ElementFieldPageRef copyWithOffset(int offset, int newStart) {
    return new ElementFieldPageRef(this, newStart);
  }

  public String getPageName() {
    return pageName;
  }

  public boolean isHyperlink() {
    return hyperlink;
  }

  public void setValue(int newValue) {
    // The value replaces the field text as a plain decimal string, e.g. 12 becomes "12".
    setText(Integer.toString(newValue));
  }

  public ElementPara getPara() {
    return para;
  }

  public void setPara(ElementPara para) {
    this.para = para;
  }

  /**
   * Return true if this element has any paragraph content (i.e. text, tab, whatever).
   *
   * @return true if this element has any paragraph content (i.e. text, tab, whatever).
   */
  @Override
  public boolean hasContent() {
    return true;
  }

  /**
   * @return the name to use in queries.
   */
  @Override
  public String queryableName() {
    return "fieldpageref";
  }

  @Override
  public String toString() {
    return "field-pageref{" + super.toString() + ",name:" + pageName + "}";
  }

  public ElementFieldPageRef(ParaTextProps source) {
    super(source);

    // Only properties present in the source override the defaults, so hyperlink stays false when
    // inline is null.
    if (source.paraText != null)
      pageName = source.paraText;
    if (source.inline != null)
      hyperlink = source.inline;
    if (source.paragraph != null)
      para = source.paragraph;
  }

  /**
   * Create/return an exact duplicate.
   *
   * @param offset the starting offset.
   * @param newStart the new starting offset.
   * @return the duplicate.
   */
  @Override
  public Element duplicate(int offset, int newStart) {
    return copyWithOffset(offset, newStart);
  }

}
