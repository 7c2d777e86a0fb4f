/*
 * Models a combo box content control as an array of display texts plus the index of the entry
 * whose text equals the body's current text, or -1 when none does. The constructor fills both from
 * the w:comboBox list items in sdtPr and from the body. setListEntries replaces the array, finds
 * the chosen text again and writes the list back into sdtPr. isListOnly decides which XML element
 * holds the list, and the drop-down subclass overrides it to return true. getExtent widens the
 * superclass text extent so the longest entry fits.
 */
package net.evsavo.document.element.content_control;

import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ListControl;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlNode;

/**
 * A simple combo box control.
 */
public class ElementContentControlComboBox extends ElementContentControlForm implements ListControl {
    /**
     * Display texts in document order. The constructor never stores null here, because a missing
     * displayText attribute becomes an empty string.
     */
    protected String[] items;
    /**
     * Index into items, or -1 when the body text matches no entry.
     */
    protected int indexResult;

    public ElementContentControlComboBox(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document, pBody);
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlNodeList listItems = xdoc.selectNodesWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:comboBox/w:listItem");
            if (listItems != null) {
                items = new String[listItems.size()];
                int ixNew = 0;
                for (Iterator it = listItems.iterator(); it.hasNext();) {
                    XmlElement comboBoxX = (net.evsavo.env.xml.XmlElement) it.next();
                    String text = comboBoxX.readAttributeNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    items[ixNew++] = text == null ? "" : text;
                }
            }
            else
                items = new String[0];

            indexResult = -1;
            // All text elements of the body are joined and compared as a whole, and other elements
            // are skipped. For example, texts "Re" and "d" give "Red", which against items [Blue,
            // Red] sets indexResult to 1. The first of duplicate entries wins, and an empty body
            // matches only an empty entry.
            String val = "";
            for (Element el : (Iterable<Element>) pBody) {
                if (!(el instanceof ElementText))
                    continue;
                ElementText et = (ElementText) el;
                val += et.getText();
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(val)) {
                    indexResult = i;
                    break;
                }
            }
        }
        catch (Exception e) {
            DebugTrace.trace();   // not a disaster
            // On any failure the control is left with no entries.
            items = new String[0];
        }
    }

    /**
     * Create a duplication of this.
     */
    public ElementContentControlComboBox(ElementContentControlComboBox rel, int sectionBreak) {
        super(rel, sectionBreak);
        // The copy refers to the same items array as the source. setListEntries replaces the
        // reference rather than changing the array, so a later setListEntries on one control does
        // not reach the other.
        this.items = rel.items;
        this.indexResult = rel.indexResult;
    }

    @Override
    public ElementContentControlComboBox duplicate(int mode, int sectionBreak) {
        return new ElementContentControlComboBox(this, sectionBreak);
    }


    /**
     * Get index of default selection. -1 is none.
     */
    public int getIndexDefault() {
        // Always -1, because no default entry is tracked.
        return -1;
    }

    /**
     * Get the index in list of the chosen result (result of user choice or default). returns -1 if there is none (empty item).
     */
    @Override
    public int getIndexResult() {
        return indexResult;
    }


    /**
     * Get the list entries.
     */
    @Override
    public String[] getListEntries() {
        return items;
    }

    /**
     * Set the list entries.
     */
    @Override
    public void setListEntries(String[] s) {
        // The chosen entry is kept by its text, not its position. With old items [A, B] and index
        // 1 the text is B, so new items [B, C] give index 0 and new items [C] give -1.
        String chosen = indexResult >= 0 && indexResult < items.length ? items[indexResult] : null;
        items = s;
        indexResult = -1;
        for (int i = 0; chosen != null && i < items.length; i++) {
            if (chosen.equals(items[i])) {
                indexResult = i;
                break;
            }
        }
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement sdtPrX = (net.evsavo.env.xml.XmlElement) xdoc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
            // A drop down list keeps its entries in w:dropDownList, a combo box in w:comboBox.
            String listName = isListOnly() ? "w:dropDownList" : "w:comboBox";
            XmlElement dropDownX = (net.evsavo.env.xml.XmlElement) sdtPrX.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            if (dropDownX == null) {
                DebugTrace.trace();
                dropDownX = sdtPrX.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            }
            // Every existing listItem child is detached before the new list is added, so the XML
            // ends up with one listItem per entry. Each listItem has the entry text as both its
            // displayText and its value.
            for (Iterator it = dropDownX.getChildren().iterator(); it.hasNext();){
                XmlNode node = (XmlNode) it.next();
                if (node.getName().equals("listItem")){
                    node.detach();
                }
            }
            for (int ix = 0; ix < items.length; ix++){
                XmlElement listItemX = dropDownX.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listItem");
                listItemX.addAttributeNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", items[ix]);
                listItemX.addAttributeNs("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", items[ix]);
            }
            // Serialising into sdtPr keeps the XML in step with items. If anything throws, the
            // array and index have already been updated but sdtPr has not.
            sdtPr = xdoc.toXmlString(false);
        }
        catch (Exception e) {
            DebugTrace.trace();   // not a disaster
        }
    }

    /**
     * Get if user cannot enter a value and must pick one of the list entries. A drop down list will return true, a combo box will return false.
     */
    public boolean isListOnly() {
        // Returning false makes setListEntries write its list into w:comboBox.
        return false;
    }

    @Override
    public RectangleInt getExtent(ElementLine el) {
        RectangleInt width = super.getExtent(el);
        int longest = 0;
        for (int ix = 0; ix < items.length; ix++)
            longest = Math.max(longest, items[ix].length());
        // Each character is estimated at 80 units, and 360 is added for the margin. If the longest
        // entry has 10 characters and the text extent is 500 wide, the width becomes max(500, 800)
        // + 360 = 1160.
        width.width = Math.max(width.width, longest * 80);  // rough char width estimate.
        width.width += 360; // margin around it.
        return width;
    }
}
