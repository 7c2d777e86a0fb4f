package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import net.evsavo.document.DocHeader;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.PageLinks;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * Represents one annotated section of text.
 */
public abstract class ElementField extends Element implements ElementContainer, PageLinks {

	protected boolean isSimple;
	private String field;
	protected String instrText;
	protected ElementChar charField;
	protected ElementList body;
	private Element previousPage;
	private Element nextPage;

	/**
	 * Create an ElementField object
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param ec The element character for the start of this field.
	 * @param instrText If present, the instruction line to describe how the field result was created.
	 * @param body If present, body of the field - the field contents.
	 */
	protected ElementField(boolean isSimple, ElementChar ec, String instrText, ElementList body) {
		String []tags = parseOptions(instrText);
		// instrText must hold at least one non-space token. An empty one parses to an empty array,
		// and tags[0] throws.
		field = tags[0];
		this.isSimple = isSimple;
		charField = (ec == null ? null : new ElementChar(ec));
		this.instrText = instrText;
		if (body == null)
			this.body = new ElementList();
		else
			this.body = body;
	}

	/**
	 * Do a deep copy of the given field.
	 * @param src The source field to copy.
	 * @param offsetPos The amount to add to the bookmark start and end postions. Used when copying paragraphs from
	 * one area to another - in other words, from the head to the document, etc.
	 */
	protected ElementField(ElementField src, int offsetPos) {
		super(src);
		isSimple = src.isSimple;
		field = src.field;
		instrText = src.instrText;
		// charField, previousPage and nextPage are shared with src as the same references. Only
		// the body goes through copyBody with offsetPos.
		charField = src.charField;
		previousPage = src.previousPage;
		nextPage = src.nextPage;
		body = copyBody(src.body, offsetPos);
	}

	

	/**
	 * Create the end element for this field.
	 * @return The end element.
	 */
	@Override
	public Element createElementEnd() {
		return new ElementFieldEnd(this);
	}		



	public boolean isWriteToDocx() {
		return true;
	}

	/**
	 * Compares the parsed field type exactly as written, so only the uppercase spellings are
	 * excluded.
	 */
	public boolean isWriteToAllReports() {
		// these field types are not written to all report formats
		if (field.equals("ADVANCE") || field.equals("COMPARE") || field.equals("DOCVARIABLE") || field.equals("EQ")) return false;
		if (field.equals("GOTOBUTTON") || field.equals("IF") || field.equals("LINK")) return false;
		if (field.equals("MACROBUTTON") || field.equals("PRINT") || field.equals("RD")) return false;
		if (field.equals("TA") || field.equals("TC") || field.equals("TOA")) return false;
		return true;
	}

	/**
	 * Return true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @return true if simple.
	 */
	public boolean isSimple() {
		return isSimple;
	}

	/**
	 * Get the field type. This is the first part of the parsed instrText.
	 * @return field the field type.
	 */
	public String getField() {
		return field;
	}

	/**
	 * Get the elementchar data used for this field.
	 * @return The elementchar data used for this field, or null if none.
	 */
	public ElementChar getCharField() {
		return charField;
	}

	/**
	 * Get the field instruction text.
	 * @return instrText the field instruction text.
	 */
	public String getInstrText() {
		return instrText;
	}

	/**
	 * Get the field value (the result).
	 * @return the field value.
	 */
	@Override
	public ElementList getElementBody() {
		return body;
	}

	/**
	 * Set the result for the field. Only certain fields use this.
	 * @param ffData The field data for the document.
	 * @param ec The formatting (uses get font size, font color, etc.).
	 */
	public void setResult(FieldData ffData, ElementChar ec) {}

