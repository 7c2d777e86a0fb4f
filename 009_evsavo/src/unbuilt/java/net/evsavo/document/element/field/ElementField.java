package net.evsavo.document.element.field;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListBody;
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
import net.evsavo.document.element.IElementPageBreak;
import net.evsavo.document.model.TextPropsBase;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AttributeIterator;

/**
 * Base class for all the Word-style fields. The body holds the elements that appear between the instructions and the
 * end of the field.
 */
public abstract class ElementField extends Element implements IElementBody, IElementPageBreak {
	/** True if the field is nested. */
	protected boolean nested;
	/** the word field command (the first word of the instruction). */
	private String command;
	/** The text full unparsed field instruction. */
	protected String instruction;
	/** The character properties prior to the body of the field. */
	protected ElementChar charProps;
	/** The body of the field - the elements that appear between the instructions and the end of the field. */
	protected ListBody body;
	/** The language for the field content. */
	private LangProperty language;
	/** The element before this one that is a page break, or null if this is the first page break. */
	private Element prevElement;
	/** The element after this one that is a page break, or null if this is the last page break. */
	private Element nextElement;
	
	/**
	 * Builds a field around the given body. The command is the first argument of instruction, and
	 * the body is taken over, not copied.
	 */
	protected ElementField(boolean nested, ElementChar ec, String instruction, ListBody body) {
		// The instruction must hold at least one non-blank character: a blank one splits to an
		// empty array and indexing [0] throws ArrayIndexOutOfBoundsException.
		command = splitArguments(instruction)[0];
		this.nested = nested;
		// The field keeps its own copy of the character properties, so later edits to ec do not
		// reach it.
		charProps = (ec == null) ? null : new ElementChar(ec);
		this.instruction = instruction;
		// A supplied body is re-parented to this field. A missing one is replaced by an empty body
		// owned by this field.
		if (body == null) {
			this.body = new ListBody(this);
		} else {
			this.body = body;
			this.body.setParent(this);
		}
	}
	
	/**
	 * copy constructor.
	 *
	 * @param field element to make a copy of.
	 */
	protected ElementField(ElementField field, int offset) {
		super(field);
		
		nested = field.nested;
		command = field.command;
		instruction = field.instruction;
		// Unlike the main constructor, the copy shares the same ElementChar with the source field.
		// The page-break neighbours also point at the same elements.
		charProps = field.charProps;
		language = field.language;
		prevElement = field.prevElement;
		nextElement = field.nextElement;
		this.body = copyBody(this, field.body, offset);
	}
	
	@Override
	public Element getElement() {
		// Each call creates a new end element, and that end's getElement returns this field.
		return new ElementFieldEnd(this);
	}
	
	public boolean isRendered() {
		return true;
	}
	
	public boolean isUnknown() {
		// Exact, case-sensitive match on the first word of the instruction. Any command outside
		// this list counts as unknown.
		return !(command.equals("ADVANCE") || command.equals("COMPARE") ||
				command.equals("DOCVARIABLE") ||
				command.equals("EQ") || command.equals("GOTOBUTTON") ||
				command.equals("IF") ||
				command.equals("LINK") ||
				command.equals("MACROBUTTON") ||
				command.equals("PRINT") ||
				command.equals("RD") ||
				command.equals("TA") || command.equals("TC") || command.equals("TOA"));
	}
	
	public boolean isNested() {
		return nested;
	}
	
	public String getCommand() {
		return command;
	}
	
	public ElementChar getCharProps() {
		return charProps;
	}
	
	public String getInstruction() {
		return instruction;
	}
	
	@Override
	public ListBody getListBody() {
		return body;
	}
	
	/**
	 * get the bounds of everything inside in body.
	 *
	 * @param paraLine the line within the paragraph we are setting the bounds for.
	 * @return the bounds of everything in the body.
	 */
	public RectangleInt getBodyRectangle(ElementLine paraLine) {
		return body.computeBounds(paraLine, 0, false);
	}
	
	public LangProperty getLanguage() {
		return language;
	}
	
	public void setLanguage(LangProperty language) {
		this.language = language;
	}
	
	/**
	 * Does nothing by default. Subclasses rewrite their body from the current field data.
	 */
	public void update(ElementField.FieldData data, ElementChar ec) {
	}
	
