/*
 * Reads a combo box content control's list items out of the title XML and works out which item is
 * selected by matching the control's body text against them. The constructor fills items and
 * selectedIndex once, and setItems later replaces both and rewrites the list inside title so the
 * stored XML follows the new items. getBounds widens the layout box to fit the longest item. The
 * copy, copy2 and duplicate methods all go through copyAsComboBox, so a subclass overrides that
 * one method to make every copy path return its own type.
 */
package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.DocIterator;
import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.model.ListFieldProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.IElementFormDropDown;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlNode;

public class ElementContentControlComboBox extends ElementContentControlForm implements IElementFormDropDown
{
    /**
     * Display strings in list order; emptied when parsing fails, replaced wholesale by setItems,
     * and shared by reference with copies made by the partial-duplicate constructor.
     */
    protected String[] items;

    /**
     * Position in items of the entry equal to the body text, or -1 when nothing matched.
     */
    protected int selectedIndex;


    /**
     * Method constructor. Reads the items from the comboBox list in the title XML.
     * Body is used to find selected item.
     *
     * @param controlType
     * @param title
     * @param alias
     * @param body
     */
    public ElementContentControlComboBox(int controlType, String title, String alias, ListBody body)
    {
        super(controlType, title, alias, body);
        try
        {
            // The title string is UTF-8 encoded and parsed as XML; any exception from here on is
            // caught below and leaves items empty.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
            // The leading "//" matches listItem children of comboBox under an sdtPr at any depth,
            // in document order.
            XmlNodeList nodes = doc.selectNodes("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:comboBox/w:listItem");
            if (nodes != null)
            {
                items = new String[nodes.getLength()];
                int idx = 0;
                Iterator iter = nodes.iterator();
                while (iter.hasNext())
                {
                    XmlElement2 child = (XmlElement2) iter.next();
                    // displayText is preferred, with w:value as the fallback when it is absent.
                    String name = child.getAttribute("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    if (name == null)
                        name = child.getAttribute("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                    items[idx++] = name;
                }
            }
            else
                items = new String[0];

            selectedIndex = -1;
            String value = "";
            // Text from every ElementText in the body is joined, so runs "Ap" and "ple" give
            // "Apple"; with items ["Pear","Apple"] the loop below sets selectedIndex to 1.
            DocIterator bodyIter = new DocIterator(body);
            while (bodyIter.hasNext())
            {
                Element ele = bodyIter.nextElement();
                if (!(ele instanceof ElementText))
                    continue;
                ElementText textEle = (ElementText) ele;
                value += textEle.getText();
            }
            // Exact, case-sensitive match; with duplicate items the first one wins.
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
            // Reset so getItems and getBounds see an empty list after a failed parse.
            items = new String[0];
        }
    }


    /**
     * Constructor for a partial duplicate of the given element.
     *
     * @param source
     * @param end
     */
    public ElementContentControlComboBox(ElementContentControlComboBox source, int end)
    {
        super(source, end);

        // The array is shared, not cloned, so the copy and the source hold the same items.
        items = source.items;
        selectedIndex = source.selectedIndex;
    }


    /**
     * copy this element.
     */
    public ElementContentControlComboBox copyAsComboBox(int startIndex, int endIndex)
    {
        // Only endIndex is passed on; startIndex is not used here.
        return new ElementContentControlComboBox(this, endIndex);
    }

    /**
     * always -1 for this element.
     */
    @Override
    public int getSelectedIndex()
    {
        return -1;
    }

    /**
     * the index of the item matching the body text, or -1 if none matched.
     */
    @Override
    public int getItemCount()
    {
        return selectedIndex;
    }

    /**
     * the items available to the dropdown field.
     */
    @Override
    public String[] getItems()
    {
        return items;
    }

    @Override
    public void setItems(String[] newItems)
    {
        // The chosen text is carried across by value: with items ["A","B"] and index 1, new items
        // ["B","C"] give index 0, and ["C"] gives -1.
        String chosen = selectedIndex >= 0 && selectedIndex < items.length ? items[selectedIndex] : null;
        items = newItems;
        selectedIndex = -1;
        for (int ii = 0; chosen != null && ii < items.length; ii++)
            if (chosen.equals(items[ii]))
            {
                selectedIndex = ii;
                break;
            }
        try
        {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(title.getBytes("UTF8")));
            // The absolute path requires sdtPr to be the root element of the title XML.
            XmlElement2 node = (XmlElement2) doc.selectSingleNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");
            // A drop down list keeps its items in w:dropDownList, a combo box in w:comboBox.
            String listName = isEditable() ? "w:dropDownList" : "w:comboBox";
            XmlElement2 list = (XmlElement2) node.selectSingleNode("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            // When the properties have no such list, one is appended so the new items have
            // somewhere to go.
            if (list == null)
            {
                Diagnostics.report();
                list = node.appendElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            }

            // Only listItem children are removed; any other children of the list are kept.
            for (Iterator iter = list.getChildNodes().iterator(); iter.hasNext();)
            {
                XmlNode child = (XmlNode) iter.next();
                if (child.getLocalName().equals("listItem"))
                    child.remove();
            }

            // Each new item gets the same string for displayText and value.
            for (int ii = 0; ii < newItems.length; ii++)
            {
                XmlElement2 item = list.appendElement("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listItem");
                item.setAttribute("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", newItems[ii]);
                item.setAttribute("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", newItems[ii]);
            }

            // items was already replaced above, so if anything in this try fails, title keeps the
            // old XML while the in-memory list is new.
            title = doc.toXml(false);
        }
        catch (Exception e)
        {
            Diagnostics.report();
        }

    }

    @Override
    public boolean isEditable()
    {
        return false;
    }


    @Override
    public RectangleInt getBounds(ElementLine line)
    {
        // Width is the larger of the base width and 80 per character of the longest item, plus
        // 360; for a base width of 300 and items "Yes","Maybe", 5*80=400 wins, giving 760.
        RectangleInt ri = super.getBounds(line);
        int w = 0;
        for (int ii = 0; ii < items.length; ii++)
            w = Math.max(w, items[ii].length());
        ri.width = Math.max(ri.width, w * 80);
        ri.width += 4 * 90;
        return ri;
    }

    public ElementContentControlComboBox(ListFieldProps source)
    {
        // Each field is taken from the props only when the props value is non-null.
        super(source);
        if (source.values != null)
            items = source.values;
        if (source.selectedIndex != null)
            selectedIndex = source.selectedIndex;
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
        // copy2, copy and duplicate all route through copyAsComboBox, so an override there covers
        // all three.
        return copyAsComboBox(startIndex, endIndex);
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
        return copyAsComboBox(startIndex, endIndex);
    }

    /**
     * copy this element.
     */
    @Override
    public Element duplicate(int startIndex, int endIndex)
    {
        return copyAsComboBox(startIndex, endIndex);
    }

}
