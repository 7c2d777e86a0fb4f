package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.LangProperty;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PageLinks;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * Represents a field (&lt;w:fldchar&gt; tag in WordML).
 */
public abstract class ElementField extends Element implements ElementContainer, PageLinks
    {
    protected boolean isSimple;
    /**
     * The first word of instrText as split by parseOptions. The factory dispatches on its own copy
     * of the name, so this can differ from the name the factory matched.
     */
    private String field;
    /**
     * The complete instrText string.
     */
    protected String instrText;
    /**
     * The ElementChar, represents a &lt;w:rpr&gt; tag in the correct place, or null if none.
     */
    protected ElementChar charField;
    protected ElementList body;
    private LangProperty lang;
    private Element previousPage;
    private Element nextPage;

    /**
     * instrText must contain at least one non-space word. The first entry of parseOptions is read,
     * and an empty array would throw ArrayIndexOutOfBoundsException.
     */
    protected ElementField(boolean isSimple, ElementChar ec, String instrText, ElementList body)
        {
        this.field = parseOptions(instrText)[0];
        this.isSimple = isSimple;
        // The ElementChar is copied so that later changes to the caller's instance do not reach
        // this field. A null stays null.
        this.charField = ec == null ? null : new ElementChar(ec);
        this.instrText = instrText;
        // A null body is replaced by an empty list, so body is never null after construction.
        if (body == null)
            this.body = new ElementList();
        else
            this.body = body;
        }

    /**
     * Copy constructor.
     *
     * @param field - what we are duplicating.
     */
    protected ElementField(ElementField field, int countLevel)
        {
        super(field);
        this.isSimple = field.isSimple;
        this.field = field.field;
        this.instrText = field.instrText;
        // charField is shared with the source here rather than copied as in the main constructor,
        // so changing it on one field changes it on both.
        this.charField = field.charField;
        this.lang = field.lang;
        this.previousPage = field.previousPage;
        this.nextPage = field.nextPage;
        // Only the body is rebuilt, through copyBody with the given countLevel. lang and the page
        // links stay shared with the source.
        this.body = copyBody(field.body, countLevel);
        }

    @Override
    public Element createElementEnd()
        {
        // The end marker keeps a reference to this field so it can return it as its start element.
        return new ElementFieldEnd(this);
        }

    /**
     * Is this field to be written out to WordML.
     * All fields are by default.
     *
     * @return true/false
     */
    public boolean isWriteToDocx()
        {
        return true;
        }

    /**
     * Is this field to be written out to all reports.
     * All fields except as noted below are by default.
     *
     * @return true/false
     */
    public boolean isWriteToAllReports()
        {
        // Names are matched exactly and case sensitively. Any name not listed, including a
        // lowercase spelling of one of these, is written to all reports.
        if (field.equals("ADVANCE"))
            return false;
        if (field.equals("COMPARE"))
            return false;
        if (field.equals("DOCVARIABLE"))
            return false;
        if (field.equals("EQ"))
            return false;
        if (field.equals("GOTOBUTTON"))
            return false;
        if (field.equals("IF"))
            return false;
        if (field.equals("LINK"))
            return false;
        if (field.equals("MACROBUTTON"))
            return false;
        if (field.equals("PRINT"))
            return false;
        if (field.equals("RD"))
            return false;
        if (field.equals("TA"))
            return false;
        if (field.equals("TC"))
            return false;
        if (field.equals("TOA"))
            return false;
        return true;
        }

    public boolean isSimple()
        {
        return isSimple;
        }

    public String getField()
        {
        return field;
        }


    public ElementChar getCharField()
        {
        return charField;
        }

    public String getInstrText()
        {
        return instrText;
        }

    @Override
    public ElementList getElementBody()
        {
        return body;
        }

    public LangProperty getLang()
        {
        return lang;
        }

    public void setLang(LangProperty lang)
        {
        this.lang = lang;
        }

    /**
     * Stores the result of this field evaluated as "cleanly" as possible (i.e. converted into
     * text if possible).
     */
    public void setResult(FieldData data, ElementChar ec)
        {
        //override this to set the result.
        }

    /**
     * True if this field is dynamic - it changes and depends on the page it is on.
     */
    public boolean isDynamic()
        {
        return false;
        }

    @Override
    public int getType()
        {
        return TYPE_FIELD;
        }

    @Override
    public Element getPreviousPage()
        {
        return previousPage;
        }

    @Override
    public void setPreviousPage(Element previousPage)
        {
        this.previousPage = previousPage;
        }

    @Override
    public Element getNextPage()
        {
        return nextPage;
        }

    @Override
    public void setNextPage(Element nextPage)
        {
        this.nextPage = nextPage;
        }

    /**
     * Get the extent for this field, if it were printed out with the specified line.
     *
     * @param prevLine - the previous line, or null if this is the first one on the page.
     * @return extent result rectangle
     */
    public RectangleInt getExtent(ElementLine prevLine)
        {
        // Only the first ElementText found in the body is measured. A body with no text gives
        // null.
        DocumentElementIterator iter = new DocumentElementIterator(body);
        while (iter.hasNext())
            {
            Element ele = iter.next();
            if (ele instanceof ElementText)
                {
                ElementText text = (ElementText)ele;
                int top;
                int height;
                if (null != prevLine)
                    {
                    // The box is built from the previous line's metrics: ascent 200, descent 50,
                    // leading 40 and y 1000 give top 780 and height 290.
                    top = text.getYPos() - prevLine.getAscent() - prevLine.getLeading()/2;
                    height = prevLine.getAscent() + prevLine.getDescent() + prevLine.getLeading();
                    }
                else if (charField != null)
                    {
                    DebugTrace.trace();
                    // Without a previous line the height is the region 0 font size times 20, and
                    // the box ends at the text y: size 24 at y 1000 gives height 480 and top 520.
                    height = charField.getFontSizeByRegion(0).getValue() * 20;
                    top = text.getYPos() - height;
                    }
                else
                    {
                    // no font known - assume a 240 twip line
                    DebugTrace.trace();
                    top = text.getYPos() - 240;
                    height = 240;
                    }
                return new RectangleInt(text.getXPos(), top, text.getWidth(), height);
                }
            }
        return null;
        }

    /**
     * Create a ElementField object for the specified type, or ElementFieldUnknown if it is not a supported field.
     *
     * @param header    DOM document for the identifier lookup needed to build the ElementField
     * @param charfld   An ElementChar representing the character properties for the &lt;w:fldChar&gt; in which this field
     *                  's identifier is found
     * @param instrText the instrText element indicates the field and any options.
     * @param body      - the linked list of Elements that are part of this field, ending with the w:fldCharEnd element
     * @return list of Elements
     */
    public static Element[] safeFactory(DocHeader header, ElementChar charfld, boolean isSimple, String instrText,
                                        Element body)

        {
        ElementList list = new ElementList();
        // Wraps the linked elements in an ElementList so both overloads share one implementation.
        list.addLinked(body);
        // This overload passes no lang and no ffData.
        return safeFactory(header, charfld, isSimple, null, instrText, list);
        }

    /**
     * Create a ElementField object for the specified type, or ElementFieldUnknown if it is not a supported field.
     *
     * @param header    DOM document for the identifier lookup needed to build the ElementField
     * @param charfld   An ElementChar representing the character properties for the &lt;w:fldChar&gt; in which
     *                  this field's identifier is found. Not necessary if the field has a &lt;w:noProof /&gt; set true.
     * @param instrText the instrText element indicates the field and any options.
     * @param body      - the linked list of Elements that are part of this field, ending with the w:fldCharEnd element
     * @param ffData    - the w:ffData information for the field - only for already separate fields (not for simple fields),
     *                  and then only for form fields (where ffData is supplied).
     * @return list of Elements
     */
    public static Element[] safeFactory(DocHeader header, ElementChar charfld, boolean isSimple, String ffData,
                                        String instrText, ElementList body)
        {
        try
            {
            // Passes a null lang, so PRINTDATE and unknown fields built through safeFactory carry
            // no language.
            return factory(header, charfld, null, isSimple, ffData, instrText, body);
            }
        catch (Exception ex)
            {
            // Checked WordMLException and TinyException surface as a RuntimeException that keeps
            // the message and the cause.
            throw new RuntimeException(ex.getMessage(), ex);
            }
        }

    /**
     * Create a ElementField object for the specified type, or ElementFieldUnknown if it is not a supported field.
     *
     * @param header    DOM document for the identifier lookup needed to build the ElementField
     * @param charfld   An ElementChar representing the character properties for the &lt;w:fldChar&gt; in which this field
     *                  's identifier is found
     * @param instrText the instrText element indicates the field and any options.
     * @param body      - the linked list of Elements that are part of this field, ending with the w:fldCharEnd element
     * @return list of Elements
     */
    public static Element[] factory(DocHeader header, ElementChar charfld, boolean isSimple, String instrText,
                                    Element body) throws WordMLException, TinyException
        {
        ElementList list = new ElementList();
        list.addLinked(body);
        return factory(header, charfld, null, isSimple, null, instrText, list);
        }

    /**
     * Create a ElementField object for the specified type, or ElementFieldUnknown if it is not a supported field.
     *
     * @param header    DOM document for the identifier lookup needed to build the ElementField
     * @param charfld   An ElementChar representing the character properties for the &lt;w:fldChar&gt; in which
     *                  this field's identifier is found. Not necessary if the field has a &lt;w:noProof /&gt; set true.
     * @param lang      - the language this field was parsed under, or null if none.
     * @param instrText the instrText element indicates the field and any options.
     * @param body      - the linked list of Elements that are part of this field, ending with the w:fldCharEnd element
     * @param ffData    - the w:ffData information for the field - only for already separate fields (not for simple fields),
     *                  and then only for form fields (where ffData is supplied).
     * @return list of Elements
     */
    public static Element[] factory(DocHeader header, ElementChar charfld, LangProperty lang, boolean isSimple,
                                    String ffData, String instrText, ElementList body)
        throws WordMLException, TinyException
        {
        Element[] list;
        // Trimming here also changes the instrText handed to every field constructor below, not
        // only the parsed options.
        instrText = instrText.trim();
        // A blank instrText gives an empty option array, and reading opts[0] then throws.
        String[] opts = parseOptions(instrText);
        String field = opts[0];

        // Only the local dispatch name changes. instrText is passed on untouched, so the resulting
        // ElementFieldPage still reports the original first word from getField.
        if (field.startsWith("\\\\page\\")) // treat a \\page switch as a PAGE field
            {
            DebugTrace.trace();
            field = "PAGE";
            }

        // A non-null but empty body gets a "1" text for these fields so that a later result has an
        // ElementText to replace. A null body is left alone.
        if (body != null && body.size() == 0)
            {
            if (field.equals("NUMPAGES") || field.equals("PAGE") || field.equals("PRINTDATE") ||
                field.equals("PAGEREF") || field.equals("SECTION") || field.equals("SECTIONPAGES"))
                body.addLinked(new ElementText("1")); // placeholder result for an empty field
            }

        if (field.equals("AUTOTEXTLIST"))
            {
            // figure out if we have any <w:mark> or <w:markEnd> children - if so, preserve them
            // around the tag
            boolean foundMarks = false;
            // body must be non-null here because it is iterated directly.
            for (Element e : (Iterable<Element>) body)
                {
                if (e instanceof ElementMark ||
                    e instanceof ElementMarkEnd)
                    {
                    foundMarks = true;
                    break;
                    }
                }
            ArrayList<Element> marks1 = null;
            ArrayList<Element> marks2 = null;

            // Marks before the first other element go to marks1 and all later marks go to marks2.
            // Every mark is removed from body, which is the caller's list. Example: mark, text,
            // markEnd gives marks1 [mark] and marks2 [markEnd].
            if (foundMarks)
                {
                marks1 = new ArrayList<Element>();
                marks2 = new ArrayList<Element>();
                boolean valid = true;
                for (Iterator<Element> iter = body.iterator(); iter.hasNext();)
                    {
                    Element ele = iter.next();
                    if (ele instanceof ElementMark ||
                        ele instanceof ElementMarkEnd)
                        {
                        if (valid)
                            marks1.add(ele);
                        else
                            marks2.add(ele);
                        iter.remove();
                        }
                    else
                        valid = false;
                    }
                }

            // A null tag sends the field to the ElementFieldUnknown fallback below.
            ElementFieldTag newField = new ElementFieldTag(isSimple, instrText, body);
            if (newField.getTag() != null)
                {
                if (!foundMarks)
                    return new Element[] {newField};

                // Opening tags take every mark after them and closing tags every mark before them.
                // Any other tag keeps the original split.
                if (newField.getTag().startsWith("<wr:forEach") ||
                    newField.getTag().startsWith("<wr:if") ||
                    newField.getTag().startsWith("<wr:case"))
                    {
                    // push marks1 to the front of marks2 so all marks follow an opening tag, in order
                    marks2.addAll(0, marks1);
                    marks1.clear();
                    }
                else if (newField.getTag().startsWith("</wr:"))
                    {
                    // push marks2 to marks1 so all marks precede a closing tag
                    marks1.addAll(marks2);
                    marks2.clear();
                    }
                // The result order is leading marks, then the tag field, then trailing marks.
                ArrayList<Element> eles = new ArrayList<Element>();
                eles.addAll(marks1);
                eles.add(newField);
                eles.addAll(marks2);
                return eles.toArray(new Element[eles.size()]);
                }

            DebugTrace.trace();
            return new Element[] {new ElementFieldUnknown(isSimple, instrText, body)}; // tag not found
            }

        if (field.equals("FORMCHECKBOX"))
            return new Element[] {new ElementFieldFormCheckBox(ffData, charfld, instrText, body)};
        if (field.equals("FORMDROPDOWN"))
            return new Element[] {new ElementFieldFormDropDown(ffData, charfld, instrText, body)};
        if (field.equals("FORMTEXT"))
            return new Element[] {new ElementFieldFormText(ffData, charfld, instrText, body)};
        if (field.equals("INDEX"))
            return new Element[] {new ElementFieldIndex(isSimple, instrText, body)};
        // KEYWORDS, SUBJECT and TITLE are only built when the header value is non-empty, and
        // otherwise fall through to ElementFieldUnknown. header is read only for these three and
        // SYMBOL, so other fields work with a null header.
        if (field.equals("KEYWORDS") && header.getKeywords() != null && header.getKeywords().length() > 0)
            return new Element[] {new ElementFieldKeywords(isSimple, charfld, instrText, body, header.getKeywords())};
        if (field.equals("NUMPAGES"))
            return new Element[] {new ElementFieldNumPages(isSimple, instrText, body)};
        if (field.equals("PAGE"))
            return new Element[] {new ElementFieldPage(isSimple, instrText, body)};
        if (field.equals("PAGEREF"))
            return new Element[] {new ElementFieldPageRef(isSimple, instrText, body)};
        if (field.equals("PRINTDATE"))
            {
            // PRINTDATE and the unknown fallback are the only fields that receive lang.
            ElementFieldPrintDate fpd = new ElementFieldPrintDate(isSimple, instrText, body);
            fpd.setLang(lang);
            return new Element[] {fpd};
            }
        if (field.equals("SECTION"))
            return new Element[] {new ElementFieldSectionNum(isSimple, instrText, body)};
        if (field.equals("SECTIONPAGES"))
            return new Element[] {new ElementFieldSectionNumPages(isSimple, instrText, body)};
        if (field.equals("SUBJECT") && header.getSubject() != null && header.getSubject().length() > 0)
            return new Element[] {new ElementFieldSubject(isSimple, charfld, instrText, body, header.getSubject())};
        if (field.equals("TITLE") && header.getTitle() != null && header.getTitle().length() > 0)
            return new Element[] {new ElementFieldTitle(isSimple, charfld, instrText, body, header.getTitle())};
        if (field.equals("TOC"))
            return new Element[] {new ElementFieldTOC(isSimple, instrText, body)};
        if (field.equals("XE"))
            return new Element[] {new ElementFieldIndexEntry(isSimple, instrText, body)};
        // REF and HYPERLINK do not become fields. The body is unwrapped between a link start and a
        // link end, so a body of 3 elements yields 5.
        if (field.equals("REF") || field.equals("HYPERLINK"))
            {
            list = new Element[body.size() + 2];
            list[0] = ElementLink.factory(instrText);
            for (int idx = 0; idx < body.size(); ++idx)
                {
                list[idx + 1] = (Element)body.get(idx);
                }
            list[list.length - 1] = new ElementLinkEnd();
            return list;
            }
        if (field.equals("SYMBOL"))
            {
            // a symbol becomes plain text, preceded by an ElementChar if its font or size differs
            char letter = (char) Integer.parseInt(opts[1]);
            ElementChar ec = null;
            for (int i = 2; i < opts.length; ++i)
                {
                // Each switch consumes the following option, which must exist, so a trailing \f or
                // \s throws ArrayIndexOutOfBoundsException. Other options are skipped one at a
                // time.
                if (opts[i].equals("\\f"))
                    {
                    FontAttributes fa = header.getFont(opts[i + 1]);
                    // An unknown font name is ignored and leaves the symbol in the inherited font.
                    if (fa != null)
                        {
                        if (ec == null)
                            ec = new ElementChar(charfld);
                        ec.getFont().getAscii().setValue(fa.getName());
                        }
                    ++i;
                    continue;
                    }
                if (opts[i].equals("\\s"))
                    {
                    // size is points (12, 14, etc.) but the font size here is half points (so pnts*2).
                    int newpnts = (int)((Float.parseFloat(opts[i + 1]) * 2) + 0.49);
                    // charfld must be non-null when \s is present because it is read directly
                    // here.
                    if (newpnts != charfld.getFontSizeByRegion(0).getValue())
                        {
                        if (ec == null)
                            ec = new ElementChar(charfld);
                        ec.getFontSizeByRegion(0).setValue(newpnts);
                        }
                    ++i;
                    continue;
                    }
                }
            // The ElementChar is only emitted when the font or size actually changed.
            if (ec != null)
                return new Element[] {ec, new ElementText(new String(new char[] {letter}))};
            return new Element[] {new ElementText(new String(new char[] {letter}))};
            }
        // Any unmatched name ends here, including KEYWORDS, SUBJECT or TITLE with an empty header
        // value.
        ElementFieldUnknown unknown = new ElementFieldUnknown(isSimple, instrText, body);
        unknown.setLang(lang);
        return new Element[] {unknown};
        }

    @Override
    public boolean equals(Object obj)
        {
        // Only instrText, isSimple, the field name, lang and the body size are compared. Body
        // contents and superclass state are not.
        if (!(obj instanceof ElementField))
            return false;
        ElementField field = (ElementField)obj;
        if (!field.instrText.equals(instrText))
            return false;
        if (field.isSimple != isSimple)
            return false;
        if (!field.field.equals(this.field))
            return false;
        if ((field.lang == null) != (lang == null))
            return false;
        if (lang != null && !field.lang.equals(lang))
            return false;
        return (field.body.size() == body.size());
        }

    @Override
    public int hashCode()
        {
        return instrText.hashCode() ^ body.size();
        }

    @Override
    public String toString()
        {
        StringBuffer buf = new StringBuffer("command:" + field + " " + instrText + "[");
        for (Element ele : (Iterable<Element>) body)
            {
            buf.append(ele.toString()).append(", ");
            }
        buf.append("]");
        return buf.toString();
        }

    protected void setResultText(String text)
        {
        // The first ElementText in the body takes the text and keeps its own leading and trailing
        // spaces: "  1 " with "12" becomes "  12 ". Later texts are cleared.
        boolean written = false;
        for (Element ele : (Iterable<Element>) body)
            {
            if (ele instanceof ElementText)
                {
                ElementText eleText = (ElementText)ele;
                if (written)
                    {
                    eleText.setText("");
                    continue;
                    }
                StringBuffer sb = new StringBuffer(text);
                String str = eleText.getText();
                // A text made only of spaces is counted by both loops, so "  " becomes "  12  ".
                for (int i = 0; i < str.length(); ++i)
                    {
                    if (str.charAt(i) != ' ')
                        break;
                    sb.insert(0, ' ');
                    }
                for (int i = str.length() - 1; i >= 0; --i)
                    {
                    if (str.charAt(i) != ' ')
                        break;
                    sb.append(' ');
                    }
                eleText.setText(sb.toString());
                written = true;
                }
            }
        }

    /**
     * Parse the string into an array.  Each "word" (series of non-space characters) is a new array element.
     * Any sequential characters in quotes is part of the word.
     *
     * @param str String to parse.
     * @return array of strings
     */
    public static String[] parseOptions(String str)
        {
        // Splits on the space character only, so tabs and other whitespace stay inside a word. An
        // empty or blank string gives an empty array.
        str = str.trim();
        ArrayList<String> list = new ArrayList<String>();
        int idx = 0;
        while (idx < str.length())
            {
            StringBuffer ans = new StringBuffer();
            boolean inQuotes = false;
            // Quotes group text, are dropped, and may start mid-word: PAGEREF "My Mark" \h gives
            // PAGEREF, My Mark and \h, while a"b c"d gives ab cd.
            if (str.charAt(idx) == '"')
                inQuotes = true;
            else
                ans.append(str.charAt(idx));
            ++idx;
            while (idx < str.length() && (inQuotes || str.charAt(idx) != ' '))
                {
                char c = str.charAt(idx++);
                if (c != '"')
                    ans.append(c);
                else if (inQuotes)
                    inQuotes = false;
                else
                    inQuotes = true;
                }
            // an unterminated quote is kept as is
            if (ans.length() == 0 && inQuotes)
                ans.append('"'); // just a quote mark, unpaired - keep it
            list.add(ans.toString());
            while (idx < str.length() && str.charAt(idx) == ' ')
                ++idx;
            }
        String[] array = new String[list.size()];
        for (int i = 0; i < array.length; ++i)
            {
            array[i] = list.get(i);
            }
        return array;
        }

    /**
     * Pack any information about this document and the field that might be helpful in generating results.
     */
    public static class FieldData
        {
        private int instanceCount;
        private int pageRestart;
        private int pageStartNum;
        private boolean withinSection;
        private ElementSection section;
        private int sectionCount;
        private DocHeader header;
        private java.util.Date printDate = new Date();
        private boolean modified;

        /**
         * The header must have a section. Numbering starts at that section's start number with
         * both counts at 1. The print date is fixed here, so every date field using this instance
         * shows the same moment.
         */
        public FieldData(DocHeader header)
            {
            this.instanceCount = 1;
            this.pageStartNum = header.getSection().getPageStartNum().getValue();
            this.pageRestart = pageStartNum;
            this.withinSection = true;
            this.header = header;
            this.section = header.getSection();
            this.sectionCount = 1;
            this.printDate = GregorianCalendar.getInstance().getTime();
            }

        /**
         * Move to the next page (so it is "dirty").
         *
         * @param sectionChange - true if this is a new section (else a new page).
         */
        public void advance(boolean sectionChange)
            {
            ++instanceCount;
            ++pageRestart;
            // withinSection is true only after a section change, or while pageRestart has not
            // passed the start. With start 1, the first advance gives page 2 and false.
            withinSection = (sectionChange || pageRestart <= pageStartNum);
            modified = true;
            }

        /**
         * Move to this new section (so it is "dirty").
         *
         * @param section - the new section.
         * @param page    - the page number in section we are starting on (0=first page, 1=second, etc.)
         */
        public void enterSection(ElementSection section, int page)
            {
            // Numbering is reset only when the section restarts pages; otherwise it continues from
            // the previous section. A start of 5 entered on page 2 gives 7.
            if (section.getPageRestart().getValue())
                {
                pageStartNum = section.getPageStartNum().getValue();
                pageRestart = pageStartNum + page;
                }
            this.section = section;
            // sectionCount grows on every section entered, whether or not numbering restarts.
            ++sectionCount;
            withinSection = true;
            modified = true;
            }

        public int getInstanceCount()
            {
            return instanceCount;
            }

        public int getPageRestart()
            {
            return pageRestart;
            }

        public boolean isWithinSection()
            {
            return withinSection;
            }

        public DocHeader getHeader()
            {
            return header;
            }

        public ElementSection getSection()
            {
            return section;
            }

        public int getSectionCount()
            {
            return sectionCount;
            }

        public java.util.Date getPrintDate()
            {
            return printDate;
            }

        public boolean isModified()
            {
            return modified;
            }

        public void setModified(boolean modified)
            {
            this.modified = modified;
            }
        }
    }
