package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.field.ElementField;

/**
 * Handles an index entry. The text is collected and turned into an XE field at the end of the group;
 * elements met meanwhile are held in a private list.
 */
public class IndexEntryHandler extends RtfDestination {

    private StringBuffer entry;

    private StringBuffer typeText;

    private ElementList elements = new ElementList();

    private boolean bold;

    private boolean italic;

    public IndexEntryHandler(RtfParser sink) {
        super(sink);
        entry = new StringBuffer();
        typeText = null;
        bold = italic = false;
    }

    /** When index entry ends, I create the Xe field command. */
    @Override
    public void onGroupEnd() throws RtfException {
        String mainEntry = entry.toString().trim();
        // A single-word entry is written bare, one with spaces quoted: "cat" gives XE cat, "big
        // cat" gives XE "big cat".
        if (mainEntry.indexOf(' ') == -1)
            entry = new StringBuffer("XE " + mainEntry + " ");
        else
            entry = new StringBuffer("XE \"" + mainEntry + "\" ");
        if (bold)
            entry.append("\\b ");
        if (italic)
            entry.append("\\i ");
        if (typeText != null)
            entry.append("\\t \"" + typeText.toString().trim() + '"');
        // Elements in the private list are not passed on; only the built field reaches the parser.
        Element[] ele = ElementField.safeFactory(sink.getHeader4(), null, false, null, entry.toString(), (ElementList) null);
        for (int i = 0; i < ele.length; i++)
            sink.addElement(ele[i]);
    }

    @Override
    public boolean acceptsText() {
        return true;
    }

    @Override
    public void onText(RtfToken tk) throws RtfException {
        // Empty text is ignored, so charAt(0) below always has a character.
        if ( tk.text.length() == 0 )
            return;

        if (typeText != null) {
            // Type text pieces are joined with a space unless the piece starts with one; entry
            // pieces get none before a colon.
            if (typeText.length() == 0 || tk.text.charAt(0) == ' ')
                typeText.append(tk.text);
            else
                typeText.append(" " + tk.text);
        } else {
            if (entry.length() == 0 || tk.text.charAt(0) == ':')
                entry.append(tk.text);
            else
                entry.append(" " + tk.text);
        }
    }

    /**
     * Elements inside the entry are accepted.
     */
    @Override
    public boolean isField() {
        return true;
    }


    /**
     * Need to be able to add my own elements in case a field follows.
     */
    @Override
    public ElementList getElementGroup() {
        return elements;
    }

    /** Add to my own private list. */
    @Override
    public void addElement(Element ele) {
        elements.addLinked(ele);
    }

    /**
     * The last element of the private list, or a placeholder if it is empty.
     */
    @Override
    public Element getLastElement() {
        if (elements.size() == 0)
            return defaultElement;
        return elements.getTail();
    }

    /**
     * Static placeholder shared by every handler.
     */
    private static Element defaultElement = new ElementUnknown(1);

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public void startTypeText(boolean firstOnSpace) {
        // The flag is not used; from here on all text goes to the type text instead of the entry.
        typeText = new StringBuffer();
    }

}
