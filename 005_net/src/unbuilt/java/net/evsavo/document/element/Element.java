package net.evsavo.document.element;

import java.io.IOException;
import java.io.Serializable;

import net.evsavo.document.ElementContainer;
import net.evsavo.document.ElementCursor;
import net.evsavo.document.ElementList;

/**
 * Element represents an element of a document. This is the base class for all element objects.
 * All elements can be added to an {@link net.evsavo.document.ElementList}.
 * <p/>
 * The following general rules apply to an element (unless otherwise noted):
 * <ul>
 * <li>An element may not be reused within a document. Every element has a unique location within a 
 * document and  should never be in more than one list. Otherwise bad things will happen (though 
 * we have tried to avoid infinite loops).</li>
 * <li>An element is generally immutable. That is to say that <code>elementBlock.setWidth(w)</code> will cause the 
 * block's width to be the specified value, but will not re-flow the document (ie. anything inside the block). The
 * {@link #duplicate} call always creates a new object, never changing the current one. The one
 * way to (imperfectly) get around this is to remove and then re-add the element at the new location after
 * changing the fields.</li>
 * <li>Elements may be enclosed in other elements. For example, an {@link net.evsavo.document.element.ElementBlock} can contain any
 * elements. Sometimes, for convenience sake, the method to add or insert the element is in the containing
 * element, other times the referenced element.</li>
 * <li>Every element has a type that is accessed via {@link #getType()} (eg. {@link #TYPE_TEXT}. It is 
 * more efficient to switch on this than to use <code>instanceof</code> to identify a type.</li>
 * </ul>
 * </p>
 *
 */
public abstract class Element implements Serializable {
	// Normal constants.

	/**
	 * Element value for {@link ElementContainer} that defines a complete document. This is normally
	 * the root node that contains the rest of the document. This includes all headers/footers, multiple
	 * sections, etc.
	 *
	 * @see ElementDocument
	 */
	public final static int TYPE_DOCUMENT = 0;                                    // ElementDocument

	/**
	 * Element value for {@link ElementText} that represents a page break. It is normally displayed
	 * as its own line a dashed lines.
	 *
	 * @see ElementBreak
	 */
	public final static int TYPE_BREAK = 1;                                    // ElementBreak

	/**
	 * Element value for {@link ElementContainer} that represents a particular table cell. It can contain
	 * row elements. {@link ElementCell}s are always inside a
	 * {@link net.evsavo.document.element.table.ElementTable}.
	 *
	 * @see ElementCell
	 */
	public final static int TYPE_CELL = 2;                                    // ElementCell

	/**
	 * Represents a single displayable character (eg. letter) in a paragraph.
	 *
	 * @see ElementChar
	 */
	public final static int TYPE_CHAR = 3;                                    // ElementChar

	/**
	 * Element value for {@link ElementText} that represents a new line/new paragraph character.
	 *
	 * @see ElementEoln
	 */
	public final static int TYPE_EOLN = 4;                                    // ElementEoln

	/**
	 * Element value used for {@link ElementFormField}. It represents a spot in the document for a
	 * form entry field.
	 *
	 * @see net.evsavo.document.element.ElementFormField
	 */
	public final static int TYPE_FIELD = 5;                                    // ElementFormField

	/**
	 * Element value for {@link ElementContainer} that represents a paragraph within a document.
	 * It always contains one or more {@link net.evsavo.document.element.ElementChar} or {@link net.evsavo.document.element.ElementEoln}s.
	 *
	 * @see ElementPara
	 */
	public final static int TYPE_PARA = 6;                                    // ElementPara

	/**
	 * Used to define a picture or drawing within the document.
	 *
	 * @see ElementPict
	 */
	public final static int TYPE_PICT = 7;                                    // ElementPict

	/**
	 * Represent a tab character.
	 *
	 * @see ElementTab
	 */
	public final static int TYPE_TAB = 8;                                    // ElementTab

