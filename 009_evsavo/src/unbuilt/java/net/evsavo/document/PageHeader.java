package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.model.BodyRunProps;
import net.evsavo.env.Diagnostics;

/**
 * This is the repeating header or footer of a page.
 */
public class PageHeader extends Element implements Serializable
{
    /**
     * The list of document Elements, ElementPara or ElementTable.
     */
    private ListBody body;
    private int index = 0;
    private boolean original = false;
    private String label = "";

    /**
     * Creates an empty header.
     *
     * @param parent - the parent section
     */
    public PageHeader(ElementSection parent)
    {
        super();
        setParent(parent);
        body = new ListBody(this);
    }

    @Override
    public Element duplicate(int copyBody, int copyChildren)
    {
        // Both arguments are ignored. The result shares this header's body list through the
        // cloning constructor.
        return new PageHeader((ElementSection) getParent(), this);
    }

    @Override
    public int getType()
    {
        return 58;
    }

    /**
     * Clone a page header.
     *
     * @param parent - new parent of the cloned object.
     * @param header - element to clone
     */
    public PageHeader(ElementSection parent, PageHeader header)
    {
        super(header);
        setParent(parent);
        // The body list is shared, not copied, so elements added through either header appear in
        // both. Use copyFrom when a separate body is needed.
        body = header.body;
        index = header.index;
        original = header.original;
        label = header.label;
    }

    public void copyFrom(PageHeader copy) {
        // make our own copy of the child elements
        // each one gets a new parent, but our body list is a new instance that needs the same parent
        label = copy.label;
        index = copy.index;
        original = copy.original;
        // The children are copied with this header as their parent, and the new list is also owned
        // by this header.
        body = new ListBody(copy.body.copyWithParent(this), this);
    }

    /**
     * Only the index and original flag are copied; the label and body stay as they are.
     */
    public void copyPropsFrom(PageHeader copy) {
        index = copy.index;
        original = copy.original;
    }


    /**
     * Clone with several options for handling the element body.
     *
     * @param parent - the new parent element
     * @param copyBody - 0 = empty body, 1 = new body list with the same elements, 3 = copy all elements and
     *                 sub-elements. Any other value throws an IllegalArgumentException.
     */
    public PageHeader copyForSection(ElementSection parent, int copyBody)
    {
	// This starts from the sharing clone, so every case must replace ret.body or the two headers
	// would share one list.
	PageHeader ret = new PageHeader(parent, this);
        switch (copyBody) {
            case 0:
                // This empty body is built without an owner, unlike the one in the constructor.
                ret.body = new ListBody();
                break;
            case 1:
                Diagnostics.trap();
                // A new list that holds the same element objects.
                ret.body = new ListBody(body);
                break;
            case 3:
                Diagnostics.trap();
                ListBody oldBody = body;
                ret.body = new ListBody();
                for (Iterator it = oldBody.iterator(); it.hasNext(); )
                {
                    Element e = (Element) it.next();
                    // Each element is duplicated together with its whole subtree.
                    ret.body.addLinked(e.duplicate(3, 3));
                }
                break;
            default:
                throw new IllegalArgumentException("Illegal copyBody " + copyBody);
        }
        return ret;
    }


    /**
     * Check if the header has any elements.
     *
     * @return true if the header is not empty
     */
    public boolean hasElements()
    {
        return body.size() > 0;
    }


    public boolean isOriginal()
    {
        return original;
    }

    public void setOriginal(boolean original)
    {
        this.original = original;
    }

    /**
     * Add an element to this field's elements list.
     *
     * @param el - the element to add.
     */
    public void addElement(Element el)
    {
        // add to the last paragraph in the body, if there is one
        ListIterator it2 = body.listIterator(body.size());
        // Walks backward from the end to find the last paragraph, even when non-paragraph elements
        // follow it. The new element goes inside that paragraph, not into the header body.
        while (it2.hasPrevious())
        {
            Element el2 = (Element) it2.previous();
            if (el2 instanceof ElementPara)
            {
                ((ElementPara) el2).getBody().addLinked(el);
                return;
            }
        }
        // Reached only when the body holds no paragraph at all. The element is then added directly
        // to the header body.
        Diagnostics.trapIf(body.size() != 0);
        body.addLinked(el);
    }

    /**
     * Get an iterator for the elements in the body.
     *
     * @return - an iterator for the elements in the body.
     */
    public ListIterator elementIterator()
    {
        return body.listIterator();
    }

    /**
     * @return returns a reference to the body object.
     */
    public ListBody getBody()
    {
        return body;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }


    public String toString()
    {
        if (!hasElements())
            return "hdr:{none}";

        // The prefix shows the original flag, followed by the index; for example a copy with index
        // 2 starts "hdr_copy:2{".
        StringBuffer b = new StringBuffer((isOriginal() ? "hdr:" : "hdr_copy:") + index + "{");
        for (Iterator it = body.iterator(); it.hasNext(); )
        {
            b.append("\n      ").append(it.next());
        }
        b.append('}');
        return b.toString();
    }


    /**
     * The label and parent are ignored. hashCode uses the same three fields, so equal headers hash
     * alike.
     */
    public boolean equals(Object o)
    {
        if (! (o instanceof PageHeader))
            return false;
        PageHeader h1 = (PageHeader) o;
        if (!body.equals(h1.body))
            return false;
        if (index != h1.index)
            return false;
        if (original != h1.original)
            return false;
        return true;
    }

    public int hashCode()
    {
        return body.hashCode() ^ index ^ (original ? 1 : 0);
    }

    /**
     * Creates a PageHeader from a stored model.
     *
     * @param model - the stored model
     */
    public PageHeader(BodyRunProps model)
    {
        // The model fields are reused: runIndex holds the index, bold holds the original flag and
        // runText holds the label. Null fields keep the defaults 0, false and "", and the body
        // always starts empty.
        super(model);
        if (model.runIndex != null)
            this.index = model.runIndex;
        if (model.bold != null)
            this.original = model.bold;
        if (model.runText != null)
            this.label = model.runText;
        body = new ListBody(this);
    }
}