	@Override
	public boolean hasContent() {
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getType() {
		return 5;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element getPreviousPageBreak() {
		return prevElement;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPreviousPageBreak(Element prevElement) {
		this.prevElement = prevElement;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Element getNextPageBreak() {
		return nextElement;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setNextPageBreak(Element nextElement) {
		this.nextElement = nextElement;
	}
	
	/**
	 * Only the first ElementText in the body is measured. Returns null when the body has no text.
	 */
	public RectangleInt getBounds(ElementLine paraLine) {
		DocIterator ti = new DocIterator(body);
		while (ti.hasNext()) {
			Element txt = ti.nextElement();
			if (txt instanceof ElementText) {
				int y = ((ElementText) txt).getY(), height;
				if (paraLine != null) {
					// Moves y from the baseline to the top of the line. Example: ascent 200 and
					// leading 40 move y up by 220, and the height is 200 + descent + 40.
					y -= paraLine.getMaxAscent() + paraLine.getLeading() / 2;
					height = paraLine.getMaxAscent() + paraLine.getDescent() + paraLine.getLeading();
				} else if (charProps != null) {
					Diagnostics.trap();
					// Without a line, the height falls back to the font size times 20, or to 240
					// when there are no character properties.
					height = charProps.getFontSize() * 20;
					y -= height;
				} else {
					Diagnostics.trap();
					height = 240;
					y -= height;
				}
				return new RectangleInt(((ElementText) txt).getX(), y, ((ElementText) txt).getWidth(), height);
			}
		}
		return null;
	}
	
	/**
	 * get the full text for this field: the contents of the ElementText and all BaseTag elements.
	 *
	 * @return the full text for this field.
	 */
	@SuppressWarnings({"WeakerAccess"})
	public String getText() {
		// Tag text is escaped before it is appended. Element kinds other than text and tags add
		// nothing.
		StringBuilder text = new StringBuilder();
		DocIterator ti = new DocIterator(body);
		while (ti.hasNext()) {
			Element txt = ti.nextElement();
			if (txt instanceof ElementText)
				text.append(((ElementText) txt).getText());
			else if (txt instanceof BaseTag)
				text.append(AttributeIterator.escape(((BaseTag) txt).safeToText(), true));
		}
		return text.toString();
	}
	
	/**
	 * create one of the known field types, or otherwise, an instance of ElementFieldUnknown or ElementFieldTag.
	 *
	 * @param ec          The ElementChar properties in effect at the beginning of the field.
	 * @param instruction the raw instruction text for this field.
	 * @param element     the single element that is the body of this field
	 * @return the elements created for the field.
	 */
	public static Element[] fromElement(DocHeader header, ElementChar ec, boolean nested, String instruction,
	                                    Element element) {
		// The instruction text is passed in the command position, so it decides the field type.
		// The instruction argument stays null.
		ListBody body = new ListBody();
		body.addLinked(element);
		return (createField(header, ec, nested, null, instruction, body));
	}
	
	/**
	 * parse a field command, wrapping any exception in a RuntimeException.
	 */
	public static Element[] createField(DocHeader header, ElementChar ec, boolean nested, String instruction,
	                                    String command, ListBody body) {
		// Checked exceptions are wrapped, and so are runtime ones such as NumberFormatException
		// from SYMBOL, keeping the original message.
		try {
			return parseField(header, ec, null, nested, instruction, command, body);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public static Element[] fromElementChecked(DocHeader header,
	                                           ElementChar ec, boolean nested, String instruction, Element element)
			throws WordMLException, TinyException {
		ListBody body = new ListBody();
		body.addLinked(element);
		// Same as fromElement, but the parse exceptions reach the caller unwrapped.
		return (parseField(header, ec, null, nested, null, instruction, body));
	}
	
	/**
	 * parse a field command.
	 */
	public static Element[] parseField(DocHeader header, ElementChar ec,
	                                   LangProperty langProp, boolean nested, String instruction, String command, ListBody body)
			throws WordMLException, TinyException {
		// command must be non-null. body must be non-null for AUTOTEXTLIST and REF/HYPERLINK,
		// which iterate over it.
		command = command.trim();
		String[] args = splitArguments(command);
		String fname = args[0];
		// An instruction starting with this escaped page form is handled as PAGE.
		if (fname.startsWith("\\\\page\\")) {
			Diagnostics.trap();
			fname = "PAGE";
		}
		
		// if the field body is empty, add a placeholder "1"
		if (body != null && body.size() == 0
				&& (fname.equals("NUMPAGES") || fname.equals("PAGE") ||
				fname.equals("PRINTDATE") || fname.equals("PAGEREF") ||
				fname.equals("SECTION") || fname.equals("SECTIONPAGES")))
			body.addLinked(new ElementText("1"));
		
		// Example: body [mark, text, markEnd] gives prefix [mark] and postfix [markEnd]. A forEach
		// tag returns [tag, mark, markEnd], and a closing tag returns [mark, markEnd, tag].
		if (fname.equals("AUTOTEXTLIST")) {
			boolean hadMark = false;
			for (Element e : body) {
				if (e instanceof ElementMark || e instanceof ElementMarkEnd) {
					hadMark = true;
					break;
				}
			}
			ArrayList<Element> prefix = null;
			ArrayList<Element> postfix = null;
			if (hadMark) {
				// extracts the marks from inside the tag into prefix and postfix.
				prefix = new ArrayList<Element>();
				postfix = new ArrayList<Element>();
				boolean remaining = true;
				// Marks before the first non-mark element go to prefix and all later marks go to
				// postfix. Every mark is removed from the body.
				for (Iterator<Element> it = body.iterator(); it.hasNext(); ) {
					Element e = it.next();
					if (!(e instanceof ElementMark || e instanceof ElementMarkEnd)) {
						remaining = false;
						continue;
					}
					if (remaining)
						prefix.add(e);
					else
						postfix.add(e);
					it.remove();
				}
			}
			// The tag is built after the marks are removed, so its text comes only from the
			// remaining elements.
			ElementFieldTag tag = new ElementFieldTag(nested, command, body);
			if (tag.getTagText() == null) {
				Diagnostics.trap();
				return (new Element[]{new ElementFieldUnknown(nested, command, body)});
			}

			if (!hadMark)
				return (new Element[]{tag});

			// Marks move after an opening tag and before a closing tag, so they stay outside the
			// tag pair. Any other tag keeps them split around it.
			if (tag.getTagText().startsWith("<wr:forEach") || tag.getTagText().startsWith("<wr:if") || tag.getTagText().startsWith("<wr:case")) {
				postfix.addAll(0, prefix);
				prefix.clear();
			} else if (tag.getTagText().startsWith("</wr:")) {
				prefix.addAll(postfix);
				postfix.clear();
			}
			ArrayList<Element> fix = new ArrayList<Element>();
			fix.addAll(prefix);
			fix.add(tag);
			fix.addAll(postfix);
			return (fix.toArray(new Element[fix.size()]));
		} else if (fname.equals("FORMCHECKBOX"))
			return (new Element[]{new ElementFieldFormCheckBox(instruction, ec, command, body)});
		else if (fname.equals("FORMDROPDOWN"))
			return (new Element[]{new ElementFieldFormDropDown(instruction, ec, command, body)});
		else if (fname.equals("FORMTEXT"))
			return (new Element[]{new ElementFieldFormText(instruction, ec, command, body)});
		else if (fname.equals("INDEX"))
			return (new Element[]{new ElementFieldIndex(nested, command, body)});
		else if (fname.equals("KEYWORDS") && header.getKeywords() != null
				&& header.getKeywords().length() > 0)
			return (new Element[]{new ElementFieldKeywords(nested, ec, command, body, header.getKeywords())});
		else if (fname.equals("NUMPAGES"))
			return (new Element[]{new ElementFieldNumPages(nested, command, body)});
		else if (fname.equals("PAGE"))
			return (new Element[]{new ElementFieldPage(nested, command, body)});
		else if (fname.equals("PAGEREF"))
			return (new Element[]{new ElementFieldPageRef(nested, command, body)});
		else if (fname.equals("PRINTDATE")) {
			// Only PRINTDATE and unknown fields receive the language.
			ElementFieldPrintDate field = new ElementFieldPrintDate(nested, command, body);
			field.setLanguage(langProp);
			return (new Element[]{field});
		} else if (fname.equals("SECTION"))
			return (new Element[]{new ElementFieldSectionNum(nested, command, body)});
		else if (fname.equals("SECTIONPAGES"))
			return (new Element[]{new ElementFieldSectionNumPages(nested, command, body)});
		else if (fname.equals("SUBJECT") && header.getSubject() != null
				&& header.getSubject().length() > 0)
			return (new Element[]{new ElementFieldSubject(nested, ec, command, body, header.getSubject())});
		else if (fname.equals("TITLE") && header.getTitle() != null
				&& header.getTitle().length() > 0)
			return (new Element[]{new ElementFieldTitle(nested, ec, command, body, header.getTitle())});
		else if (fname.equals("TOC"))
			return (new Element[]{new ElementFieldTOC(nested, command, body)});
		else if (fname.equals("XE"))
			return (new Element[]{new ElementFieldIndexEntry(nested, command, body)});
		else if (fname.equals("REF") || fname.equals("HYPERLINK")) {
			// When the link cannot be parsed, the field is dropped and only its body elements are
			// returned.
			ElementLink field = ElementLink.parse(command);
			if (field == null) {
				Element[] ret = new Element[body.size()];
				for (int i = 0; i < body.size(); i++)
					ret[i] = body.get(i);
				return (ret);
			}
			// Example: a 3-element body gives [link, e0, e1, e2, linkEnd].
			Element[] ret = new Element[body.size() + 2];
			ret[0] = field;
			for (int i = 0; i < body.size(); i++)
				ret[i + 1] = body.get(i);
			ret[ret.length - 1] = new ElementLinkEnd();
			return (ret);
		} else if (fname.equals("SYMBOL")) {
			ElementChar ec2 = null;
			// args[1] is a decimal character code. A missing or non-numeric value throws.
			char ch = (char) Integer.parseInt(args[1]);
			for (int i = 2; i < args.length; i++) {
				if (args[i].equals("\\f")) {
					// Each switch reads the following argument, so a trailing \f or \s throws
					// ArrayIndexOutOfBoundsException. An unknown font name is ignored.
					FontAttributes font = header.findFontByName(args[i + 1]);
					if (font != null) {
						if (ec2 == null)
							ec2 = new ElementChar(ec);
						ec2.setFonts(font.getName(), null, null, null, null, null, null, null, null);
					}
					i++;
				} else if (args[i].equals("\\s")) {
					// Example: 12 gives 24 and 10.75 gives 21, because adding .49 makes exact
					// halves round down. ec must be non-null here.
					int size = (int) (Float.parseFloat(args[i + 1]) * 2 + .49);
					if (size != ec.getFontSize()) {
						if (ec2 == null)
							ec2 = new ElementChar(ec);
						ec2.setFontSize(size);
					}
					i++;
				}
			}
			// ec is only copied when something changes, so the caller's ElementChar is never
			// altered. The copy comes first so it applies to the symbol.
			if (ec2 != null)
				return (new Element[]{ec2, new ElementText(new String(new char[]{ch}))});
			return (new Element[]{new ElementText(new String(new char[]{ch}))});
		} else {
			// Also reached by KEYWORDS, SUBJECT and TITLE when the header value each one reads is
			// null or empty.
			ElementFieldUnknown field = new ElementFieldUnknown(nested, command, body);
			field.setLanguage(langProp);
			return (new Element[]{field});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		// Bodies are compared by size only. Character properties and page-break links are not
		// compared.
		if (!(o instanceof ElementField))
			return (false);
		ElementField f = (ElementField) o;
		if (!f.instruction.equals(instruction))
			return (false);
		if (f.nested != nested)
			return (false);
		if (!f.command.equals(command))
			return (false);
		if ((f.language == null) != (language == null))
			return (false);
		if (language != null && !f.language.equals(language))
			return (false);
		if (f.body.size() != body.size())
			return (false);
		return (true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return (instruction.hashCode() ^ body.size());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer("command:" + command + ' ' + instruction + '[');
		for (Element e : body)
			s.append(e.toString()).append(", ");
		return (s.toString() + ']');
	}
	
	/**
	 * break up an instruction by spaces that are not contained within a set of quotes, dropping off the quotes. Any
	 * parsing of switches is left to the code specific to that field.
	 *
	 * @param text the full instruction text.
	 * @return the instruction split into text elements.
	 */
	public static String[] splitArguments(String text) {
		// Example: PAGEREF "my mark" \h splits to [PAGEREF, my mark, \h]. A blank text gives an
		// empty array.
		text = text.trim();
		ArrayList<String> parts = new ArrayList<String>();
		int pos = 0;
		while (pos < text.length()) {
			StringBuffer val = new StringBuffer();
			boolean quoted = false;
			char ch = text.charAt(pos);
			if (ch == '"')
				quoted = true;
			else
				val.append(text.charAt(pos));
			pos++;
			while (pos < text.length() && (quoted || text.charAt(pos) != ' ')) {
				ch = text.charAt(pos);
				pos++;
				if (ch == '"')
					quoted = !quoted;
				else
					val.append(ch);
			}
			// An unclosed quote with nothing after it yields a single quote character. A closed
			// empty pair "" yields an empty string.
			if (val.length() == 0 && quoted)
				val.append('"');
			parts.add(val.toString());
			while (pos < text.length() && text.charAt(pos) == ' ')
				pos++;
		}
		String[] parts2 = new String[parts.size()];
		for (int i = 0; i < parts2.length; i++)
			parts2[i] = parts.get(i);
		return (parts2);
	}
	
	/**
	 * set the text of the first ElementText in the body to the given string, widening it if the text got longer.
	 *
	 * @param text the replacement text.
	 */
	protected void setText(String text) {
		// Only the first ElementText is changed. Without one, the call does nothing.
		ElementText txt = null;
		DocIterator ti = new DocIterator(body);
		while (ti.hasNext()) {
			Element e = ti.nextElement();
			if (e instanceof ElementText) {
				txt = (ElementText) e;
				break;
			}
		}
		if (txt == null)
			return;
		if (text.equals(txt.getText()))
			return;

		// The width only ever grows, in proportion to the length. Example: "9" at width 100
		// becomes "10" at width 200, while shorter text keeps its width.
		float wid = ((float) text.length()) / ((float) txt.getText().length());
		txt.setText(text);
		if (wid > 1)
			txt.setWidth((int) (txt.getWidth() * wid));
	}
	
	@Override
	public String queryableName() {
		return ("fields");
	}
	
	/**
	 * constructs the field from its stored properties.
	 *
	 * @param props the properties for this class.
	 */
	public ElementField(TextPropsBase props) {
		// Each stored property overwrites its field only when it is non-null. The body always
		// starts empty.
		super(props);
		
		if (props.bold != null)
			nested = props.bold;
		if (props.text != null)
			command = props.text;
		if (props.fontName != null)
			instruction = props.fontName;
		if (props.language != null)
			language = props.language;
		if (props.element != null)
			prevElement = props.element;
		if (props.nextElement2 != null)
			nextElement = props.nextElement2;
		
		if (props.charValue != null)
			this.charProps = props.charValue;
		
		body = new ListBody(this);
	}
	
	/**
	 * class to hold all the data being tracked while processing fields.
	 */
	public static class FieldData {
		private int fieldCount; // page count, starting at 1
		private int currentValue; // current page number
		private int startValue; // starting page number of the current section
		private boolean visible;
		private DocHeader header; // the document header
		private ElementSection section;
		private int sectionIndex;
		private Date timestamp = new Date();
		
		/**
		 * constructor, called from the beginning of the document.
		 *
		 * @param header the document header.
		 */
		public FieldData(DocHeader header) {
			// Counts start at 1 for both pages and sections. Numbering starts from the main
			// section's gutter position value.
			fieldCount = 1;
			startValue = header.getMainSection().getGutterPos().getValue();
			currentValue = startValue;
			visible = true;
			this.header = header;
			section = header.getMainSection();
			sectionIndex = 1;
			// Replaces the construction-time date, so fields show the document creation date until
			// setTimestamp is called.
			timestamp = header.getCreationDate();
		}
		
		/**
		 * Start a new page: increments the page count.
		 *
		 * @param openSection true if a new section is starting on this page.
		 */
		public void advance(boolean openSection) {
			fieldCount++;
			currentValue++;
			// Example: with startValue 1, the next page gets value 2 and is visible only if a
			// section opens on it.
			visible = openSection || currentValue <= startValue;
		}
		
		/**
		 * Enter a new section.
		 *
		 * @param section        the section that is opening.
		 * @param advanceCounter added to the section's starting page number when it restarts the numbering.
		 */
		public void enterSection(ElementSection section, int advanceCounter) {
			// Numbering restarts only when getGutterAtTop is true. The section index and
			// visibility change for every section.
			if (section.getGutterAtTop().getValue()) {
				startValue = section.getGutterPos().getValue();
				currentValue = startValue + advanceCounter;
			}
			this.section = section;
			sectionIndex++;
			visible = true;
		}
		
		/**
		 * Get the page count, starting at 1 with the first page and incremented by 1 for each page.
		 *
		 * @return the page count.
		 */
		public int getFieldCount() {
			return (fieldCount);
		}
		
		/**
		 * Get the current page number value.
		 *
		 * @return the current page number value.
		 */
		public int getCurrentValue() {
			return (currentValue);
		}
		
		public boolean isVisible() {
			return (visible);
		}
		
		public DocHeader getHeader() {
			return (header);
		}
		
		/**
		 * get the section we are currently in.
		 *
		 * @return the section we are currently in.
		 */
		public ElementSection getSection() {
			return (section);
		}
		
		public int getSectionIndex() {
			return (sectionIndex);
		}
		
		public Date getTimestamp() {
			return (timestamp);
		}
		
		public void setTimestamp(Date timestamp) {
			this.timestamp = timestamp;
		}
		
		public void decrementValue() {
			currentValue--;
		}
	}
}
