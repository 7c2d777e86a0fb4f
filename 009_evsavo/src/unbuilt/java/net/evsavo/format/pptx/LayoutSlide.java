package net.evsavo.format.pptx;

import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * a slide.
 */

public class LayoutSlide extends SlideBody {

    /**
     * The XML root node.
     */
    private Element2 root;

    /**
     * The slide type indicator.
     */
    private String type;

    /**
     * Initialize the object.
     */
    public LayoutSlide() {

        // These three start as empty elements so toElement can test isEmpty without null checks.
        // They are written out only once they have content.
        this.timing = new Element2("p:timing");
        this.hf = new Element2("p:hf");
        this.transition = new Element2("p:transition");
    }

    /**
     * Set the value for the <p:sldLayout> XML Node.
     *
     * @param element The XML Node.
     */
    public void setRoot(final Element2 element) {
        this.root = element;
    }

    /**
     * Get the value for the <p:sldLayout> XML Node.
     *
     * @return The XML Node.
     */
    public Element2 getRoot() {
        return this.root;
    }

    /**
     * Set the slide type.
     *
     * @param type The slide type.
     */
    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Get the slide type.
     *
     * @return The slide type.
     */
    public String getType() {
        return this.type;
    }

    /**
     * Works on the element returned by getRoot rather than a new one, so the namespaces and
     * children are added to that stored node. Both setRoot and setCSld must have been called
     * first.
     */
    public Element2 toElement() {

        Element2 javaLayout = this.getRoot();

        // Add the name spaces.
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_1);
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_2);
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_3);
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_4);
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_5);
        javaLayout.addAttribute(PptxOutputBuilder.NAMESPACE_6);
        // Marks content under the p14 and a14 prefixes as ignorable under the Open XML markup
        // compatibility rules.
        javaLayout.addAttribute(new Attribute2("mc:Ignorable", "p14 a14"));

        // Add the cSld node.
        Element2 javaCSld = this.getCSld();

        if (this.getBackground() != null) {
            javaCSld.addChild(this.getBackground());
        }
        javaCSld.addChild(this.getCommonData().toElement());

        // The shape tree was just appended after any existing extLst. PresentationML expects
        // extLst to be the last child of cSld, so it is moved back to the end.
        if (javaCSld.hasChild("p:extLst")) {
            javaCSld.moveToEnd("p:extLst");
        }

        if (javaCSld.hasAttribute("p:bg")) {
            javaCSld.moveToStart("p:bg");
        }

        // Child order follows the sldLayout schema: cSld, clrMapOvr, then transition and timing,
        // then hf.
        javaLayout.addChild(javaCSld);

        javaLayout.addChild(this.getClrMapOvr());

        if (!this.timing.isEmpty()) {
            javaLayout.addChild(this.timing);
        }

        if (!this.transition.isEmpty()) {
            javaLayout.addChild(this.transition);
        }

        if (!this.hf.isEmpty()) {
            javaLayout.addChild(this.hf);
        }

        return javaLayout;
    }

    /**
     * A readable dump only. It reads commonData directly instead of calling getCommonData, so the
     * tree must already have been created.
     */
    @Override
    public String toString() {

        String javaHtml = "<p:sldLayout>\n";

        // Add the cSld node.
        javaHtml += "<p:cSld " + this.cSld.formatAttributes() + ">\n";

        javaHtml += this.commonData.toString();

        // Add the cSld node.
        javaHtml += "</p:cSld>\n";

        // Add the clrMapOvr node.
        javaHtml += this.clrMapOvr.toString();

        // Close the root node.
        javaHtml += "</p:sldLayout>\n";

        return javaHtml;
    }
}
