package net.evsavo.document.element;

import net.evsavo.document.model.LinkProps;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AssertException;

/**
 * Record indicating a link to a URL or bookmark (hyperlink, REF, or other).
 */
public class ElementLink extends Element
    {
    public static final int KIND_HYPERLINK = 0;
    public static final int KIND_REF = 1;
    public static final int KIND_OTHER = 2;

    /** Reference to bookmark or URL. */
    private String target;
    /** Whether this is a "hyperlink" (KIND_HYPERLINK) or REF. */
    private int kind;
    /** Optional anchor of the link. null if none. */
    private String anchor;

    /***
     * Parse a link field, to find the target info.
     * @param fieldCode entire field code.
     * @return a link containing the parsed information, or null if no target.
     */
    public static ElementLink parse(String fieldCode)
        {
        String[] arr;
        String target;
        int kind;
        int i;

        // arr[0] is the field keyword; the remaining entries are its switches and arguments.
        arr = ElementField.splitArguments(fieldCode);
        target = null;
        // Only HYPERLINK and REF are recognised. Any other keyword asserts and returns null.
        if (arr[0].equals("HYPERLINK"))
           {
           kind = KIND_HYPERLINK;
           // hyperlinks can specify a \l argument, meaning the next one is a page-internal
           // bookmark target otherwise, the first one is external
           for (i = 1; i < arr.length; i++)
              {
              // \l turns the link into a bookmark reference and takes the next argument as the
              // target, replacing any URL already read.
              if (arr[i].equals("\\l"))
                 {
                 // page-internal target
                 kind = KIND_REF;
                 target = arr[++i];
                 continue;
                 }
              // These switches take no argument and are skipped.
              if (arr[i].equals("\\m") || arr[i].equals("\\n") || arr[i].equals("\\o"))
                 continue;
              // \t consumes the argument that follows it, so that value never becomes the target.
              if (arr[i].equals("\\t"))
                 {
                 // arr[++i] was screen hint
                 Diagnostics.trap();
                 ++i;
                 continue;
                 }
              // Only the first plain argument becomes the URL; later ones are ignored.
              if (target == null)
                 {
                 target = arr[i];
                 continue;
                 }
              }
           }
        else if (arr[0].equals("REF"))
           {
           kind = KIND_REF;
           // REF fields can specify several arguments.  one of them is the bookmark location.
           for (i = 1; i < arr.length; i++)
              {
              // Switches are skipped. Every other argument overwrites target, so the last one
              // wins.
              if (arr[i].equals("\\d"))
                 {
                 i++;  // and its separator argument
                 continue;
                 }
              if (arr[i].equals("\\f") || arr[i].equals("\\n") ||
                      arr[i].equals("\\p") || arr[i].equals("\\r") || arr[i].equals("\\t") ||
                      arr[i].equals("\\w"))
                 continue;
              if (arr[i].equals("\\h"))
                 continue;
              target = arr[i];
              // the bookmark name should not contain a space
              Diagnostics.trapIf(arr[i].indexOf(' ') != -1);
              }
           }
        else
           {
           AssertException._assert(false);
           return null;
           }

        // A field with no usable argument yields no link.
        if (target == null)
            return null;

        return new ElementLink(target, kind);
        }

    public ElementLink(String _target, int _kind)
        {
        // target must be non-null. Leading and trailing whitespace is removed.
        target = _target.trim();
        kind = _kind;
        }

    public ElementLink(String _target, String _anchor)
        {
        // The anchor is stored as given, without trimming.
        target = _target.trim();
        anchor = _anchor;
        kind = KIND_HYPERLINK;
        }

    private ElementLink()
        {
        }

    public ElementLink(ElementLink src)
        {
        super(src);
        target = src.target;
        kind = src.kind;
        anchor = src.anchor;
        }

    /***
     * Test whether this Element has the same contents as the object.
     * Does not test for same element, but for same appearance.
     * @param o object to test against
     * @return true if this Element has the same contents as the object */
    public boolean equals(Object o)
        {
        ElementLink obj;

        if (this == o)
            return true;
        if (!(o instanceof ElementLink))
             return false;
        obj = (ElementLink) o;

        // anchor takes no part in equality or in the hash.
        if (kind != obj.kind)
            return false;
        if (!target.equals(obj.target))
            return false;

        return true;
        }

    /***
     * Compute a hashcode from Element's contents.
     * @return Hash code for content */
    public int hashCode()
        {
        // Built from the same fields as equals: target and kind.
        return 29 * target.hashCode() + kind;
        }

    public ElementLink copyAt(int options, int goodContent)
        {
        // options and goodContent are ignored; the copy is always full.
        return new ElementLink(this);
        }

    public int getType()
        {
        return 12;
        }

    /**
     * Return the target of the link -- either the URL or the bookmark name.
     */
    public String getTarget()
        {
        return target;
        }

    /**
     * Return the type of link.
     */
    public int getKind()
        {
        return kind;
        }

    /**
     * Return the anchor target within the document.  null if none.
     */
    public String getAnchor()
        {
        return anchor;
        }

    /**
     * Set the anchor target within the document.  null if none.
     */
    public void setAnchor(String anchor)
        {
        this.anchor = anchor;
        }

    /***
     * Convert element to string.
     */
    public String toString()
        {
        return "{link:" + target + '}';
        }

    /**
     * create a ElementLink based on LinkProps.
     */
    public ElementLink(LinkProps src)
        {
        super(src);
        // Null source fields keep the Java defaults: null target and anchor, and kind 0
        // (KIND_HYPERLINK).
        if (src.url != null) target = src.url;
        if (src.linkType != null) kind = src.linkType;
        if (src.anchor != null) anchor = src.anchor;
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    }
