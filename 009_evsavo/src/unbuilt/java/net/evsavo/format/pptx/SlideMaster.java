/*
 * Holds a slide master: its text styles, colour map and layout id list, plus timing, header/footer
 * and transition elements, alongside the shape tree and background kept by the base classes.
 * getFormattingElement and getFormattingAttribute look up text formatting in the title style for
 * title or ctrTitle placeholders, and in the body style for any other type, optionally going one
 * level deeper under a named parent element. generatePresentationML puts these parts into a new
 * p:sldMaster element in a fixed child order.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

/**
 * Slide Master class
 *
 */
public class SlideMaster extends SlideWithPH {
    /**
     * Created in the constructor and never replaced in this class, so getNdTxStyles does not
     * return null and the formatting lookups can search inside it directly.
     */
    private XmlElement ndTxStyles;

    private XmlElement ndClrMap;

    private XmlElement ndSldLayoutIdLst;

    public SlideMaster() {
        ndTxStyles = new XmlElement("p:txStyles");

        // The inherited timing, header/footer and transition fields start null in the base class;
        // creating empty elements here lets generatePresentationML call isEmpty on them and skip
        // the ones left unfilled.
        ndTiming = new XmlElement("p:timing");
        ndHf = new XmlElement("p:hf");
        ndTransition = new XmlElement("p:transition");
    }

    public XmlElement getNdTxStyles() {
        return ndTxStyles;
    }

    public void setNdClrMap(XmlElement ndClrMap) {
        this.ndClrMap = ndClrMap;
    }

    public XmlElement getNdClrMap() {
        return ndClrMap;
    }

    public void setNdSldLayoutIdLst(XmlElement ndSldLayoutIdLst) {
        this.ndSldLayoutIdLst = ndSldLayoutIdLst;
    }

    public XmlElement getNdSldLayoutIdLst() {
        return ndSldLayoutIdLst;
    }

    /**
     * Query any descendent XML element node for any information needed to completely
     * describe the formatting of this context's shape.
     *
     * @param name Element name to search for to describe the formatting
     * @param type Type of placeholder
     * @return XML element for stated formatting.
     */
    public XmlElement getFormattingElement(String name, String type, String parent, boolean inherit) {
        XmlElement nd;

        // Because the comparisons are written as constant.equals(type), a null type falls through
        // to the body style. For example, type "ctrTitle" searches under p:titleStyle, while type
        // "body" or null searches under p:bodyStyle.
        if ("title".equals(type) || "ctrTitle".equals(type)) {
            XmlElement ndTxStyles = getNdTxStyles().getFirstDescendent("p:titleStyle");
            // With inherit set, the search has two steps: first the parent element inside the
            // style, then name inside that parent. A miss at either step returns null and does not
            // fall back to a direct search.
            if (inherit) {
                if (ndTxStyles == null)
                    return null;
                XmlElement ndParent = ndTxStyles.getFirstDescendent(parent);
                if (ndParent == null)
                    return null;

                XmlElement nd2 = ndParent.getFirstDescendent(name);
                if (nd2 == null)
                    return null;
                return nd2;
            }

            // Without inherit, the first descendant called name anywhere inside the style is
            // returned, and parent is ignored.
            if (ndTxStyles == null)
                return null;
            nd = ndTxStyles.getFirstDescendent(name);
            if (nd == null)
                return null;
            return nd;
        }

        XmlElement ndTxStyles = getNdTxStyles().getFirstDescendent("p:bodyStyle");
        if (inherit) {
            if (ndTxStyles == null)
                return null;
            XmlElement ndParent = ndTxStyles.getFirstDescendent(parent);
            if (ndParent == null)
                return null;

            nd = ndParent.getFirstDescendent(name);
            if (nd == null)
                return null;
            return nd;
        }

        if (ndTxStyles == null)
            return null;
        nd = ndTxStyles.getFirstDescendent(name);
        if (nd == null)
            return null;
        return nd;
    }

