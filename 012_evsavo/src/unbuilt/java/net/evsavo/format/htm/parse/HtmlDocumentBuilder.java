/*
 * Builds an in-memory Document from a sequence of HTML tag events. handleTag routes each open or
 * close event, by tag name, to a handler that adds paragraphs, characters, text, links, pictures
 * and tables through the current TagTextBuilder cursor. Inside a table cell, that cursor is
 * swapped for a builder over the cell's element list and restored from cursorStack when the cell
 * closes. Character formatting uses two stacks. Push actions save the pre-tag formatting per tag
 * name in the cursor so the matching close can copy it back, while inheritedCharStack holds the
 * formatting that nested content copies; opens push onto it and closes pop it. Header defaults,
 * styles and list definitions are created lazily by ensureInitialized, the document can be seeded
 * from a master header and body, and finish seals it.
 */
package net.evsavo.format.htm.parse;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IPropParent;
import net.evsavo.document.IndentProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Assertions;
import net.evsavo.env.TextCleaner;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.util.ArrayStack;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.commons.lang.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * Builds a document from a series of HTML tag events. Several HTML tags may close a paragraph
 * (e.g. h1-h6, p, div, etc...).
 */
class HtmlDocumentBuilder {
    /**
     * Logs invalid font sizes, missing or unreadable image data and, when the "debug" report
     * property is "true", tag names that handleTag does not process.
     */
    static private Logger logger    = Logger.getLogger(HtmlDocumentBuilder.class);

    /**
     * Given to setFontSize for the default paragraph styles; setFontSize receives doubled point
     * values elsewhere in this class, so 24 stands for 12 points.
     */
    private static final int DEFAULT_FONT_SIZE = 24;
    private static final int ALIGN_LEFT_CODE = 1;
    private static final int ALIGN_CENTER_CODE = 2;
    private static final int ALIGN_RIGHT_CODE = 3;
    private static final int ALIGN_JUSTIFY_CODE = 4;
    /**
     * List-type keys. The create*List methods store them as ParaListIndex list ids, and
     * openOrderedList passes them to findListId to pick the list for an ol tag.
     */
    private static final int LIST_BULLET_TYPE = 1;
    private static final int LIST_DECIMAL_TYPE = 2;
    private static final int LIST_LOWER_ALPHA_TYPE = 3;
    private static final int LIST_LOWER_ROMAN_TYPE = 4;



    /**
     * Wraps the master body, even when it is null. AbstractTagToggle asks it for a tag's character
     * formatting at nesting level 0, and closeAnchor checks whether a master document exists.
     */
    private MasterDocBuilder masterDocBuilder;
    private Document document; ///< Document in memory for the HTML
    /**
     * Replaced by a builder over a cell's element list in openCell and restored from cursorStack
     * in closeCell, so every handler writes into whichever container is current.
     */
    private TagTextBuilder cursor; ///< Keeps track of current point of reference within the document's objects
    /**
     * Holds the outer cursors while cells are open; each openCell pushes one and each closeCell
     * pops one, so cell opens and closes must pair up.
     */
    private CursorStack cursorStack; ///< Contains to stack up List, Row, and Cells for proper nesting data
    /**
     * Set only by initializeDocument, which ensureInitialized runs on first demand.
     */
    private boolean initialized = false; ///< Whether the document has been initialized

    /**
     * Null when no master body was given; startParagraph and ensureParagraphOpen then create blank
     * paragraphs instead of duplicating it.
     */
    private ElementPara masterPara; ///< Base paragraph properties each paragraph needs to include.
    /**
     * Found from masterPara; when present, new characters are duplicated from it and carry no
     * creating tag.
     */
    private ElementChar masterChar; ///< Base Char properties each break needs to include.

    /** Stack for inherited character formatting being applied from parent tags.
     *
     * Nested tags apply from parent tags to their children.
     *
     * For example, consider:
     *
     * <br>
     * <div><br>
     *      <span><br>
     *          <b><br>
     *              <span>first</span><br>
     *              <span>second</span><br>
     *          </b><br>
     *      </span><br>
     * </div><br>
     *
     *
     * Even though the inner span tags are NOT bold tags, since the <b> tag has been seen, the new characters
     * take all of the inherited properties of the parent <b> tag.
     *
     */
    private  ArrayStack<ElementBreak> inheritedCharStack;
    
    /* Primitive char actions */
    private BoldOnAction boldOnAction;
    /**
     * One shared instance per primitive action; these action classes have no fields, so a single
     * instance serves every matching tag.
     */
    private BoldOffAction boldOffAction;
    private FontEndAction fontEndAction;
    private ItalicOnAction italicOnAction;
    private ItalicOffAction italicOffAction;
    private StrikeOnAction strikeOnAction;
    private StrikeOffAction strikeOffAction;
    private SubOnAction subOnAction;
    private SubOffAction subOffAction;
    private SupOnAction supOnAction;
    private SupOffAction supOffAction;
    private UnderlineOnAction underlineOnAction;
    private UnderlineOffAction underlineOffAction;

    /**
     * Value indicating we are using twips as unit.  Twips = 1/20 point.
     */
    public static final int UNIT_TWIPS = 0;
    /**
     * Value indicating we are using pixels as unit.
     */
    public static final int UNIT_PIXELS = 1;
    /**
     * Value indicating we are using points as unit.  Point = 1/72".
     */
    public static final int UNIT_POINTS = 2;
    /**
     * Value indicating we are using picas as unit.  Pica = 1/6" = 12 point.
     */
    public static final int UNIT_PICAS = 3;
    /**
     * Value indicating we are using percent as unit.
     */
    public static final int UNIT_PERCENT = 4;

    /**
     * Get the tag text builder.
     */
    public TagTextBuilder getCursor() {
        // Returns whichever builder is current, which inside an open cell is the cell's builder
        // rather than the body's.
        return cursor;
    }

    /**
     * Determines the unit type of a length string
     */
    public static int parseUnitType(String value) {


        // Suffixes are tested by substring in this order, so "2em" counts as picas and "12pt" as
        // points, while a unitless value such as "12" falls through to pixels; every branch
        // overwrites the -1 start value. A null value throws NullPointerException.
        int unitType = -1;
        if(value.contains("pc") || value.contains("em")){
            unitType = UNIT_PICAS;

        }else if (value.contains("pt")){
            unitType = UNIT_POINTS;

        }else if (value.contains("px")){
            unitType = UNIT_PIXELS;

        }else if (value.contains("%")){
            unitType = UNIT_PERCENT;
            
        }else {
            unitType = UNIT_PIXELS;
        }

        return unitType;
    }

    /**
     * Converts a length value into the given unit type from the length string
     */
    public static int parseLength(String value, int unitType) {

        // Trims the value, strips the recognised suffix and parses the rest with Integer.parseInt,
        // so a decimal such as "1.5pt" throws NumberFormatException. Unsuffixed values are read as
        // pixels: "12" to UNIT_TWIPS gives 12 × 15 = 180, and "10pt" to UNIT_TWIPS gives 10 × 20 =
        // 200.
        value = value.trim();

        int val = 0;
        int retValue = 0;
        if(value.contains("pc")){
            value = value.replace("pc", "");
            val = Integer.parseInt(value);
            retValue = convertUnits(val, UNIT_PICAS, unitType);

        }else if (value.contains("pt")){
            value = value.replace("pt", "");
            val = Integer.parseInt(value);
            retValue = convertUnits(val, UNIT_POINTS, unitType);

        }else if (value.contains("%")){
            value = value.replace("%", "");
            val = Integer.parseInt(value);
            retValue = convertUnits(val, UNIT_PERCENT, unitType);
            
        }else {
            value = value.replace("px", "");
            val = Integer.parseInt(value);
            retValue = convertUnits(val, UNIT_PIXELS, unitType);
        }

        return retValue;
    }

    /**
     * Converts the unit type to the new unit type
     *
     * @param unitType The current unit type of the value
     * @param newUnitType The new unit type to convert to.
     */
   private static int convertUnits(int value, int unitType, int newUnitType){

        // Starts from the input, so converting to the same unit returns it unchanged. Each product
        // is cast to int, truncating toward zero: 10 px to points is 7.5, which becomes 7. An
        // unknown source unit throws NotImplementedException.
        int retVal = value;
        switch (unitType){
            case UNIT_TWIPS:
                if(newUnitType == UNIT_PIXELS){
                    // Twips divide down to the target unit, e.g. 300 twips to pixels is 300 / 15 =
                    // 20.
                    retVal = (int)(value/(double)15);
                }else if(newUnitType == UNIT_POINTS){
                    retVal = (int)(value/(double)0.29686);
                }else if(newUnitType == UNIT_PICAS){
                    retVal = (int)(value/(double)3.32088);
                }else if(newUnitType == UNIT_PERCENT){
                    retVal = convertUnits(value, unitType, UNIT_PIXELS);
                    retVal = convertUnits(retVal, UNIT_PIXELS, UNIT_TWIPS);
                }
                break;
            case UNIT_PIXELS:
                // One pixel is 15 twips or 0.75 points, so 4 px becomes 60 twips or 3 points.
                if(newUnitType == UNIT_TWIPS){
                    retVal = (int)(value*(double)15);
                }else if(newUnitType == UNIT_POINTS){
                    retVal = (int)(value*(double)0.75);
                }else if(newUnitType == UNIT_PICAS){
                    retVal = (int)(value*(double)(5.0/(double)8.0));
                }else if(newUnitType == UNIT_PERCENT){
                    retVal = (int)(value*(double)(6.25));
                }
                break;
            case UNIT_POINTS:
                if(newUnitType == UNIT_TWIPS){
                    retVal = (int)(value*(double)20);
                }else if(newUnitType == UNIT_PIXELS){
                    retVal = (int)(value*(double)(1.33333));
                }else if(newUnitType == UNIT_PICAS){
                    retVal = (int)(value*(double)(0.83646));
                }else if(newUnitType == UNIT_PERCENT){
                    retVal = (int)(value*(double)(8.33333));
                }
                break;
            case UNIT_PICAS:
                // One pica is 240 twips, 16 pixels or 12 points, e.g. 2 picas to points is 24.
                if(newUnitType == UNIT_TWIPS){
                    retVal = (int)(value*(double)240);
                }else if(newUnitType == UNIT_PIXELS){
                    retVal = (int)(value*(double)16);
                }else if(newUnitType == UNIT_POINTS){
                    retVal = (int)(value*(double)12);
                }else if(newUnitType == UNIT_PERCENT){
                    retVal = (int)(value*(double)100);
                }
                break;
            case UNIT_PERCENT:
                if(newUnitType == UNIT_TWIPS){
                    // Percent reaches twips through pixels: 50 percent is 50 × 4 / 25 = 8 px, then
                    // 8 × 15 = 120 twips.
                    retVal = convertUnits(value, unitType, UNIT_PIXELS);
                    retVal = convertUnits(retVal, UNIT_PIXELS, UNIT_TWIPS);
                }else if(newUnitType == UNIT_PIXELS){
                    retVal = (int)(value*(double)(4.0/(double)25.0));
                }else if(newUnitType == UNIT_POINTS){
                    retVal = (int)(value*(double)(3.0/(double)25.0));
                }else if(newUnitType == UNIT_PICAS){
                    retVal = (int)(value*(double)(1.0/(double)100.0));
                }
                break;
            default: throw new NotImplementedException("No handled unit case");
        }

        return retVal;
   }
    /**
     * Called at the conclusion of the document.  Seals the document that is under development.
     */
    public void finish() {
        // Seals the document and then resets the cursor; meant to follow the last handleTag call.
        document.seal();

        cursor.reset();
    }

    /**
     * Interface used to refer to different character formatting actions
     */
    private  interface CharAction {
        /**
         * Called by applyAlteration after the inherited formatting has been copied onto theChar
         * and before the character is appended to the document.
         */
        void applyTo(ElementChar theChar);
    }

    /**
     * Abstract superclass for character formatting actions that 'push' character. (e.g. <b>)
     * The style is inherited from the element stack of the parent.
     */
    private  abstract class AbstractTagPush implements CharAction {
        /**
         * Stores a copy of theChar under the tag name in the cursor's per-tag stack. Subclasses
         * call this before changing theChar, so the stored copy holds the formatting from before
         * the tag, which the matching toggle action copies back on close.
         */
        public void applyTag(ElementChar theChar, String tagName) {
            cursor.pushChar(tagName, new ElementChar(theChar));
        }
    }

    /**
     * Abstract superclass for character formatting actions that 'toggle' a formatting style (e.g. </b>).
     * The style is inherited from the element stack or the master document.
     */
    private  abstract class AbstractTagToggle implements CharAction {
        /**
         * Restores the formatting saved by the matching push: the top entry of the cursor's stack
         * for this tag name or, when that stack is empty and the cursor is at nesting level 0, the
         * master document's character for the tag. With neither source, theChar keeps its
         * inherited formatting and only the subclass's own setting applies.
         */
        public void applyTag(ElementChar theChar, String tagName) {
            ElementChar preFormatTagChar = null;
            if (!cursor.isCharStackEmpty(tagName)) {
                preFormatTagChar = cursor.peekChar(tagName);
            } else if (cursor.getLevel() == 0) {
                preFormatTagChar = masterDocBuilder.findTagChar(tagName);
            }
            if (preFormatTagChar != null)
                theChar.copyProperties(preFormatTagChar);
        }
    }

    /**
     * Pushes a tag onto the element stack.
     */
    private  class PushTagAction extends AbstractTagPush {
        private TagNode tag;

