package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ChoiceFormField;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.wordml.WordMLException;

/**
 * A drop down form field.
 */
public class ElementFieldFormDropDown extends ElementFieldForm implements ChoiceFormField {
    /**
     * Both indexes stay 0 when ffData is null or lacks the attribute.
     */
    private int indexDefault;
    private int indexResult;
    /**
     * Never null once the parsing constructor finishes; it is empty when ffData is null or has no
     * entries.
     */
    private String listEntries[];

    /**
     * Create the drop down form field.
     *
     * @param ffData    The ffData XML of the field. May be null.
     * @param charField The char field that houses this.
     * @param instrText The instrText of the field.
     * @param body      The body of the field.
     * @throws WordMLException on any errors.
     */
    protected ElementFieldFormDropDown(String ffData, ElementChar charField, String instrText,
                                       ElementList body) throws WordMLException, TinyException {
        super(ffData, charField, instrText, body);

        // Null ffData gives an empty list, zero indexes and no pseudo text.
        if (ffData == null) {
            listEntries = new String[0];
            return;
        }

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlNode attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:default/@w:val");
            if ((attr != null) && (attr.getText() != null) && (attr.getText().length() > 0))
                indexDefault = Integer.parseInt(attr.getText());
            attr = doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:result/@w:val");
            if ((attr != null) && (attr.getText() != null) && (attr.getText().length() > 0))
                indexResult = Integer.parseInt(attr.getText());

            XmlNodeList nodes = doc.selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:listEntry");
            if (nodes != null) {
                // Entries keep their document order, so indexResult and indexDefault refer to
                // positions in this array.
                listEntries = new String[nodes.size()];
                int idx = 0;
                for (Object o : nodes) {
                    XmlElement2 ele = (XmlElement2) o;
                    listEntries[idx++] = ele.getAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                }
            } else {
                Trap.trap();
                listEntries = new String[0];
            }

        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, ffData, 0);
        }

        // A result index past the end, which is every index when the list is empty, leaves the
        // body untouched and isPsuedoText false.
        if (indexResult >= listEntries.length)
            return;

        // we'll only use pseudo text if there is no other text.
        boolean hasChar = false;
        // An existing char run is reused, while any text means the body already has content, so
        // nothing is generated.
        for (Object o : body)
            if (o instanceof ElementChar)
                hasChar = true;
            else if (o instanceof ElementText) {
                Trap.trap();
                return;
            }

        // there is no text, so we form a pseudo-text for the box, padded past the longest entry.
        if (!hasChar)
            body.addLinked(charField);
        // The char field is linked only if the body had no char run of its own.
        int len = 0;
        for (int ii = 0; ii < listEntries.length; ii++)
            len = Math.max(len, listEntries[ii].length());
        // Pads the selected entry to the longest entry plus 8 characters. For example, with "Yes"
        // and "Maybe", len is 13 and "Yes" gets 10 trailing spaces.
        len += 8;
        StringBuffer sb = new StringBuffer(listEntries[indexResult]);
        while (sb.length() < len)
            sb.append(' ');
        body.addLinked(new ElementText(sb.toString()));
        // Marks the body text as generated here rather than read from the document.
        isPsuedoText = true;
    }

    /**
     * internal constructor used in duplication.
     */
    private ElementFieldFormDropDown(boolean isSimple, ElementChar charField, String instrText, ElementList body,
                                     boolean enabled, String name, String ffData, int indexDefault, int indexResult,
                                     String[] listEntries, boolean isPsuedoText) {
        super(isSimple, charField, instrText, body, enabled, name, ffData, isPsuedoText);
        this.indexDefault = indexDefault;
        this.indexResult = indexResult;
        this.listEntries = listEntries;
    }

    /**
     * Duplicate the Element.
     *
     * @param orig Original.
     */
    public ElementFieldFormDropDown(ElementFieldFormDropDown orig, int fullSize) {
        super(orig, fullSize);
        indexDefault = orig.indexDefault;
        indexResult = orig.indexResult;
        // The array is shared with the original, not copied, so element changes show in both
        // copies.
        listEntries = orig.listEntries;
    }

    @Override
    public ElementFieldFormDropDown duplicate(int depth, int fullSize) {
        return new ElementFieldFormDropDown(this, fullSize);
    }

    /**
     * Return the default selection index.
     *
     * @return The default selection index.
     */
    public int getIndexDefault() {
        return indexDefault;
    }

    /**
     * Return the selection index.
     *
     * @return The selection index.
     */
    @Override
    public int getIndexResult() {
        return indexResult;
    }

    /**
     * Return the list entries.
     *
     * @return The list entries.
     */
    @Override
    public String[] getListEntries() {
        return listEntries;
    }

    /**
     * Set the list entries.
     *
     * @param listEntries The list entries.
     */
    @Override
    public void setListEntries(String[] listEntries) {
        // The caller's array is stored as it is, without a copy.
        this.listEntries = listEntries;

        // we must also update the ffData to reflect this.
        try {
            // parse just the ffData fragment.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffdat = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 dropdown = (XmlElement2) ffdat.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            if (dropdown == null) {
                Trap.trap();
                dropdown = ffdat.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            }
            // Existing entries are detached before the new list is appended.
            for (Iterator iterator = dropdown.getChildren().iterator(); iterator.hasNext();) {
                XmlNode node = (XmlNode) iterator.next();
                if (node.getName().equals("listEntry"))
                    node.detach();
            }
            // New entries go to the end of w:ddList in array order.
            for (int ii = 0; ii < listEntries.length; ii++) {
                XmlElement2 nodex = dropdown.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listEntry");
                nodex.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listEntries[ii]);
            }

            // ffData is replaced only after every step above succeeds; on any exception the old
            // ffData stays.
            this.ffData = doc.toPrettyXml();
        } catch (Exception ex) {
            Trap.trap();
        }
    }

    /**
     * Return TRUE if the list boxes are list only boxes (no text).
     *
     * @return TRUE if the list boxes are list only boxes (no text).
     */
    public boolean isListOnly() {
        // Always true for every drop-down.
        return true;
    }

    /**
     * Create an Element that has the same properties as this Element, without a body.
     *
     * @param addText Not used.
     * @return The newly created Element, which has the same properties as this Element.
     */
    @Override
    public Element dup(boolean addText) {
        // The copy has a null body and shares charField and the listEntries array.
        return
                new ElementFieldFormDropDown(isSimple, charField, instrText, null,
                        enabled, name, ffData, indexDefault, indexResult, listEntries, isPsuedoText);
    }
}
