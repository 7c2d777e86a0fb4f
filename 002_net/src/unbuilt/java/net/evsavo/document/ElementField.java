package net.evsavo.document;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;

import net.evsavo.env.TraceException;

/**
 * A field instruction in the current document.
 */
public abstract class ElementField extends Element implements BodyHolder {
    /**
     * required.
     */
    private static final long serialVersionUID = 2L;

    protected String cmd;
    protected LinkedList body;

    /**
     * A null body is replaced by an empty list, so body is never null.
     */
    protected ElementField(String cmd, LinkedList body) {
        this.cmd = cmd;
        if (body == null)
            this.body = new LinkedList();
        else
            this.body = body;
    }

    /**
     * Parses the given command and creates that most specific of field classes that it can.
     *
     * @param charTmp char properties for the given text
     * @param cmd             the complete command for the field (all of it, as if from HTML)
     * @param text            the result to display
     * @return
     */
    public static Element[] factory(DocumentSettings ad, ElementChar charTmp, String cmd, Element text) {
        // Wraps the single result element in a list and uses the list form.
        LinkedList body = new LinkedList();
        body.add(text);
        return factory(ad, charTmp, cmd, body);
    }

    /**
     * Parses the given command and creates that most specific of field classes that it can.
     *
     * @param charTmp char properties for the given text
     * @param cmd             the complete command for the field (all of it, as if from HTML)
     * @param body            the results for the field (all of it)
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Element[] factory(DocumentSettings ad, ElementChar charTmp, String cmd, LinkedList body) {
        // The field name is the first word up to a space. Leading backslashes are kept, and the
        // name is cut at the next backslash, so a command PAGE\* MERGEFORMAT gives the name PAGE.
        cmd = cmd.trim();
        int space = cmd.indexOf(' ');
        int cmdLen = cmd.length();
        if (space == -1)
            space = cmdLen;
        String field = cmd.substring(0, space);
        int i;
        for (i = 0; (i < field.length()) && (field.charAt(i) == '\\'); i++)
            ;
        for (; (i < field.length()) && (field.charAt(i) != '\\'); i++)
            ;
        if ((i < field.length()) && (field.charAt(i) == '\\'))
            field = field.substring(0, i);

        // Two leading backslashes followed by "page" survive the cut above and are mapped to PAGE.
        if (field.equals("\\\\page")) {
            // the escaped page name is handled as the PAGE field
            TraceException.trace();
            field = "PAGE";
        }
        // Page, section and date fields with an empty result get a "1" result before they are
        // built.
        if (body != null && body.size() == 0) {
        	// page and date fields get a placeholder result when they have none
	        if (field.equals("NUMPAGES") || field.equals("PAGE") || field.equals("PRINTDATE")
	        		|| field.equals("PAGEREF") || field.equals("SECTION") || field.equals("SECTIONPAGES")) {
	        	body.add(new ElementText("1"));
	        }
        }
        if (field.equals("AUTOTEXTLIST")) {
            ElementFieldTag ef = new ElementFieldTag(cmd, body);
            // AUTOTEXTLIST becomes a tag field only when a tag was found in it; otherwise it is
            // kept as an unknown field.
            if (ef.getTag() != null)
                return new Element[]{ef};
            else
                return new Element[]{new ElementFieldUnknown(cmd, body)};

        }
        if (field.equals("INDEX"))
            return new Element[]{new ElementFieldIndex(cmd, body)};
        else if (field.equals("NUMPAGES"))
            return new Element[]{new ElementFieldNumPages(cmd, body)};
        else if (field.equals("PAGE"))
            return new Element[]{new ElementFieldPage(cmd, body)};
        else if (field.equals("PAGEREF"))
            return new Element[]{new ElementFieldPageRef(cmd, body)};
        else if (field.equals("PRINTDATE"))
            return new Element[]{new ElementFieldPrintDate(cmd, body)};
        else if (field.equals("SECTION"))
            return new Element[]{new ElementFieldSectionNum(cmd, body)};
        else if (field.equals("SECTIONPAGES"))
            return new Element[]{new ElementFieldSectionNumPages(cmd, body)};
        else if (field.equals("TOC"))
            return new Element[]{new ElementFieldTOC(cmd, body)};
        else if (field.equals("XE"))
            return new Element[]{new ElementFieldIndexEntry(cmd, body)};

        else if (field.equals("REF") || field.equals("HYPERLINK")) {
            // The result is the link start, then every body element, then the link end, so a body
            // of 2 gives 4 elements.
            Element[] items = new Element[body.size() + 2];
            items[0] = ElementLink.factory(cmd);
            for (i = 0; i < body.size(); i++)
                items[i + 1] = (Element) body.get(i);
            items[items.length - 1] = new ElementLinkEnd();
            // The link is registered with the document settings before it is returned.
            ad.registerHyperlink((ElementLink) items[0]);
            return items;

        } else if (field.equals("SYMBOL")) {
//			The second argument is the character code of the symbol.

            ElementChar font = null;
            String arg[] = parseOptions(cmd);
            // The second argument is read as a decimal character code; the cast to char keeps only
            // the low 16 bits.
            char chr = (char) Integer.parseInt(arg[1]);
            // Scanning starts after the field name and the character code. Each option consumes
            // the value after it, so that value is skipped.
            for (i = 2; i < arg.length; i++) {
//			  \f "font-name"
//			  Indicates the FontName for the text.
                if (arg[i].equals("\\f")) {
                    FontInfo fi = ad.findFontByName(arg[i + 1]);
                    if (fi != null) {
                        // The char properties are copied from charTmp only when an option actually
                        // changes them.
                        if (font == null)
                            font = new ElementChar(charTmp);
                        font.getFont(3).setValue(fi.getDisplayName());
                    }
                    i++;

//			  \s "font-size"
//			  Indicates the size of text in points; stored in half points.
                } else if (arg[i].equals("\\s")) {
                    // Points become half points, rounded by adding .49: 10.5 gives 21 and 11 gives
                    // 22.
                    int size = (int) (Float.parseFloat(arg[i + 1]) * 2 + .49);
                    // A size equal to the current one needs no char element.
                    if (size != charTmp.getFontSize(0).getValue()) {
                        if (font == null)
                            font = new ElementChar(charTmp);
                        font.getFontSize(0).setValue(size);
                    }
                    i++;
                }
            }

            // The char element comes first so it applies to the symbol text after it.
            if (font != null)
                return new Element[]{font, new ElementText(new String(new char[]{chr}))};
            else
                return new Element[]{new ElementText(new String(new char[]{chr}))};

        } else {
            return new Element[]{new ElementFieldUnknown(cmd, body)};
        }
    }

    public boolean equals(Object obj) {
        // Compares the command and only the size of the body, not its elements.
        if (!(obj instanceof BodyHolder))
            return false;
        if (!super.equals(obj))
            return false;
        if (!((ElementField) obj).cmd.equals(cmd))
            return false;
        if (((ElementField) obj).body.size() != body.size())
            return false;
        return true;
    }

    public int hashCode() {
        return super.hashCode() ^ cmd.hashCode() ^ body.hashCode();
    }

    /**
     * The command/tag described by this field. Tag used to lookup real text.
     *
     * @return command/tag described by this field - includes all arguments in the string.
     */
    public String getCommand() {
        return cmd;
    }