	/**
	 * Represent the data contained in an unformatted string of one or more characters.  eg. "Jane Doe".
	 *
	 * @see ElementText
	 */
	public final static int TYPE_TEXT = 9;                                    // ElementText

	/**
	 * Represents an error state.
	 *
	 * @see ElementUnknown
	 */
	public final static int TYPE_UNKNOWN = 10;                                    // ElementUnknown

	/**
	 * An extension element.
	 */
	public final static int TYPE_EXT = 11;

	/**
	 * Start of a link.
	 */
	public final static int TYPE_LINK = 12;

	/**
	 * End of a link.
	 */
	public final static int TYPE_LINK_END = 13;

	/**
	 * An escape element.
	 */
	public final static int TYPE_ESCAPE = 14;

	/**
	 * Start of a table.
	 */
	public final static int TYPE_TABLE = 15;

	/**
	 * Start of a table row.
	 */
	public final static int TYPE_ROW = 16;

	/**
	 * End of a table.
	 */
	public final static int TYPE_TABLE_END = 17;

	/**
	 * End of a table row.
	 */
	public final static int TYPE_ROW_END = 18;

	/**
	 * End of a table cell.
	 */
	public final static int TYPE_CELL_END = 19;

	/**
	 * A section.
	 */
	public final static int TYPE_SECTION = 20;

	/**
	 * Element value for {@link ElementContainer} used to represent a page header in the document. It has
	 * properties for how it positioned and sized.
	 *
	 * @see ElementHeader
	 */
	public final static int TYPE_HEADER = 21;            // ElementHeader
	/**
	 * Used to signal the end of a header area within an {@link ElementList}.
	 * Just like the other _END types, it has a dedicated type object (should reduce
	 * watching the type when scanning).
	 *
	 * @see Element#TYPE_HEADER
	 */
	public final static int TYPE_HEADER_END = 22;            // ElementHeaderEnd

	/**
	 * This represents the beginning of a marked area within a document. This is created when
	 * a 'mark={anything}' is added to a tag. It is a fully orthogonal structure. After you move
	 * the doc to a new location and path, you need to scan all doc following a mark tag and
	 * fix any table related lines.
	 *
	 * @see ElementMarkEnd
	 */
	public final static int TYPE_MARK = 23;            // ElementMarkerStart
	/**
	 * This represents the ending of a marked area within a document.
	 *
	 * @see ElementMark
	 */
	public final static int TYPE_MARK_END = 24;            // ElementMarkerEnd

	/**
	 * This represents the ending of a form area within a document. It is fully orthogonal. It has
	 * no fields of it's own (well, not fields used by an overlying application).
	 *
	 * @see ElementFormField
	 */
	public final static int TYPE_FIELD_END = 25;

	/**
	 * A PDF object.
	 *
	 * @see ElementPDF
	 */
	public final static int TYPE_PDF = 26;

	/**
	 * A workbook object.
	 *
	 * @see ElementWorkbook
	 */
	public final static int TYPE_WORKBOOK = 27;

	/**
	 * A worksheet object.
	 *
	 * @see ElementWorksheet
	 */
	public final static int TYPE_WORKSHEET = 28;

	/**
	 * A textbox object.
	 *
	 * @see ElementTextBox
	 */
	public final static int TYPE_TEXTBOX = 29;

	/**
	 * A textbox end object.
	 *
	 * @see ElementTextBoxEnd
	 */
	public final static int TYPE_TEXTBOX_END = 30;

	/**
	 * A content control object.
	 *
	 * @see ElementContentControl
	 */
	public final static int TYPE_CONTENT_CONTROL = 31;

	/**
	 * A chart start object.
	 *
	 * @see ElementChartStart
	 */
	public final static int TYPE_CHART = 32;

	/**
	 * A content control end object.
	 *
	 * @see ElementContentControlEnd
	 */
	public final static int TYPE_CONTENT_CONTROL_END = 33;

