/*
 * Models a structured document tag from WordprocessingML. The tag is kept as its raw w:sdtPr and
 * w:sdtEndPr XML strings plus a body list of child elements. The factory reads the w:sdtPr XML to
 * choose which subclass to build. The constructor reads the alias name and a "UDT:" tag from the
 * same XML. The copy constructor builds the body according to a copy mode. The rest of the class
 * exposes page links to neighbouring parts of the same control, an end marker, and a bounding
 * rectangle computed from the body's text elements.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PageLinks;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;

/**
 * A content control is a logical unit of content in a document. A good analogy to this element is internal forms,
 * or permission regions. The concept of a content control is that of a stable container that can be used by itself
 * or in conjunction with document elements or web elements to associate some portion of the document with semantics.
 * The content control is then intended to be a container for either inline elements, block elements, or individual
 * table cells.
 */
public class ElementContentControl extends ElementContentControlBase implements ElementContainer, PageLinks
{
    protected ElementList body;
    /**
     * Set only when w:docPartGallery has w:val "Quick Parts" and w:tag starts with "UDT:". It then
     * holds the tag without that prefix; in every other case it is null, which is what isUdtFrame
     * tests.
     */
    private String udtGuid;  // GUID of UDT or null if not UDT.
    protected boolean enabled = true;
    protected String name;

	/**
	 * Filled through the PageLinks setters, which cast their argument, so passing an element that
	 * is not a content control throws ClassCastException.
	 */
	private ElementContentControl previousPage;
	private ElementContentControl nextPage;

	/**
	 * A null sdtPr skips all parsing, leaving name and udtGuid null. Subclass constructors call
	 * this first and then parse sdtPr again for their own data.
	 */
	public ElementContentControl(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        super(mode, sdtPr, sdtEndPr);
        this.body = body;

        udtGuid = null;
        if (sdtPr != null) {
            try {
                XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
                // The name comes from the w:val attribute of w:alias and stays null when there is
                // no alias.
                XmlElement2 node = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:alias");
                if (node != null)
                    name = node.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                XmlElement2 elQuickParts = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:docPartList/w:docPartGallery");
                // Example: with gallery "Quick Parts", tag "UDT:abc" gives udtGuid "abc", while
                // tag "abc" gives null. A missing tag becomes "" first and so also ends as null.
                if ((elQuickParts != null) && elQuickParts.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main") &&
                        elQuickParts.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main").equals("Quick Parts")) {
                    elQuickParts = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                            "//w:sdtPr/w:tag");
                    udtGuid = (elQuickParts == null || !elQuickParts.hasAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main")) ? "" :
                            elQuickParts.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if (udtGuid.startsWith("UDT:"))
                        udtGuid = udtGuid.substring(4);
                    else
                        udtGuid = null;
                }
            } catch (Exception ex) {
                // Any parse failure leaves udtGuid null, but a name read before the failure is
                // kept.
                Checks.trap();
                udtGuid = null;
            }
        }
    }