    /**
     * The text to display if information not available.
     *
     * @return text to display if information not available
     */
    public LinkedList getElementBody() {
        return body;
    }

    /**
     * Set the actual representation of this field in the output document.
     *
     * @param fieldData info needed to expand the field.
     */
    public void setResult(FieldData fieldData, ElementChar charData) {

    }

    /* (non-Javadoc)
     * @see net.evsavo.document.Element#isDynamic()
     */
    public boolean isDynamic() {
        return false;
    }

    /**
     * Gets what sort of element this is, in this case a field.
     *
     * @return the field element type
     * @see Element#getType
     */
    public int getType() {
        return 5;
    }


    /**
     * Format element into something viewable (most classes will simply call super.toString, ElementContainer
     * will add all children text, and ElementText will return the text).
     *
     * @return string view of element.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer("command:" + cmd + "[");
        Iterator it = body.iterator();
        while (it.hasNext())
            buf.append(((Element) it.next()).toString()).append(", ");

        return (buf.toString()) + "]";
    }

    protected void setResultText(String text) {
        // The first text element in the body gets the new text, keeping its own leading and
        // trailing spaces; later ones are cleared. For example, " 3  " with "7" gives " 7  ".
        boolean written = false;
        for (Element itm : (LinkedList<Element>) body) {
            if (itm instanceof ElementText) {
                ElementText txt = (ElementText) itm;
                if (written) {
                    txt.setText("");
                    continue;
                }
                StringBuffer buf = new StringBuffer(text);

                String t = txt.getText();
                int i;
                for (i = 0; i < t.length(); i++) {
                    if (t.charAt(i) != ' ')
                        break;
                    buf.insert(0, ' ');
                }
                // An all-space text is counted from both ends, so "  " with "7" gives "  7  ".
                for (i = t.length() - 1; i >= 0; i--) {
                    if (t.charAt(i) != ' ')
                        break;
                    buf.append(' ');
                }

                txt.setText(buf.toString());
                written = true;
            }
        }
    }

    /**
     * Parses the command into an array of arguments.  Arguments contain no extra spaces on either side, so they can
     * just be trimmed and used.
     *
     * @param cmd
     * @return
     */
    public static String[] parseOptions(String cmd) {
        // Splits on spaces, with quotes grouping words and being dropped. For example, \f "Big
        // Font" \s 10 gives \f, Big Font, \s and 10. An empty pair of quotes gives an empty
        // argument.
        cmd = cmd.trim();
        ArrayList<String> args = new ArrayList<String>();

        for (int i = 0; i < cmd.length(); ) {
            StringBuffer buf = new StringBuffer();
            boolean inQuote = cmd.charAt(i) == '"'; // true if in quote, which is ended at next quote
            if (!inQuote)
                buf.append(cmd.charAt(i));
            i++;
            while (i < cmd.length()) {
                if (inQuote == false) {
                    if (cmd.charAt(i) == ' ')
                        break;
                }
                char ch = cmd.charAt(i++);
                if (ch == '"')
                    inQuote = !inQuote;
                else
                    buf.append(ch);
            }
            if ((buf.length() == 0) && inQuote) // an empty unterminated quote is kept as a lone quote
                buf.append('"');
            args.add(buf.toString());
            // Runs of spaces between arguments are skipped, so they never produce empty arguments.
            while (i < cmd.length()) {
                if (cmd.charAt(i) != ' ')
                    break;
                i++;
            }
        }

        String[] rc = new String[args.size()];
        for (int i = 0; i < rc.length; i++)
            rc[i] = (String) args.get(i);
        return rc;
    }

