package net.evsavo.document.element.content_control;

import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;

/**
 * A drop down list control. The only difference between this and a ComboBox is that isListOnly() returns true.
 */
public class ElementContentControlDropDownList extends ElementContentControlComboBox {

    /**
     * The ComboBox constructor runs first and reads w:comboBox items. This pass then replaces
     * items and indexResult with the w:dropDownList entries.
     */
    public ElementContentControlDropDownList(int id, String sdtPr, String document, ElementList pBody) {
        super(id, sdtPr, document, pBody);
        try {
            XmlDocument xdoc = XmlDocument.parse(new java.io.ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlNodeList listItems = xdoc.selectNodesWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:dropDownList/w:listItem");
            if (listItems != null) {
                items = new String[listItems.size()];
                int ixNew = 0;
                for (Iterator it = listItems.iterator(); it.hasNext();) {
                    XmlElement comboBoxX = (net.evsavo.env.xml.XmlElement) it.next();
                    // A missing w:displayText becomes "", as in the combo box.
                    items[ixNew] = comboBoxX.readAttributeNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if (items[ixNew] == null)
                        items[ixNew] = "";
                    ixNew++;
                }
            }
            else
                items = new String[0];

            indexResult = -1;
            String val = "";
            // Matches the joined body text against the entries, and the first exact match wins.
            // The index stays -1 when nothing matches.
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
            items = new String[0];
        }
    }

    /**
     * Create a duplication of this.
     */
    public ElementContentControlDropDownList(ElementContentControlComboBox rel, int sectionBreak) {
        // Accepts any ComboBox, so a plain combo box can be duplicated as a drop down list. Items
        // are shared by reference.
        super(rel, sectionBreak);
    }

    @Override
    public ElementContentControlDropDownList duplicate(int mode, int sectionBreak) {
        return new ElementContentControlDropDownList(this, sectionBreak);
    }

    /**
     * Get if user cannot enter a value and must pick one of the list entries. A drop down list will return true, a combo box will return false.
     */
    @Override
    public boolean isListOnly() {
        return true;
    }
}
