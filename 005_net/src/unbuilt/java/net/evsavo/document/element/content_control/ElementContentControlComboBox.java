package net.evsavo.document.element.content_control;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.document.ElementList;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.ChoiceFormField;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;

/**
 * Combo box content control.
 */
public class ElementContentControlComboBox extends ElementContentControlForm implements ChoiceFormField
{
    protected String[] items;
    protected int indexResult;

    /**
     * Loads display texts from w:comboBox/w:listItem, then finds the selected item by matching the
     * body text.
     */
    public ElementContentControlComboBox(int mode, String sdtPr, String sdtEndPr, ElementList body)
    {
        super(mode, sdtPr, sdtEndPr, body);

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlNodeList nodes = doc.selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:sdtPr/w:comboBox/w:listItem");
            if (nodes != null) {
                items = new String[nodes.size()];
                int index = 0;
                for (Iterator iterator = nodes.iterator(); iterator.hasNext(); ) {
                    XmlElement2 element = (XmlElement2)iterator.next();
                    items[index++] = element.getAttributeValueNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
                }
            }
            else
                items = new String[0];

            indexResult = -1;
            // All ElementText items are joined before matching. "Red" and " Car" give "Red Car",
            // which matches only an item exactly equal to it. No match leaves -1.
            String result = "";
            for (Element elem : body) {
                if (elem instanceof ElementText) {
                    ElementText text = (ElementText) elem;
                    result += text.getText();
                }
            }
            // When items repeat, the first equal entry wins.
            for (int i = 0; i < items.length; i++) {
                if (items[i].equals(result)) {
                    indexResult = i;
                    break;
                }
            }

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
			// On failure items becomes an empty array rather than null, so getListEntries and
			// getExtent still see an array.
			items = new String[0];
        }
    }

    public ElementContentControlComboBox(ElementContentControlComboBox control, int mode)
    {
        super(control, mode);
        // The array reference is shared with the source, not copied.
        this.items = control.items;
        this.indexResult = control.indexResult;
    }

    @Override
    public ElementContentControlComboBox duplicate(int order, int copyMode)
    {
        return new ElementContentControlComboBox(this, copyMode);
    }

    /**
     * Returns the index of the default (initial) item of this combo box, or -1 for no default.
     */
    public int getIndexDefault() {
		// TODO: IMPLEMENT
		return -1;
	}


    /**
     * Returns the index within the list of items of the option which is currently selected, or -1 if none.
     */
    @Override
    public int getIndexResult() {
        return indexResult;
    }


    /**
     * Returns the option entries of the combo box.
     */
    @Override
    public String[] getListEntries() {
        return items;
    }

    /**
     * Replaces the field first, then rewrites the list items in sdtPr, under w:dropDownList for a
     * drop down list and w:comboBox for a combo box.
     */
    @Override
    public void setListEntries(String[] items)
    {
        String chosen = indexResult >= 0 && indexResult < this.items.length ? this.items[indexResult] : null;
        this.items = items;
        indexResult = -1;
        for (int i = 0; chosen != null && i < items.length; i++) {
            if (chosen.equals(items[i])) {
                indexResult = i;
                break;
            }
        }

        try {
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(sdtPr.getBytes("UTF8")));
            XmlElement2 sdtPrElement = (XmlElement2) doc.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:sdtPr");

            // A drop down list keeps its entries in w:dropDownList, a combo box in w:comboBox.
            String listName = isListOnly() ? "w:dropDownList" : "w:comboBox";
            XmlElement2 dropDownElement = (XmlElement2)sdtPrElement.selectSingleNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            if (dropDownElement == null) {
				Checks.trap();
				dropDownElement = sdtPrElement.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", listName);
            }
			// Existing listItem children are detached so the new entries replace the list rather
			// than add to it.
			for (Iterator iterator = dropDownElement.getChildren().iterator(); iterator.hasNext(); ) {
				XmlNode node = (XmlNode) iterator.next();
				if (node.getName().equals("listItem"))
                    node.detach();
			}

			// Each entry is written with its display text and value both set to the entry: ["A",
			// "B"] gives two items, A/A and B/B.
			for (int i = 0; i < items.length; i++) {
				XmlElement2 itemElement = dropDownElement.addChild("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:listItem");
				itemElement.addAttributeNs("w:displayText", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", items[i]);
				itemElement.addAttributeNs("w:value", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", items[i]);
			}

            sdtPr = doc.toPrettyXml();

        } catch (Exception ex) {
            // this should never happen and so we will ignore it (problem now, should be harmless)
            Checks.trap();
        }

	}


    /**
     * Returns true if the form field is a list box, else false for combo box.
     */
    public boolean isListOnly() {
        return false;
    }

	/**
	 * Widens the text box to fit the longest entry at 80 per character, then adds 360. With a
	 * longest entry of 10 characters and a text width of 600, the result is 800 + 360 = 1160.
	 */
	@Override
	public RectangleInt getExtent(ElementLine line)
	{
        RectangleInt rect = super.getExtent(line);
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            width = Math.max(width, items[i].length());
        }
        rect.width = Math.max(rect.width, width * 80);
        rect.width += 360;
        return rect;
    }

	@Override
	public Element dup(boolean deep)
	{
		return new ElementContentControlComboBox(this, 0);
	}
}
