package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A header. This is the body of a header and its layout.
 *
 */
public class HeaderInfo implements Serializable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The body elements.
     */
    private LinkedList body;

    /**
     * The height of the header/footer.
     */
    private int height = 0;

    /**
     * True if first page only.
     */
    private boolean first = false;

    /**
     * Id of this header.
     */
    private int id = -1;

    /**
     * Create a new header with one empty paragraph.
     *
     * @param parent Parent doc.
     */
    public HeaderInfo(SubDocument parent) {
        // A new header holds a paragraph followed by a character element owned by that paragraph.
        body = new LinkedList();
        ElementPara para = new ElementPara(parent);
        body.add(para);
        body.add(new ElementChar(para));
    }

    /**
     * Create a new header with an empty body.
     */
    public HeaderInfo() {
        body = new LinkedList();
    }

    /**
     * Set the values from the source.
     *
     * @param src Source object to replicate.
     */
    public void copyFrom(HeaderInfo src) {
        // copyFrom takes the id as well; copyLayoutFrom does not.
        id = src.id;
        height = src.height;
        first = src.first;

        // The body is replaced by what SubDocument.copyElements returns.
        body = SubDocument.copyElements(src.body);
    }

    /**
     * Set the layout values from the source.
     *
     * @param src Source object to copy layout from.
     */
    public void copyLayoutFrom(HeaderInfo src) {
        // Only height and the first-page flag are copied; id and body stay as they are.
        height = src.height;
        first = src.first;
    }

    /**
     * True if the body has any elements.
     *
     * @return True if the body has any elements.
     */
    public boolean hasElements() {
        // An empty body means no header content, whatever the layout values.
        return (body.size() > 0);
    }

    /**
     * @return Returns the first.
     */
    public boolean isFirst() {
        return first;
    }

    /**
     * @param isFirst The first to set.
     */
    public void setFirst(boolean isFirst) {
        first = isFirst;
    }

    /**
     * Append the element to the end of my document body.
     *
     * @param element Element to add.
     */
    public void addElement(Element element) {
        body.addLast(element);
    }

    /**
     * Return the body's iterator at the first node.
     *
     * @return The body's iterator at the first node.
     */
    public ListIterator getBodyIterator() {
        // The iterator is over the live list, so edits made through it change this header.
        return body.listIterator();
    }

    /**
     * @return the body (elements).
     */
    public LinkedList getBody() {
        // The live list is returned, not a copy.
        return body;
    }

    /**
     * Return the height of the header/footer.
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the height of the header/footer.
     *
     * @param height the height to set
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Generate a string for this object.
     *
     * @return The string to print for this object.
     */
    public String toString() {
        // An empty body prints as "hdr:{none}" without height or layout.
        if (!hasElements())
            return "hdr:{none}";

        // The prefix is "hdr:" for a first-page header, else "hdr_copy:"; a first-page header 720
        // high starts "hdr:720{", and each element follows on its own indented line.
        StringBuffer buf = new StringBuffer((isFirst() ? "hdr:" : "hdr_copy:") + height + "{");
        for (Iterator it = body.iterator(); it.hasNext(); )
            buf.append("\n      " + it.next());
        buf.append('}');
        return buf.toString();
    }
}