        /**
         * Makes no formatting change of its own; used for tags whose effect comes from their CSS,
         * which applyAlteration applies after this push.
         */
        public PushTagAction(TagNode tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, tag.getName());
        }

    }
    /**
     * Used to 'toggle' non-standard HTML attributes
     */
    private  class ToggleTagAction extends AbstractTagToggle {
        private TagNode tag;

        /**
         * Used on close events of CSS-styled a, div, p and span tags to copy back the formatting
         * saved under the tag's name.
         */
        public ToggleTagAction(TagNode tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, tag.getName());
        }
    }
    /**
     * Based toggle action class that marks a character as bold.
     */
    private  class BoldOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            // The snapshot is saved under "b" before bold is switched on; openStrong reuses this
            // instance, so b and strong share one per-tag stack.
            super.applyTag(theChar, "b");
            theChar.setBold(ToggleProp.ON);
        }
    }

    /**
     * Applies a background color to the character (e.g. from a <span> tag)
     */
    private  class BackgroundAction extends AbstractTagPush {
        private TagNode tag;
        private Background background; ///< Represents background color that should be applied to the character

        /**
         * The background is optional; with null only the push happens.
         */
        public BackgroundAction(TagNode tag, Background bgcolor) {
            this.tag = tag;
            this.background = bgcolor;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            // Each character receives its own new Background object built from the stored one.
            super.applyTag(theChar, tag.getName());
            if (background != null) {
                theChar.setBackground(new Background(background));
            }
        }
    }

    /**
     * Turns bold is off for the current character formatting
     */
    private  class BoldOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            // Copies back the "b" snapshot and then forces bold off, so bold ends even if the
            // snapshot was taken from already-bold text; closeStrong reaches this through
            // applyRevertStyle.
            super.applyTag(theChar, "b");
            theChar.setBold(ToggleProp.OFF);
        }
    }

    /**
     * Handle <font> attributes
     */
    private  class FontAction extends AbstractTagPush {
        private TagNode tag;

        public FontAction(TagNode tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            // Always pushes under "font", whatever the tag's name, so FontEndAction's restore
            // finds the entry.
            super.applyTag(theChar, "font");

            /* handle color= attribute */
            HtmlAttribute tagAttr = tag.getAttribute("color", false);
            if (tagAttr != null) {
                Color color = HtmlColors.parse(tagAttr.getValue());
                if (color == null)
                    color = HtmlColors.fromName(tagAttr.getValue());
                
                if (color != null)
                    theChar.setColor(new ColorProperty(new RgbColor(color)));
            }
            
            /* handle size= attribute */
            tagAttr = tag.getAttribute("size", false);
            if (tagAttr != null) {
                // The backslash is removed from the attribute itself, so later reads of this tag's
                // size see the cleaned value.
                if (tagAttr.getValue().contains("\\")) {
                    tagAttr.setValue(tagAttr.getValue().replace("\\", ""));
                }
                applyFontSize(theChar, tagAttr.getValue());
            }

            /* handle face= attribute */
            tagAttr = tag.getAttribute("face", false);
            if (tagAttr != null) {
                String value = tagAttr.getValue();
                applyFontFace(theChar, value);
            }
        }

        /**
         * Maps an HTML size from 1 to 7 onto doubled points; any other integer is logged and
         * replaced by 3. Non-integer values fall back to CSS-style length parsing.
         */
        private void applyFontSize(ElementChar formatting, String fontSize) {
            try {
                int size = Integer.parseInt(fontSize);
                if (size < 1 || size > 7) {
                    logger.error(String.format("Invalid font size value: %d.  " +
                        "Valid values are in a range 1 to 7.  Using default (3).", size));
                    size = 3;
                }

                // html font size value (1 to 7) mapped to DOUBLE the points
                final int[] htmlFontSizeToDoublePointsMap = {
                    15, 18, 24, 27, 36, 48, 72};

                // size - 1 turns the range 1..7 into indexes 0..6; size 3 gives 24, i.e. 12
                // points, and size 7 gives 72.
                formatting.setFontSize(htmlFontSizeToDoublePointsMap[size-1]);
            } catch (NumberFormatException  ex) {
                // Values such as "12pt" land here: 12 points doubled to 24. "14px" becomes 10
                // points (10.5 truncated) and then 20. parseLength itself throws if the number is
                // not an integer.
                int sizePt = parseLength(fontSize, UNIT_POINTS);
                formatting.setFontSize(2*sizePt);
            }
        }
    }

    /**
     * Closes a font action
     */
    private  class FontEndAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            // Copies back the formatting saved under "font" by FontAction and sets nothing else.
            super.applyTag(theChar, "font");
        }
    }


    /**
     * Class to handle the header tags
     */
    private  class HeadingAction extends AbstractTagPush {
        private TagNode tag;

        public HeadingAction(TagNode tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            // Sets the style name from the tag's number, e.g. number 2 gives "Heading 2".
            super.applyTag(theChar, tag.getName());
            
            int level = tag.getNumber();
            theChar.setStyleName("Heading " + Integer.toString(level));
        }
    }

    /**
     * Closes a specific tag action
     */
    private  class CloseTagAction extends AbstractTagToggle {
        private TagNode tag;

        public CloseTagAction(TagNode tag) {
            this.tag = tag;
        }

        @Override
        public void applyTo(ElementChar theChar) {
            // Reached through closeGeneric, which handles the h1 to h6 closes.
            super.applyTag(theChar, tag.getName());
        }
    }
    /**
     * Based toggle action class that marks a character as italic.
     */
    private  class ItalicOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            // Shares the "i" stack with openEm, which uses this same instance.
            super.applyTag(theChar, "i");
            theChar.setItalic(ToggleProp.ON);
        }
    }

    /**
     * For the current character formatting, turn italic off
     */
    private  class ItalicOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            // Forces italic off after copying back the "i" snapshot.
            super.applyTag(theChar, "i");
            theChar.setItalic(ToggleProp.OFF);
        }
    }

    /**
     * For the current character formatting, set strike-through on.
     */
    private class StrikeOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "strike");
            // Strike is an integer here: 1 when on, 0 when off.
            theChar.setStrike(1);
        }
    }

    /**
     * For the current character formatting, set strike-through off.
     */
    private  class StrikeOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "strike");
            theChar.setStrike(0);
        }
    }

    /**
     * For the current character formatting, set sub script on.
     */
    private  class SubOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "sub");
            // Sub and sup set the same script field, 2 for sub and 1 for sup, and both off actions
            // set it to 0.
            theChar.setScript(2);
        }
    }

    /**
     * For the current character formatting, set sub script off.
     */
    private  class SubOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "sub");
            theChar.setScript(0);
        }
    }

    /**
     * For the current character formatting, set super script on.
     */
    private  class SupOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "sup");
            theChar.setScript(1);
        }
    }

    /**
     * For the current character formatting, set super script off.
     */
    private  class SupOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "sup");
            theChar.setScript(0);
        }
    }

    /**
     * Based toggle action class that marks a character as underlined.
     */
    private  class UnderlineOnAction extends AbstractTagPush {
        @Override
        public void applyTo(ElementChar theChar) {
            super.applyTag(theChar, "u");
            // 12 is the same underline value applyTextDecoration uses for "underline".
            theChar.setUnderline(new UnderlineProperty(12));
        }
    }
        
    /**
     * For the current character formatting, turn underline off
     */
    private  class UnderlineOffAction extends AbstractTagToggle {
        @Override
        public void applyTo(ElementChar theChar) {
            // Only replaces an existing underline with value 0, so a character that never had an
            // underline property keeps it null.
            super.applyTag(theChar, "u");

            // only reset underlining if an underline is set
            if (theChar.getUnderline() != null)
                theChar.setUnderline(new UnderlineProperty(0));
        }
    }

    /**
     * Initialize basic components.
     * The master data objects provide data upon which the current set must be based.  Will be null if not present.
     */
    public HtmlDocumentBuilder(DocHeader masterHeader, DocBody masterDoc) {
        // masterDocBuilder is built even for a null body. masterPara and masterChar come from the
        // first paragraph and character of the master body, and initDocument creates the Document
        // and the body cursor. Styles and lists are deferred to ensureInitialized.
        masterDocBuilder = new MasterDocBuilder(masterDoc);
        
        masterPara = null;
        masterChar = null;
        if (masterDoc != null) {
            masterPara = TagTextBuilder.findFirstPara(masterDoc);
            masterChar = TagTextBuilder.findFirstChar(masterPara);
        }
        initDocument(masterHeader);


        boldOnAction = new BoldOnAction();
        boldOffAction = new BoldOffAction();
        fontEndAction = new FontEndAction();
        italicOnAction = new ItalicOnAction();
        italicOffAction = new ItalicOffAction();
        strikeOnAction = new StrikeOnAction();
        strikeOffAction = new StrikeOffAction();
        subOnAction = new SubOnAction();
        subOffAction = new SubOffAction();
        supOnAction = new SupOnAction();
        supOffAction = new SupOffAction();
        underlineOnAction = new UnderlineOnAction();
        underlineOffAction = new UnderlineOffAction();

        // Created after initDocument has set the first cursor; empty until the first openCell.
        cursorStack = new CursorStack();

        inheritedCharStack = new ArrayStack<>();
    }

    public Document getDocument() {
        return document;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void ensureInitialized() {
        // Runs initializeDocument once; handlers that touch styles, lists or the header call it
        // first, because the default styles and list definitions are added there.
        if (!isInitialized()) {
            initializeDocument();
        }
    }

    /**
     * Create an element for the given HTML element using the specified character properties.
     */
    public void handleTag(TagNode elem, boolean closeTag) {
        // Names are compared case-sensitively and exactly. body and html act on one side only, br,
        // img and text only on open, and the h1 to h6 closes go through closeGeneric.
        if (elem.getName().equals("a")) {
            if(!closeTag) openAnchor(elem);
            else closeAnchor(elem);
            
        }else if (elem.getName().equals("body")){
            if(!closeTag) openBody(elem);

        } else if (elem.getName().equals("b")) {
            if(!closeTag) openBold(elem);
            else closeBold(elem);

        } else if (elem.getName().equals("div")) {
            if(!closeTag) openDiv(elem);
            else closeDiv(elem);

        } else if (elem.getName().equals("em")) {
            if(!closeTag) openEm(elem);
            else closeEm(elem);

        } else if (elem.getName().equals("font")) {
            if(!closeTag) openFont(elem);
            else closeFont(elem);

        } else if (elem.getName().equals("h1") || elem.getName().equals("h2") || elem.getName().equals("h3") ||
                elem.getName().equals("h4") || elem.getName().equals("h5") || elem.getName().equals("h6")) {
            if(!closeTag) openHeading(elem);
            else closeGeneric(elem);

        } else if (elem.getName().equals("html")) {
            if(closeTag) closeHtml(elem);

        } else if (elem.getName().equals("i")) {
            if(!closeTag) openItalic(elem);
            else closeItalic(elem);

        } else if (elem.getName().equals("li")) {
            if(!closeTag) openListItem(elem);
            else closeListItem(elem);

        } else if (elem.getName().equals("ol")) {
            if(!closeTag) openOrderedList(elem);
            else closeOrderedList(elem);

        } else if (elem.getName().equals("p")) {
            if(!closeTag) openParagraph(elem);
            else closeParagraph(elem);

        } else if (elem.getName().equals("span")) {
            if(!closeTag) openSpan(elem);
            else closeSpan(elem);

        } else if (elem.getName().equals("strike")) {
            if(!closeTag) openStrike(elem);
            else closeStrike(elem);

        } else if (elem.getName().equals("strong")) {
            if(!closeTag) openStrong(elem);
            else closeStrong(elem);

        } else if (elem.getName().equals("sub")) {
            if(!closeTag) openSub(elem);
            else closeSub(elem);

        } else if (elem.getName().equals("sup")) {
            if(!closeTag) openSup(elem);
            else closeSup(elem);

        } else if (elem.getName().equals("table")) {
            if(!closeTag) openTable(elem);
            else closeTable(elem);

        } else if (elem.getName().equals("tr")) {
            if(!closeTag) openRow(elem);
            else closeRow(elem);

        } else if (elem.getName().equals("td")) {
            if(!closeTag) openCell(elem);
            else closeCell(elem);

        } else if (elem.getName().equals("u")) {
            if(!closeTag) openUnderline(elem);
            else closeUnderline(elem);

        } else if (elem.getName().equals("ul")) {
            if(!closeTag) openUnorderedList(elem);
            else closeUnorderedList(elem);

        } else if (elem.getName().equals("br")) {
            if(!closeTag) handleBreak(elem);

        } else if (elem.getName().equals("img")) {
            if(!closeTag) handleImage(elem);

        } else if (elem.getName().equals("text")) {
            if(!closeTag) handleText(elem);
            
        } else {
            // Unhandled tags are otherwise ignored silently; the warning appears only when the
            // "debug" report property equals "true".
            if (EvsavoReports.getProperty("debug") != null && EvsavoReports.getProperty("debug").equals("true")) {
                logger.warn(elem.getName() + ": TAG NOT PROCESSED!");
            }
        }
    }

    /**
     * Applies the CSS alignment attributes on the given tag. The is will update the HorzAlignProperty
     * within the IPropParent.
     */
    public void applyAlign(TagNode tag, IPropParent props) {
        // Only "p" and "table" tags are cast to their property type; any other tag name with a
        // non-empty align value throws NoSuchElementException. Values are compared
        // case-insensitively, and an unrecognised value leaves the alignment unchanged.
        ElementParaProps paraProps = null;
        ElementTableProps tableProps = null;
        if (tag.getName().equals("p"))
            paraProps = (ElementParaProps)props;
        else if (tag.getName().equals("table"))
            tableProps = (ElementTableProps)props;

        HtmlAttribute tagAttr = tag.getAttribute("align", true);
        if (tagAttr != null) {
            String alignValStr = tagAttr.getValue();
            if (alignValStr != null && alignValStr.length() > 0) {
                // Paragraph alignment codes: left 'l', center 'c', right 'r', justify 'j'.
                if (paraProps != null) {
                    if (alignValStr.equalsIgnoreCase("left")) {
                        paraProps.setHorzAlign(new HorzAlignProperty('l'));
                    }
                    if (alignValStr.equalsIgnoreCase("center")) {
                        paraProps.setHorzAlign(new HorzAlignProperty('c'));
                    }
                    if (alignValStr.equalsIgnoreCase("right")) {
                        paraProps.setHorzAlign(new HorzAlignProperty('r'));
                    }
                    if (alignValStr.equalsIgnoreCase("justify")) {
                        paraProps.setHorzAlign(new HorzAlignProperty('j'));
                    }
                } else if (tableProps != null){
                    if (alignValStr.equalsIgnoreCase("left")) {
                        tableProps.setHorzAlign(new HorzAlignProperty('l'));
                    }
                    if (alignValStr.equalsIgnoreCase("center")) {
                        tableProps.setHorzAlign(new HorzAlignProperty('c'));
                    }
                    if (alignValStr.equalsIgnoreCase("right")) {
                        tableProps.setHorzAlign(new HorzAlignProperty('r'));
                    }
                    if (alignValStr.equalsIgnoreCase("justify")) {
                        tableProps.setHorzAlign(new HorzAlignProperty('j'));
                    }
                } else
                    throw new NoSuchElementException("No properties for align calculations");
            }
        }
    }

    /**
     * applies the background color attribute whether html bgcolor="blue" or CSS background-color="#0000FF"
     */
    public Color parseBgColor(TagNode tag) {
        // Prefers the HTML bgcolor attribute and falls back to the CSS background-color. The value
        // is parsed as a color and then as a color name; null means no attribute or an
        // unresolvable value.
        HtmlAttribute colorAttr = null;
        Color c1;
        if (colorAttr == null) {
            colorAttr = tag.getAttribute("bgcolor", false);
        }
        if (colorAttr == null) {
            colorAttr = tag.getCssAttribute("background-color", true);
        }
        if (colorAttr != null) {
            c1 = HtmlColors.parse(colorAttr.getValue());
            if (c1 == null) {
                c1 = HtmlColors.fromName(colorAttr.getValue());
            }
            if (c1 != null) {
                return c1;
            }
        }
        return null;
    }

    /**
     * Applies the width attribute for cell and table tags
     */
    public void applyWidth(TagNode tag, ElementProps props) {
        // The HTML width attribute wins over the CSS width. Percent and pixel widths (unitless
        // values count as pixels) are stored; point and pica widths match no branch and leave the
        // width as it was.
        HtmlAttribute tagAttr;
        tagAttr = tag.getAttribute("width", false);
        if (tagAttr == null) {
            tagAttr = tag.getCssAttribute("width", true);
        }
        if (tagAttr != null) {
                int widthType = parseUnitType(tagAttr.getValue());
                if(widthType == UNIT_TWIPS){
                    int widthTwips = tagAttr.getIntValue();
                    props.setWidth('d', widthTwips /* Twips */);

                }else if(widthType == UNIT_PERCENT){
                    // Percent widths are stored with unit 'p' and multiplied by 50, so width="50%"
                    // is stored as 2500.
                    int widthPercent = tagAttr.getIntValue();
                    props.setWidth('p', widthPercent*50 /*width Percent*/);

                }else if(widthType == UNIT_PIXELS){
                    // Pixel widths are converted to twips with unit 'd': width="100" gives 1500.
                    String widthPixels = tagAttr.getValue();
                    props.setWidth('d', parseLength(widthPixels, UNIT_TWIPS) /* Twips */);
                }
        }
    }

    /**
     * Opens an inline character
     *
     */
    public void openInline(TagNode tag) {
        // With CSS, a per-tag snapshot is pushed and a new character appended; openSpanIfStyled
        // then also pushes an inherited entry. Without CSS neither happens.
        if (tag.getCssAttributes(true).size() > 0){
            applyAlteration(new PushTagAction(tag), tag);
        }
        openSpanIfStyled(tag);
    }

    /**
     * Handles tags that can contain font information (e.g. underline, strike-through, ...)
     *
     */
    public void openFormatTag(TagNode tag) {
        // Pops the inherited entry pushed by the matching open, then restores per-tag formatting
        // only when the closing tag carries CSS or bgcolor. Used by closeParagraph and closeSpan.
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
        if (tag != null && (tag.getCssAttributes(true).size() > 0 || tag.hasAttribute("bgcolor"))) {
            applyAlteration(new ToggleTagAction(tag), tag);
        }
    }

    /**
     * Anchor open tag
     */
    public void openAnchor(TagNode anchorOpenTag) {
        ensureInitialized();
        
        // Any inline group is ended and a paragraph ensured before the link start, so the link
        // starts inside a paragraph.
        closeInlineGroup();
        ensureParagraphOpen();
        // A styled anchor gets its own character via applyAlteration; an unstyled one reuses the
        // current character or opens one with the inherited formatting.
        if (anchorOpenTag.getCssAttributes(true).size() > 0){
            applyAlteration(new PushTagAction(anchorOpenTag), anchorOpenTag);
        } else{
            ensureCharOpen(anchorOpenTag, true);
        }

        String link = null;
        HtmlAttribute tagAttr = anchorOpenTag.getAttribute("href", false);
        if (tagAttr != null) {
            link = tagAttr.getValue();
        }
  
        // A link start is added only for a non-empty href; closeAnchor decides separately whether
        // to add an end marker.
        if (link != null && link.length() > 0){
            ElementLink linkStart;
            
            linkStart = new ElementLink(link, 0);

            cursor.addElement(linkStart);
        }
    }

    /**
     * Resets the document attributes based off the body tag.
     */
    public void openBody(TagNode bodyOpenTag) {
        ensureInitialized();

        Color bgColor = parseBgColor(bodyOpenTag);
        if (bgColor != null) {
            // A body background applies to the whole document through the header, with the solid
            // style.
            Background bgcolor = new Background("solid", null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue())));
            document.getHeader().background = bgcolor;
        }

        // With CSS, this pushes an inherited character, and the text color below is set on that
        // same entry.
        ElementBreak bodyChar = openSpanIfStyled(bodyOpenTag);

        HtmlAttribute fontColor = bodyOpenTag.getAttribute("text", false);
        if (fontColor != null) {
            Color c1;
            c1 = HtmlColors.parse(fontColor.getValue());
            if (c1 == null) {
                c1 = HtmlColors.fromName(fontColor.getValue());
            }
            if (c1 != null) {
                // Without CSS, a character is created and pushed here only when the text attribute
                // resolves to a color, so nested content inherits the color.
                if (bodyChar == null) {
                    ensureParagraphOpen();
                    bodyChar = createCharFor(bodyOpenTag);
                    applyInheritedCss(bodyChar);
                    inheritedCharStack.push(bodyChar);
                }
                bodyChar.setColor(new ColorProperty(c1.getRed(), c1.getGreen(), c1.getBlue()));
            }
        }

        // A body with no child nodes still gets one character and an empty text run, so its
        // formatting is written to the document.
        if (bodyOpenTag.getChildCount() < 1 && bodyChar != null) {
            ElementBreak newChar = createCharForTag(bodyOpenTag);
            newChar.copyProperties(bodyChar);
            appendCharAndText(newChar);
        }
    }

    /**
     * Bold open tag (e.g. <b>)
     */
    public void openBold(TagNode boldOpenTag) {
        // applyAlteration appends the bold character; pushInheritedChar then pushes the cursor's
        // current character so nested tags inherit bold until closeBold pops it.
        applyAlteration(boldOnAction, boldOpenTag);
        pushInheritedChar(boldOpenTag);
    }
    
    /**
     * DIV open tag
     *
     */
    public void openDiv(TagNode tag) {
        // A trailing character element with nothing after it is removed before the styled
        // character is added.
        if (tag.getCssAttributes(true).size() > 0){
            if (cursor.hasElements()  && cursor.getLastElement() instanceof ElementChar)
                cursor.removeLastElement();

            applyAlteration(new PushTagAction(tag), tag);
        }
        openSpanIfStyled(tag);
    }

    /**
     * Em open tag
     */
    public void openEm(TagNode tag) {
        // em is handled as italic through the shared "i" action.
        applyAlteration(italicOnAction, tag);
        pushInheritedChar(tag);
    }
    /**
     * Font open tag
     */
    public void openFont(TagNode tag) {
        // Unlike the primitive actions, a new FontAction is made per tag because it reads that
        // tag's attributes.
        applyAlteration(new FontAction(tag), tag);
        pushInheritedChar(tag);
    }

    /**
     * Heading [1-6]
     */
    public void openHeading(TagNode tag) {
        ensureInitialized();

        // Headings always start a new paragraph, after ending any inline group.
        closeInlineGroup();
        startParagraph(tag, false);
        // The style id comes from HtmlStyleIds.HEADING_IDS indexed by the tag's number;
        // createHeadingStyle registers the same ids.
        cursor.getPara().getProps().setStyle(HtmlStyleIds.HEADING_IDS[tag.getNumber()]);

        // Styled headings push an inherited entry here; closeGeneric pops one entry on close.
        openInlineChar(tag, cursor.getChar());
        applyAlign(tag, cursor.getPara().getProps());

        // Font sizes are doubled points, so h1 is 24 points and h6 8.5. The first and last
        // setSpacing arguments are the before and after spacing (see applyLineHeight), while line
        // and rule are kept.
        if (tag.getName().equals("h1")) {
            cursor.getChar().setFontSize(48);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(160, space.getLine(), space.getRule(), 160);
        } else if (tag.getName().equals("h2")) {
            cursor.getChar().setFontSize(36);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(198, space.getLine(), space.getRule(), 198);
        } else if (tag.getName().equals("h3")) {
            cursor.getChar().setFontSize(29);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(239, space.getLine(), space.getRule(), 239);
        } else if (tag.getName().equals("h4")) {
            cursor.getChar().setFontSize(24);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(318, space.getLine(), space.getRule(), 318);
        } else if (tag.getName().equals("h5")) {
            cursor.getChar().setFontSize(20);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(400, space.getLine(), space.getRule(), 400);
        } else if (tag.getName().equals("h6")) {
            cursor.getChar().setFontSize(17);
            SpacingProperty space = cursor.getPara().getProps().getSpacing();
            cursor.getPara().getProps().setSpacing(557, space.getLine(), space.getRule(), 557);
        }
    }

    /**
     * Italic ON (e.g. <i>)
     */
    public void openItalic(TagNode tag) {
        applyAlteration(italicOnAction, tag);
        pushInheritedChar(tag);
    }

    /**
     * Opens a list item
     */
    public void openListItem(TagNode tag) {
        ensureInitialized();

        // Each item starts a new paragraph, after ending any inline group.
        closeInlineGroup();
        startParagraph(tag, false);

        int listIndex;

        // An ol parent supplies the list index that openOrderedList stored as its number; any
        // other parent uses 1, the index id of the bullet list. The tag must have a parent.
        if (tag.getParent().getName().equals("ol")){
            listIndex = tag.getParent().getNumber();
        }else{
            listIndex = 1; /* default value */
        }

        // Computing list level
        int listLevel = computeListLevel(tag);

        // Items get the ListParagraph style, the list index and level, and an indent from
        // computeIndent; at level 1 the left indent is 720 + 720 = 1440.
        ElementPara listPara = cursor.getPara();
        listPara.getProps().setStyle("ListParagraph");
        listPara.getProps().setListIndex(new ListIndexProperty(listIndex));
        listPara.getProps().setListLevel(listLevel);
        listPara.getProps().setListItem(true);
        listPara.getProps().setIndent(computeIndent(listLevel, listPara.getProps().getIndent()));

        // An item without CSS repeats the inherited entry, so its close pops its own entry.
        if (openInlineChar(tag, cursor.getChar()) == null && !inheritedCharStack.isEmpty())
            inheritedCharStack.push(inheritedCharStack.peek());
    }

    /**
     * Handles Ordered List Start tag
     */
    public void openOrderedList(TagNode tag) {
        ensureInitialized();

        // nested OLs, e.g.:
        // <ol><li>thing 1 <ol><li>thing 2</li><li>thing 3</li></ol></li></ol>
        TagNode parentTagOn;
        // Walks up to the nearest ancestor named "ol"; the loop body is empty on purpose.
        for (parentTagOn = tag.getParent(); parentTagOn != null && !parentTagOn.getName().equals("ol"); parentTagOn = parentTagOn.getParent())
            ;

        if (parentTagOn != null && parentTagOn.getName().equals("li")) {
            // the namespace/type is defined by the parent's list type if it exists
            tag.setNumber(parentTagOn.getNumber());
        } else if (tag.hasAttribute("list-style-type")) {
            // Only "lower-alpha" and "lower-roman" are mapped, to the list-type keys 3 and 4;
            // other values leave the tag's number unset.
            String type = tag.getCssAttribute("list-style-type", false).getValue();
            if (type.equals("lower-alpha")) {
                tag.setNumber(document.getHeader().findListId(LIST_LOWER_ALPHA_TYPE));
            } else if (type.equals("lower-roman")) {
                tag.setNumber(document.getHeader().findListId(LIST_LOWER_ROMAN_TYPE));
            }
        } else {
            // The decimal list is the default; findListId turns the list-type key into the number
            // openListItem later reads from the parent.
            tag.setNumber(document.getHeader().findListId(LIST_DECIMAL_TYPE));
        }

        // A list without CSS repeats the inherited entry, so its close pops its own entry.
        if (openSpanIfStyled(tag) == null && !inheritedCharStack.isEmpty())
            inheritedCharStack.push(inheritedCharStack.peek());
    }

    /**
     * DOES NOT entirely implement <p> spec.  There are a lot of different combinations possible, so not all will be represented.
     * Paragraph open tag
     */
    public void openParagraph(TagNode paraOpenTag) {
        ensureInitialized();

        // Every p open ends the inline group and starts a new paragraph, even when one is already
        // open.
        closeInlineGroup();

        startParagraph(paraOpenTag, false);

        applyAlign(paraOpenTag, cursor.getPara().getProps());


        // The background is derived from an existing one when present so its other settings are
        // kept, otherwise created.
        Color bgColor = parseBgColor(paraOpenTag);
        if(bgColor != null){
            if (cursor.getPara().getProps().getBackground() == null) {
                cursor.getPara().getProps().setBackground(new Background(null, new ColorProperty(new RgbColor(bgColor)), null, null, 0));
            } else {
                cursor.getPara().getProps().setBackground(cursor.getPara().getProps().getBackground().derive(null, new ColorProperty(new RgbColor(bgColor)), null, null, 0, null));
            }
        }

        // check for existing paragraph styles
        HtmlAttribute tagAttr = paraOpenTag.getAttribute("class", false);
        // The class value is trimmed and matched case-insensitively against paragraph style names;
        // the first match sets the style id, and no match leaves the style as is.
        if (tagAttr != null) {
            String classValStr = tagAttr.getValue().trim();
            Collection styles = document.getHeader().getParaStyles();
            if (styles != null) {
                for (Iterator stylesIt = styles.iterator(); stylesIt.hasNext();) {
                    ParaStyle style = (ParaStyle) stylesIt.next();
                    if (classValStr.equalsIgnoreCase(style.getName())) {
                        cursor.getPara().getProps().setStyle(style.getStyleId());
                        break;
                    }
                }
            }
        }

        // Styled paragraphs change the paragraph's first character in place and push an inherited
        // copy.
        openInlineChar(paraOpenTag, cursor.getChar());
    }

    /**
     * Opens a span
     *
     */
    public void openSpan(TagNode spanOpenTag) {
        // A background color takes the BackgroundAction path with the "clear" background style and
        // always pushes an inherited entry; otherwise the span is treated as a generic inline tag.
        Color bgColor = parseBgColor(spanOpenTag);
        if(bgColor != null){
            // merge with the <span> tag attributes:
            Background bgcolor = new Background("clear", null, new ColorProperty(new RgbColor(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue())));
            applyAlteration(new BackgroundAction(spanOpenTag, bgcolor), spanOpenTag);
            pushInheritedChar(spanOpenTag);
        } else {
            openInline(spanOpenTag);
        }
    }
    /**
     * Strike open tag
     */
    public void openStrike(TagNode tag) {
        // Pushes a strike-on character and an inherited entry that closeStrike pops.
        applyAlteration(strikeOnAction, tag);
        pushInheritedChar(tag);
    }
    /**
     * Strong  open tag
     */
    public void openStrong(TagNode tag) {
        // strong shares the bold action and the "b" per-tag stack.
        applyAlteration(boldOnAction, tag);
        pushInheritedChar(tag);
    }
    /**
     * Sub open tag
     */
    public void openSub(TagNode tag) {
        // Sub is pushed under "sub"; closeSub pops the inherited entry after restoring.
        applyAlteration(subOnAction, tag);
        pushInheritedChar(tag);
    }
    /**
     * Superscript open tag.
     */
    public void openSup(TagNode tag) {
        // Sup is pushed under "sup"; closeSup pops the inherited entry after restoring.
        applyAlteration(supOnAction, tag);
        pushInheritedChar(tag);
    }

    /**
     * Builds from the shorthand border first, then lets per-side CSS groups override sides; for td
     * cells still without a border, it borrows the bottom border of the cell above. Returns null
     * when no side is set.
     */
    private BorderProperty buildBorder(TagNode tag) {
        BorderProperty borderProp = new BorderProperty(null, null, null, null);
        // parse border shorthand notation
        HtmlAttribute tagAttr = null;

        // border and border-width are both read as the shorthand width; parseBorderShorthand looks
        // them up again itself.
        tagAttr = tag.getAttribute("border", true);
        if (tagAttr == null) {
            tagAttr = tag.getAttribute("border-width", true);
        }

        if (tagAttr != null) {
            BorderProperty generalProps = parseBorderShorthand(tag);

            if (generalProps != null) {
                borderProp = borderProp.with(
                        generalProps.getLeft(),
                        generalProps.getTop(),
                        generalProps.getRight(),
                        generalProps.getBottom(),
                        generalProps.getInsideHorz(),
                        generalProps.getInsideVert(),
                        generalProps.getDiagonal());
            }
        }

        // A bottom side with type 0 (no style given, see parseBorderSide) keeps the shorthand's
        // bottom type but takes its own width and color; with no shorthand bottom it is stored as
        // parsed.
        if (tag.hasAttributePart("border", "bottom")) {
            Border bottom = parseBorderSide(tag, "bottom");
            if (bottom != null) {
                if (bottom.getType() != 0) {
                    borderProp = borderProp.withSide("bottom", bottom.getType(), bottom.getWidth(), bottom.getColor());
                } else {
                    if (borderProp.getBottom() != null) {
                        borderProp = borderProp.withSide("bottom", borderProp.getBottom().getType(), bottom.getWidth(), bottom.getColor());
                    } else {
                        borderProp = borderProp.with(null, null, null, bottom, null, null, null);
                    }
                }
            }
        }

        if (tag.hasAttributePart("border", "top")) {
            Border top = parseBorderSide(tag, "top");
            if (top.getType() != 0 || borderProp.getTop() == null) {
                borderProp = borderProp.withSide("top", top.getType(), top.getWidth(), top.getColor());
            } else {
                if (borderProp.getTop() != null) {
                    borderProp = borderProp.withSide("top", borderProp.getBottom().getType(), top.getWidth(), top.getColor());
                } else {
                    borderProp = borderProp.with(null, top, null, null, null, null, null);
                }
            }
        }

        // The left side follows the same rule as the bottom: type 0 keeps the existing left type,
        // and with no left it is stored as parsed.
        if (tag.hasAttributePart("border", "left")) {
            Border left = parseBorderSide(tag, "left");
            if (left.getType() != 0) {
                borderProp = borderProp.withSide("left", left.getType(), left.getWidth(), left.getColor());
            } else {
                if (borderProp.getLeft() != null) {
                    borderProp = borderProp.withSide("left", borderProp.getLeft().getType(), left.getWidth(), left.getColor());
                } else {
                    borderProp = borderProp.with(left, null, null, null, null, null, null);
                }
            }
        }

        if (tag.hasAttributePart("border", "right")) {
            Border right = parseBorderSide(tag, "right");
            if (right.getType() != 0 || borderProp.getRight() == null) {
                borderProp = borderProp.withSide("right", right.getType(), right.getWidth(), right.getColor());
            } else {
                if (borderProp.getRight() != null) {
                    borderProp = borderProp.withSide("right", borderProp.getLeft().getType(), right.getWidth(), right.getColor());
                } else {
                    borderProp = borderProp.with(null, null, right, null, null, null, null);
                }
            }


        }

        // A row count above 1 means there is a row above, because openRow already added the
        // current one. cellInd is this cell's position because openCell adds the cell to its row
        // before calling buildBorder.
        if (!borderProp.isSet() && tag.getName().equals("td") && cursor.getTable().getRowCount() > 1) {
            // If the border is not yet specified for the cell, use the bottom border of the cell above

            int rowInd = cursor.getTable().getRowCount() - 2; // /cursor points to the current row
            int cellInd = cursor.getRow().getCellCount() - 1; // /cursor points to the current cell (e.g, will be added to its end)

            ElementTable tableOn = cursor.getTable();
            // Runs only when the row above has a cell at that position; its bottom border becomes
            // this cell's top, e.g. a 15-twip solid bottom above reappears as this cell's top.
            if (cellInd < tableOn.getRow(rowInd).getCellCount()) {
                ElementCell aboveCell = cursor.getTable().getRow(rowInd).getCell(cellInd);
                if (aboveCell.getProps().getBorder() != null) {
                    BorderProperty aboveCellProps = aboveCell.getProps().getBorder();
                    if (aboveCellProps.getBottom() != null) {
                        Border aboveCellBottom = aboveCellProps.getBottom();
                        borderProp = borderProp.withSide("top", aboveCellBottom.getType(), aboveCellBottom.getWidth(), aboveCellBottom.getColor());
                    }
                }
            }
        }

        // remove all empty 'borderProps' (can be a result of some previous "if"s)
        if (borderProp.getLeft() == null &&
                borderProp.getRight() == null  &&
                borderProp.getTop() == null &&
                borderProp.getBottom() == null &&
                borderProp.getInsideHorz() == null &&
                borderProp.getInsideVert() == null ) {
            // Null lets callers store no border at all; the diagonal is not part of this test.
            return null;
        }
        return borderProp;
    }

    /**
     * Reads one side's width, style and color from its CSS attribute group, e.g.
     * "border-bottom-width". Starts from type 0, width 0 and no color, so a missing part keeps
     * those values.
     */
    private Border parseBorderSide(TagNode tag, String side) {

        // e.g., border-right
        String type = "border-" + side;

        Border border = Border.create(0, 0, null);

        // The group is copied into a temporary tag so hasAttributePart and getAttribute can be
        // used on it alone.
        List<HtmlAttribute> borderAttrs = tag.getCssAttributeGroup(type);
        // build temp tag with all attributes, will process width attribute from it.
        TagNode temp = new TagNode("temp", null);
        for (HtmlAttribute attr :borderAttrs) {
            temp.addAttribute(attr);
        }

        if (temp.hasAttributePart(type, "width")) {
            String fullAttr = type + "-width";
            HtmlAttribute tagAttr = temp.getAttribute(fullAttr, false);
            if (tagAttr != null) {
                // Width is converted to twips: "2px" gives 30, "1pt" gives 20.
                int borderWidthTwips = parseLength(tagAttr.getValue(), UNIT_TWIPS);
                border = border.with(null, borderWidthTwips, null);
            }
        }

        if (temp.hasAttributePart(type, "style")) {
            String fullAttr = type + "-style";
            HtmlAttribute tagAttr = temp.getAttribute(fullAttr, false);
            if (tagAttr != null) {
                String style = tagAttr.getValue();
                // Style names map to border codes: solid 1, dashed 5, dotted 4, double 3, hidden
                // 26. Any other style throws NoSuchElementException.
                if (style.equals("solid")) {
                    border = border.with(1, null, null);
                } else if (style.equals("dashed")) {
                    border = border.with(5, null, null);
                } else if (style.equals("dotted")) {
                    border = border.with(4, null, null);
                } else if (style.equals("double")) {
                    border = border.with(3, null, null);
                } else if (style.equals("hidden")) {
                    border = border.with(26, null, null);
                } else {
                    throw new NoSuchElementException("Border Style: " + style + " is not recognized.");
                }
            }
        }
        
        if (temp.hasAttributePart(type, "color")){
            Color color;

            String fullAttr = type + "-color";
            HtmlAttribute tagAttr = temp.getAttribute(fullAttr, false);

            color = null;
            // The color is parsed and then tried as a name; if both fail the side keeps no color.
            color = HtmlColors.parse(tagAttr.getValue());
            if (color == null) {
                color = HtmlColors.fromName(tagAttr.getValue());
            }
            if (color != null) {
                border = border.with(null, null, new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
            }
        }

        return border;
    }

    private BorderProperty parseBorderShorthand(TagNode tag) {

        // Returns null when neither border nor border-width is present; otherwise the same Border
        // on all four sides.
        BorderProperty borderProp = null;

        // parse border shorthand notation
        HtmlAttribute tagAttr = null;
        Color color;

        tagAttr = tag.getAttribute("border", true);
        if (tagAttr == null)
            tagAttr = tag.getAttribute("border-width", true);

        if (tagAttr != null) {
            // border="1" is unitless, so it is read as pixels and becomes 15 twips; border="0"
            // takes the zero-width branch below.
            int borderWidthTwips = parseLength(tagAttr.getValue(), UNIT_TWIPS);

            if (borderWidthTwips != 0){
                int borderType = -1;
                // border-collapse decides the type first: "collapse" gives code 1 (the code
                // "solid" maps to) and "separate" code 3 (the code "double" maps to). border-style
                // is consulted only when neither matched, and with no style at all the type stays
                // -1.
                if (tag.hasAttribute("border-collapse")) {
                    if (tag.getCssAttribute("border-collapse", true).getValue().equals("collapse"))
                        borderType = 1;
                    if (tag.getCssAttribute("border-collapse", true).getValue().equals("separate"))
                        borderType = 3;
                }

                // Shorthand styles accept "single" as well as "solid"; unknown styles throw
                // NoSuchElementException.
                if (tag.containsAttribute("border-style", true) && borderType == -1) {
                    String style = tag.getAttribute("border-style", true).getValue();
                    if (style.equals("solid") || style.equals("single")) {
                        borderType = 1;
                    } else if (style.equals("dashed")) {
                        borderType = 5;
                    } else if (style.equals("dotted")) {
                        borderType = 4;
                    } else if (style.equals("double")) {
                        borderType = 3;
                    } else if (style.equals("hidden")) {
                        borderType = 26;
                    } else {
                        throw new NoSuchElementException("Border Style: " + style + " is not recognized.");
                    }
                }

                color = null;
                if (tag.hasAttribute("border-color")) {
                    tagAttr = tag.getCssAttribute("border-color", true);
                    color = HtmlColors.parse(tagAttr.getValue());
                    if (color == null) {
                        color = HtmlColors.fromName(tagAttr.getValue());
                    }
                }
                // A border with width but no resolvable color is drawn black.
                if (color == null) {// black is the default.
                    color = Color.black;
                }
                assert color != null: "Color attribute not null, but Color object can't be resolved";
                Border border = Border.create(borderType, borderWidthTwips, new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
                borderProp =  new BorderProperty(border, border, border, border);
                
            } else{
                // A zero width still yields a border on all four sides, with code 26 (the code
                // "hidden" maps to) and no color.
                Border border = Border.create(26, borderWidthTwips, null);
                borderProp =  new BorderProperty(border, border, border, border);
            }

        }
        return borderProp;
    }

    /**
     * Starts a table
     */
    public void openTable(TagNode tag) {
        // createTable installs the new table on the cursor; every later table step reads it from
        // there.
        closeInlineGroup();
        ensureInitialized();
        ElementTable tableOn = createTable();

        BorderProperty borderProps = buildBorder(tag);
        tableOn.getProps().setBorder(borderProps);

        // a fixed table layout turns auto-fit off
        if (tag.hasAttribute("table-layout")) {
            HtmlAttribute layout = tag.getAttribute("table-layout", false);
            if (layout.getValue().equals("fixed")) {
                tableOn.getProps().setAutoFit(false);
            }
        }

        // Table alignment goes through applyAlign's "table" path.
        applyAlign(tag, (IPropParent) tableOn.getProps());

        // The background is derived from an existing one when present, otherwise created.
        Color bgColor = parseBgColor(tag);
        if (bgColor != null) {
            if (tableOn.getProps().getBackground() != null) {
                tableOn.getProps().setBackground(
                        tableOn.getProps().getBackground().derive(
                        null,
                        new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()),
                        null,
                        null,
                        0,
                        null));
            } else {
                tableOn.getProps().setBackground(new Background(null, new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()), null, null, 0, null));
            }
        }
        
        // Width is applied after the defaults from createTable, so a width attribute overrides the
        // auto width.
        applyWidth(tag, tableOn.getProps());

        openSpanIfStyled(tag);
    }

    /**
     * Initiates a new row.
     *
     */
    public void openRow(TagNode tag) {
        ensureInitialized();

        // A tr outside any table still gets a table through ensureTable.
        ensureTable();
        ElementTable tableOn = cursor.getTable();
        addRow(tableOn);
        ElementRow rowOn = tableOn.getLastRow();

        HtmlAttribute tagAttr = tag.getAttribute("height", false);
        if (tagAttr != null) {
            // A row height attribute is stored in twips, e.g. height="20" gives 300.
            rowOn.getProps().setHeight(parseLength(tagAttr.getValue(), UNIT_TWIPS));
        }

        //handle row span, we need a new cell in this case to hold the row span.
        if (tableOn.getRowCount() > 1) {
            // Continues vertical merges from the row above: each continuing cell gets a
            // placeholder in the new row that points to the merge parent and copies its width,
            // formatting and column span.
            int prevRowInd = tableOn.getRowCount() - 2;
            ElementRow prevRow = tableOn.getRow(prevRowInd);

            for (int colInd = 0; colInd < prevRow.getCellCount(); colInd++) {

                // Only the leading cells of the previous row that continue an unfinished merge get
                // placeholders here; the loop stops at the first cell that does not.
                // addRowSpanCells handles the cells after each new cell.
                if(!(prevRow.getCell(colInd).isVertMerged() && !prevRow.getCell(colInd).isVertMergeEnd()))
                    break;
                ElementCell prevCell = prevRow.getCell(colInd);
                // A cell without a merge parent is itself the start of the merge.
                ElementCell vertMergeParentCell = prevCell.getVertMergeParent();

                if (vertMergeParentCell == null) {
                    vertMergeParentCell = prevCell;
                }

                ElementCell newVertMergeCell = new ElementCell();
                newVertMergeCell.setVertMergeParent(vertMergeParentCell);


                // The width unit is always copied; the value only when the unit is not 'a' (auto).
                char widthUnitsCode = vertMergeParentCell.getProps().width.getUnits();
                newVertMergeCell.getProps().setWidth(widthUnitsCode, null); 
                if (widthUnitsCode != 'a') {
                    newVertMergeCell.getProps().setWidth(null, vertMergeParentCell.getProps().width.getValue());
                }
                newVertMergeCell.getProps().setFormatting(vertMergeParentCell.getProps().getFormatting());

                rowOn.addCell(newVertMergeCell);
                if (vertMergeParentCell.getColSpan() > 1) {
                    newVertMergeCell.setColSpan(vertMergeParentCell.getColSpan());
                }

                int vertMergeNum = vertMergeParentCell.getRowSpan();
                int vertMergeParentRowInd = tableOn.getRowIndex(vertMergeParentCell);
                // A parent in row 0 with rowspan 3 gets placeholders in rows 1 and 2. When row 2
                // is added the row count is 3, 3 - 0 = 3, so that placeholder is marked as the
                // merge end.
                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum) {
                    newVertMergeCell.setVertMergeEnd(true);
                }
            }
        }

        // A styled row pushes an inherited entry for its cells to copy.
        openSpanIfStyled(tag);
    }

    /**
     * Opens a new cell.
     */
    public void openCell(TagNode tag) {
        // A td with no open row or table still gets both through ensureRow.
        ensureRow();
        ElementRow rowOn = cursor.getRow();
        
        ElementCell newCell = new ElementCell();
        ElementCellProps cellProps = newCell.getProps();
        // The cell is added to the row before its border and row-span handling, because
        // buildBorder and addRowSpanCells locate it as the row's last cell.
        rowOn.addCell(newCell);

        // buildBorder may return null (e.g., no border)
        BorderProperty borderProp = buildBorder(tag);
        // A null border means the cell has none.
        cellProps.setBorder(borderProp);

        // handle column-span
        HtmlAttribute tagAttr = tag.getAttribute("colspan", true);
        if (tagAttr != null) {
            int colspan = tagAttr.getIntValue();
            newCell.setColSpan(colspan);
        }

        // handle row-span
        tagAttr = tag.getAttribute("rowspan", true);
        if (tagAttr != null) {
            int rowspan = tagAttr.getIntValue();
            if (rowspan == 1) {
                rowspan = 0;
            }
            newCell.setRowSpan(rowspan);
        }

        // default width is auto-width (can be overriden by the width attribute)
        cellProps.setWidth('a', null);

        applyWidth(tag, cellProps);

        tagAttr = tag.getAttribute("vertical-align", true);
        if (tagAttr != null){
            String vAlign = tagAttr.getValue();
            // CSS vertical-align maps to 'b' for baseline, text-bottom and bottom, 't' for
            // text-top and top, and 'c' for middle; other values leave it unset.
            if(vAlign.equals("baseline") || vAlign.equals("text-bottom") || vAlign.equals("bottom")){
                cellProps.setVertAlign(new VertAlignProperty('b'));

            }else if(vAlign.equals("text-top") || vAlign.equals("top")){
                cellProps.setVertAlign(new VertAlignProperty('t'));

            }else if(vAlign.equals("middle")){
                cellProps.setVertAlign(new VertAlignProperty('c'));

            }
        }

        // The background is derived from an existing one when present, otherwise created.
        Color bgColor = parseBgColor(tag);
        if (bgColor != null) {
            if (cellProps.getBackground() != null) {
                cellProps.setBackground(cellProps.getBackground().derive(null, new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()), null, null, 0, null));
            } else {
                cellProps.setBackground(new Background(null, new ColorProperty(bgColor.getRed(), bgColor.getGreen(), bgColor.getBlue()), null, null, 0, null));
            }
        }

        //=== Handle Vert Merged cells (w/ rowSpan>1)
        addRowSpanCells(rowOn, newCell);

        // From here on, content is written into the cell's elements; the level and table are
        // carried over, and closeCell restores the outer cursor.
        cursorStack.push(cursor);
        cursor = new TagTextBuilder(newCell.getElements(), cursor.getLevel(), cursor.getTable());

        ElementBreak MyHtmlChar;
        MyHtmlChar = createCharFor(tag);
        if (tag.getName().equals("th")) {
            //by default, set horizontal alignment to 'center'
            cellProps.setHorzAlign(new HorzAlignProperty('c'));
            MyHtmlChar.setBold(ToggleProp.ON);
        }

        // Runs against the cell's cursor, so the tag's CSS applies inside the cell.
        openInlineChar(tag, cursor.getChar());

    }

    /**
     * Adds placeholder cells after the new cell for columns still covered by merges from the row
     * above, stopping at the first column that is not.
     */
    private void addRowSpanCells(ElementRow rowOn, ElementCell newCell) {
        // Add cells required to preserve correct layout for ROWSPAN>1

        if (cursor.getTable().getRowCount() > 1) {
            ElementTable tableOn = cursor.getTable();
            // The new cell is the row's last cell, so its column index, which takes column spans
            // into account, is where scanning starts.
            int trueCol = rowOn.getColumnIndex(rowOn.getCellCount() - 1);


            int prevRowInd = tableOn.getRowCount() - 2;
            ElementRow prevRow = tableOn.getRow(prevRowInd);

            // Scanning starts just past the new cell's span: a cell at column 0 with colspan 2
            // checks column 2 first.
            int nextTrueCol = trueCol + newCell.getColSpan();
            while (nextTrueCol < prevRow.getColumnCount()) {
                ElementCell prevRowNextCell = prevRow.getCellAtColumn(nextTrueCol);

                ElementCell vertMergeParent = null;
                // A column is covered if the cell above starts a merge or continues one that has
                // not ended.
                if (prevRowNextCell.isVertMergeStart()) {
                    vertMergeParent = prevRowNextCell;

                } else if (prevRowNextCell.isVertMergeContinued() && !prevRowNextCell.isVertMergeEnd()) {
                    vertMergeParent = prevRowNextCell.getVertMergeParent();

                }

                if (vertMergeParent == null) { // /Done with this row, no more vert merges..
                    return;
                }

                ElementCell nextCell = new ElementCell();
                rowOn.addCell(nextCell);

                nextCell.setVertMergeParent(vertMergeParent);


                //handle special case, ending rowspan implicitly at last covered row:
                int vertMergeNum = vertMergeParent.getRowSpan();
                int vertMergeParentRowInd = tableOn.getRowIndex(vertMergeParent);
                // Same end rule as in openRow: the placeholder is the merge end when the row count
                // minus the parent's row index equals the parent's rowspan.
                if (tableOn.getRowCount() - vertMergeParentRowInd == vertMergeNum) {
                    nextCell.setVertMergeEnd(true);
                }

                char widthUnitsCode = vertMergeParent.getProps().width.getUnits();
                nextCell.getProps().setWidth(widthUnitsCode, null); 
                if (widthUnitsCode != 'a') {
                    nextCell.getProps().setWidth(null, vertMergeParent.getProps().width.getValue());
                }
                nextCell.getProps().setFormatting(vertMergeParent.getProps().getFormatting());

                if (vertMergeParent.getColSpan() > 1) {
                    nextCell.setColSpan(vertMergeParent.getColSpan());
                }

                // Advances by the parent's column span, so one placeholder covers all the columns
                // of a wide merged cell.
                nextTrueCol += vertMergeParent.getColSpan();
            }
        }
    }

    /**
     * Returns the nearest ancestor named "table", or null when there is none.
     */
    private TagNode findEnclosingTable(TagNode tag) {
        TagNode tableTag = null;

        TagNode parentTagOn = tag.getParent();
        /* Find enclosing table, including nested cases:
         * <table><tr><td><table><tr><td>cell contents</td></tr></table></td></tr>
         */
        while (parentTagOn != null && tableTag == null) {
            if (parentTagOn.getName().equals("table")) {
                tableTag = parentTagOn;

            } else {
                parentTagOn = parentTagOn.getParent();
            }
        }

        return tableTag;
    }


    /**
     * Underline On (<u> tag)
     *
     */
    public void openUnderline(TagNode tag) {
        // Pushes an underline character and an inherited entry that closeUnderline pops.
        applyAlteration(underlineOnAction, tag);
        pushInheritedChar(tag);
    }

    /**
     * Handles Unordered List Start tag.
     *
     */
    public void openUnorderedList(TagNode tag) {
        // Unordered lists set no list id; their items use the default index 1, the bullet list.
        ensureInitialized();

        // A list without CSS repeats the inherited entry, so its close pops its own entry.
        if (openSpanIfStyled(tag) == null && !inheritedCharStack.isEmpty())
            inheritedCharStack.push(inheritedCharStack.peek());
    }

    /**
     * A flush break.  Nothing must follow (e.g. clear for images, horizontal line(?))
     */
    public void flushBreak(TagNode tag) {
        // Only ends any inline group; nothing is added.
        closeInlineGroup();
    }

    /**
     * Handles line break (<br>) tag
     *
     */
    public void handleBreak(TagNode tag) {
        // Ends the inline group first so the line end is not part of it.
        closeInlineGroup();
        cursor.addElement(new ElementEoln(1));
    }

    /**
     * Adds image tag
     */
    public void handleImage(TagNode tag) {

        // A character is opened before the src check, so an img without src still leaves an open
        // character but adds nothing else.
        closeInlineGroup();
        ensureParagraphOpen();
        ensureCharOpen(tag, true);

        HtmlAttribute tagAttr = tag.getAttribute("src", false);

        if (tagAttr != null) {
            String imgSrc = tagAttr.getValue();

            boolean useAlt = false;
            if (imgSrc == null || imgSrc.length() == 0) {
                logger.warn("The image tag has no 'src' attribute.");
                useAlt = true;
            }

            byte[] imgData = null;
            if (!useAlt) {
                // An empty src or empty loaded data switches to the alt text.
                imgData = ImageLoader.load(imgSrc);
            }

            if (!useAlt && (imgData == null || imgData.length == 0)) {
                logger.warn("The image tag has no image data.");
                useAlt = true;
            }

            if (!useAlt) {
                try {
                    int defaultDPI = 96;

                    // Reads the image header with 96 DPI as the fallback resolution.
                    ImageInfo imgInfo = ImageHandler.readBitmapHeader(imgData, 0, defaultDPI, defaultDPI);

                    ElementPict pict = new ElementPict();
                    DocHeader destHdr  = document.getHeader();
                    // The bytes are registered in the document header's image list, and the
                    // picture refers to them by the returned index.
                    int imgInd = destHdr.addImage(null, imgInfo.getFormat(), imgData, false);
                    pict.setImageIndex(imgInd);
                    pict.setImageList(destHdr.getImageList());
                    pict.setEmbedded(true);

                    HtmlAttribute width = tag.getAttribute("width", false);
                    HtmlAttribute height = tag.getAttribute("height", false);

                    // Attribute sizes are used only when both width and height are present:
                    // width="200" is unitless, read as pixels and kept at 200. Otherwise the
                    // image's own pixel size applies.
                    if(width != null && height != null){
                        pict.setPixelWidth(convertUnits(width.getIntValue(), parseUnitType(width.getValue()), UNIT_PIXELS));
                        pict.setPixelHeight(convertUnits(height.getIntValue(), parseUnitType(height.getValue()), UNIT_PIXELS));
                    }else{
                        pict.setPixelWidth(imgInfo.getSizeX());
                        pict.setPixelHeight(imgInfo.getSizeY());
                    }

                    // A DPI of -1 from the header means none was stored, so 96 is used.
                    int xDPI = imgInfo.getDpiX() == -1 ? defaultDPI : imgInfo.getDpiX();
                    int yDPI = imgInfo.getDpiY() == -1 ? defaultDPI : imgInfo.getDpiY();
                    applyPictSize(pict, tag, xDPI, yDPI);
                    cursor.addElement(pict);
                } catch (Exception ex) {
                    logger.warn("The image data could not be added.", ex);
                    useAlt = true;
                }
            }

            // The alt text goes through handleText as a synthetic text node whose parent is the
            // img's parent; without an alt attribute nothing is added.
            if (useAlt) {
                tagAttr = tag.getAttribute("alt", false);
                if (tagAttr != null)  {
                    String altText = tagAttr.getValue();
                    if (altText != null) {
                        // handle as a text element to apply CSS/attributes of word object, including table parent
                        TagNode textElem = new TagNode("text");
                        textElem.setText(altText);
                        textElem.setParent(tag.getParent());
                        handleText(textElem);
                    }
                }
            }
        }
    }

    /**
     * The (sole) close tag.
     */
    public void closeHtml(TagNode tag) {
        // The html close ends the open inline group.
        closeInlineGroup();
    }
    /**
     * Closes anchor.
     */
    public void closeAnchor(TagNode tag) {
        // Accepts a null tag, in which case only the master-document test below can add an end
        // marker.
        closeInlineGroup();
        if (tag != null){
            if (tag.getCssAttributes(true).size() > 0) {
                applyAlteration(new ToggleTagAction(tag), tag);
            }
        }

        String link = null;
        HtmlAttribute tagAttr = null;
        if (tag != null){
            tagAttr = tag.getAttribute("href", false);
            if (tagAttr != null && tagAttr.getValue() != null){
                link = tagAttr.getValue();
            }
        }

        // An end marker is added when the tag has a non-empty href, or whenever a master document
        // exists even without one.
        if(link != null && link.length() > 0 || masterDocBuilder.getMasterDoc() != null){
            ElementLinkEnd endLink = new ElementLinkEnd();
            cursor.addElement(endLink);
        }
    }


    /**
     * Bold off tag (</b>)
     */
    public void closeBold(TagNode tag) {
        // Restores and forces bold off first, then pops, so the restore still sees this tag's
        // inherited entry on top.
        applyRevertStyle(tag);
        ensureInitialized();

        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * DIV tag (</div>)
     */
    public void closeDiv(TagNode tag) {
        // The pop comes before the toggle, so the toggle starts from the enclosing inherited
        // entry.
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();

        if (tag != null && tag.getCssAttributes(true).size() > 0){
            applyAlteration(new ToggleTagAction(tag), tag);
        }

        // Every div close adds a line end, styled or not.
        cursor.addElement(new ElementEoln(1));
    }
    /**
     * Em (</em>)
     */
    public void closeEm(TagNode tag) {
        // em closes with the shared italic-off action.
        applyAlteration(italicOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Font (</font>)
     */
    public void closeFont(TagNode tag) {
        // Copies back the formatting saved under "font" and pops the inherited entry.
        applyAlteration(fontEndAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Generic Close action
     *
     * No start/end logic to manage, simply closes the last element and pops it off.
     */
    public void closeGeneric(TagNode tag) {
        // Used for headings: copies back the formatting saved under the tag's name and pops one
        // inherited entry.
        applyAlteration(new CloseTagAction(tag), tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * List Item
     *
     */
    public void closeListItem(TagNode tag) {
        // Pops the entry pushed by openListItem, whether it came from CSS or was a repeat of the
        // enclosing one.
        ensureInitialized();

        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Italic off (</i>)
     */
    public void closeItalic(TagNode tag) {
        applyAlteration(italicOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Ordered List
     *
     */
    public void closeOrderedList(TagNode tag) {
        // Pops the entry pushed by openOrderedList.
        ensureInitialized();

        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }
    /**
     * p close tag
     */
    public void closeParagraph(TagNode tag) {
        ensureInitialized();
        // Pops the paragraph's inherited entry and restores styling before the inline group ends.
        openFormatTag(tag);
        closeInlineGroup();

        // After a paragraph with a background, a copy of it with the background removed is added,
        // so the element that follows is a paragraph without that color.
        if(cursor.getPara().getProps().getBackground() != null){
            ElementPara para = cursor.getPara().duplicate(3, 0);
            para.getProps().setBackground((Background)null);

            cursor.addElement((Element)para);
        }
    }

    /**
     * Span close tag
     */
    public void closeSpan(TagNode spanCloseTag) {
        // Pops the span's inherited entry and restores its styling if the tag carries CSS or
        // bgcolor.
        openFormatTag(spanCloseTag);
    }

    /**
     * Strike-through (</strike>)
     */
    public void closeStrike(TagNode tag) {
        // Restores the strike state saved under "strike", forces it off, then pops.
        applyAlteration(strikeOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * strong off tag.
     */
    public void closeStrong(TagNode tag) {
        // Uses the bold-off action, matching openStrong's use of bold-on.
        applyRevertStyle(tag);
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }
    /**
     * Sub-script off tag.
     */
    public void closeSub(TagNode tag) {
        // Restores the "sub" snapshot, sets the script field to 0, then pops.
        applyAlteration(subOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Superscript off tag.
     */
    public void closeSup(TagNode tag) {
        // Restores the "sup" snapshot, sets the script field to 0, then pops.
        applyAlteration(supOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * </table>
     */
    public void closeTable(TagNode tag) {
        // Ends any inline group before the table is finalised.
        closeInlineGroup();

        ElementTable tableOn = cursor.getTable();
        if (tableOn != null && tableOn.getRowCount()  > 0) {
            // exclude cells 'covered over' in bottom row by ROWSPAN attribute
            ElementRow rowBot = tableOn.getLastRow();
            for (int colInd = 0; colInd < rowBot.getCellCount() ; colInd++) {
                ElementCell cell = rowBot.getCell(colInd);
                // A merge starting in the last row cannot cover any later row, so its rowspan is
                // reset to 0, the value openCell uses for rowspan 1.
                if (cell.isVertMergeStart()) {
                    cell.setRowSpan(0);
                }
            }

            // Merge starts are reset before normalize runs on the table.
            tableOn.normalize();
        }

        //resolve any remaining 'auto' sized rows if a height was specified for the table:
        HtmlAttribute hAttr = tag.getAttribute("height", false);
        // A table height is shared among rows without a height: table 600 with rows 200, 0 and 0
        // leaves 400 for two rows, so each gets 200.
        if (hAttr != null) {
            int height = hAttr.getIntValue();
            int rowHeights = 0;
            int numRowHeights = 0;

            for (int i = 0; i < tableOn.getRowCount(); i++) {
                rowHeights += tableOn.getRow(i).getProps().getHeight();
                if (tableOn.getRow(i).getProps().getHeight() > 0)
                    numRowHeights++;
            }

            // numRowHeights first counts rows with a height and is then turned into the count of
            // rows without one.
            height -= rowHeights;
            numRowHeights = tableOn.getRowCount() - numRowHeights;
            if (numRowHeights > 0)
                height /= numRowHeights;

            for (int i = 0; i < tableOn.getRowCount(); i++) {
                if (tableOn.getRow(i).getProps().getHeight() <= 0)
                    tableOn.getRow(i).getProps().setHeight(height);
            }
        }

        // supply cell widths when the table is not auto-fit
        if (!tableOn.getProps().isAutoFit()) {
            // With auto-fit off, every cell gets an equal share of the table width in its own row,
            // e.g. table width 9000 and 3 cells gives each 3000 with unit 'd'.
            int numRows = tableOn.getRowCount();
            for (int i = 0; i < numRows; i ++) {
                ElementRow row = tableOn.getRow(i);
                int numCells = row.getCellCount();

                for (int j = 0; j < numCells; j++) {
                    row.getCell(j).getProps().setWidth('d', tableOn.getProps().getWidth().getValue() / numCells);
                }
            }
        }

        // clear the current table
        cursor.setTable((ElementTable)null);
    }

    /**
     * close tr
     */
    public void closeRow(TagNode tag) {
        // Pops the entry a styled row pushed in openRow.
        closeInlineGroup();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Pops the cursor stack to the previous setting in a table construct
     */
    public void closeCell(TagNode tag) {
        ensureInitialized();

        closeInlineGroup();

        // An empty cell gets a paragraph and character through ensureTextOpen, so it does not stay
        // empty; this must run before the cursor is swapped back.
        if (!cursor.hasElements()) {
            ensureTextOpen();
        }

        // Restores the cursor that was current before openCell; the cell's content is complete
        // from here on.
        cursor = cursorStack.pop();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Underline off tag (</u>
     */
    public void closeUnderline(TagNode tag) {
        applyAlteration(underlineOffAction, tag);
        ensureInitialized();
        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Unordered List
     *
     */
    public void closeUnorderedList(TagNode tag) {
        ensureInitialized();

        if (!inheritedCharStack.isEmpty())
            inheritedCharStack.pop();
    }

    /**
     * Handles text elements contained within an HTML element.
     *
     */
    public void handleText(TagNode textElement) {
        // Ensures a paragraph and character exist, with the inherited formatting, before text is
        // added.
        ensureTextOpen();

        // Whitespace is collapsed before TextCleaner.clean runs on the text.
        String text = collapseWhitespace(textElement.getText());
        text = TextCleaner.clean(text);

        cursor.addText(text);
    }

    /**
     * Ensures all open elements are finished.
     */
    public void endOpenParagraphs() {
        // Ends any inline group left open at the end of the input.
        ensureInitialized();

        closeInlineGroup();
    }

    /**
     * Displays the built document as a string
     */
    @Override
    public String toString() {
        // Lists element class names with indentation, recursing only into table cells.
        StringBuffer text = new StringBuffer();
        text.append("Doc\n");
        ListIterator it = document.elementIterator();

        dumpElements(text, it, 0);

        return text.toString();
    }

    /**
     * Open span if styles present
     *
     * Returns the new character, or null if the tag has no styles.
     */
    private ElementBreak openSpanIfStyled(TagNode tag) {
        // Returns null when the tag has no CSS, and callers use that to decide whether to push a
        // repeat of the enclosing entry instead.
        if (tag.getCssAttributes(true).size() > 0) {
            // build span from parent break
            ensureParagraphOpen();

            // The new character starts from the current character, the master character or the
            // paragraph, copies the inherited top, then applies the tag's CSS, so the tag's own
            // CSS wins.
            ElementBreak newChar = createCharFor(tag);

            applyInheritedCss(newChar);
            applyCssAttrs(newChar, tag.getCssAttributes(true));

            // The entry stays on the stack until the matching close pops it, and nested content
            // copies it meanwhile.
            inheritedCharStack.push(newChar);
            return newChar;
        }
        return null;
    }

    /**
     * Applies the tag's CSS styles to the given character and pushes a copy as inherited character
     */
    private ElementBreak openInlineChar(TagNode tag, ElementChar charOn) {
        // Without a current character it falls back to a new styled span; with one, the existing
        // character is changed in place.
        if (charOn == null) {
            // create span using current position
            ElementBreak ret = openSpanIfStyled(tag);
            return ret;
        } else if (tag.getCssAttributes(true).size() > 0) {

            ensureParagraphOpen();
            // Builds the next current character based on the parents character style

            applyInheritedCss(charOn);

            applyCssAttrs(charOn, tag.getCssAttributes(true));

            // A duplicate is pushed, so later changes to the paragraph's character do not change
            // what nested content inherits.
            ElementBreak ret = new ElementBreak(charOn.duplicate(3, 0), (TagNode)null);
            inheritedCharStack.push(ret);

            return ret;
        }
        return null;
    }

    /**
     * Sets the tag on the current character to the inherited tag
     */
    private void pushInheritedChar(TagNode tag) {
        // Pairs the cursor's current character with the opening tag; the matching close pops it.
        inheritedCharStack.push(new ElementBreak(cursor.getChar(), tag));
    }

    private ElementBreak createCharFor(TagNode tag) {
        // Falls back in order: current character, a copy of the master character (without the
        // tag), then the paragraph's break. A paragraph made here when none is open is not added
        // to the document.
        ElementChar charOn = cursor.getChar();
        if (charOn == null) {
            if (masterChar != null)
                return new ElementBreak(masterChar.duplicate(3, 0), (TagNode)null);
            
            ElementPara paraOn = cursor.getPara();
            if (paraOn == null) {
                paraOn = new ElementPara();
            }

            return new ElementBreak(paraOn, tag);
        }

        return new ElementBreak(charOn, tag);
    }

    /**
     * Applies the current inherited values to the current character style.  Does not change the style of the previous
     * characters styles.
     *
     * <b>Example:</b>
     * Consider:
     * -------- Document ----------- <br>
     * <b> <br>
     *     <i> <br>
     *         XXX <br> (must be bold and italics) <br>
     *     </i> <br>
     *     YYY <br> (must be bold and NOT italics) <br>
     * </b> <br>
     *
     * If the font style for the YYY isn't applied, then it would just inherit the italic feature of XXX when it is not supposed to.
     */
    private void applyInheritedToCurrent() {
        // Only the current character is changed; characters already added keep their formatting.
        ElementChar newChar = cursor.getChar();
        applyInheritedCss(newChar);
    }

    /**
     * Copies the top inherited entry onto newChar; with an empty stack nothing changes.
     */
    private void applyInheritedCss(ElementChar newChar) {
        ElementBreak inheritedCssChar = null;

        // If there are inherited characters from the last nesting elements (e.g. <b>) then use it
        if (!inheritedCharStack.isEmpty()) {
            inheritedCssChar = inheritedCharStack.peek();
        }

        if (inheritedCssChar != null) {
            if (newChar == null) {
                newChar = new ElementChar();
            }
            newChar.copyProperties(inheritedCssChar);
        }
    }


    /**
     * Applies CSS attribute style to the character
     */
    private void applyCssAttrs(ElementChar theChar, List<HtmlAttribute> cssAttrs) {

        // A null character makes this a no-op.
        if (theChar == null) {
            return;
        }

        List<HtmlAttribute> borderAttrs = new ArrayList<HtmlAttribute>();

        for (int i = 0; i < cssAttrs.size(); i ++) {
            HtmlAttribute attr = cssAttrs.get(i);
            // Null attributes and empty values are skipped; later attributes in the list overwrite
            // earlier ones for the same property.
            if (attr == null || attr.getValue().length() == 0) {
                continue;
            }

            // text-align and line-height change the current paragraph rather than the character.
            if (attr.getName().equals("text-align")) {
                applyTextAlign(theChar, attr.getValue());

            } else if (attr.getName().equals("text-decoration")) {
                applyTextDecoration(theChar, attr);

            } else if (attr.getName().equals("line-height")) {
                applyLineHeight(theChar, attr);

            } else if (attr.getName().equals("color")) {
                applyColor(theChar, attr.getValue());

            } else if (attr.getName().equals("font-family")) {
                applyFontFamily(theChar, attr.getValue());

            } else if (attr.getName().equals("font-size")) {
                applyFontSize(theChar, attr);

            } else if (attr.getName().equals("font-style")) {
                applyFontStyle(theChar, attr);

            } else if (attr.getName().equals("font-variant")) {
                applyFontVariant(theChar, attr);

            } else if (attr.getName().equals("font-weight")) {
                applyFontWeight(theChar, attr);

            } else if (attr.getName().equals("border-style")) {
                borderAttrs.add(attr);

            } else if (attr.getName().equals("border-width")) {
                borderAttrs.add(attr);

            } else if (attr.getName().equals("border-color")) {
                borderAttrs.add(attr);

            }
        }
        // Border attributes are collected and applied to the paragraph only outside tables; inside
        // a table they are ignored.
        if (cursor.getTable() == null && borderAttrs.size() > 0) {
            applyCssBorders(theChar, borderAttrs);
        }
    }

    /**
     * The multiplier is applied to 240 twips (12 points): line-height "1.5" sets the line spacing
     * to 360. The before, rule and after values are kept.
     */
    private void applyLineHeight(ElementChar charOn, HtmlAttribute attribute) {
        //line-height="1.5": multiplier of 12 points (240 twips)

        SpacingProperty spacing = cursor.getPara().getProps().getSpacing();
        double lineHeight = (double)attribute.getDoubleValue();
        cursor.getPara().getProps().setSpacing(spacing.getBefore(), (int)(lineHeight * (double)(12 * 20)), spacing.getRule(), spacing.getAfter());
    }

    /**
     * Applies the CSS border attributes to the element
     */
    private void applyCssBorders(ElementChar charOn, List<HtmlAttribute> attrs) {
        String exception;

        String borderType = null;
        int borderWidth = 0;
        ColorProperty borderColor = null;

        // The last style, width and color in the list win; width defaults to 0.
        for (HtmlAttribute attr :attrs) {
            if (attr.getName().equals("border-style")) {
                borderType = attr.getValue();
            } else if (attr.getName().equals("border-width")) {
                borderWidth = parseLength(attr.getValue(), UNIT_TWIPS);
            } else if (attr.getName().equals("border-color")) {
                // Border colors are parsed first and then resolved by name.
                Color color = HtmlColors.parse(attr.getValue());
                if (color == null) {
                    color = HtmlColors.fromName(attr.getValue());
                }
                borderColor = new ColorProperty(new RgbColor(color.getRed(), color.getGreen(), color.getBlue()));

            }
        }

        // Without a border-style nothing is applied, even if width or color were given.
        if (borderType == null) {
            return;
        }

        Border border = null;
        // Uses the same style codes as parseBorderSide; any other style throws
        // NoSuchElementException.
        if (borderType.equals("solid")) {
            border = Border.create(1, borderWidth, borderColor);
        } else if (borderType.equals("dashed")) {
            border = Border.create(5, borderWidth, borderColor);
        } else if (borderType.equals("dotted")) {
            border = Border.create(4, borderWidth, borderColor);
        } else if (borderType.equals("double")) {
            border = Border.create(3, borderWidth, borderColor);
        } else if (borderType.equals("hidden")) {
            border = Border.create(26, borderWidth, borderColor);
        } else {
            exception = "BORDER STYLE: " + borderType + " IS NOT HANDLED!";
            throw new NoSuchElementException(exception);
        }

        // The same border goes on all four sides of the current paragraph.
        BorderProperty borderProp = new BorderProperty(border, border, border, border);
        cursor.getPara().getProps().setBorder(borderProp);
    }

    /**
     * Applies the text decoration
     */
    private void applyTextDecoration(ElementChar charOn, HtmlAttribute attr) {
        // "none" and "initial" clear both underline and strike; "underline" and "line-through" set
        // one of them, and other values are ignored.
        if (attr.getValue().equals("none") || attr.getValue().equals("initial")) {
            charOn.setUnderline(new UnderlineProperty(0));
            charOn.setStrike(0);
        } else if (attr.getValue().equals("underline")) {
            charOn.setUnderline(new UnderlineProperty(12));
        } else if (attr.getValue().equals("line-through")) {
            charOn.setStrike(1);
        }
    }

    /**
     * Applies the text-align value
     */
    private void applyTextAlign(ElementChar charOn, String alignAttr) {
        // Case-insensitive; sets the current paragraph's alignment, and unrecognised values leave
        // it unchanged.
        if (alignAttr.equalsIgnoreCase("left")) {
            cursor.getPara().getProps().setHorzAlign(new HorzAlignProperty('l'));
        } if (alignAttr.equalsIgnoreCase("center")) {
            cursor.getPara().getProps().setHorzAlign(new HorzAlignProperty('c'));
        } if (alignAttr.equalsIgnoreCase("right")) {
            cursor.getPara().getProps().setHorzAlign(new HorzAlignProperty('r'));
        } if (alignAttr.equalsIgnoreCase("justify")) {
            cursor.getPara().getProps().setHorzAlign(new HorzAlignProperty('j'));
        }
    }

    /**
     * Applies the color to the attribute
     */
    private void applyColor(ElementChar theChar, String colorAttr) {
        // Tries the value as a color and then as a color name; an unresolvable value leaves the
        // color as it was.
        Color color;
        color = HtmlColors.parse(colorAttr);
        if (color == null) {
            color = HtmlColors.fromName(colorAttr);
        }
        if (color != null) {
            theChar.setColor(new ColorProperty(color.getRed(), color.getGreen(), color.getBlue()));
        }
    }

     /**
     * Apply font family.
     */
    private void applyFontFamily(ElementChar theChar, String familyAttr) {
        applyFontFace(theChar, familyAttr);
    }

    /**
     * Apply the font face family
     * @param value  the font faces, e.g. arial, helvetica, sans serif
     */
    private void applyFontFace(ElementChar theChar, String value) {
        // A null value becomes an empty name.
        String fontName;
        String list = value == null ? "" : value.trim();
        fontName = list;
        // Only the first family in a list is used and quotes are removed: "\"Courier New\",
        // monospace" gives Courier New.
        if (list.indexOf(',') != -1){
            fontName = list.substring(0, list.indexOf(',')).trim();
        }
        fontName = StringUtil.replace(fontName, "\"", "");
        fontName = StringUtil.replace(fontName, "'", "");

        FontAttributes font = new FontAttributes();
        font.setName(fontName);
        // The font is added to the header's font table, and its index is what the character
        // records.
        document.getHeader().addFont(font);

        if (theChar.getFont() == null) {
            theChar.setFont(new FontProperty());
        }
        // A character without a font property gets a new one first, then slot 0 is set to the
        // font's index.
        theChar.setFont(theChar.getFont().withFont(0, font.getIndex()));
    }

    /**
     * Apply font size.  Size is in the form of the number followed by "pt" (e.g. 14pt)
     */
    private void applyFontSize(ElementChar theChar, HtmlAttribute attr) {
        // The number is converted from the unit parseUnitType finds to points and doubled: 16 px
        // is 12 points, stored as 24.
        int sizeHalfPts = convertUnits(attr.getIntValue(), parseUnitType(attr.getValue()), UNIT_POINTS) * 2;
        theChar.setFontSize(sizeHalfPts);
    }

    private void applyFontStyle(ElementChar charOn, HtmlAttribute attr) {
        // "normal" and "initial" turn both italic and bold off; "italic" and "oblique" turn italic
        // on.
        if (attr.getValue().equals("normal") || attr.getValue().equals("initial")) {
            charOn.setItalic(ToggleProp.OFF);
            charOn.setBold(ToggleProp.OFF);
        } else if (attr.getValue().equals("italic") || attr.getValue().equals("oblique")) {
            charOn.setItalic(ToggleProp.ON);
        }
    }

    private void applyFontVariant(ElementChar charOn, HtmlAttribute attr) {
        // Only "normal", "initial" and "small-caps" are recognised; other values leave small caps
        // unchanged.
        if (attr.getValue().equals("normal") || attr.getValue().equals("initial")) {
            charOn.setSmallCaps(ToggleProp.OFF);
        } else if (attr.getValue().equals("small-caps")) {
            charOn.setSmallCaps(ToggleProp.ON);
        }
    }

    private void applyFontWeight(ElementChar charOn, HtmlAttribute attr) {
        // "bold" and numeric weights above 600 turn bold on; "normal" and weights up to 600 turn
        // it off, so 700 is bold and 600 is not.
        if (attr.getValue().equals("bold")) {
            charOn.setBold(ToggleProp.ON);

        } else if (attr.getValue().equals("normal") || attr.getIntValue() <= 600 ) {
            charOn.setBold(ToggleProp.OFF);

        } else if (attr.getIntValue() > 600) {
            charOn.setBold(ToggleProp.ON);

        }
    }

    private void applyStyleName(ElementChar theChar, String styleName) {
        theChar.setStyleName(styleName);
    }

    /**
	 * Input characters of the tex node are collapsed into a simple space
	 * where-ever a whitespace is found.
	 *
	 * @param text the text to collapse.
	 * @return the collapsed text.
	 */
    private String collapseWhitespace(final String text) {
		// Null and empty strings are returned as they are.
		if (text == null) {
			return text;
		}
		if (text.length() < 1) {
			return text;
		}

		final StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i += 1) {
			final char c = text.charAt(i);
			// Each run of whitespace becomes one space, including a leading run: "a \n\t b" gives
			// "a b" and "  x" gives " x".
			if (Character.isWhitespace(c)) {
				if (buf.length() == 0 || !Character.isWhitespace(buf.charAt(buf.length() - 1))) {
					buf.append(' ');
				}
			} else {
				buf.append(c);
		    }
		}
		return buf.toString();
	}

    /**
     * Each nesting level adds one more "|  |  |  " to the indent, and only table cells are
     * recursed into.
     */
    private void dumpElements(StringBuffer text, ListIterator it, int level) {
        StringBuffer spaces = new StringBuffer();
        spaces.append(" ");
        for (int levelNum = 0; levelNum < level; levelNum++) {
            spaces.append("|  |  |  ");
        }
        String indent = spaces.toString();

        while (it.hasNext()) {
            Element elem = (Element) it.next();
            text.append(indent + "+-" + elem.getClass().getName() + "\n");

            // Table rows and cells are printed on their own lines under the table.
            if (elem instanceof ElementTable) {
                ElementTable table = (ElementTable) elem;
                if (table.getRowCount() > 0) {
                    for (int rowNum = 0; rowNum < table.getRowCount(); rowNum++) {
                        text.append(indent + "|  +-ElementRow\n");
                        ElementRow row = table.getRow(rowNum);
                        if (row.getCellCount() > 0) {
                            for (int cellNum = 0; cellNum < row.getCellCount(); cellNum++) {
                                text.append(indent + "|  |  +-ElementCell\n");
                                ElementCell cell = row.getCell(cellNum);
                                if (cell.getElements().size() > 0) {
                                    dumpElements(text, cell.getElements().listIterator(), level + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Ensures there is a table started.
     */
    private void ensureTable() {
        // Creates a table only when the cursor has none.
        ensureInitialized();

        ElementTable tableOn = cursor.getTable();
        if (tableOn == null) {
            createTable();
        }
    }

    /**
     * Ensures a table row is started.
     */
    private void ensureRow() {
        // Adds a row only when the cursor has no current row, creating the table first if needed.
        ensureTable();

        ElementRow rowOn = cursor.getRow();
        if (rowOn == null) {
            ElementTable tableOn = cursor.getTable();
            addRow(tableOn);
        }
    }

    /**
     * Create a new table.
     */
    private ElementTable createTable() {
        // New tables start with auto-fit on and auto width; openTable can change both afterwards.
        ElementTable newTable = new ElementTable();
        newTable.getProps().setAutoFit(true);
        newTable.getProps().setWidth('a', null);
        cursor.setTable(newTable);

        return cursor.getTable();

    }

    /**
     * Adds a row to the table on the cursor.
     *
     */
    private void addRow(ElementTable table) {
        // Rows start with auto width.
        ElementRow newRow = new ElementRow();
        newRow.getProps().setWidth('a', null); // /auto fit default
        table.addRow(newRow);
    }

    /**
     * Ensures a text element open.
     */
    private void ensureTextOpen() {
        // Uses no tag and applies the inherited formatting to the new character.
        ensureCharOpen(null, true);
    }

    /**
     * Applies the toggle style for the character and text
     */
    private void applyAlteration(CharAction alterMethod, TagNode creatorTag) {
        // Order matters. createCharForTag ends any inline group and bases the character on the
        // current one, then the inherited top is copied over it and the action saves or restores
        // per-tag formatting and sets its property. The character is appended with an empty text
        // run, and the tag's CSS is applied last, so a b tag styled font-weight:normal leaves the
        // character not bold.
        ElementBreak charOn = createCharForTag(creatorTag);
        applyInheritedCss(charOn);

        alterMethod.applyTo(charOn);

        appendCharAndText(charOn);

        applyCssAttrs(charOn, creatorTag.getCssAttributes(true));
    }

    /**
     * Ends the style for the given tag
     */
    private void applyRevertStyle(TagNode boldOffTag) {
        // Always uses the bold-off action, whatever the tag; closeBold and closeStrong rely on
        // this.
        applyAlteration(boldOffAction, boldOffTag);
    }

    /**
     * Creates a new character for the current paragraph context
     *
     */
    private ElementBreak createCharForTag(TagNode creatorTag) {
        // Ends any inline group and ensures a paragraph before the character is built.
        ensureInitialized();

        closeInlineGroup();
        ensureParagraphOpen();

        // The current character keeps its properties and takes creatorTag; a master character copy
        // is used without a tag, and failing both the paragraph's break character is used.
        if (cursor.getChar() != null) { // /If there is a last char, then use its properties
            return new ElementBreak(cursor.getChar(), creatorTag);
        }
        if (masterChar != null) { // /Else either use the master char
            return new ElementBreak(masterChar.duplicate(3, 0), (TagNode)null);
        }

        //. . . else use the para tag's break char (required)
        return new ElementBreak(cursor.getPara(), creatorTag);
    }

    /**
     * Appends character and text to the document.
     */
    private void appendCharAndText(ElementChar charOn) {
        // An empty text run follows each character so it has text content to carry its formatting.
        cursor.addChar(charOn);
        cursor.addElement(new ElementText(""));
    }

    /**
     * Starts a new element paragraph
     * @param tag The parent tag that cause this paragraph start
     * @param seal Whether the current paragraph is to be 'sealed' and finished preventing any more items to be added to this paragraph.
     */
    private void startParagraph(TagNode tag, boolean seal) {
        // Every caller in this class passes false, so the current paragraph is not sealed here.
        if (seal) {
            cursor.sealParagraph();
        }

        ElementPara newPara;
        if (masterPara == null) {
            newPara = new ElementPara();
        } else { // /If there was a master para, the apply that formatting
            newPara = masterPara.duplicate(3, 0);
        }
        // The paragraph is added before its first character so the character belongs to it.
        cursor.addElement((Element)newPara);

        ElementChar newChar;
        if (masterChar == null) {
            newChar = new ElementBreak(newPara, tag);
        } else {
            newChar = new ElementBreak(masterChar.duplicate(3, 0), (TagNode)null);
        }
        cursor.addChar(newChar);
    }

    /**
     * Starts a new paragraph if one is not already started.
     */
    private void ensureParagraphOpen() {
        // Adds a paragraph only when the cursor has none; no character is added here.
        ElementPara paraOn = cursor.getPara();

        if (paraOn == null) {
            if (masterPara == null) {
                paraOn = new ElementPara();
            } else {
                paraOn = masterPara.duplicate(3, 0);
            }
            cursor.addElement((Element)paraOn);
        }
    }

    /**
     *  Ensures that there is a character open.
     *
     * @param tag The tag that requires that a character must be open to apply the tag on (such as image tags)
     */
    private void ensureCharOpen(TagNode tag, boolean isApplyInheritedCss) {
        // Returns at once when a character is already open; otherwise a break character of the
        // current paragraph is added.
        ensureParagraphOpen();

        if (cursor.getChar() != null) { // /We already have a char
            return;
        }

        ElementChar charOn = new ElementBreak(cursor.getPara(), tag);
        cursor.addChar(charOn);
        if (isApplyInheritedCss) {
            applyInheritedToCurrent();
        }
    }

    /**
     * Computes the level of the list.
     * @param tag the tag to use
     * @return the level of the list.
     */
    private int computeListLevel(TagNode tag) {
        // Count how many lists the tag is nested in.
        int listLevel = -1;
        // Counts enclosing ul and ol tags minus one: an li directly in one list is level 0, and an
        // li in a list nested inside another list's item is level 1. No enclosing list also gives
        // 0.
        for (TagNode parentTagOn = tag.getParent(); parentTagOn != null; parentTagOn = parentTagOn.getParent()) {
            if (parentTagOn.getName().equals("ul") || parentTagOn.getName().equals("ol")) {
                listLevel++;
            }
        }
        if (listLevel == -1) {
            listLevel = 0;
        }

        return listLevel;
    }

    /**
     * Creates a document and initializes the document's cursor.
     * @param masterHdr  The master document header if this document should use same styling,
     */
    private void initDocument(DocHeader masterHdr) {
        // The master header's settings are copied into the new header when given.
        document = new Document();

        if (masterHdr != null) {
            document.getHeader().copyFrom(masterHdr);
        }

        document.getHeader().setFormat(3);
        
        // The first cursor writes into the document body at level 0 with no table.
        cursor = new TagTextBuilder(document.getBody(), 0, null);
    }

    /**
     * Builds the initial user document parts.
     *
     * Adds styles, lists,  etc...
     */
    private void initializeDocument() {
        // Header defaults are set before the styles and lists that build on them, and the flag is
        // set last.
        document.getHeader().setDefaults(true);
        createDefaultStyles();

        initialized = true;
    }

    /**
     * Creates the default styles
     */
    private void createDefaultStyles() {
        // Each of these is created only if no style of that type exists yet, so styles copied from
        // a master header are kept.
        createParaStyle("Normal", 1);
        createParaStyle("DefaultParagraphFont", 2);
        createParaStyle("TableNormal", 3);
        createParaStyle("ListParagraph", 4);

        // Bullet, decimal, lower-alpha and lower-roman lists get index ids 1 to 4, matching the
        // LIST_* keys.
        createBulletList();
        createOrderedList();
        createOrderedListAlt();
        createOrderedListOutline();


        // create heading styles
        for (int i = 1; i <= 6; i++) {
            // Heading levels 1 to 6 index HtmlStyleNames.HEADING_NAMES and
            // HtmlStyleIds.HEADING_IDS, so both arrays need at least seven entries.
            createHeadingStyle(i);
        }
    }

    /**
     * Creates a paragraph options based off of the given default.
     *
     */
    private void createParaStyle(String name, int type) {
        // Skips types already present in the header.
        if (getDocument().getHeader().getStyle(type) == null) {
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", type);

            Assertions.trap();

            style.setName(name);
            style.setBuiltIn(true);
            int fs = DEFAULT_FONT_SIZE;
            // Both the font size and the complex-script font size use DEFAULT_FONT_SIZE.
            style.getCharProps().setFontSize(fs); /* default font size */
            style.getCharProps().setComplexFontSize(fs);

            // The style's face is the font table's first font; it is looked up by name and
            // registered if missing.
            String fontName = document.getHeader().getFontTable().getFontName(0 /* Normal Face */);
            Assertions.trapIf(fontName  == null);
            FontAttributes font = document.getHeader().findFont(fontName);
            if (font == null) {
                font = createFontAttributes(fontName);
            }
            style.getCharProps().setFont(style.getCharProps().getFont().withFont(0 /* face */, font.getIndex()));

            getDocument().getHeader().addStyle(style);
        }
    }

    /**
     * Creates font attributes
     *
     */
    private FontAttributes createFontAttributes(String name) {
        // Known names get their own family, pitch and charset values; any other name gets the same
        // family and pitch as Arial and charset 0.
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharset(0);

        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);

        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
            
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
            
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);

        } else {
            font.setFamily(4);
            font.setPitch(2);
        }

        // registerFont returns the stored font, whose index the caller uses.
        return document.getHeader().registerFont(font);
    }

    /**
     * Creates default bullet list item.
     */
    private void createBulletList() {
        DocHeader hdr = document.getHeader();

        // The bullet list gets index id 1 and list id 1; its sublists are added to both the index
        // and the list.
        ParaListIndex index = new ParaListIndex();
        index.setIndexId(1);
        index.setListId(LIST_BULLET_TYPE);
        hdr.addListIndex(index);

        ParaList ul = new ParaList(hdr);
        ul.setListId(1);
        ul.setType(2);
        hdr.addList(ul);

        // Building the sub-lists
        for (int i = 0; i < 9; i++) {
            // Nine levels, 0 to 8, each with its own template id.
            ParaSubList sublist = new ParaSubList(ul, i);
            sublist.setTemplateId(58320 + i);
            sublist.numberFormat = new net.evsavo.document.element.word.ListNumberFormat(1);

            // Glyph by level: an even level number (i + 1) gets "○", an odd multiple of 3 gets
            // "◾", other levels get "•". So levels 0 to 5 give •, ○, ◾, ○, •, ○.
            if (((i + 1) % 2) == 0)
                sublist.setText("○");
            else if (((i + 1) % 3) == 0)
                sublist.setText("◾");
            else
                sublist.setText("•");

            // Level 0 is indented 720, and each further level adds 720, up to 6480 at level 8.
            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());

            index.addSubList(sublist);
            ul.addSubList(sublist);
        }
    }

    /**
     * Creates default decimal ordered list.
     */
    private void createOrderedList() {

        // The decimal list uses index id 2 and list id 2.
        DocHeader hdr = document.getHeader();

        ParaListIndex index = new ParaListIndex();
        index.setIndexId(2);
        index.setListId(LIST_DECIMAL_TYPE);
        hdr.addListIndex(index);

        ParaList ol = new ParaList(hdr);
        ol.setListId(2);
        ol.setType(2);
        hdr.addList(ol);

        // Building the sub-lists
        for (int i = 0; i < 9; i++) {
            ParaSubList sublist = new ParaSubList(ol, i);
            sublist.setTemplateId(68320 + i);
            sublist.numberFormat = new net.evsavo.document.element.word.ListNumberFormat(2);

            // Level i shows the text "i + 1. ", e.g. "3. " at level 2.
            final String bullet = Integer.toString(i + 1) + ". ";
            sublist.setText(bullet);

            // Numbering starts at 1, with one number position at 0.
            sublist.getStartAt().setValueNoDirty(1);
            int[] pos = new int[]{0};
            sublist.setNumberPositions(pos);

            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());

            ol.addSubList(sublist);
        }

    }

    /**
     * Creates default lower-alpha ordered list.
     */
    private void createOrderedListAlt() {

        // The lower-alpha list uses index id 3 and list id 3, with the same level texts, start
        // value and indents as the decimal list.
        DocHeader hdr = document.getHeader();
        ParaListIndex index = new ParaListIndex();
        index.setIndexId(3);
        index.setListId(LIST_LOWER_ALPHA_TYPE);
        hdr.addListIndex(index);

        ParaList ol = new ParaList(hdr);
        ol.setListId(3);
        ol.setType(2);
        hdr.addList(ol);

        // Building the sub-lists
        for (int i = 0; i < 9; i++) {
            ParaSubList sublist = new ParaSubList(ol, i);
            sublist.setTemplateId(68320 + i);
            sublist.numberFormat = new net.evsavo.document.element.word.ListNumberFormat(4);

            final String bullet = Integer.toString(i + 1) + ". ";
            sublist.setText(bullet);

            sublist.getStartAt().setValueNoDirty(1);
            int[] pos = new int[]{0};
            sublist.setNumberPositions(pos);

            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());

            ol.addSubList(sublist);
        }

    }

    /**
     * Creates default lower-roman ordered list.
     */
    private void createOrderedListOutline() {

        // The lower-roman list uses index id 4 and list id 4, with the same level texts, start
        // value and indents as the decimal list.
        DocHeader hdr = document.getHeader();

        ParaListIndex index = new ParaListIndex();
        index.setIndexId(4);
        index.setListId(LIST_LOWER_ROMAN_TYPE);
        hdr.addListIndex(index);

        ParaList ol = new ParaList(hdr);
        ol.setListId(4);
        ol.setType(2);
        hdr.addList(ol);

        // Building the sub-lists
        for (int i = 0; i < 9; i++) {
            ParaSubList sublist = new ParaSubList(ol, i);
            sublist.setTemplateId(68320 + i);
            sublist.numberFormat = new net.evsavo.document.element.word.ListNumberFormat(5);

            final String bullet = Integer.toString(i + 1) + ". ";
            sublist.setText(bullet);

            sublist.getStartAt().setValueNoDirty(1);
            int[] pos = new int[]{0};
            sublist.setNumberPositions(pos);

            IndentProperty indent = computeIndent(i, sublist.getIndent());
            sublist.setIndent(indent.getLeft(), indent.getRight(), indent.getFirstLine(), indent.getHanging());
            ol.addSubList(sublist);
        }

    }

    /**
     * Computes the indent of for the given indent property level for a list and the specified previous indent property (if necessary)
     *
     */
    private IndentProperty computeIndent(final int level, IndentProperty indentProperty) {
        // Left indent is 720 per level plus 720, with a hanging indent of 360: level 2 gives 2160.
        // An existing property is derived so its right and first-line values are kept.
        int beforeBullet = 720;
        int afterBullet = 360;

        int offset =  beforeBullet * (level);

        if (indentProperty != null) {
            return indentProperty.derive(beforeBullet + offset, (Integer)null, (Integer)null, afterBullet);
        }

        return new IndentProperty(beforeBullet + offset, (Integer)null, (Integer)null, afterBullet);
    }


    /**
     * Creates the paragraph style for the given heading level.
     */
    private void createHeadingStyle(final int headingLevel) {

        // Each heading style starts from a "Normal" style of type 1 and is not built-in.
        ParaStyle style = ParaStyle.create(getDocument(), "Normal", 1);
        style.setName(HtmlStyleNames.HEADING_NAMES[headingLevel]);
        style.setStyleId(HtmlStyleIds.HEADING_IDS[headingLevel]);
        style.setBuiltIn(false);
        // Levels outside 1 to 6 get no heading formatting.
        switch (headingLevel) {
            case 1:
                Heading1Format.applyTo(style.getCharProps());
                break;
            case 2:
                Heading2Format.applyTo(style.getCharProps());
                break;
            case 3:
                Heading3Format.applyTo(style.getCharProps());
                break;
            case 4:
                Heading4Format.applyTo(style.getCharProps());
                break;
            case 5:
                Heading5Format.applyTo(style.getCharProps());
                break;
            case 6:
                Heading6Format.applyTo(style.getCharProps());
                break;
            default:
                break;
        }

        // putStyle stores the heading style in the header's style table.
        getDocument().getHeader().putStyle(style);
    }

    private void closeInlineGroup() {
        // Ends the cursor's inline group only when one is open, so repeated calls are harmless.
        if (cursor.inInlineGroup())
            cursor.endInlineGroup();
    }

    private static void applyPictSize(ElementPict pict, TagNode tag, int xDPI, int yDPI) {
        // Width and height are resolved separately, each into twips.
        pict.setSize(new Dimensions(
            resolveDimension(tag.getAttribute("width", false), pict, pict.getPixelWidth(), xDPI),
            resolveDimension(tag.getAttribute("height", false), pict, pict.getPixelHeight(), yDPI)));
    }

    private static int resolveDimension(HtmlAttribute attr, ElementPict pict, int pictPx, int dpi) {
        int twips;

        if (attr != null) {
            if (parseUnitType(attr.getValue()) == UNIT_TWIPS) {
                twips = attr.getIntValue();
                if(parseUnitType(attr.getValue()) == UNIT_PERCENT && attr.getIntValue() > 0){
                    twips = convertUnits(attr.getIntValue(), UNIT_PERCENT, UNIT_TWIPS);
                }
            } else {
                // The attribute's number is converted from its detected unit to twips: width="100"
                // is read as pixels and becomes 1500.
                twips = convertUnits(attr.getIntValue(), parseUnitType(attr.getValue()), UNIT_TWIPS);
            }
        } else { // Calculate twips from the PIXELS
            // Without the attribute, the picture's pixel size is converted (100 px gives 1500
            // twips) and the picture is marked auto-sized.
            twips = convertUnits(pictPx, UNIT_PIXELS, UNIT_TWIPS);
            pict.setAutoSize(true);
        }

        return twips;
    }
}