    /**
     * Query any descendent XML element node for any information needed to
     * completely describe the formatting of this context's shape as indicated by
     * its name. Searches descendent elements until it finds one.
     *
     * @param name Element name to search for to describe the formatting.
     * @param type Type of placeholder
     * @return String value of requested attribute at given element
     */
    public XmlAttribute getFormattingAttribute(String name, String attr, String type, String parent, boolean inherit) {
        XmlElement nd;

        // Chooses the style and follows the search path the same way as getFormattingElement, but
        // also returns null when the element it finds lacks attr, so a non-null result always
        // carries the attribute.
        if ("title".equals(type) || "ctrTitle".equals(type)) {
            XmlElement ndTxStyles = getNdTxStyles().getFirstDescendent("p:titleStyle");
            if (inherit) {
                if (ndTxStyles == null)
                    return null;
                XmlElement ndParent = ndTxStyles.getFirstDescendent(parent);
                if (ndParent == null)
                    return null;

                XmlElement nd2 = ndParent.getFirstDescendent(name);
                if (nd2 == null || !nd2.containsAttribute(attr))
                    return null;
                return nd2.getAttribute(attr);
            }

            if (ndTxStyles == null)
                return null;
            nd = ndTxStyles.getFirstDescendent(name);
            if (nd == null || !nd.containsAttribute(attr))
                return null;
            return nd.getAttribute(attr);
        }

        XmlElement ndTxStyles = getNdTxStyles().getFirstDescendent("p:bodyStyle");
        if (inherit) {
            if (ndTxStyles == null)
                return null;
            XmlElement ndParent = ndTxStyles.getFirstDescendent(parent);
            if (ndParent == null)
                return null;

            nd = ndParent.getFirstDescendent(name);
            if (nd == null || !nd.containsAttribute(attr))
                return null;
            return nd.getAttribute(attr);
        }

        if (ndTxStyles == null)
            return null;
        nd = ndTxStyles.getFirstDescendent(name);
        if (nd == null || !nd.containsAttribute(attr))
            return null;
        return nd.getAttribute(attr);
    }

    /**
     * The child order comes from the sequence of addChild calls: cSld, clrMap, layout id list,
     * then transition, timing and hf when they are non-empty, and txStyles last. Reordering these
     * lines changes the element order that is written out.
     */
    public XmlElement generatePresentationML() {
        XmlElement elMstr = new XmlElement("p:sldMaster");
        elMstr.addAttribute(PptxOutputBuilder.C);
        elMstr.addAttribute(PptxOutputBuilder.Z);
        elMstr.addAttribute(PptxOutputBuilder.B);
        elMstr.addAttribute(PptxOutputBuilder.D);
        elMstr.addAttribute(PptxOutputBuilder.F);
        elMstr.addAttribute(PptxOutputBuilder.J);
        elMstr.addAttribute(new XmlAttribute("mc:Ignorable", "p14 a14"));

        // A new p:cSld is built here instead of reusing the element passed to setCSld. The
        // background is added before the shape tree so that it comes first inside it.
        XmlElement ndMstrCSldRoot = new XmlElement("p:cSld");
        if (getNdBg() != null) {
            ndMstrCSldRoot.addChild(getNdBg());
        }

        ndMstrCSldRoot.addChild(getRootShapeTree().generatePresentationML());
        elMstr.addChild(ndMstrCSldRoot);

        elMstr.addChild(getNdClrMap());

        elMstr.addChild(ndSldLayoutIdLst);

        if (!ndTransition.isEmpty()) {
            elMstr.addChild(ndTransition);
        }
        if (!ndTiming.isEmpty()) {
            elMstr.addChild(ndTiming);
        }
        if (!ndHf.isEmpty()) {
            elMstr.addChild(ndHf);
        }

        elMstr.addChild(getNdTxStyles());

        return elMstr;
    }

    /**
     * Return a printable version of this object's content for debug tracing.
     */
    @SuppressWarnings("unused")
    public String toString() {

        // Debug text only: it prints the cSld attributes, the shape tree and the colour map
        // override, and leaves out the other children that generatePresentationML writes.
        String ch = "<p:sldMaster>\n";
        ch += "<p:cSld " + ndCSld.attrString() + ">\n";

        ch += myShapeTree.toString();

        ch += "</p:cSld>\n";

        ch += ndClrMapOver.toString();

        ch += "</p:sldMaster>\n";
        return ch;
    }
}