	/**
	 * A content control supporting tag object.
	 *
	 * @see ElementContentControlTag
	 */
	public final static int TYPE_CONTENT_CONTROL_TAG = 34;

	/**
	 * Represents a para block within ElementExcel, ElementExcel2007, and ElementTextBox.
	 *
	 * @see ElementTextBoxEnd
	 */
	public final static int TYPE_PARA_END = 35;

	/**
	 * Start of spot to replace with imported document.
	 *
	 * @see net.evsavo.document.element.ElementAbstractDocument
	 */
	public final static int TYPE_IMPORT_START = 36;

	/**
	 * End of spot to replace with imported document.
	 *
	 * @see net.evsavo.document.element.ElementAbstractDocument
	 */
	public final static int TYPE_IMPORT_END = 37;

	/**
	 * A native chart object.
	 */
	public final static int TYPE_CHART_NATIVE = 38;

	/**
	 * Start of AlternateContent.
	 */
	public final static int TYPE_ALTERNATE_CONTENT = 39;
	/**
	 * End of AlternateContent.
	 */
	public final static int TYPE_ALTERNATE_CONTENT_END = 40;

	/**
	 * Start of Choice (in AlternateContent).
	 */
	public final static int TYPE_CHOICE = 41;
	/**
	 * End of Choice (in AlternateContent).
	 */
	public final static int TYPE_CHOICE_END = 42;
	/**
	 * Start of Fallback (in AlternateContent).
	 */
	public final static int TYPE_FALLBACK = 43;
	/**
	 * End of Fallback (in AlternateContent).
	 */
	public final static int TYPE_FALLBACK_END = 44;

	/**
	 * Defines an object for an element list.
	 */
	public final static int TYPE_OBJECT = 45;

	/**
	 * Used to define a drawing within the document.
	 *
	 * @see ElementDrawing
	 */
	public final static int TYPE_DRAWING = 46;

	/**
	 * A footnote reference object. This is the thing in the document (little, superscript integer) that
	 * links to the footnote. The block is ElementFootnote.
	 *
	 * @see ElementFootnote
	 * @see ElementFootnoteRef
	 */
	public final static int TYPE_FOOTNOTE_REFERENCE = 47;

	/**
	 * Used to define a footnote within the footnote document.
	 *
	 * @see ElementFootnote
	 */
	public final static int TYPE_FOOTNOTE = 48;

	/**
	 * Used to reference a footnote within the footnote document.
	 *
	 * @see ElementFootnoteRef
	 */
	public final static int TYPE_FOOTNOTE_REF = 49;
	/**
	 * Used to signal the end of a footnote block within an {@link ElementList}.
	 * Just like the other _END types, it has a dedicated type object (should reduce
	 * watching the type when scanning).
	 *
	 * @see Element#TYPE_FOOTNOTE
	 */
	public final static int TYPE_FOOTNOTE_END = 50;

	/**
	 * Contains the footnotes for a document.
	 *
	 * @see ElementFootnotesDoc
	 */
	public final static int TYPE_FOOTNOTES_DOC = 51;
	/**
	 * Used to signal the end of a footnote document within an {@link ElementList}.
	 * Just like the other _END types, it has a dedicated type object (should reduce
	 * watching the type when scanning).
	 *
	 * @see ElementFootnotesDoc
	 */
	public final static int TYPE_FOOTNOTES_DOC_END = 52;

	/**
	 * Start of an ElementPermission to override DOCX permission settings in the document.
	 *
	 * @see ElementPermission
	 */
	public final static int TYPE_PERM_START = 53;
	/**
	 * End of an ElementPermission.
	 *
	 * @see ElementPermission
	 */
	public final static int TYPE_PERM_END = 54;

