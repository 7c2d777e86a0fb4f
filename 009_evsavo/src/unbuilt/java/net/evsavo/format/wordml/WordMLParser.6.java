/*
 * Handlers that turn WordML elements into the document model, one small Handler subclass per
 * element, each overriding only the start, text or end event it needs. Most read attributes and
 * write either into the document properties or into state shared through getContainer(): the
 * current table, row, cell, listBody, and the rowProps, cellProps and tableProps targets. Block
 * handlers set up that state at start and clear it at end, so children only see valid targets
 * inside their parent. For example, RowHandler sets row before TableCellHandler adds a cell, and
 * RowPropsHandler sets rowProps before the cell property handlers use it. Border and property
 * targets are pushed on listWrapper and popped in matching order. While baseParaStyle is set,
 * property handlers write into that style instead of the current row or cell.
 */
package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.ListBody;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;

/**
 * Converts a WordML format word processing document into our internal document format.
 */
public class WordMLParser extends OpenXmlFormat
{
    /**
     * Static maps from element name to Handler. Block handlers pass the relevant map, such as
     * cellHandlers2, tableCellPropTags or cellPropTags, to registerImageIds when their element
     * starts.
     */
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> endHandlers2;
    private static Map<String, Handler> fontFaceTags;
    private static Map<String, Handler> numberingStyleTags;
    private static Map<String, Handler> cellHandlers2;
    private static Map<String, Handler> tableCellPropTags;
    private static Map<String, Handler> cellPropTags;
    private static Map<String, Handler> avListTags;
    private static Map<String, Handler> headerHandlers;
    private static Map<String, Handler> fieldHandlers;
    /**
     * Non-null while a table style is being defined. Row and cell property handlers then write
     * into it instead of into the current row or cell.
     */
    private TableStyle                  baseTableStyle;
    /**
     * When non-null, RowPropsHandler, TablePropsHandler and the band-size handlers cast this to
     * TableStyle and write into it. When null, TablePropsHandler and RowPropsHandler use the
     * current cell or row instead.
     */
    private ParaStyle                   baseParaStyle;
    /**
     * borders of the current element (tag) we are handling.
     */
    Border                        border, bottomBorder;

    
    /**
     * Tracks a field across its begin, separate and end characters, using state stored on
     * currentField() and on the container between calls.
     */
    private static class FieldCharHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
                throws WordMLException, TinyException
            {
                String fldCharTypeString =
                    attributes.get("w:fldCharType");
                // Field characters move the current field through states: begin sets 2, separate
                // requires 2 and moves to 3, and end accepts 2 or 3. Any other fldCharType value
                // fails the assertion.
                if (fldCharTypeString.equals("begin")) {
                    // Shape and table state are applied to the field and container before the
                    // container starts pointing at this field.
                    inst.applyShape(inst.currentField());
                    inst.applyTableState(inst.getContainer());
                    inst.getContainer().fieldState = inst.currentField();
                    // Each begin starts a new instruction buffer, so instruction text from an
                    // earlier field is not carried over.
                    inst.currentField().instrBuffer = new StringBuffer();
                    // The container gets a fresh body at begin, so content between begin and
                    // separate collects here rather than in the surrounding body.
                    inst.getContainer().listBody = new ListBody();
                    inst.currentField().state = 2;
                    // This element is kept on the field and passed to finishField when end
                    // arrives.
                    inst.currentField().element = new ElementChar();
                }
                else if (fldCharTypeString.equals("separate")) {
                    AssertException._assert(inst.currentField().state == 2);
                    // Content collected between begin and separate is dropped from the container
                    // body when separate arrives.
                    inst.getContainer().listBody.clear();
                    // After separate, state 3 still lets end pass its assertion.
                    inst.currentField().state = 3;
                }
                else if (fldCharTypeString.equals("end")) {
                    AssertException._assert(inst.currentField().state == 2
                        || inst.currentField().state == 3);
                    // Finishing uses the element, language and instruction stored on the field
                    // when begin was handled.
                    inst.finishField(
                        false, inst.currentField().element,
                        inst.currentField().langProperty,
                        inst.currentField().instruction);
                }
                else {
                    AssertException._assert(false);
                }
                // Runs after every branch, including end, so the field's image ids are registered
                // for each field character.
                inst.registerImageIds(WordMLParser.drawingHandlers3);
            }
    }

    /**
     * Passes w:val to wordElement.setPosition as the raw string, without parsing it.
     */
    private static class StyleNameHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                inst.wordElement.setPosition(
                    attributes.get("w:val"));
            }
    }

    private static class CharStyleHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                // A new NumberingFormat built from w:val replaces whatever style wordElement had.
                inst.wordElement.style = new NumberingFormat(
                    attributes.get("w:val"));
            }
    }

    /**
     * Reads the element's text in two steps: start moves the reader forward, and end takes the
     * text and stores it.
     */
    private static class ReadTextSettingHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes) throws WordMLException
            {
                // The reader is advanced at start so the element's text is available when
                // handleEnd reads it.
                try {
                    inst.xmlReader.next();
                } catch (IOException e) {
                    // Read errors are wrapped with code 2 and errorPosition. The base
                    // Handler.flush uses getLineNumber instead.
                    throw new WordMLException(e, 2, inst.getPartName(), inst.errorPosition);
                }
            }

        @Override
        void handleEnd(WordMLParser inst, String name)
            throws TinyException, WordMLException
            {
            try {
                // The text read at end replaces the document description.
                inst.document.getProperties().getDescription().setValue(
                    inst.xmlReader.text());
            } catch (IOException e) {
                throw new WordMLException(e, 2, inst.getPartName(), inst.errorPosition);
            }
            }
    }

    /**
     * Sets the document title from this element, either from the value itself or from an external
     * relationship target.
     */
    private static class DocTitleTag extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                // A non-empty w:val becomes the title directly. Otherwise r:id is resolved through
                // the current part's relationships, and only an external relationship's target is
                // used.
                String title =
                    attributes.get("w:val");
                if (title != null && title.length() > 0) {
                    inst.document.getProperties().getTitle().setValue(
                        title);
                    return;
                }

                String rsId = attributes.get("r:id");
                // A missing or empty r:id leaves the title unchanged.
                if (rsId == null || rsId.length() == 0) {
                    return;
                }

                // The relationships path comes from the package's current part path, and the
                // relationships are loaded each time this element is handled.
                String relsPath = getRelsPath(inst.packageFile.getCurrentPath());
                Relationship rel = inst.packageFile.loadRelationships(relsPath).relationshipById(rsId);
                // A null lookup result or an internal relationship leaves the title unchanged.
                if (rel != null && rel.isExternal()) {
                    inst.document.getProperties().getTitle().setValue(
                        rel.getTarget());
                }
            }
    }

    /**
     * Only the text event is overridden. Start and end use the base class's no-op defaults.
     */
    private static class AppendPrefixHandler extends Handler
    {
        @Override
        public void handleText(WordMLParser inst, String name, String text)
            {
                // Appends, so repeated text events for this element accumulate into the prefix.
                inst.document.getProperties().setPrefixText(
                    inst.document.getProperties().getPrefixText()
                    + text);
            }
    }

    /**
     * Mirrors AppendPrefixHandler but writes the suffix text.
     */
    private static class AppendSuffixHandler extends Handler
    {
        @Override
        public void handleText(WordMLParser inst, String name, String text)
            {
                // Appends, so repeated text events for this element accumulate into the suffix.
                inst.document.getProperties().setSuffixText(
                    inst.document.getProperties().getSuffixText()
                    + text);
            }
    }

    /**
     * Sets the document size from the element's text content rather than from an attribute.
     */
    private static class FontSizeHandler extends Handler
    {
        @Override
        public void handleText(WordMLParser inst, String name, String text)
            {
                try {
                    // The text is parsed as a float and truncated toward zero, so "10.5" gives 10.
                    // Unparsable text is reported and the size stays as it was.
                    inst.document.getProperties().setSize((int)Float.parseFloat(text));
                }
                catch (NumberFormatException e) {
                    Diagnostics.report();
                }
            }
    }


    /**
     * Parse state with a copy constructor, so a saved state can be duplicated while parsing
     * continues.
     */
    private static class ParseState2
    {
        /**
         * TableCellHandler uses STATE_END to mark a cell opened while container kind was 3. It
         * resets the state to STATE_IDLE when that cell ends.
         */
        private static final int STATE_IDLE         = 0;
        private static final int STATE_TEXT         = 1;
        private static final int KIND_SEPARATE      = 2;
        private static final int STATE_END          = 3;
        /**
         * One of the constants above; defaults to STATE_IDLE.
         */
        private int              state;
        private boolean          active;
        /**
         * A new state starts idle and inactive.
         */
        private ParseState2() {
            this.state = STATE_IDLE;
            this.active = false;
        }

        /**
         * Copies both fields, so changes to the copy do not affect the original.
         */
        private ParseState2(ParseState2 other)
        {
            this.state = other.state;
            this.active = other.active;
        }
    }

    /**
     * The base handler gives no-op defaults so each subclass overrides only the events it needs.
     * flush and readText wrap reader IOExceptions in WordMLException, reporting the part name and
     * line number.
     */
    private abstract static class Handler
	{
		/**
		 * Called with the element name and its attributes when the element opens.
		 */
		void handleStart
            (WordMLParser inst, String name, XmlAttributeMap attributes) throws TinyException, WordMLException
			{}
		/**
		 * Called with the element's text content.
		 */
		void handleText
            (WordMLParser inst, String name, String text) throws WordMLException {}
        void handleEnd(WordMLParser inst, String name) throws TinyException, WordMLException{}
        /**
         * Advances the reader by one step. The line number is reported if the read fails.
         */
        void flush
            (WordMLParser inst)
                throws WordMLException
            {
                try {
                    inst.xmlReader.next();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, inst.getPartName(), inst.getLineNumber());
                }
            }
        /**
         * Returns the reader's current text, so callers should advance the reader first, as flush
         * does.
         */
        String readText(WordMLParser inst) throws WordMLException
            {
                try {
                    return inst.xmlReader.text();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, inst.getPartName(), inst.getLineNumber());
                }
            }
	}

    /**
     * Pairs a bookmark mark with an index.
     */
    private static class BookmarkRef
    {
        
        /**
         * The mark this entry refers to.
         */
        public ElementMark mark; 
        /**
         * Index stored alongside the mark, set once by the constructor.
         */
        public int       index;
        public BookmarkRef(ElementMark mark, int index) {
            this.mark = mark;
            this.index = index;
        }
    }
    

    /**
     * Writes the width spec of container.cellProps, so an enclosing handler such as
     * TablePropsHandler, TableStyleHandler or TableStyleRefHandler must have set cellProps first.
     */
    private static class TableBorderWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.getContainer().cellProps.widthSpec.setType(attributes.get("w:type"));

                // A missing w:w becomes width 0. The type is stored as given, even if null.
                String w = attributes.get("w:w");
                // Parsed as a decimal: w:w="2880" stores 2880. Non-numeric text throws
                // NumberFormatException from Integer.parseInt.
                int width = (w == null ? 0 : Integer.parseInt(w));
			    inst.getContainer().cellProps.widthSpec.setWidth(width);
		    }
    }
    
    /**
     * Points container.cellProps at the base style's cell props. Unlike TablePropsHandler, this
     * handler never falls back to the current cell.
     */
    private static class TableStyleHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Cell props come from the base style, which must be a TableStyle when this
			    // element is handled.
			    inst.registerImageIds(cellPropTags);
                // A baseParaStyle that is not a TableStyle fails this cast with
                // ClassCastException.
                inst.getContainer().cellProps = ((TableStyle) inst.baseParaStyle).getCellProps();
            }
    }

    /**
     * Chooses where cell properties go for this block, exposes that target as cellProps and pushes
     * it on listWrapper for the block's duration.
     */
    private static class TablePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableCellPropTags);
                // Same target rule as for rows: the style's cell props when a style is being
                // parsed, else the current cell's props.
                if (inst.baseParaStyle != null) {
                    inst.getContainer().cellProps =
                        ((TableStyle) inst.baseParaStyle).getCellProps();
                }
                else {
                    // Here the current cell must exist, so this element is expected inside a cell
                    // that TableCellHandler has opened.
                    inst.getContainer().cellProps =
                        inst.getContainer().cell.getProps();
                }
			    // The pushed cell props are the target for nested border handling. The pop in
			    // handleEnd must stay paired with this push.
			    inst.getContainer().listWrapper.push(inst.getContainer().cellProps);
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Clearing cellProps at end stops later sibling elements from writing into this
			    // cell's properties.
			    inst.getContainer().cellProps = null;
			    // Removes the cellProps pushed in handleStart, bringing listWrapper back to what
			    // the enclosing block pushed.
			    inst.getContainer().listWrapper.pop();
		    }
    }

    /**
     * Same as TableStyleHandler, but reads from baseTableStyle rather than baseParaStyle and
     * registers tableCellPropTags.
     */
    private static class TableStyleRefHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableCellPropTags);
			    // Cell props come from the base table style, so baseTableStyle must be set when
			    // this element is handled.
			    inst.getContainer().cellProps = inst.baseTableStyle.getCellProps();
		    }
    }

    /**
     * Opens a cell in the current row, decides whether it receives content, and at end trims the
     * body and either finishes the cell or resets the parse state.
     */
    private static class TableCellHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(cellHandlers2);
			    // The cell is added to container.row, so RowHandler must already have set the row.
			    // Outside a row this dereferences null.
			    ElementCell cell = new ElementCell();
                inst.getContainer().row.addCell(cell);
			    inst.getContainer().cell = cell;
			    // Only when kind is not 3 does the cell get table state and become the target body
			    // for content. Otherwise the parse state is marked STATE_END so handleEnd leaves
			    // the cell unfinished.
			    if (inst.getContainer().kind != 3) {
                    // Table state is applied before the body switch, so it acts on the container
                    // as it was before the cell became the target body.
                    inst.applyTableState(inst.getContainer());
				    inst.getContainer().listBody = cell.getBody();
			    }
			    else {
                    // No body switch happens here, so content for this cell stays in whatever
                    // listBody the container already had.
                    inst.currentState().state = ParseState2.STATE_END;
			    }
                // Kind is set to 2 after the check above, so the next cell in the same container
                // takes the normal path even if this one did not.
                inst.getContainer().kind = 2;
            }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Captured once, so both checks below act on the same body even though the rest of
			    // the method reads listBody through the container.
			    ListBody body = inst.getContainer().listBody;
			    // A cell whose row span is -1 keeps no content of its own. At most two body items
			    // are expected here, and they are discarded.
			    if (inst.getContainer().cell.getRowSpan() == -1) {
                    // Checks the container's current body, which is the same object as body.
                    AssertException._assert(inst.getContainer().listBody.size() <= 2);
				    body.clear();
			    }
			    // When the cell ends with a nested table followed by a paragraph and a character
			    // element, those last two are removed so the table is the final item in the cell
			    // body. Fewer than three items skips this check.
			    if (body.size() >= 3 &&
				    body.last() instanceof ElementChar &&
				    body.get(body.size()-2) instanceof ElementPara &&
				    body.get(body.size()-3) instanceof ElementTable)
			    {
				    // Example: a body of [para, table, para, char] becomes [para, table] after
				    // these two removals.
				    body.unlinkLast();
				    body.unlinkLast();
			    }
			    // Cells opened while kind was 3 were put into STATE_END at start, so endCell is
			    // skipped for them; the state check has to match what handleStart set.
			    if (inst.currentState().state != ParseState2.STATE_END) {
                    // endCell runs while container.cell is still set, because the reference is
                    // only cleared afterwards.
                    inst.endCell();
			    }
			    else {
                    // Reset so the STATE_END marker does not reach the next cell.
                    inst.currentState().state = ParseState2.STATE_IDLE;
			    }
			    // The cell reference is dropped only after endCell, which may still need it.
			    inst.getContainer().cell = null;
		    }
    }

    /**
     * Stores a horizontal alignment parsed from w:val on container.rowProps. rowProps must be
     * non-null, as it is inside a RowPropsHandler block.
     */
    private static class CellAlignHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String value = attributes.get("w:val");
			    inst.getContainer().rowProps.setAlign(
				    new HorzAlignProperty(HorzAlignProperty.parseAlign(value)));
		    }
    }

    /**
     * Stores the on/off value of w:val through setOnOff. This is the only rowProps handler here
     * that does nothing, rather than failing, when rowProps is null.
     */
    private static class CellVertAlignHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String value = attributes.get("w:val");
			    if (inst.getContainer().rowProps != null) {
				    inst.getContainer().rowProps.setOnOff(parseOnOff(value));
                }
		    }
    }

    private static class CellWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Only dxa widths are used here. Other types are reported and leave the width
			    // unchanged.
			    if (!"dxa".equals(attributes.get("w:type"))) {
				    Diagnostics.report();
				    return;
			    }

			    String w = attributes.get("w:w");
			    // A dxa type with no w:w reaches Integer.valueOf(null), which throws
			    // NumberFormatException.
			    inst.getContainer().rowProps.setWidth(Integer.valueOf(w));
		    }
    }

    /**
     * Stores the row height from w:val. The height rule changes its sign or zeroes it.
     */
    private static class RowHeightHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    // With no w:val the height is 0 and the rule is not read.
			    if (val == null) {
				    inst.getContainer().rowProps.setHeight(0);
				    return;
			    }

			    // Parsed before the rule is read, so a non-numeric w:val throws even when the rule
			    // would turn the height into 0.
			    int height = Integer.parseInt(val);
                String heightRule = attributes.get("w:h-rule");
			    if (heightRule == null || heightRule.length() == 0) {
                    // Falls back to the camel-case name only when the hyphenated attribute is
                    // missing or empty.
                    heightRule = attributes.get("w:hRule");
			    }

			    // An "exact" rule stores the height negated and "auto" stores 0. For w:val="240"
			    // with hRule="exact", the stored height is -240. Both the hyphenated and
			    // camel-case rule attribute names are accepted, hyphenated first.
			    if (heightRule != null) {
				    if (heightRule.equals("exact")) {
					    height = -height;
					}
					else if (heightRule.equals("auto")) {
						height = 0;
					}
                }
                // The check runs on the final height, after the rule has been applied.
                Diagnostics.check(height == 0);
			    inst.getContainer().rowProps.setHeight(height);
		    }
    }

    /**
     * Stores the on/off value of w:val on rowProps as a boxed Boolean through setFlag.
     */
    private static class BooleanPropHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    inst.getContainer().rowProps.setFlag(Boolean.valueOf(parseOnOff(val)));
		    }
    }

    /**
     * Parses w:w as a decimal margin, for example "108" gives 108. A missing w:w throws
     * NumberFormatException.
     */
    private static class CellMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int margin = Integer.parseInt(attributes.get("w:w"));
			    inst.getContainer().rowProps.setMargin(margin);
		    }
    }

    /**
     * Same parsing as CellMarginHandler, but the value goes to setPadding.
     */
    private static class CellPaddingHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int padding = Integer.parseInt(attributes.get("w:w"));
			    inst.getContainer().rowProps.setPadding(padding);
		    }
    }

    /**
     * Parses w:val as a decimal span, for example "3" gives setSpan(3). A missing value throws
     * NumberFormatException.
     */
    private static class CellSpanHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int span = Integer.parseInt(attributes.get("w:val"));
			    inst.getContainer().rowProps.setSpan(span);
		    }
    }

    /**
     * Same as CellSpanHandler, but the value goes to setGridSpan.
     */
    private static class GridSpanHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int span = Integer.parseInt(attributes.get("w:val"));
			    inst.getContainer().rowProps.setGridSpan(span);
		    }
    }

    /**
     * Sets container.rowProps for the duration of this element, and every rowProps handler writes
     * to that target.
     */
    private static class RowPropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Registered before the target is chosen. The handlers in rowPropTags only run on
			    // later child elements, once rowProps has been set below.
			    inst.registerImageIds(rowPropTags);
                // While baseParaStyle is set (a style definition is being parsed), row properties
                // go into that style, which must be a TableStyle. Otherwise they go to the current
                // row.
                if (inst.baseParaStyle != null) {
                    inst.getContainer().rowProps =
                        ((TableStyle) inst.baseParaStyle).getRowProps();
                }
                else {
                    inst.getContainer().rowProps =
                        inst.getContainer().row.getProps();
                }
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Cleared at end so elements outside this block cannot change row props.
			    inst.getContainer().rowProps = null;
		    }
    }

    /**
     * Exposes the row's style props as container.tableProps, so the table property handlers inside
     * this element write to the row rather than to the table.
     */
    private static class RowStyleHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(styleHandlers);
			    // The row's props are linked to the table's props before the style props are
			    // fetched and exposed.
			    inst.getContainer().row.getProps().setTableProps(inst.getContainer().table.getProps());
			    inst.getContainer().tableProps =
				    inst.getContainer().row.getProps().getStyleProps();
			    // Pushed so nested border elements apply to the row's style props. It is popped in
			    // handleEnd, and the push and pop must stay paired.
			    inst.getContainer().listWrapper.push(inst.getContainer().tableProps);
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Cleared before the pop, so neither tableProps nor the listWrapper top still
			    // refers to this row's style props after the element.
			    inst.getContainer().tableProps = null;
			    inst.getContainer().listWrapper.pop();
		    }
    }

    /**
     * Creates each row of the current table. container.table must already be set.
     */
    private static class RowHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                inst.registerImageIds(rowTags);
                // The row is sized by the table's column estimate and added at start so cell
                // handlers can attach cells to it.
                inst.getContainer().row = new ElementRow(
                    inst.getContainer().table.getColumnCountEstimate());
                inst.getContainer().table.addRow(inst.getContainer().row);
            }
        @Override
        void handleEnd(WordMLParser inst, String name)
            {
                // Cleared at end, so a cell outside a row has no row to attach to.
                inst.getContainer().row = null;
            }
    }

    /**
     * Parses w:w as a decimal into the table's props. A missing w:w throws NumberFormatException.
     */
    private static class TableWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String w = attributes.get("w:w");
			    inst.getContainer().table.getProps().setTableWidth(Integer.parseInt(w));
		    }
    }

    /**
     * Only registers gridColTags. It changes no container or table state itself.
     */
    private static class FloatingTableHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(gridColTags);
            }
    }

    /**
     * The four margin handlers call setMargins with one slot each: left first, then top, right and
     * bottom. The other three slots are passed null.
     */
    private static class TableRightMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the third margin argument. A missing w:w becomes 0.
			    String w      = attributes.get("w:w");
                if (w == null) {
                    // w:w absent, so the third slot gets 0.
                    inst.getContainer().tableProps.setMargins(null, null, 0, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, null, Integer.valueOf(w), null);
                }
			}
    }

    private static class TableBottomMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the fourth margin argument. A missing w:w becomes 0.
			    String w      = attributes.get("w:w");
                if (w == null) {
                    // w:w absent, so the fourth slot gets 0.
                    inst.getContainer().tableProps.setMargins(null, null, null, 0);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, null, null, Integer.valueOf(w));
                }
            }
    }

    private static class TableLeftMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the first margin argument. A missing w:w becomes 0.
			    String w = attributes.get("w:w");
                if (w == null) {
                    // w:w absent, so the first slot gets 0.
                    inst.getContainer().tableProps.setMargins(0, null, null, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(Integer.valueOf(w), null, null, null);
                }
            }
    }

    private static class TableTopMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the second margin argument. A missing w:w becomes 0.
			    String w = attributes.get("w:w");
                if (w == null) {
                    // w:w absent, so the second slot gets 0.
                    inst.getContainer().tableProps.setMargins(null, 0, null, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, Integer.valueOf(w), null, null);
                }
		    }
    }

    /**
     * Builds a TableStyleProps from a hex mask and explicit per-flag attributes, then replaces
     * tableProps.styleProps with it.
     */
    private static class TableLookHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                Boolean firstRow = null;
                Boolean lastRow = null;
                Boolean firstColumn = null;
                Boolean lastColumn = null;
                Boolean noHorzBand = null;
                Boolean noVertBand = null;
			    String val = attributes.get("w:val");
			    if (val != null) {
				    // The legacy w:val is a hex bit mask. For "04A0" (0x4A0 = 0x400 + 0x80 +
				    // 0x20), firstRow, firstColumn and noVertBand are true and the other three are
				    // false. Without w:val all six stay null.
				    int flags = Integer.parseInt(val, 16);
                    // Each flag is one bit of the mask. For "0020" only firstRow is true. For
                    // "0600", noHorzBand and noVertBand are true and the others are false.
                    firstRow = (flags & 0x20) > 0;
                    lastRow  = (flags & 0x40) > 0;
                    firstColumn = (flags & 0x80) > 0;
                    lastColumn  = (flags & 0x100) > 0;
                    noHorzBand = (flags & 0x200) > 0;
                    noVertBand = (flags & 0x400) > 0;
                }
			    // Explicit attributes are read after the mask, so each one overrides only its own
			    // flag from w:val.
			    String firstRowString = attributes.get("w:firstRow");
			    if (firstRowString != null) {
                    // For example, w:val="04A0" with w:firstRow="0" ends with firstRow set to
                    // whatever parseBoolean returns for "0", while firstColumn and noVertBand keep
                    // their mask values.
                    firstRow = parseBoolean(firstRowString);
			    }
			    String lastRowString  = attributes.get("w:lastRow");
                if (lastRowString != null) {
				    lastRow = parseBoolean(lastRowString);
				}
			    String firstColumnString = attributes.get("w:firstColumn");
                if (firstColumnString != null) {
				    firstColumn = parseBoolean(firstColumnString);
				} 
                String lastColumnString  = attributes.get("w:lastColumn");
			    if (lastColumnString != null) {
                    lastColumn = parseBoolean(lastColumnString);
			    } 
                String noHorzBandString  = attributes.get("w:noHBand");
			    if (noHorzBandString != null) {
                    noHorzBand = parseBoolean(noHorzBandString);
			    }
                String noVertBandString  = attributes.get("w:noVBand");
			    if (noVertBandString != null) {
                    noVertBand = parseBoolean(noVertBandString);
			    } 
                
                // The constructor takes firstColumn before firstRow, and lastColumn before
                // lastRow, which differs from the order of the locals above.
                inst.getContainer().tableProps.styleProps = new TableStyleProps(
                    firstColumn, firstRow, lastColumn, lastRow, noHorzBand, noVertBand);
		    }
    }

    /**
     * Sets the column band size on the TableStyles attached to the base style.
     */
    private static class TableStyleListHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The TableStyles object is created once and attached to the base style on first
			    // use. Later band-size elements reuse it. baseParaStyle must be a TableStyle here.
			    if (inst.tableStyles == null) {
				    // This is the only place the object is created, apart from
				    // TableStyleIndexHandler. Whichever of the two runs first attaches it to
				    // baseParaStyle.
				    inst.tableStyles = new TableStyles();
                    ((TableStyle) inst.baseParaStyle).setTableStyles(inst.tableStyles);
				}
                // Column band size is parsed as decimal.
                inst.tableStyles.setColumnBandSize(Integer.parseInt(
                    attributes.get("w:val"), 10));
            }
    }

    /**
     * Sets the row band size on the same lazily created TableStyles.
     */
    private static class TableStyleIndexHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    if (inst.tableStyles == null) {
				    inst.tableStyles = new TableStyles();
                    ((TableStyle) inst.baseParaStyle).setTableStyles(inst.tableStyles);
                }
                // Row band size is parsed as decimal, sharing the same lazily created TableStyles
                // as the column band size.
                inst.tableStyles.setRowBandSize(Integer.parseInt(
				    attributes.get("w:val"), 10));
		    }
    }

    /**
     * Only registers tableBorderTags. It changes no container state itself.
     */
    private static class FramePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableBorderTags);
		    }
    }

    /**
     * Stores autofit on tableProps from w:type. The comparison is case-sensitive except for the
     * two spellings accepted.
     */
    private static class TableLayoutHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String type = attributes.get("w:type");
                // With no w:type the table autofits. Only "Fixed" or "fixed" turns autofit off.
                if (type == null) {
                    // For example, an absent w:type or "autofit" gives true, and "fixed" gives
                    // false.
                    inst.getContainer().tableProps.setAutoFit(true);
                }
                else {
                    inst.getContainer().tableProps.setAutoFit(
                        !type.equals("Fixed") && !type.equals("fixed"));
                }
            }
    }

    /**
     * Stores a null background on tableProps. The cast picks the setBackground overload that takes
     * a Background.
     */
    private static class TableBackgroundHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The background is explicitly set to null for this element.
			    inst.getContainer().tableProps.setBackground((Background)null);
		    }
    }

    /**
     * Collects borders in the parser's border fields while its children are parsed, then applies
     * them all at once when the element ends.
     */
    private static class TableBordersHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // All border fields are reset at start so borders from an earlier border group
			    // never carry into this one.
			    inst.barBorder = null;
                inst.insideVBorder = null;
			    inst.insideHBorder = null;
			    inst.rightBorder = null;
			    inst.bottomBorder = null;
			    inst.border = null;
			    inst.topBorder = null;

                // Registered after the reset, so the border handlers fill the fields from a clean
                // start and any border not given stays null.
                inst.registerImageIds(borderTags);
            }

        /**
         * Borders go to whatever IBorderProps is on top of listWrapper. This element must
         * therefore be nested inside a handler that pushed one, such as table or row style
         * properties.
         */
        @Override
        void handleEnd(WordMLParser inst, String name) throws TinyException, WordMLException
            {
                ((IBorderProps)inst.getContainer().listWrapper.peek()).setBorders(
                    inst.topBorder,    inst.border,         inst.bottomBorder,
                    inst.rightBorder,  inst.insideHBorder,  inst.insideVBorder,
                    inst.barBorder);
            }
    }

    /**
     * Stores a dxa width on tableProps. Here a missing w:w is skipped, while CellWidthHandler
     * would throw.
     */
    private static class TableCellWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Non-dxa types and a missing w:w are ignored without a report.
			    if (!"dxa".equals(attributes.get("w:type"))) {
				    return;
			    }
			    String w = attributes.get("w:w");
                if (w != null) {
                    inst.getContainer().tableProps.setWidth(Integer.valueOf(w));
                }
		    }
    }

    /**
     * Parses w:val into a horizontal alignment.
     */
    private static class TableJustificationHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Inside a table the alignment goes onto the table element. Otherwise it is stored
			    // in tableProps, as when a style is being parsed.
			    if (inst.getContainer().table != null) {
				    inst.getContainer().table.horzAlign = 
					    new HorzAlignProperty(HorzAlignProperty.parseAlign(
						    attributes.get("w:val")));
			    }
			    else {
				    inst.getContainer().tableProps.setJustification(new HorzAlignProperty(
                        HorzAlignProperty.parseAlign(attributes.get("w:val"))));
				}
		    }
    }

    /**
     * Stores a dxa indent from w:w on tableProps.
     */
    private static class TableIndentHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Only dxa indents are applied. Other types leave the indent unchanged.
			    if (!"dxa".equals(attributes.get("w:type"))) {
                    return;
			    }
			    String w = attributes.get("w:w");
                // A dxa type with no w:w reaches Integer.valueOf(null), which throws
                // NumberFormatException.
                inst.getContainer().tableProps.setIndent(Integer.valueOf(w));
            }
    }

    /**
     * Stores on tableProps whether overlap is allowed, based on w:val.
     */
    private static class TableOverlapHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    // Any value other than "never" allows overlap.
			    inst.getContainer().tableProps.setOverlap(
				    Boolean.valueOf(!(val.equals("never"))));
		    }
    }

    /**
     * Mirrors TableBorderWidthHandler, but writes tableProps.widthSpec instead of
     * cellProps.widthSpec.
     */
    private static class TableSpacingHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String type = attributes.get("w:type");
			    inst.getContainer().tableProps.widthSpec.setType(type);
				String w = attributes.get("w:w");
                // A missing w:w becomes width 0. The type is stored as given, even if null.
                int width = (w == null ? 0 : Integer.parseInt(w));
			    inst.getContainer().tableProps.widthSpec.setWidth(width);
			}
    }

    /**
     * Writes the field overlapAllowed directly, rather than calling setOverlap as
     * TableOverlapHandler does. Whichever element is handled later wins.
     */
    private static class TableFlagHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The on/off value is inverted: on means overlap is not allowed.
			    inst.getContainer().tableProps.overlapAllowed = 
			    	!parseOnOff(attributes.get("w:val"));
			}
    }

    /**
     * Marks the current table as floating and reads its distances from text, anchors, position and
     * alignment specs from the attributes.
     */
    private static class FloatingTablePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                // The table is marked floating even if no positioning attributes are present.
                inst.getContainer().table.setFloating(true);

                Integer leftFromText  = null;
			    Integer topFromText   = null;
			    Integer rightFromText = null;
                Integer bottomFromText = null;
                
			    String leftString = attributes.get("w:leftFromText");
			    if (leftString != null) {
                    // Each distance is parsed as a decimal when present. Non-numeric text throws
                    // NumberFormatException.
                    leftFromText = Integer.valueOf(leftString);
			    }
			    String topString = attributes.get("w:topFromText");
                if (topString != null) {
				    topFromText = Integer.valueOf(topString);
				}
			    String rightString = attributes.get("w:rightFromText");
                if (rightString != null) {
				    rightFromText = Integer.valueOf(rightString);
				} 
                String bottomString = attributes.get("w:bottomFromText");
			    if (bottomString != null) {
                    bottomFromText = Integer.valueOf(bottomString);
			    }
                // Padding and text wrapping are set only when at least one FromText distance is
                // given. Absent sides are passed as null.
                if (leftFromText != null || topFromText != null ||
                    rightFromText != null || bottomFromText != null)
                {
                    inst.getContainer().table.getProps().setFloatingPadding(
                        leftFromText, topFromText, rightFromText, bottomFromText);
                    // The table gets this fixed TextWrapping value whenever padding is set, and
                    // never otherwise.
                    inst.getContainer().table.textWrapping =
                        new TextWrapping((byte) 115);
			}
			    // Both anchors get a fixed default when the attribute is absent, so they are never
			    // left unset by this handler.
			    String horzAnchor = attributes.get("w:horzAnchor");
                if (horzAnchor != null) {
                    // Parsed through RelativeTo.parseShort. The fixed value below is used only
                    // when the attribute is missing.
                    inst.getContainer().table.horzAnchor =
					    RelativeTo.parseShort(horzAnchor);
			    }
                else {
                    inst.getContainer().table.horzAnchor =
					    new RelativeTo((byte) 10);
			    }

                String vertAnchor = attributes.get("w:vertAnchor");
			    if (vertAnchor != null) {
                    // Parsed through ReferenceFrame.parseSimpleFrame. The fixed frame below is
                    // used only when the attribute is missing.
                    inst.getContainer().table.vertAnchor =
					    ReferenceFrame.parseSimpleFrame(vertAnchor);
			    }
			    else {
                    inst.getContainer().table.vertAnchor =
					    new ReferenceFrame((byte) 1);
				}
			    String xString = attributes.get("w:tblpX");
                if (xString != null) {
                    // tblpX and tblpY are set only when present, so values set earlier are kept
                    // otherwise.
                    inst.getContainer().table.tblpX = Integer.parseInt(xString);
                }
			    String yString = attributes.get("w:tblpY");
                if (yString != null) {
				    inst.getContainer().table.tblpY = Integer.parseInt(yString);
                }
			    String xSpec = attributes.get("w:tblpXSpec");
                if (xSpec != null) {          
                    // Only left, center and right become a horizontal alignment. Other tblpXSpec
                    // values are reported and ignored.
                    if (xSpec.equals("left") || xSpec.equals("center") ||
                        xSpec.equals("right"))
					{
						// This overwrites any horzAlign set earlier, for example by
						// TableJustificationHandler. Whichever element is handled last decides the
						// table's alignment.
						inst.getContainer().table.horzAlign = 
						    new HorzAlignProperty(
							    HorzAlignProperty.parseAlign(xSpec));
					}
					else {
                        Diagnostics.report();
                    }
                }
			    String ySpec = attributes.get("w:tblpYSpec");
                if (ySpec != null) {
				    // Only top, center and bottom become a vertical alignment. Other values are
				    // ignored without a report.
				    if (ySpec.equals("top") || ySpec.equals("center") ||
					    ySpec.equals("bottom"))
				    {
					    // Sets the table's vertical alignment. An earlier value is kept when the
					    // spec is absent or not one of the three accepted words.
					    inst.getContainer().table.vertAlign = 
						    new VertAlignProperty(
							    VertAlignProperty.parseVertAlign(ySpec));
					}
				}
		    }
    }
}
