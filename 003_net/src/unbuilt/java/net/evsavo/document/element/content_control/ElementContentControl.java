/*
 * Base content control element that owns the control's body list, a display name, an enabled flag
 * and links to the same control's pieces on the previous and next page. The constructor reads the
 * alias name from the sdtPr XML. For a Quick Parts document-part gallery whose tag begins with
 * UDT:, it also reads a GUID. factory inspects the same XML to choose which subclass to build.
 * getExtent measures the text in the body, and createElementEnd makes the end marker that points
 * back to this control.
 */
package net.evsavo.document.element.content_control;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PagedElement;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/**
 * A Content Control (text field, check box, simple combo box, etc) in a document body.
 *
 * @see ElementText
 */

public class ElementContentControl extends ElementContentControlBase implements ElementContainer, PagedElement {
    /** The body of the field. */
    protected ElementList body;
    /**
     * Null unless the control is a Quick Parts gallery whose tag value starts with UDT:. In that
     * case it holds the text after the prefix, so a tag of UDT:abc gives abc.
     */
    private String udtGuid;
    protected boolean enabled;
    protected String name;
    private ElementContentControl previousPage;
    private ElementContentControl nextPage;

    public ElementContentControl(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document);
        // Every control built from XML starts enabled, and the copy constructor carries the flag
        // over.
        enabled = true;
        body = pBody;
        udtGuid = null;
        // A null sdtPr leaves both the name and the GUID unset.
        if (sdtPr == null)
            return;
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            net.evsavo.env.xml.XmlElement alias = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:alias");
            if (alias != null)
                name = alias.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            XmlElement dlf = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:docPartList/w:docPartGallery");
            // Without a docPartGallery whose w:val is exactly Quick Parts, the constructor stops
            // here after reading the name, so udtGuid stays null.
            if (dlf == null || !dlf.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main") || !dlf.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main").equals("Quick Parts"))
                return;

            XmlElement tag = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:tag");
            // A missing tag or tag value becomes the empty string, which fails the prefix test and
            // so also ends as null.
            udtGuid = (tag == null || !tag.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main")) ? "" : tag.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            if (!udtGuid.startsWith("UDT:"))
                udtGuid = null;
            else
                udtGuid = udtGuid.substring(4);
        }
        catch (Exception e) {
            DebugTrace.trace();   // not a disaster
            // A parse failure clears the GUID, but a name read before the failure is kept.
            udtGuid = null;
        }
    }

    /**
     * Picks the subclass from the first property found, in this order: checkbox, comboBox, date,
     * dropDownList, picture, text. A property block holding both a checkbox and a comboBox
     * therefore yields a check box. Date and picture controls, unrecognised blocks and any
     * failure, including a null sdtPr, get the plain base class.
     */
    public static ElementContentControl factory(int id, String sdtPr, String document, ElementList pBody) {
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            net.evsavo.env.xml.XmlElement sdtPrX = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if (sdtPrX != null){
                if (sdtPrX.selectNodeNs("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox") != null)
                    return new ElementContentControlCheckBox(id, sdtPr, document, pBody);
                if (sdtPrX.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:comboBox") != null)
                    return new ElementContentControlComboBox(id, sdtPr, document, pBody);
                if (sdtPrX.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:date") != null)
                    return new ElementContentControl(id, sdtPr, document, pBody);
                if (sdtPrX.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:dropDownList") != null)
                    return new ElementContentControlDropDownList(id, sdtPr, document, pBody);
                if (sdtPrX.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:picture") != null)
                    return new ElementContentControl(id, sdtPr, document, pBody);
                if (sdtPrX.selectNodeNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:text") != null)
                    return new ElementContentControlPlainText(id, sdtPr, document, pBody);
            }
            return new ElementContentControl(id, sdtPr, document, pBody);
        }
        catch (Exception e) {
            DebugTrace.trace();   // not a disaster
            return new ElementContentControl(id, sdtPr, document, pBody);
        }
    }

    /**
     * Create a duplication of this.
     */
    protected ElementContentControl(ElementContentControl rel, int sectionBreak) {
        // Name, enabled flag and GUID are copied, but the page links are not, so a duplicate
        // starts unlinked.
        super(rel);
        udtGuid = rel.udtGuid;
        enabled = rel.enabled;
        name = rel.name;
        // 0: empty body, 1: copy of the body list, 3: deep copy of the elements
        switch (sectionBreak) {
            case 0:
                body = new ElementList();
                break;
            case 1:
                body = new ElementList(rel.body);
                break;
            case 3:
                DebugTrace.trace();
                body = rel.body.copyElements();
                break;
        }
    }

    @Override
    public ElementContentControl duplicate(int mode, int sectionBreak) {
        return new ElementContentControl(this, sectionBreak);
    }

    @Override
    public ElementContentControl getPreviousPage() {
        return previousPage;
    }

    @Override
    public void setPreviousPage(Element previousPage) {
        // Only ElementContentControl instances are accepted, and anything else fails the cast with
        // a ClassCastException. Passing null clears the link.
        this.previousPage = (ElementContentControl) previousPage;
    }

    @Override
    public ElementContentControl getNextPage() {
        return nextPage;
    }

    @Override
    public void setNextPage(Element nextPage) {
        this.nextPage = (ElementContentControl) nextPage;
    }

    @Override
    public Element createElementEnd() {
        // The end marker keeps a reference to this control, which its getStartElement and isMatch
        // use.
        return new ElementContentControlEnd(this);
    }


    @Override
    public ElementList getElementBody() {
        return body;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public int getType() {
        return 31;
    }

    @Override
    public String toString() {
        return "ElementContentControl body size=" + body.size();
    }

    /**
     * Returns true if this is a UDT element.
     */
    public boolean isUdtFrame() {
        return (udtGuid != null);
    }

    /**
     * Returns the GUID if this is a UDT element, null otherwise.
     */
    public String getUdtGuid() {
        return udtGuid;
    }

    /**
     * Get the extent the text of the element occupies in the paragraph.
     *
     * @return Extent of the text in twips or null if there is no text.
     */
    public RectangleInt getExtent(ElementLine el) {
        RectangleInt loc = null;
        // Walks the body with DocumentElementIterator and unions the boxes of its text elements.
        // The result stays null when the body has no text.
        net.evsavo.document.DocumentElementIterator it = new net.evsavo.document.DocumentElementIterator(body);
        while (it.hasNext()) {
            Element e = it.next();
            if (!(e instanceof ElementText))
                continue;
            ElementText elt = (ElementText) e;
            int x = elt.getXPos();
            int y = elt.getYPos();
            // we don't get accurate data on how tall the text is - fake it.
            int h = el == null ? 240 : el.getAscent() + el.getDescent()
                            + el.getLeading();
            int w = elt.getWidth();
            // With a line, the top is the text's y moved up by the ascent plus half the leading.
            // Without a line, the height is taken as 240 and the top is y minus 240.
            if (el != null)
                y -= (el.getAscent() + el.getLeading() / 2);
            else
                y = y - h;
            // For example, a first text at x 100 with width 50 starts the box. A second text at x
            // 80 with width 60 starts left of it, so only its 60 - (100 - 80) = 40 units to the
            // right of 100 are added. A text lying wholly left of the box adds nothing.
            if (loc == null)
                loc = new RectangleInt(x, y, w, h);
            else {
                // simple clean solution only works if the x of the new text is >= where we started.
                if (x >= loc.x)
                    loc = loc.union(new RectangleInt(x, y, w, h));
                else {
                    // with the left set, just add the part of the text right of it to the width.
                    int w2 = w - (loc.x - x);
                    if (w2 > 0)
                        loc = loc.union(new RectangleInt(loc.x, y, w2, h));
                }
            }
        }
        return loc;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so a combo box never equals a plain control with the same fields.
        // Bodies are compared only by their size, not by their elements.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ElementContentControl that = (ElementContentControl) o;
        if (enabled != that.enabled) return false;
        if (body.size() != that.body.size()) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal controls give equal hashes.
        result = 31 * result + body.size();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