	/**
	 * Indicates a character is from a symbol font, so special handling may be required. For example,
	 * map from unicode to the symbol font. Only used on output to produce special effects, copies and
	 * the Java renderer will always have it in unicode.
	 *
	 * @see ElementSymbol
	 */
	public final static int TYPE_SYMBOL = 55;
	/**
	 * This represents the beginning of a footnotes area within a document.
	 *
	 * @see ElementFootnotesBlock
	 */
	public final static int TYPE_FOOTNOTES_BLOCK = 56;
	/**
	 * This represents the ending of a footnotes area within a document.
	 *
	 * @see ElementFootnotesBlock
	 */
	public final static int TYPE_FOOTNOTES_BLOCK_END = 57;

	/**
	 * Line status for overflow calculation. The value should not be returned ever as a line status.
	 */
	public final static byte FF_STATUS_NEXT_PAGE = (byte) 1;
	/**
	 * Line status for overflow calculation (the part of the line that fits on the current page).
	 * The value should not be returned ever as a line status.
	 */
	public final static byte FF_STATUS_PARTIAL = (byte) 2;
	/**
	 * Line status for overflow calculation (the items are all on the current page).
	 * The value should not be returned ever as a line status.
	 */
	public final static byte FF_STATUS_ON_PAGE = (byte) 3;
	/**
	 * Line status for overflow calculation. only call line-by-line.
	 */
	public final static byte FF_STATUS_MAYBE = (byte) 4;

	/**
	 * Valid copyMode in duplicate call. All fields and list duplicated or recreated (eg. paragraph has no characters).
	 *
	 * @see #duplicate(int, int)
	 */
	public final static int COPY_MODE_NEW = 0;
	/**
	 * Valid copyMode in duplicate call. All properties and list contents are just assigned to the new one (copied by
	 * reference from old to new).
	 *
	 * @see #duplicate(int, int)
	 */
	public final static int COPY_MODE_SHALLOW_ASSIGN = 1;                                    // no lines or children are duplicated (de-dup)
	/**
	 * Valid copyMode in duplicate call. Get the <b>full</b> duplicate of the object. This uses
	 * {@link ElementList#copyElements()} for the contents.
	 *
	 * @see #duplicate(int, int)
	 */
	public final static int COPY_MODE_DEEP_DUPLICATE = 3;
	/**
	 * Shared by every Element subclass. Each constructor takes the current value and then bumps
	 * it, so reference IDs start at 1 and rise in creation order.
	 */
	private static int append = 1;
	/**
	 * Starts at 0, which matches none of the FF_STATUS_* values (1 to 4), until setStatus or a
	 * copy assigns one.
	 */
	private byte status;
	private int referenceId;
	/**
	 * The prev/next links are changed only through _setPrev/_setNext. Copy constructors and assign
	 * never copy them, so a duplicate always starts unlinked.
	 */
	private Element prev;
	private Element next;

	/**
	 * Creates new empty element.
	 */
	protected Element() {
		// Every new element, empty or copied, gets a fresh ID; IDs are never taken from another
		// element.
		referenceId = append++;
	}

	/**
	 * Make new object with all properties and lists set like passed-in object. Should not be used, shallow duplicate
	 * may end up pointing to both objects.
	 */
	protected Element(final Element other) {
		// The copy gets its own reference ID instead of other's, so the two remain distinguishable
		// by getReferenceId.
		referenceId = append++;
		status = other.status;
	}

	/**
	 * Copy all field values from other to this one (leaves prev and next alone).
	 *
	 * @param other the object to get fields from
	 */
	void assign(final Element other) {
		// Only the freeflow status is copied. The reference ID and the list links stay as they
		// were on this object.
		status = other.status;
	}

	/**
	 * Return a new object that is a duplicate of this one. This routine always duplicates the element and
	 * returns that duplicate.
	 *
	 * @param copyMode the copy mode. Either COPY_MODE_NEW, COPY_MODE_SHALLOW_ASSIGN or COPY_MODE_DEEP_DUPLICATE.
	 * @param options additional copy options.
	 * @return a new element that is a duplicate of this one.
	 */
	public abstract Element duplicate(int copyMode, int options);