	/**
	 * is this field dynamic - ie something is passed in that might change.
	 * @return true iff the item is dynamic.
	 */
	public boolean isDynamic() {
		return false;
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public Element getPreviousPage() {
		return previousPage;
	}

	@Override
	public void setPreviousPage(Element previousPage2) {
		this.previousPage = previousPage2;
	}

	@Override
	public Element getNextPage() {
		return nextPage;
	}

	@Override
	public void setNextPage(Element nextPage2) {
		this.nextPage = nextPage2;
	}

	/**
	 * Get the extent of this element as a box in the document, measured from the first text in the body.
	 *
	 * @param line The line that contains this element - used for measuring heights. Null means no line.
	 * @return The extent of this element, or null if the body has no text.
	 */
	public RectangleInt getExtent(ElementLine line) {
		ElementCursor crs = new ElementCursor(body);
		// Only the first ElementText found in the body sets the extent. Other element kinds are
		// passed over.
		while (crs.hasNext()) {
			Element e = crs.next();
			if (e instanceof ElementText) {
				ElementText et = (ElementText)e;
				int yPos;
				int lineHeight;
				if (line != null) {
					// The box starts at the baseline minus the ascent and half the leading. With
					// yPos 1000, ascent 180, descent 60 and leading 40, the top is 800 and the
					// height is 280.
					yPos = et.getYPos() - line.getAscent() - (line.getLeading() / 2);
					lineHeight = line.getAscent() + line.getDescent() + line.getLeading();
				} else if (charField != null) {
					Checks.trap();
					// Without a line, the height is 20 times the region-0 font size, so a size of
					// 24 gives 480. The box then ends at the text's yPos.
					lineHeight = 20 * charField.getFontSizeByRegion(0).getValue();
					yPos = et.getYPos() - lineHeight;
				} else {
					Checks.trap();
					lineHeight = 240;
					yPos = et.getYPos() - lineHeight;
				}
				return new RectangleInt(et.getXPos(), yPos, et.getWidth(), lineHeight);
			}
		}
		return null;
	}

	/**
	 * Create the field. Do a "safer" (less throwable) way to use the below factory - throwing a crude runtime exception
	 * instead of an exception that requires explicit handling.
	 * @param header The document the field is for.
	 * @param ec The document character (element char) for this field. A null here results in the default font, size, normal, etc.
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param instrText The field instruction. See the ECMA 376 standard.
	 * @param child The child text of this field.
	 * @return the element created.
	 */
	public static Element[] safeFactory(DocHeader header, ElementChar ec, boolean isSimple, String instrText, Element child) {
		ElementList body = new ElementList();
		body.addLinked(child);
		return safeFactory(header, ec, isSimple, null, instrText, body);
	}

	/**
	 * Create the field. Do a "safer" (less throwable) way to use the below factory - throwing a crude runtime exception
	 * instead of an exception that requires explicit handling.
	 * @param header The document the field is for.
	 * @param ec The element char for the start of this field.
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param ffData The ffData data if this is a form field; null if not (or the calling method does not have it).
	 * @param instrText The instruction text. See the ECMA 376 standard.
	 * @param body The body of this field.
	 * @return the element created.
	 */
	public static Element[] safeFactory(DocHeader header, ElementChar ec, boolean isSimple, String ffData, String instrText,	ElementList body) {
		try {
			return factory(header, ec, isSimple, ffData, instrText, body);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * Create the field. This may result in multiple elements - the field, the end, and the body. Returned as
	 * a Element array.
	 * @param header The document the field is for.
	 * @param ec The element char for the start of this field.
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param instrText The instruction text. See the ECMA 376 standard.
	 * @param child The child text of this field.
	 * @throws WordMLException
	 * @throws TinyException 
	 * @return the element created.
	 */
	public static Element[] factory(DocHeader header, ElementChar ec, boolean isSimple, String instrText, Element child) throws WordMLException, TinyException {
		ElementList body = new ElementList();
		body.addLinked(child);
		return factory(header, ec, isSimple, null, instrText, body);
	}

	/**
	 * Create the field.
	 * This may result in multiple elements - the field, the end, and the body. Returned as
	 * a Element array.
	 * @param header The document the field is for.
	 * @param ec The element char for the start of this field.
	 * @param isSimple true if this is a simple field (one that is written as tag={docvariable instrText} vs the complex ones which literally
	 * contain the beginning &lt;start&gt;, instruction &lt;instrText&gt;, end &lt;end&gt; tags).
	 * @param ffData The ffData data if this is a form field; null if not (or the calling method does not have it).
	 * @param instrText The instruction text. See the ECMA 376 standard.
	 * @param body The body of this field.
	 * @throws WordMLException
	 * @throws TinyException 
	 * @return the element created.
	 */
	public static Element[] factory(DocHeader header, ElementChar ec, boolean isSimple, String ffData, String instrText, ElementList body) throws WordMLException, TinyException {
		// The whole factory dispatches on the first token of the trimmed instruction. Matching is
		// case-sensitive, so "page" is not PAGE.
		instrText = instrText.trim();
		String []ts = parseOptions(instrText);
		String field = ts[0];
		// a field written as \\page\ is treated as PAGE
		if (field.startsWith("\\\\page\\")) {
			Checks.trap();
			field = "PAGE";
		}

		// setResultText and the date fields' setResult only rewrite ElementText already in the
		// body, so an empty body for these page, section and date fields is seeded with "1" to
		// give the result a text element to replace.
		if (body != null && body.size() == 0 && (field.equals("NUMPAGES") || field.equals("PAGE") || field.equals("PRINTDATE") ||
				field.equals("PAGEREF") || field.equals("SECTION") || field.equals("SECTIONPAGES")))
			body.addLinked(new ElementText("1"));

		if (field.equals("AUTOTEXTLIST")) {
			ElementFieldTag field2  = new ElementFieldTag(isSimple, instrText, body);
			if (field2.getTag() != null)
				return new Element[] {field2};
			Checks.trap();
			return new Element[] {new ElementFieldUnknown(isSimple, instrText, body)};
		}
		if (field.equals("FORMCHECKBOX"))
			return new Element[] {new ElementFieldFormCheckBox(ffData, ec, instrText, body)};
		if (field.equals("FORMDROPDOWN"))
			return new Element[] {new ElementFieldFormDropDown(ffData, ec, instrText, body)};
		if (field.equals("FORMTEXT"))
			return new Element[] {new ElementFieldFormText(ffData, ec, instrText, body)};
		if (field.equals("INDEX"))
			return new Element[] {new ElementFieldIndex(isSimple, instrText, body)};
		// KEYWORDS, SUBJECT and TITLE only get their own type when the header holds a non-empty
		// value. Otherwise they fall through to ElementFieldUnknown.
		if (field.equals("KEYWORDS") && header.getKeywords() != null && header.getKeywords().length() > 0)
			return new Element[] {new ElementFieldKeywords(isSimple, ec, instrText, body, header.getKeywords())};
		if (field.equals("NUMPAGES"))
			return new Element[] {new ElementFieldNumPages(isSimple, instrText, body)};
		if (field.equals("PAGE"))
			return new Element[] {new ElementFieldPage(isSimple, instrText, body)};
		if (field.equals("PAGEREF"))
			return new Element[] {new ElementFieldPageRef(isSimple, instrText, body)};
		if (field.equals("PRINTDATE"))
			return new Element[] {new ElementFieldPrintDate(isSimple, instrText, body)};
		if (field.equals("SECTION"))
			return new Element[] {new ElementFieldSectionNum(isSimple, instrText, body)};
		if (field.equals("SECTIONPAGES"))
			return new Element[] {new ElementFieldSectionNumPages(isSimple, instrText, body)};
		if (field.equals("SUBJECT") && header.getSubject() != null && header.getSubject().length() > 0)
			return new Element[] {new ElementFieldSubject(isSimple, ec, instrText, body, header.getSubject())};
		if (field.equals("TITLE") && header.getTitle() != null && header.getTitle().length() > 0)
			return new Element[] {new ElementFieldTitle(isSimple, ec, instrText, body, header.getTitle())};
		if (field.equals("TOC"))
			return new Element[] {new ElementFieldTOC(isSimple, instrText, body)};
		if (field.equals("XE"))
			return new Element[] {new ElementFieldIndexEntry(isSimple, instrText, body)};

		// REF and HYPERLINK produce no field element: the result is a link start, the body
		// elements in order, then a link end. A three-element body gives an array of five, and an
		// empty body gives just the start and end.
		if (field.equals("REF") || field.equals("HYPERLINK")) {
			// link start, the body elements, link end
			Element[] elements = new Element[body.size() + 2];
			elements[0] = ElementLink.factory(instrText);
			for (int c = 0; c < body.size(); c++)
				elements[c + 1] = (Element)body.get(c);
			elements[elements.length - 1] = new ElementLinkEnd();
			return elements;
		}

		if (field.equals("SYMBOL")) {
			ElementChar ecFont = null;
			// ts[1] is parsed as a decimal number, and the cast keeps its low 16 bits as the
			// character. A missing or non-numeric argument throws, and factory passes the
			// exception on.
			char ch = (char)Integer.parseInt(ts[1]);
			for (int c = 2; c < ts.length; c++) {
				// Each switch consumes the following token as its value, so a switch given as the
				// last token throws instead of being ignored.
				if (ts[c].equals("\\f")) {
					FontAttributes font = header.getFont(ts[c + 1]);
					if (font != null) {
						if (ecFont == null)
							ecFont = new ElementChar(ec);
						ecFont.getFont().getAscii().setValue(font.getName());
					}
					c++;
				} else if (ts[c].equals("\\s")) {
					// The switch value is doubled and rounded, so 10.5 gives 21 (21.49) and 10.25
					// gives 20 (20.99). ec must be non-null whenever an \s switch is present.
					int size = (int)(Float.parseFloat(ts[c + 1]) * 2 + .49);	// allow for round off
					if (size != ec.getFontSizeByRegion(0).getValue()) {
						if (ecFont == null)
							ecFont = new ElementChar(ec);
						ecFont.getFontSizeByRegion(0).setValue(size);
					}
					c++;
				}
			}
			// The adjusted ElementChar is placed ahead of the symbol text. When no switch changed
			// the font or size, the text is returned alone.
			if (ecFont != null)
				return new Element[] {ecFont, new ElementText(new String(new char[] {ch}))};
			return new Element[] {new ElementText(new String(new char[] {ch}))};
		}

		return new Element[] {new ElementFieldUnknown(isSimple, instrText, body)};
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementField))
			return false;
		ElementField fld = (ElementField)obj;

		// Bodies are compared only by size, not content, so two fields with the same instruction
		// and equal-length bodies are equal.
		if (!fld.instrText.equals(instrText))
			return false;
		if (fld.isSimple != isSimple)
			return false;
		if (!fld.field.equals(field))
			return false;
		return (fld.body.size() == body.size());
	}

	@Override
	public int hashCode() {
		return instrText.hashCode() ^ body.size();
	}

	@Override
	public String toString() {
		StringBuffer str = new StringBuffer("command:" + field + " " + instrText + "[");
		for(Element e : (Iterable<Element>)body) {
			str.append(e.toString() + ", ");
		}
		return str.toString() + "]";
	}

	/**
	 * Replace the result text with this. Helper method for setResult calls.
	 * @param newText The new text to lay in place of the existing text. Any leading or trailing space is kept.
	 */
	protected void setResultText(String newText) {
		// The first ElementText in the body receives newText, keeping its own leading and trailing
		// spaces; later ones are cleared. "  12 " becomes "  7 " for "7". An all-space text of two
		// spaces becomes "  7  ".
		boolean written = false;
		for(Element e : (Iterable<Element>)body) {
			if (e instanceof ElementText) {
				ElementText et = (ElementText)e;
				if (written) {
					et.setText("");
					continue;
				}
				StringBuffer str = new StringBuffer(newText);
				String s1 = et.getText();
				for(int p = 0; p < s1.length(); p++) {
					if (s1.charAt(p) != ' ')
						break;
					str.insert(0, ' ');
				}
				for(int p = s1.length() - 1; p >= 0; p--) {
					if (s1.charAt(p) != ' ')
						break;
					str.append(' ');
				}
				et.setText(str.toString());
				written = true;
			}
		}
	}

	/**
	 * Split a set of options into its parts - taking quotes and spaces into consideration. This splits
	 * the options into each string, putting the field type at index 0.
	 * @param options
	 * @return array of the options.
	 */
	public static String []parseOptions(String options) {
		options = options.trim();
		ArrayList list = new ArrayList();
		// Tokens are split on spaces only. A double quote toggles quoting anywhere in a token, and
		// the quote marks are dropped. For example, DATE \@ "MMMM d, yyyy" gives ["DATE", "\@",
		// "MMMM d, yyyy"]. Empty or all-space input gives an empty array.
		for (int c = 0; c < options.length();) {
			StringBuffer b = new StringBuffer();
			boolean quote = false;
			if (options.charAt(c) == '\"')
				quote = true;
			else
				b.append(options.charAt(c));
			for(c++; c < options.length() && (quote || options.charAt(c) != ' '); c++) {
				char ch = options.charAt(c);
				if (ch != '\"')
					b.append(ch);
				else
					quote = !quote;
			}
			// A lone quote would otherwise yield an empty token, so the quote itself is kept as
			// the token.
			if (b.length() == 0 && quote) {
				// empty string with an unmatched quote - just add it.
				b.append('\"');
			}
			list.add(b.toString());
			// Runs of spaces between tokens are skipped, so no empty tokens arise from repeated
			// spaces.
			for(; c < options.length() && options.charAt(c) == ' '; c++)
				;
		}
		String []s = new String[list.size()];
		for (int c = 0; c < s.length; c++) {
			s[c] = (String)list.get(c);
		}
		return s;
	}

	/** Contains the various data required by the ElementField objects when they need access to the document
	 * (page number, section, etc.) data.
	 *
	 */
	public static class FieldData {
		private int instance;		// sequential - never reset.
		private int pageRestart;	// resets at each section restart (restart page numbering)
		private int pageStartNum;	// current section start page number
		private boolean section;	// true if this is the first page of a section
		private DocHeader header;
		private ElementSection currentSection;
		private int sectionCount;
		/** The current date to use for anything date related. */
		private Date date = new Date();
		
		/**
		 * Create a FieldData object.
		 * @param header The document to be prepared.
		 */
		public FieldData(DocHeader header) {
			instance = 1;
			pageStartNum = header.getSection().getPageStartNum().getValue();
			pageRestart = pageStartNum;
			section = true;
			this.header = header;
			currentSection = header.getSection();
			sectionCount = 1;
			date = GregorianCalendar.getInstance().getTime();
		}

		/**
		 * Advance one page (or one section).
		 * @param newSection true if this is a new section AND restart on section - else false.
		 */
		public void advance(boolean newSection) {
			instance++;
			pageRestart++;
			// The section flag stays true while the page number has not passed the section's start
			// number. With pageStartNum 1, the first advance gives 2 and clears the flag unless
			// newSection is set.
			section = (newSection || pageRestart <= pageStartNum);
		}

		/**
		 * The document has moved to this new section. The settings are altered for this new section.
		 * @param section The new section now in force.
		 * @param currentPage The current page offset added to the section's start page when page numbering restarts.
		 */
		public void enterSection(ElementSection section, int currentPage) {
			// Only a section that restarts numbering resets the page count. With a start of 5 and
			// currentPage 1, pageRestart becomes 6. sectionCount and the first-page flag change
			// for every section.
			if (section.getPageRestart().getValue()) {
				pageStartNum = section.getPageStartNum().getValue();
				pageRestart = pageStartNum + currentPage;
			}
				
			this.currentSection = section;
			sectionCount++;
			this.section = true;
		}
		
		/** Get the instance count. This increments on each advance and never resets. */
		public int getInstance() {
			return instance;
		}

		/** Get the page number - resets on a section change if that section restarts page numbering. */
		public int getPageRestart() {
			return pageRestart;
		}

		/** True if this is the first page of a section. */
		public boolean getSection() {
			return section;
		}

		/** Get the DocHeader */
		public DocHeader getHeader() {
			return header;
		}

		/** Get the current section. */
		public ElementSection getCurrentSection() {
			return currentSection;
		}

		/** Get the current section count. One is the first section - counter increases when a new section is entered using this object. */
		public int getSectionCount() {
			return sectionCount;
		}

		/**
		 * Get the current date. This is set when this object is created.
		 * @return The current date.
		 */
		public Date getDate() {
			return date;
		}
	}

}
