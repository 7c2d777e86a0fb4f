package net.evsavo.document;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;

import net.evsavo.env.TraceException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/**
 * An executable (modify-able) Content Control (either a simple tag or a repeater) in the flow of text.
 *
 * @see net.evsavo.tags.BaseTag
 */
public class ElementContentControl extends ElementContentControlBase implements BodyHolder {
    private LinkedList body;
    private String udtGuid;

    /**
     * Create a Content Control object, including mining its xml to get relevent data.
     *
     * @param mode
     * @param sdtPr
     * @param sdtEndPr
     * @param body
     */
    public ElementContentControl(int mode, String sdtPr, String sdtEndPr, LinkedList body) {
        super(mode, sdtPr, sdtEndPr);
        this.body = body;
        udtGuid = null;
        // Without properties no XML is mined, so udtGuid stays null and isUdtFrame() is false.
        if (sdtPr != null) {
            XmlElement elem = null;
            try {
                XmlDocument bodyDoc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
                elem = (XmlElement) bodyDoc.selectNodeWithNamespaces("w",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                        "//w:sdtPr/w:docPartList/w:docPartGallery");
                // Only a control whose docPartGallery value is exactly "Quick Parts" can become an
                // update frame; any other control leaves udtGuid null.
                if ((elem != null) && elem.hasNamespacedAttribute("w:val",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
                        && elem.getNamespacedAttribute("w:val",
                        "http://schemas.openxmlformats.org/wordprocessingml/2006/main").equals("Quick Parts")) {
                    elem = (XmlElement) bodyDoc.selectNodeWithNamespaces("w",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:tag");
                    // A missing tag value becomes the empty string, so the prefix test below fails
                    // and udtGuid ends null.
                    if ((elem != null) && elem.hasNamespacedAttribute("w:val",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
                        udtGuid = elem.getNamespacedAttribute("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    else
                        udtGuid = "";
                    // The "UDT:" prefix is stripped, so a tag value of "UDT:abc" gives "abc"; a
                    // tag without the prefix gives null.
                    if (udtGuid.startsWith("UDT:"))
                        udtGuid = udtGuid.substring(4);
                    else
                        udtGuid = null;
                }
            } catch (Exception ex) {
                // Any parse or lookup failure is traced and leaves the control as a plain,
                // non-update frame.
                TraceException.trace();
                udtGuid = null;
            }
        }
    }

    /**
     * With copyBody the copy gets its own list holding the same body elements; otherwise it starts
     * with an empty body.
     */
    public ElementContentControl(ElementContentControl control, boolean copyBody) {
        super(control, copyBody);
        this.udtGuid = control.udtGuid;
        if (copyBody)
            this.body = new LinkedList(control.body);
        else
            this.body = new LinkedList();
    }

    /**
     * Gets the body of this field (meaning the scriplet text).
     *
     * @return the body of this field (meaning the scriplet text).
     */
    public LinkedList getElementBody() {
        return body;
    }

    public Element copy(boolean deep) {
        // The deep flag is ignored; a duplicate always starts with an empty body.
        return new ElementContentControl(this, false);
    }

    /**
     * Gets what sort of element this is, one of the CONST items for Element.
     *
     * @return what sort of element this is, one of the CONST items for Element.
     * @see Element#getType
     */
    public int getTypeCode() {
        return 31;
    }

    /**
     * Diagnostic tool - get this element as a string.
     *
     * @return this element as a string.
     */
    public String toString() {
        return "ElementContentControl body size=" + body.size();
    }

    /**
     * Return true if the Content Control is corectly formed for an update.
     *
     * @return
     */
    public boolean isUdtFrame() {
        // True only for a "Quick Parts" control whose tag began with "UDT:".
        return udtGuid != null;
    }

    /**
     * Return the udt table/column info for this UDT.
     *
     * @return
     */
    public String getUdtGuid() {
        return udtGuid;
    }
}
