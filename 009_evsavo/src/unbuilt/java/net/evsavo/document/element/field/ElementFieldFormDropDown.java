package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.ArrayTextProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.wordml.WordMLException;

/**
 * Drop-down form field read from w:ffData/w:ddList. It renders the entry at resultIndex as padded
 * text.
 */
public class ElementFieldFormDropDown extends ElementFieldForm implements IElementFormDropDown {
    /**
     * The default index. Zero-based.
     */
    private int selectedIndex = 0;

    /**
     * The index of the result entry. Zero-based.
     */
    private int resultIndex = 0;

    /**
     * The list of entries available in the drop down.
     */
    private String[] listEntries;


    /**
     * CTOR
     *
     * @param fdOuter the XML of the form data (w:ffData). May be null if is a new field.
     * @param inside  the character properties for the field
     * @param inside2 passed on to the base class
     * @param outside the body the rendered result is added to
     */
    protected ElementFieldFormDropDown(String fdOuter, ElementChar inside, String inside2, ListBody outside) throws WordMLException, TinyException {
        super(fdOuter, inside, inside2, outside);
        // With no XML nothing is rendered and locked is not set.
        if (fdOuter == null) {
            listEntries = new String[0];
            return;
        }

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(fdOuter.getBytes("UTF8")));
            XmlNode node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:default/@w:val");
            if ((node != null) && (node.getText() != null) && (node.getText().length() > 0))
                selectedIndex = Integer.parseInt(node.getText());
            node = doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:result/@w:val");
            if ((node != null) && (node.getText() != null) && (node.getText().length() > 0))
                resultIndex = Integer.parseInt(node.getText());