	/**
	 * Returns a duplicate of this object. All fields but the children are copied. However,
	 * the children are recreated, then added as a group to the new copy. This is, for example,
	 * used when splitting paragraphs and tables.
	 *
	 * @param leaf if true, leave the element on the new doc (in defined place). if false, move it to the end.
	 * @return the duplicate (new)
	 */
	public abstract Element dup(final boolean leaf);

	/**
	 * Reset within this element all layout attributes so this object can be laid out again. It always does a shallow
	 * reset, that is to say that it does not further resetLayout contained objects. Use
	 * {@link #recurseResetLayout()} for that.
	 */
	public void resetLayout() {
	}

	/**
	 * The docx exported stores properties in the object that are not in the document itself. We strip these off
	 * whenever anything is done to the document. Called only for top level element.
	 */
	public void stripSoftElements() {
	}

	/**
	 * Return the type of the element. Each element class has a TYPE_ code associated with it
	 * that represents it.
	 *
	 * @return the type of the element.
	 * @see #TYPE_BREAK
	 * @see #TYPE_CELL
	 * @see #TYPE_CHAR
	 * @see #TYPE_DOCUMENT
	 * @see #TYPE_EOLN
	 * @see #TYPE_FIELD
	 * @see #TYPE_PARA
	 * @see #TYPE_PICT
	 * @see #TYPE_TAB
	 * @see #TYPE_TEXT
	 * @see #TYPE_UNKNOWN
	 */
	public abstract int getType();

	/**
	 * Returns the status of the element (used with freeflow logic).
	 *
	 * @return the status.
	 * @see #setStatus
	 */
	public byte getStatus() {
		return status;
	}

	/**
	 * Sets the status of the element (used with freeflow logic).
	 *
	 * @param status is the the value to set.
	 * @see #getStatus
	 */
	public void setStatus(final byte status) {
		// Any byte is accepted; nothing checks it against the FF_STATUS_* values.
		this.status = status;
	}

	/**
	 * Return the reference ID, a unique number for the element.
	 *
	 * @return the reference ID.
	 */
	public int getReferenceId() {
		return referenceId;
	}

	/**
	 * Returns the prev in a linked list of elements
	 *
	 * @return the prev.
	 */
	public Element getPrev() {
		return prev;
	}

	/**
	 * This is meant for internal use by ElementList only. Only ElementList can handle set/remove operations. The
	 * internal pointer to the previous element is set to the value passed in.
	 *
	 * @param newValue will be come the value of the prev field.
	 */
	public void _setPrev(final Element newValue) {
		// Only this side of the link changes. The caller must also set the neighbour's matching
		// _setNext, or forward and backward walks will disagree.
		this.prev = newValue;
	}

	/**
	 * Returns the next in a linked list of elements
	 *
	 * @return the next.
	 */
	public Element getNext() {
		return next;
	}

	/**
	 * This is meant for internal use by ElementList only. Only ElementList can handle set/remove operations. The
	 * internal pointer to the next element is set to the value passed in.
	 *
	 * @param newValue will be come the value of the next field.
	 */
	public void _setNext(final Element newValue) {
		// Same one-sided rule as _setPrev: the neighbour's prev pointer must be updated
		// separately.
		this.next = newValue;
	}

	/**
	 * Make a pass through the document parallel to the XML and lay it out. This should not be called directly.
	 *
	 * @param visitor the processor to hand this element to.
	 * @param cursor  the element to add after (can be null).
	 * @param offset  the offset from start if cursor is on container.
	 * @return the parent container for the next is added to (or if no new container, the cursor).
	 */
	public ElementCursor accept(final net.evsavo.xmlreport.TagVisitor visitor, final ElementCursor cursor, final int offset) throws net.evsavo.tags.TagException, net.evsavo.env.DataSourceException, IOException, net.evsavo.format.TemplateParseException, net.evsavo.env.OutputLimitationException {
		// Double dispatch: the visitor gets this element and decides what to do with it. Whatever
		// cursor the visitor returns is passed straight back.
		return visitor.visit(this, cursor, offset);
	}

