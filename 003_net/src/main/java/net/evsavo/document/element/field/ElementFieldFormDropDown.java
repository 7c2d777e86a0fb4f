package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ListControl;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * <p>Title: ElementFieldFormDropDown</p>
 * <p/>
 * <p>Description: A form field that represents a drop-down. The choices available in the drop-down are specified by XML elements, 'listEntry. There is also a w:result attribute which returns an integer value specifying which item was selected.
 * <br/>
 * For example:
 * <br/><pre>
 * &lt; w:ffData &gt;
 *     &lt; w:ddList &gt;
 *         &lt; w:default w:val=" 3 " />
 *         &lt; w:listEntry w:val=" Choice 1 "/>
 *         &lt; w:listEntry w:val=" Choice 2 "/>
 *         &lt; w:listEntry w:val=" &gt; Choice 3 &lt; "/>
 *         &lt; w:listEntry w:val=" Choice 4 "/>
 *         &lt; w:listEntry w:val=" Choice 5 "/>
 * &lt;/ w:ddList>
 * &lt;/ w:ffData></pre>
 */
public class ElementFieldFormDropDown extends ElementFieldForm implements ListControl {
    /**
     * The index of the default result.
     */
    private int indexDefault = 0;

    /**
     * The index of the selected result.
     */
    private int indexResult = 0;

    /**
     * The list of result options.
     */
    private String[] listEntries;

    protected ElementFieldFormDropDown(String ffDataXml, ElementChar elementChar, String name, ElementList body) throws WordMLException, TinyException {
        super(ffDataXml, elementChar, name, body);

        if (ffDataXml == null) {
            // Without ffData the list is empty rather than null, and both indexes stay 0.
            listEntries = new String[0];
            return;
        }

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffDataXml.getBytes("UTF8")));

            // The default and result indexes are read as integers. Non-numeric text makes
            // Integer.parseInt throw NumberFormatException, which is not caught.
            XmlNode node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:default/@w:val");
            if (node != null) {
                if ((node.getText() != null) && (node.getText().length() > 0)) {
                    indexDefault = Integer.parseInt(node.getText());
                }
            }

            node = doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:result/@w:val");
            if (node != null) {
                if ((node.getText() != null) && (node.getText().length() > 0)) {
                    indexResult = Integer.parseInt(node.getText());
                }
            }

            // Entries are stored in document order, so indexResult and indexDefault index into
            // this array.
            XmlNodeList entries = doc.selectNodesWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData/w:ddList/w:listEntry");
            if (entries != null) {
                listEntries = new String[entries.size()];
                int index = 0;
                for (java.util.Iterator it = entries.iterator(); it.hasNext(); ) {
                    XmlElement2 entry = (XmlElement2) it.next();
                    listEntries[index++] = entry.readAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                }
            } else {
                DebugTrace.trace();
                listEntries = new String[0];
            }
        } catch (UnsupportedEncodingException e) {
            throw new WordMLException(e, 2, ffDataXml, 0);
        }

        // If the selected index is past the end of the list, no display text is built. This
        // includes an empty list, where index 0 is already out of range.
        if (indexResult >= listEntries.length)
            return;

        // create the psuedo text that goes under the field to display the field, with our current font.
        boolean ec = false;
        // An existing ElementChar is reused as the run. An existing ElementText means the display
        // text was already built.
        for (Object el : body) {
            if (el instanceof ElementChar)
                ec = true;
            else if (el instanceof ElementText) {
                // we already exist!!
                DebugTrace.trace();
                return;
            }
        }
        if (!ec)
            body.addLinked(new ElementChar(elementChar));
        int maxLen = 0;
        for (int ix = 0; ix < listEntries.length; ix++) {
            maxLen = Math.max(maxLen, listEntries[ix].length());
        }
        // The width is the longest entry plus 8. For example, with entries "Yes" and "Maybe" the
        // width is 13, so "Yes" gets 10 trailing spaces.
        maxLen += 8;    // adding extra for the drop down box.
        StringBuffer buf = new StringBuffer(listEntries[indexResult]);
        while (buf.length() < maxLen)
            buf.append(' ');
        body.addLinked(new ElementText(buf.toString()));
        isPsuedoText = true;    // these chars are NOT in the source for the PSUEDO text.
    }

    /**
     * Splitter code: create a identical object except with a different name and body.
     *
     * @param element   the ElementFieldFormDropDown to base off of.
     * @param nameIndex The index number the splitter is giving us.
     */
    public ElementFieldFormDropDown(ElementFieldFormDropDown element, int nameIndex) {
        super(element, nameIndex);
        this.indexDefault = element.indexDefault;
        this.indexResult = element.indexResult;
        // The array is shared, not copied, so changes to its elements show in both fields.
        this.listEntries = element.listEntries;
    }

    @Override
    public ElementFieldFormDropDown duplicate(int offsetStart, int nameIndex) {
        return new ElementFieldFormDropDown(this, nameIndex);
    }

    /**
     * Returns the index of the default item in the drop down.
     *
     * @return index of default
     */
    public int getIndexDefault() {
        return indexDefault;
    }

    /**
     * Returns the index of the item that is currently selected in the drop down.
     *
     * @return index of selected
     */
    @Override
    public int getIndexResult() {
        return indexResult;
    }

    /**
     * Returns the items (list options) for the drop down.
     *
     * @return list of drop downs.
     */
    @Override
    public String[] getListEntries() {
        return listEntries;
    }

    @Override
    public void setListEntries(String[] listEntries) {
        // The field is set before the XML is parsed, so on a swallowed failure listEntries and
        // ffData disagree. The indexes and the body text are not updated here.
        this.listEntries = listEntries;

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            XmlElement2 ffDataElement = (XmlElement2) doc.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:ffData");
            XmlElement2 lister = (XmlElement2) ffDataElement.selectNodeWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            if (lister == null) {
                DebugTrace.trace();
                lister = ffDataElement.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:ddList");
            }

            // remove old setlistEntries
            for (Iterator iterx = lister.getChildren().iterator(); iterx.hasNext(); ) {
                XmlNode child = (XmlNode) iterx.next();
                if (child.getName().equals("listEntry"))
                    child.detach();
            }

            // set new setlistEntries
            for (int ix = 0; ix < listEntries.length; ix++) {
                // New entries are appended at the end of w:ddList, after any w:default or w:result
                // already there.
                XmlElement2 child = lister.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listEntry");
                child.addAttributeNs("w:val", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listEntries[ix]);
            }

            ffData = doc.toXmlString(false);
        } catch (Exception e) {
            DebugTrace.trace();
        }
    }

    public boolean isListOnly() {
        // Always true: a drop-down only allows choosing from its entries.
        return true;
    }
}
