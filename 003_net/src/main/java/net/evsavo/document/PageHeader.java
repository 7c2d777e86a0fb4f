package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.DebugTrace;

/**
 * The header (or footer) of a page.
 */
public class PageHeader implements Serializable {

    /**
     * The elements (paragraphs and tables) and characters that make up the body.
     */
    private ElementList body;

    /**
     * The height of this header or footer.
     */
    private int height = 0;
    /**
     * For a header/footer if it is set to use only on the first page, true.
     * Else false.
     */
    private boolean first = false;
    /**
     * This is the ID of this object - it is used to reference this object.
     */
    private String id = "";

    /**
     * Constructor for a header. Start with a blank paragraph.
     *
     * @param hdrOwner The document which owns this header.
     */
    public PageHeader(Document hdrOwner) {
        // Starts with one paragraph holding one character element, so exists() is true and addBody
        // has a paragraph to append into.
        body = new ElementList();

        ElementPara p = new ElementPara(hdrOwner);
        body.addLinked(p);

        ElementChar txt = new ElementChar(p);
        p.getElementBody().addLinked(txt);
    }

    /**
     * Constructor for an empty header.
     *
     */
    public PageHeader() {
        // The body is empty, so exists() returns false until an element is added.
        body = new ElementList();
    }

    /**
     * Constructs a PageHeader and does a shallow copy of the elements (the same list of elements is used).
     *
     * @param src the source to copy.
     */
    public PageHeader(PageHeader src)
    {
        // The body list is shared, so a change through either header's getBody() shows in both.
        this.body = src.body;
        this.height = src.height;
        this.first = src.first;
        this.id = src.id;
    }

    /**
     * Copy the source header to this one.
     *
     * @param src the source header.
     */
    public void assign(PageHeader src) {
        this.id = src.id;
        this.height = src.height;
        this.first = src.first;
        // Unlike the copy constructor, the body is rebuilt with copyElements instead of being
        // shared.
        this.body = src.body.copyElements();
    }

    /**
     * Copy the height and first page setting of the source header to this one.
     *
     * @param src the source header.
     */
    public void assignMeta(PageHeader src) {
        // The id and body are left as they are.
        this.height = src.height;
        this.first = src.first;
    }

    /**
     * Duplicate this object, using the copy type to determine if the body is left blank, copied into a new
     * list or deep copied.
     *
     * @param copyBody Type of copy: 0 empty, 1 shallow, 3 deep.
     * @return Copy of this object with the body handled as given by copyBody.
     */
    public PageHeader duplicate(int copyBody) {
        PageHeader hdr;
            // This starts out sharing the body, and every accepted case replaces it. Only 0, 1 and
            // 3 are accepted; any other value throws.
            hdr = new PageHeader(this);
        switch (copyBody) {
        case 0: // empty
            hdr.body = new ElementList();
            break;

        case 1: // shallow
            DebugTrace.trace();     // probably don't really want this!
            // A new list holding the same element objects, so the elements themselves are still
            // shared.
            hdr.body = new ElementList(hdr.body);
            break;

        case 3: // deep
            ElementList oldBody = hdr.body;
            hdr.body = new ElementList();
            for (Iterator it = oldBody.iterator(); it.hasNext();) {
                Element element = (Element) it.next();
                // Each top-level element is duplicated, so the copy shares no elements with this
                // header.
                hdr.body.addLinked(element.duplicate(3, 3));
            }
            break;

        default:
            throw new IllegalArgumentException("Illegal copyBody " + copyBody);
        }
        return hdr;
    }

    /**
     * Called to check if this header exists.
     *
     * @return true if this header exists; false otherwise.
     */
    public boolean exists() {
        return body.size() > 0;
    }

    /**
     * If this header is just for the first page.
     *
     * @return put on first page only; else false.
     */
    public boolean isFirst() {
        return first;
    }
    /**
     * Allows you to set this just for the first page.
     *
     * @param first Put on just first page if true
     */
    public void setFirst(boolean first) {
        this.first = first;
    }

    /**
     * Add an element to the body. It goes into the last paragraph if there is one.
     *
     * @param element element to add.
     */
    public void addBody(Element element) {
        // Walks back from the end to the last paragraph, skipping any tables after it.
        ListIterator it = body.listIterator(body.size());
        while (it.hasPrevious()) {
            Element prev = (Element) it.previous();
            if (prev instanceof ElementPara) {
                ((ElementPara)prev).getElementBody().addLinked(element);
                return;
            }
        }
        DebugTrace.traceIf(body.size() != 0);       // body isn't empty?
        // Reached only when the body holds no paragraph; the element then goes in at the top
        // level.
        body.addLinked(element);
    }

    /**
     * Returns a list iterator for the body of this object.
     *
     * @return list iterator for the body of this object.
     */
    public ListIterator bodyListIterator() {
        return body.listIterator();
    }

    /**
     * Return the list of elements which make up this object (paragraphs and tables).
     *
     * @return Returns the list of elements which make up this object.
     */
    public ElementList getBody() {
        return body;
    }

    /**
     * Return the height.
     *
     * @return the header height.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the header height.
     *
     * @param height the height to set.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the ID of this object - should be unique to the document.
     *
     * @return The ID of this object.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID of this object - should be unique to the document.
     *
     * @param id The ID of this object.
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Convert to a readable string.
     *
     * @return header in readable form
     */
    public String toString() {
        if (exists() == false)
            return "hdr:{none}";

        // The prefix is "hdr:" for a first-page header and "hdr_copy:" otherwise.
        StringBuffer str = new StringBuffer((isFirst() ? "hdr:" : "hdr_copy:") + height + '{');
        Iterator it = body.iterator();
        while (it.hasNext())
            str.append("\n      ").append(it.next());

        str.append('}');
        return str.toString();
    }

    /**
     * Tests if another object is equal to this.
     *
     * @param obj the object to compare.
     *
     * @return if they are the same
     */
    public boolean equals(Object obj) {
        // The id is not compared, so headers with different ids can be equal; hashCode uses the
        // same three fields.
        if (!(obj instanceof PageHeader))
            return false;

        PageHeader hdr = (PageHeader) obj;
        if (!this.body.equals(hdr.body))
            return false;

        if (this.height != hdr.height)
            return false;

        if (this.first != hdr.first)
            return false;
        return true;
    }

    /**
     * Return a hashcode for this object.
     *
     * @return hashcode for this object.
     */
    public int hashCode() {
        return this.body.hashCode() ^ new Integer(this.height).hashCode() ^
                new Boolean(first).hashCode();
    }

}