	/**
	 * This takes care of everything in duplicate that is independent of the implementation.
	 *
	 * @param list         the list to copy (really only used in COPY_MODE_SHALLOW_ASSIGN)
	 * @param newCopyMode  the copy mode
	 */
	protected static ElementList copyBody(final ElementList list, final int newCopyMode) {
        // COPY_MODE_NEW ignores list and returns an empty list. COPY_MODE_SHALLOW_ASSIGN wraps
        // list in a new ElementList. COPY_MODE_DEEP_DUPLICATE needs a non-null list. Any other
        // value, such as 2, which is not a copy mode, throws IllegalArgumentException.
        return switch (newCopyMode) {
            case COPY_MODE_NEW -> new ElementList();
            case COPY_MODE_SHALLOW_ASSIGN -> new ElementList(list);
            case COPY_MODE_DEEP_DUPLICATE -> list.copyElements();
            default -> throw new IllegalArgumentException("illegal copy mode " + newCopyMode);
        };
	}

	/**
	 * Reset within this element all layout attributes so this object can be laid out again. It recursively calls
	 * resetLayout on itself and all subitems. Soft breaks are removed and adjacent non-volatile text is merged.
	 */
	public void recurseResetLayout() {
		Element ielem;
		ElementCursor cursor;

		// A container resets itself first and then walks its body. A table walks through a cursor
		// positioned on the table itself.
		if (this instanceof ElementContainer econt) {
			((Element) econt).resetLayout();
			cursor = new ElementCursor(econt.getElementBody());
		} else if (this instanceof net.evsavo.document.element.table.ElementTable table) {
			table.resetLayout();
			cursor = new ElementCursor(table, null, 0);
		} else {
			// A leaf has no children to walk, so a shallow reset is all it gets.
			resetLayout();
			return;
		}
		// last is the text element that a following non-volatile text is merged into. Any element
		// that is neither a char nor a removed break ends that run by clearing it.
		ElementText last = null, etext;
		while (cursor.hasNext()) {
			ielem = cursor.next();
			// When cursor.isExists() is true, the run restarts, so text before this point is never
			// merged with text after it.
			if (cursor.isExists())
				last = null;
			switch (ielem.getType()) {
				case Element.TYPE_BREAK:
					int breakType = ((ElementBreak)ielem).getBreak();
					// Breaks with codes 2, 3 and 5 are dropped. The continue skips resetLayout and
					// leaves last unchanged, so text on both sides of a dropped break can still
					// merge.
					if (breakType == 2 || breakType == 5 || breakType == 3) {
						cursor.remove();
						continue;
					}
					last = null;
					break;
				// A char does not end the current text run; last is kept.
				case Element.TYPE_CHAR:
					break;
				case Element.TYPE_EOLN:
					int breakType2 = ((ElementEoln)ielem).getBreak();
					// Only end-of-line code 2 is dropped; every other end of line is kept and ends
					// the text run.
					if (breakType2 == 2) {
						cursor.remove();
						continue;
					}
					last = null;
					break;
				case Element.TYPE_TEXT:
					etext = (ElementText)ielem;
					// Volatile text never absorbs and is never absorbed. A non-volatile text
					// starts a new run when there is no run yet or the run's text is volatile.
					if (etext.isVolatile() || last == null || last.isVolatile()) {
						last = etext;
						break;
					}
					// Merging appends in place, so the earlier element keeps the combined text.
					// For example, "Ab" followed by "cd" leaves "Abcd" in the first element, and
					// the second is removed.
					last.getBuffer().append(etext.getText());
					cursor.remove();
					continue;
				default:
					last = null;
					break;
			}
			// Only elements that stay in the list reach this point; removed breaks and merged text
			// are not reset.
			ielem.resetLayout();
		}
	}
}
