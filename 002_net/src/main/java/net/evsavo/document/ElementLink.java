/*
 * Turns a HYPERLINK or REF field instruction into a link-start element that records the target and
 * whether it is an outside link or a bookmark link. The factory splits the instruction with
 * ElementField.parseOptions, walks its switches, and returns null for any other field name or when
 * no target is found. Equality and hashing both use target and type, and copy rebuilds through the
 * private no-argument constructor.
 */
package net.evsavo.document;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;

/** 
 * Holds markup info to mark a link at the start.
 * Not intended for developer use.
 */

public class ElementLink extends Element {
    public static final int HYPERLINK = 0;
    public static final int BOOKMARK = 1;
    public static final int DRILL_DOWN = 2;
    private static final long serialVersionUID = 1L;

    private String url;
    private int linkType;

    /**
     * Example: HYPERLINK \l x gives a BOOKMARK link with target x, while REF y \h gives a BOOKMARK
     * link with target y.
     */
    public static ElementLink factory(String cmd) {
        String[] ss = ElementField.parseOptions(cmd);
        String url = null;
        int linkType;
        if (ss[0].equals("HYPERLINK")) {
            linkType = HYPERLINK;
            for (int i = 1; i < ss.length; i++) {
                if (ss[i].equals("\\l")) {
                    linkType = BOOKMARK;
                    // The \l argument becomes the target even when a plain argument already set
                    // it.
                    url = ss[++i];
                } else if (ss[i].equals("\\m") || ss[i].equals("\\n") || ss[i].equals("\\o")) {
                    // These switches are ignored.
                } else if (ss[i].equals("\\t")) {
                    // The \t argument is stepped over so it is not taken as the target.
                    TraceException.trace();
                    i++;
                } else {
                    // Only the first plain argument is kept, so a later one cannot replace a
                    // target already set.
                    if (url == null)
                        url = ss[i];
                }

            }
        } else if (ss[0].equals("REF")) {
            // REF always gives a bookmark link, and each plain argument overwrites the target, so
            // the last one wins.
            linkType = BOOKMARK;
            boolean hyperlink = false;
            for (int i = 1; i < ss.length; i++) {
                if (ss[i].equals("\\d"))
                    i++;    // skips the separator argument
                else if (ss[i].equals("\\f") || ss[i].equals("\\n") || ss[i].equals("\\p") ||
                        ss[i].equals("\\r") || ss[i].equals("\\t") || ss[i].equals("\\w"))
                    TraceException.trace();
                else if (ss[i].equals("\\h"))
                    hyperlink = true;
                else {
                    url = ss[i];
                    TraceException.traceIf(url.indexOf(' ') != -1);
                }
            }
        } else {
            // Any other field name gets no link, so callers must handle a null result.
            AssertException._assert(false);
            return null;
        }
        if (url == null) {
            AssertException._assert(false);
            return null;
        }

        return new ElementLink(url, linkType);
    }

    public ElementLink(String url, int linkType) {
        this.url = url;
        this.linkType = linkType;
    }

    private ElementLink() {
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ElementLink))
            return false;
        ElementLink rhs = ((ElementLink) obj);
        if (linkType != rhs.linkType)
            return false;
        if (!url.equals(rhs.url))
            return false;
        return true;
    }

    public int hashCode() {
        // Combines the same two fields that equals compares, so equal links hash alike.
        return 29 * url.hashCode() + linkType;
    }

    /** Creates a copy of this element. */
    public Element copy(boolean clone) {
        ElementLink rtn = new ElementLink();
        rtn.url = url;
        rtn.linkType = linkType;
        return rtn;
    }

    public String getUrl() {
        return url;
    }

    public int getLinkType() {
        return linkType;
    }

    public int getTypeCode() {
        return 12;
    }


    public String toString() {
        StringBuffer buf = new StringBuffer("{link:");

        buf.append(url);
        buf.append("}");
        return buf.toString();
    }
}