            XmlNodeList nodes = doc.selectNodesWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:listEntry");
            if (nodes != null) {
                // One slot per w:listEntry, in document order.
                listEntries = new String[nodes.size()];
                int idx = 0;
                Iterator it = nodes.iterator();
                while (it.hasNext()) {
                    final XmlElement2 nd = (XmlElement2) it.next();
                    listEntries[idx++] = nd.readAttributeValueNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                }
            } else {
                Diagnostics.trap();
                listEntries = new String[0];
            }
        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, fdOuter, 0);
        }

        // A result index at or past the end of the list renders nothing and leaves the field
        // unlocked.
        if (resultIndex >= listEntries.length)
            return;

        // Any ElementText in the body stops rendering. An ElementChar copy of inside is added only
        // when the body has none, so the text gets character props.
        boolean hasChar = false;
        for (Object ob : outside) {
            if (ob instanceof ElementChar)
                hasChar = true;
            else if (ob instanceof ElementText) {
                Diagnostics.trap();
                return;
            }
        }
        if (!hasChar) {
            ElementChar ch = new ElementChar(inside);
            outside.addLinked(ch);
        }

        // pad the result to the longest entry plus 8 characters
        int maxLen = 0;
        // Example: entries "Yes" and "Maybe" give maxLen 5 + 8 = 13, so "Yes" is followed by 10
        // spaces.
        for (int i = 0; i < listEntries.length; i++)
            maxLen = Math.max(maxLen, listEntries[i].length());
        maxLen += 8;
        StringBuffer txt = new StringBuffer(listEntries[resultIndex]);
        while (txt.length() < maxLen)
            txt.append(' ');
        Element ele = new ElementText(txt.toString());
        outside.addLinked(ele);
        this.locked = true;
    }

    /**
     * This is the CTOR.
     *
     * @param locked is this element locked
     */
    private ElementFieldFormDropDown(boolean locked, ElementChar inside, String inside2, ListBody outside, boolean parsed, String name, String name2, int selectedIndex, int resultIndex, String[] listEntries, boolean isTextForm) {
        super(locked, inside, inside2, outside, parsed, name, name2, isTextForm);
        this.selectedIndex = selectedIndex;
        this.resultIndex = resultIndex;
        this.listEntries = listEntries;
    }

    /**
     * CTOR
     *
     * @param ele      the element to copy from
     * @param contentX the content position passed on to the base class
     */
    public ElementFieldFormDropDown(ElementFieldFormDropDown ele, int contentX) {
        super(ele, contentX);
        this.selectedIndex = ele.selectedIndex;
        this.resultIndex = ele.resultIndex;
        // The entries array is shared with the source, not copied. Changing its elements affects
        // both elements.
        this.listEntries = ele.listEntries;
    }

    /**
     * Returns a new element that is a copy of this element.
     *
     * @param contentX0 the first X to keep (not used)
     * @param contentX1 the first X to exclude
     * @return a duplicate of this element
     */
    public ElementFieldFormDropDown copyAt(final int contentX0, final int contentX1) {
        // contentX0 is ignored; only contentX1 reaches the copy constructor.
        return new ElementFieldFormDropDown(this, contentX1);
    }

    /**
     * This returns the index (0-based) of the default item from the list of items.
     *
     * @return the index (0-based) of the default item
     */
    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * This returns the index (0-based) of the result item from the list of items.
     *
     * @return the index of the result item
     */
    @Override
    public int getItemCount() {
        // Returns resultIndex, not the number of entries.
        return resultIndex;
    }

    /**
     * This returns an array of all the items in the dropdown list, or null if none.
     *
     * @return an array of all the items in the dropdown list, or null if none
     */
    @Override
    public String[] getItems() {
        // May be null when built from properties without options.
        return listEntries;
    }

    /**
     * Sets the values in the list.
     *
     * @param list the new list of items
     */
    @Override
    public void setItems(final String[] list) {
        // The caller's array is kept as is. If the XML edit below fails, the failure is only
        // trapped and rawXml keeps the old entries.
        listEntries = list;
        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(rawXml.getBytes("UTF8")));
            XmlElement2 outer = (XmlElement2) doc.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 dd = (XmlElement2) outer.selectNodeWithNamespace("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            if (dd == null) {
                Diagnostics.trap();
                dd = outer.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            }
            // Existing entries are found by the local name "listEntry" and detached before the new
            // ones are appended in list order.
            Iterator it = dd.getChildren().iterator();
            while (it.hasNext()) {
                final XmlNode node = (XmlNode) it.next();
                if (node.getName().equals("listEntry"))
                    node.detach();
            }
            // A null list throws here and is only trapped, after listEntries has already been set
            // to null.
            for (int i = 0; i < list.length; i++) {
                XmlElement2 ele = dd.addChildElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listEntry");
                ele.setAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", list[i]);
            }
            rawXml = doc.toXmlString(false);
        } catch (Exception e) {
            Diagnostics.trap();
        }
    }

    /**
     * This returns true if the text box for the combo can be edited.
     *
     * @return true if the text box for the combo can be edited
     */
    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * CTOR - builds from a properties object.
     *
     * @param bmp the properties
     */
    public ElementFieldFormDropDown(ArrayTextProps bmp) {
        super(bmp);
        // Each property overrides the initial value only when non-null.
        if (bmp.position != null)
            this.selectedIndex = bmp.position;
        if (bmp.length != null)
            this.resultIndex = bmp.length;
        if (bmp.options != null)
            this.listEntries = bmp.options;
    }

    /**
     * Returns a new object which is a copy of this element.
     *
     * @param contentX0 the first character to be copied
     * @param contentX1 the first character to be dropped
     * @return a new object
     */
    @Override
    public ElementFieldForm copy(int contentX0, int contentX1) {
        return copyAt(contentX0, contentX1);
    }

    /**
     * Returns a new object which is a copy of this element.
     *
     * @param contentX0 the first character to be copied
     * @param contentX1 the first character to be dropped
     * @return a new object
     */
    @Override
    public Element duplicate(int contentX0, int contentX1) {
        return copyAt(contentX0, contentX1);
    }
}
