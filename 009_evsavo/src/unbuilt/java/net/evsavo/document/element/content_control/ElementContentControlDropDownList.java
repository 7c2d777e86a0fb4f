/*
 * Reads a drop-down list content control: after the combo box constructor runs, this one parses
 * the items again from w:dropDownList and recomputes the selection, replacing what the superclass
 * found. It differs from the combo box in two ways. An item with no displayText becomes an empty
 * string, and the body text is gathered from the body's own list rather than through DocIterator.
 * isEditable returns true, which makes the inherited setItems write into w:dropDownList. Every
 * copy path ends in copyAsDropDownList, so copies stay drop-down lists.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.ListBody;
import net.evsavo.document.model.SimpleListFieldProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;

public class ElementContentControlDropDownList extends ElementContentControlComboBox
{
    /**
     * Method constructor. Reads the items from the dropDownList list in the title XML.
     * Body is used to find selected item.
     *
     * @param controlType
     * @param title
     * @param alias
     * @param body
     */
    public ElementContentControlDropDownList(int controlType, String title, String alias, ListBody body)
    {
        // The superclass has already parsed the comboBox list and set items and selectedIndex;
        // both are overwritten below, and if this parse throws, items is emptied while
        // selectedIndex keeps the superclass value.
        super(controlType, title, alias, body);
        try
        {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
            XmlNodeList nodes = doc.selectNodes("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:dropDownList/w:listItem");
            if (nodes != null)
            {
                items = new String[nodes.getLength()];
                int idx = 0;
                Iterator iter = nodes.iterator();
                while (iter.hasNext())
                {
                    XmlElement2 child = (XmlElement2) iter.next();
                    String name = child.getAttribute("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    // Unlike the superclass, there is no w:value fallback: an item without
                    // displayText is stored as "", which matches a body with no text.
                    if (name == null)
                        name = "";
                    items[idx++] = name;
                }
            }
            else
                items = new String[0];

            selectedIndex = -1;
            String value = "";
            // Walks the body list directly with its own iterator rather than through DocIterator.
            for (Iterator bodyIter = body.iterator(); bodyIter.hasNext();)
            {
                Element ele = (Element) bodyIter.next();
                if (!(ele instanceof ElementText))
                    continue;
                ElementText textEle = (ElementText) ele;
                value += textEle.getText();
            }
            // First exact match wins, as in the superclass.
            for (int ii = 0; ii < items.length; ii++)
                if (items[ii].equals(value))
                {
                    selectedIndex = ii;
                    break;
                }

        }
        catch (Exception e)
        {
            Diagnostics.report();

            items = new String[0];
        }
    }

    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     * @param end
     */
    public ElementContentControlDropDownList(ElementContentControlComboBox source, int end)
    {
        // items and selectedIndex are copied by the superclass constructor, so the result is a
        // drop-down list even when the source is a plain combo box.
        super(source, end);
    }

    /**
     * copy this element.
     */
    public ElementContentControlDropDownList copyAsDropDownList(int startIndex, int endIndex)
    {
        // startIndex is not used; only endIndex reaches the constructor.
        return new ElementContentControlDropDownList(this, endIndex);
    }

    @Override
    public boolean isEditable()
    {
        // Returning true makes the inherited setItems target w:dropDownList.
        return true;
    }

    public ElementContentControlDropDownList(SimpleListFieldProps source)
    {
        super(source);
    }


    /**
     * copy this element.
     */
    @Override
    public ElementContentControlComboBox copyAsComboBox(int startIndex, int endIndex)
    {
        // Overriding this makes any inherited path that calls copyAsComboBox also produce a
        // drop-down list.
        return copyAsDropDownList(startIndex, endIndex);
    }


    /**
     * Returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    @Override
    public ElementContentControlForm copy2(int startIndex, int endIndex)
    {
        // copy2, copy and duplicate are overridden to the same target, so each copy path yields
        // this type.
        return copyAsDropDownList(startIndex, endIndex);
    }

    /**
     * Returns a copy of this element.
     *
     * @param startIndex
     * @param endIndex
     */
    @Override
    public ElementContentControl copy(int startIndex, int endIndex)
    {
        return copyAsDropDownList(startIndex, endIndex);
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copyAsDropDownList(startIndex, endIndex);
    }

}