    /**
     * Running counters for field expansion: instance, page numbering, the current section and a
     * timestamp fixed at creation.
     */
    public static class FieldData {
        /**
         * The document we are exporting.
         */
        private DocumentSettings value;
        /**
         * Instance of field we are exporting.
         */
        private int instance;
        /**
         * Set when entering a section, or when pagination is done or the page has not passed the start number.
         */
        private boolean time;
        /**
         * current timestamp.
         */
        private Date timestamp = new Date();
        private int pageStartNum;
        private int pageRestart;
        /**
         * Current section.
         */
        private ElementSection section;
        /**
         * Number of the current section. Starts at 1.
         */
        private int sectionCount;

        public FieldData(DocumentSettings dx) {
            instance = 1;
            // The document must have a current section; its start number seeds both page counters.
            pageStartNum = dx.getSection().getPageStartNum().getValue();
            pageRestart = pageStartNum;
            time = true;
            value = dx;
            section = dx.getSection();
            sectionCount = 1;
            timestamp = GregorianCalendar.getInstance().getTime();
        }

        /**
         * Point to next instance of data.
         */
        public void nextInstance(boolean paginationDone) {
            instance++;
            pageRestart++;
            // With a start of 1, the first call moves pageRestart to 2, so time becomes false
            // unless pagination is done.
            time = paginationDone || (pageRestart <= pageStartNum);
        }

        /**
         * Entering the next section.
         *
         * @param section
         */
        public void enterSection(ElementSection section, int pageCount) {
            // Numbering restarts only when the section asks for it: a start of 5 with pageCount 2
            // gives a pageRestart of 7.
            if (section.getPageRestart().getValue()) {
                pageStartNum = section.getPageStartNum().getValue();
                pageRestart = pageStartNum + pageCount;
            }
            this.section = section;
            // The section count rises on every call, whether or not numbering restarts.
            sectionCount++;
            time = true;
        }

        public int getInstance() {
            return instance;
        }

        public int getPageRestart() {
            return pageRestart;
        }

        public boolean getTime2() {
            return time;
        }

        public DocumentSettings getValue2() {
            return value;
        }

        public ElementSection getSection() {
            return section;
        }

        public int getSectionCount() {
            return sectionCount;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }
}