    /**
     * Children of w:sdtPr are tested in a fixed order: checkbox, comboBox, date, dropDownList,
     * picture, text. The first match wins, date and picture get the plain class, and anything
     * unmatched or failing also gets the plain class. A null sdtPr makes getBytes throw, which
     * lands in the catch, and the plain constructor then skips parsing.
     */
    public static ElementContentControl factory(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 element = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr");
            if (element != null) {
                // The checkbox child lives in the Word 2010 w14 namespace; all other children are
                // looked up in the main WordprocessingML namespace.
                if ((XmlElement2)element.selectNodeWithNamespaces("w14", "http://schemas.microsoft.com/office/word/2010/wordml", "w14:checkbox") != null)
                    return new ElementContentControlCheckBox(mode, sdtPr, sdtEndPr, body);
                if ((XmlElement2)element.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:comboBox") != null)
                    return new ElementContentControlComboBox(mode, sdtPr, sdtEndPr, body);
                if ((XmlElement2)element.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:date") != null)
                    return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
                if ((XmlElement2)element.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:dropDownList") != null)
                    return new ElementContentControlDropDownList(mode, sdtPr, sdtEndPr, body);
                if ((XmlElement2)element.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:picture") != null)
                    return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
                if ((XmlElement2)element.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:text") != null)
                    return new ElementContentControlPlainText(mode, sdtPr, sdtEndPr, body);
            }
            return new ElementContentControl(mode, sdtPr, sdtEndPr, body);

        } catch (Exception ex) {
            Checks.trap();
            return new ElementContentControl(mode, sdtPr, sdtEndPr, body);
        }
    }

    /**
     * Copies the identity fields, then builds the body by mode. Mode 0 gives an empty list, 1
     * passes the source body to the ElementList constructor, and 3 uses copyElements. Any other
     * mode leaves body null.
     */
    protected ElementContentControl(ElementContentControl control, int mode)
    {
        super(control);
        this.udtGuid = control.udtGuid;
        this.enabled = control.enabled;
        this.name = control.name;
        switch (mode) {
            case 0:
                this.body = new ElementList();
                break;
            case 1:
                this.body = new ElementList(control.body);
                break;
            case 3:
                Checks.trap();
                this.body = control.body.copyElements();
                break;
        }
    }

    @Override
    public ElementContentControl duplicate(int order, int copyMode)
    {
        // The order argument is ignored; only copyMode reaches the copy constructor.
        return new ElementContentControl(this, copyMode);
    }

    @Override
    public ElementContentControl getPreviousPage()
    {
        return previousPage;
    }

    @Override
    public void setPreviousPage(Element elem)
    {
        this.previousPage = (ElementContentControl) elem;
    }

    @Override
    public ElementContentControl getNextPage()
    {
        return nextPage;
    }

    @Override
    public void setNextPage(Element elem)
    {
        this.nextPage = (ElementContentControl) elem;
    }

    @Override
    public Element createElementEnd()
    {
        // The end marker holds a reference back to this instance, so matching start and end is
        // done by identity.
        return new ElementContentControlEnd(this);
    }

    @Override
    public ElementList getElementBody()
    {
        return body;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Element dup(boolean deep)
    {
        // The deep flag is ignored; mode 0 always gives the copy an empty body.
        return new ElementContentControl(this, 0);
    }

    @Override
    public int getType() {
        return Element.TYPE_CONTENT_CONTROL;
    }

    @Override
    public String toString() {
        return "ElementContentControl body size=" + body.size();
    }

    public boolean isUdtFrame() {
        return (udtGuid != null);
    }

    public String getUdtGuid() {
        return udtGuid;
    }

    /**
     * Unions one rectangle per ElementText in the body and returns null if there are none. With a
     * line, y = text y − ascent − leading/2 and height = ascent + descent + leading. For example,
     * ascent 200, descent 50, leading 40 and text y 1000 give y 780 and height 290. Without a line
     * the height is fixed at 240, ending at the text's y.
     */
    public RectangleInt getExtent(ElementLine line)
    {
        RectangleInt rect = null;
        ElementCursor cursor = new ElementCursor(body);
        while (cursor.hasNext()) {
            Element elem = cursor.next();
            if (elem instanceof ElementText) {
                ElementText text = (ElementText) elem;
                int y, height;
                if (line != null) {
                    y = text.getYPos() - line.getAscent() - line.getLeading() / 2;
                    height = line.getAscent() + line.getDescent() + line.getLeading();
                }
                else {
                    height = 240;
                    y = text.getYPos() - height;
                }
                if (rect == null)
                    rect = new RectangleInt(text.getXPos(), y, text.getWidth(), height);
                else if (text.getXPos() >= rect.x)
                    rect = rect.union(new RectangleInt(text.getXPos(), y, text.getWidth(), height));
                else {
                    // A text that starts left of the current rectangle is clipped to its left
                    // edge. Example: rect.x 500, text x 400 and width 300 give width 200 starting
                    // at 500; a text ending before 500 adds nothing.
                    int width = text.getWidth() - (rect.x - text.getXPos());
                    if (width > 0)
                        rect = rect.union(new RectangleInt(rect.x, y, width, height));
                }
            }
        }
        return rect;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ElementContentControl that = (ElementContentControl) o;

        if (enabled != that.enabled) return false;
        // Bodies are compared only by element count, not content, and udtGuid is not compared.
        // hashCode uses the same fields, so it stays consistent with equals.
        if (body.size() != that.body.size()) return false;
        if (name == null ? that.name != null : !name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + body.size();
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
