/*
 * Holds the parts of a master slide that layouts and plain slides lack: the text styles, the
 * colour map and the layout id list. These sit on top of the cSld, background, timing, transition
 * and header/footer nodes kept by CommonSlide. Callers fill the nodes through the setters and
 * query default text formatting through findStyleElement and findStyleAttribute, both of which
 * search inside txStyles. They finally call buildElement to assemble the p:sldMaster tree;
 * toString gives only a short text outline, not that tree.
 */
package net.evsavo.format.pptx;

import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * a slide.
 */

public class MasterSlide extends SlideBody {

    /**
     * The <p:txStyles> XML node.
     */
    private Element2 txStyles;

    /**
     * The <p:clrMap> XML node.
     */
    private Element2 clrMap;

    /**
     * The <p:sldLayoutIdLst> XML node.
     */
    private Element2 sldLayoutIdList;


    /**
     * Initialize the object.
     */
    public MasterSlide() {

        // txStyles starts as an empty node and has no setter here, so the style lookups can call
        // findDescendant on it without a null check; callers fill it through getTxStyles.
        this.txStyles = new Element2("p:txStyles");

        // These three start empty so buildElement can test them with isEmpty and leave out any
        // that were never filled, instead of meeting null.
        this.timing = new Element2("p:timing");
        this.hf = new Element2("p:hf");
        this.transition = new Element2("p:transition");
    }

    /**
     * Get the value for the <p:txStyles> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getTxStyles() {
        return this.txStyles;
    }

    /**
     * Set the value for the <p:clrMap> XML Node.
     *
     * @param element The XML Node.
     */
    public void setClrMap(final Element2 element) {
        this.clrMap = element;
    }

    /**
     * Get the value for the <p:clrMap> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getClrMap() {
        return this.clrMap;
    }

    /**
     * Set the value for the <p:sldLayoutIdLst> XML Node.
     *
     * @param element The XML Node.
     */
    public void setSldLayoutIdList(final Element2 element) {
        this.sldLayoutIdList = element;
    }

    /**
     * Get the value for the <p:sldLayoutIdLst> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getSldLayoutIdList() {
        return this.sldLayoutIdList;
    }

    /**
     * Picks the style block by type: "title" or "ctrTitle" search p:titleStyle, and every other
     * value, null included, searches p:bodyStyle. With levelSearch the search goes one step
     * deeper, first to the descendant named by ph and then to tag inside it; without it, tag is
     * looked up straight under the style block. For example, type "body" with levelSearch true
     * walks p:bodyStyle, then ph, then tag. Any step that finds nothing makes the result null.
     */
    public Element2 findStyleElement(final String tag, final String type, final String ph, final boolean levelSearch) {

        Element2 node;

        if ("title".equals(type) || "ctrTitle".equals(type)) {
            node = this.getTxStyles().findDescendant("p:titleStyle");

            if (levelSearch) {

                if (node == null) {
                    return null;
                }

                node = node.findDescendant(ph);
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if (node == null) {
                    return null;
                }

                return node;
            } else {
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if (node == null) {
                    return null;
                }

                return node;
            }
        } else {
            node = this.getTxStyles().findDescendant("p:bodyStyle");
            if (levelSearch) {

                if (node == null) {
                    return null;
                }

                node = node.findDescendant(ph);
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if (node == null) {
                    return null;
                }

                return node;
            } else {
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if (node == null) {
                    return null;
                }

                return node;
            }
        }
    }

    /**
     * Walks the same path as findStyleElement, then returns the attribute called name on the last
     * node found. The result is null when any node along the way is missing or when that node
     * lacks the attribute, so callers can fall back to another source.
     */
    public Attribute2 findStyleAttribute(final String tag, final String name, final String type, final String ph, final boolean levelSearch) {

        Element2 node;

        if ("title".equals(type) || "ctrTitle".equals(type)) {
            node = this.getTxStyles().findDescendant("p:titleStyle");
            if (levelSearch) {

                if (node == null) {
                    return null;
                }

                node = node.findDescendant(ph);
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if ((node == null) || (!node.hasAttribute(name))) {
                    return null;
                }

                return node.getAttribute(name);
            } else {
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if ((node == null) || (!node.hasAttribute(name))) {
                    return null;
                }

                return node.getAttribute(name);
            }
        } else {
            node = this.getTxStyles().findDescendant("p:bodyStyle");
            if (levelSearch) {

                if (node == null) {
                    return null;
                }

                node = node.findDescendant(ph);
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if ((node == null) || (!node.hasAttribute(name))) {
                    return null;
                }

                return node.getAttribute(name);
            } else {
                if (node == null) {
                    return null;
                }

                node = node.findDescendant(tag);
                if ((node == null) || (!node.hasAttribute(name))) {
                    return null;
                }

                return node.getAttribute(name);
            }
        }
    }

    /**
     * Assembles a new p:sldMaster root on each call; the shape tree comes from getCommonData,
     * which creates an empty ShapeTree if none exists yet. The children are added in the order the
     * PresentationML schema requires for a master: cSld, clrMap, sldLayoutIdLst, transition,
     * timing, hf, then txStyles. Moving any of these lines changes the order of the output.
     */
    public Element2 buildElement() {

        Element2 javaSlide = new Element2("p:sldMaster");

        // Add the name spaces.
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_2);
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_1);
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_3);
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_4);
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_5);
        javaSlide.addAttribute(PptxOutputBuilder.NAMESPACE_6);
        // mc:Ignorable lists the prefixes p14 and a14, so under Markup Compatibility rules a
        // reader that does not know them may skip their content.
        javaSlide.addAttribute(new Attribute2("mc:Ignorable", "p14 a14"));

        // Add the cSld node.
        Element2 javaCSld = new Element2("p:cSld");
        // Inside cSld the background comes before the shape tree, matching the schema's order for
        // these two children.
        javaCSld.addChild(this.getBackground());
        javaCSld.addChild(this.getCommonData().toElement());

        javaSlide.addChild(javaCSld);
        javaSlide.addChild(this.getClrMap());

        // Add the sldLayoutIdLst node.
        javaSlide.addChild(this.sldLayoutIdList);

        // Nodes still empty from the constructor are left out of the output.
        if (!this.transition.isEmpty()) {
            javaSlide.addChild(this.transition);
        }

        if (!this.timing.isEmpty()) {
            javaSlide.addChild(this.timing);
        }

        if (!this.hf.isEmpty()) {
            javaSlide.addChild(this.hf);
        }

        javaSlide.addChild(this.getTxStyles());

        return javaSlide;
    }

    /**
     * Unlike buildElement, this text form carries only the cSld attributes, the shape tree's own
     * text and the clrMapOvr node, wrapped in p:sldMaster tags. It reads the commonData field
     * directly rather than through getCommonData.
     */
    @Override
    public String toString() {

        String javaHtml = "<p:sldMaster>\n";

        // Add the cSld node.
        javaHtml += "<p:cSld " + this.cSld.formatAttributes() + ">\n";

        javaHtml += this.commonData.toString();

        // Add the cSld node.
        javaHtml += "</p:cSld>\n";

        // Add the clrMapOvr node.
        javaHtml += this.clrMapOvr.toString();

        // Close the root node.
        javaHtml += "</p:sldMaster>\n";

        return javaHtml;
    }
}
