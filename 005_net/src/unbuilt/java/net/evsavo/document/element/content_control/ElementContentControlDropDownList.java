/*
 * Reuses the combo box behaviour for a list that only allows its listed entries. The inherited
 * constructor first parses w:comboBox items. This constructor then reparses sdtPr from
 * w:dropDownList and overwrites both the items and the selected index. isListOnly returning true
 * makes the inherited setListEntries write entries under w:dropDownList.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;

/**
 * Drop down list content control.
 */
public class ElementContentControlDropDownList extends ElementContentControlComboBox
{
    public ElementContentControlDropDownList(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        super(mode, sdtPr, sdtEndPr, body);

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            // A null node list gives an empty item array rather than null, so length checks
            // elsewhere hold.
            XmlNodeList nodes = doc.selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:dropDownList/w:listItem");
            if (nodes != null) {
                items = new String[nodes.size()];
                int index = 0;
                for (Iterator iterator = nodes.iterator(); iterator.hasNext(); ) {
                    XmlElement2 element = (XmlElement2)iterator.next();
                    items[index] = element.getAttributeValueNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    // A missing w:displayText becomes "", so the match loop below never calls
                    // equals on null; an empty body then selects such an item.
                    if (items[index] == null)
                        items[index] = "";
                    index++;
                }
            }
            else
                items = new String[0];

            indexResult = -1;
            // The selection is the concatenated text of the body's text elements. Example: texts
            // "Re" and "d" give "Red", which matches index 1 of ["Blue", "Red"]. With duplicate
            // entries, the first match wins.
            String result = "";
            for (Element elem : body) {
                if (elem instanceof ElementText) {
                    ElementText text = (ElementText) elem;
                    result += text.getText();
                }
            }
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(result)) {
                    indexResult = i;
                    break;
                }
            }

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
            // After a failure the item list is empty, so no entry can be selected.
            items = new String[0];
        }
    }

    /**
     * The inherited copy constructor shares the source's items array rather than copying it.
     */
    public ElementContentControlDropDownList(ElementContentControlComboBox control, int mode)
    {
        super(control, mode);
    }

    @Override
    public ElementContentControlDropDownList duplicate(int order, int copyMode)
    {
        return new ElementContentControlDropDownList(this, copyMode);
    }

    @Override
    public boolean isListOnly() {
        return true;
    }

	@Override
	public Element dup(boolean deep)
	{
		return new ElementContentControlDropDownList(this, 0);
	}
}
