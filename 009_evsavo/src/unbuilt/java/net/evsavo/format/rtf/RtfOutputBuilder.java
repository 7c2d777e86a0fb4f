/*
 * Converts a document model into RTF text on an output stream. The constructor first walks the
 * body, headers, styles, lists and page borders to gather every color used and hands them to the
 * document header. It then writes the RTF preamble: document control words, the font, color,
 * style, list and list override tables, the stored headers and footers, and the main section
 * setup. Afterwards the visitor methods are called element by element during a walk; the
 * constructor walks each header body this way itself. A stack of BodyState objects holds the
 * formatting state of the body being written, and visitTable stores one TablePos per table through
 * the base class's cell data. pendingRtf is a scratch buffer that border, row and cell writers
 * fill and then flush, and endDocument closes the outer group and flushes the writer without
 * closing the stream.
 */
package net.evsavo.format.rtf;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementDisplay;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldEnd;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowEnd;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableEnd;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.ElementTextboxEnd;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.BodyWalker;
import net.evsavo.util.AssertException;
import net.evsavo.util.FullImage;
import net.evsavo.util.CodePageUtils;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ProcessRtfAPI;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Writes a document out as RTF.
 */

public class RtfOutputBuilder extends OutputBuilder
{
    /**
     * A base path shorter than this many characters is written as one document variable; a longer
     * one is cut into pieces of at most this length. For example, a 130000-character path gives
     * pieces of 64000, 64000 and 2000 characters, named WR_DATA0, WR_DATA1 and WR_DATA2.
     */
    private static final int maxChunkLength = 64000;

    private boolean copyAllTags = false;

    /**
     * Read from the entry in the constructor. When true, visitPict also writes a \nonshppict copy
     * of each picture that is not EMF or WMF, converted to WMF.
     */
    private boolean extraPict = false;

    /**
     * Set when a table has closed; the enclosing cell may still need its props written.
     */
    private boolean tableEnded = false;

    /**
     * Buffered wrapper around the caller's stream, created in the constructor. All RTF goes
     * through it, and only endDocument flushes it.
     */
    private Writer writer;

    /**
     * True while the constructor writes the stored header and footer bodies, and set true again by
     * visitSection. While it is false, acceptElement drops header and footer elements met in the
     * body stream, together with everything between them.
     */
    private boolean inHeader;
    /**
     * Counts header elements that have been entered but not yet ended while inHeader is false.
     * While it is above zero, acceptElement rejects every element, so nested header content is
     * skipped as a whole.
     */
    private int headerDepth;

    private Document document;

    /**
     * Indexed by header slot 0 to 7, the same index used with getHeaderAt and
     * ElementHeader.getNumber, and gives the RTF destination word. For example, slot 4 opens
     * "{\footer ".
     */
    static final String[] headerNames = {"header", "headerf", "headerr", "headerl",
                                         "footer", "footerf", "footerr", "footerl"};

    /**
     * Default DPI for images where we can't read or don't have a DPI (like WMF).
     */
    private int defaultImageDpi = 96;

    /**
     * The section currently being written.
     */
    private ElementSection section;

    /**
     * Set once the too-many-columns warning has been logged so it is only logged once.
     */
    private boolean tableWarned;

    /**
     * Used to track the value of fields like page numbers when these are written
     * out in the same place more than once and the value will have changed.
     */
    private ElementField.FieldData fieldData;
    private static Logger logger3 = Logger.getLogger(RtfOutputBuilder.class);

    /**
     * Progress record for one table. visitTable stores a new one through setCellData, and the
     * accessors below reach it through getCellData, so they assume visitTable has already run for
     * the current table.
     */
    private static class TablePos
    {
        /**
         * True if we have started this table yet (row props written).
         */
        private boolean tableStarted = false;

        /**
         * True if this cell is open and is already written (cell props written).
         */
        private boolean cellOpen = false;

        /**
         * Current cell index - increment on each cell starting at 1.
         */
        private int cellIndex = 0;

        TablePos()
        {
        }
    }

    /**
     * One entry per open field, pushed by visitField onto the current BodyState's fields list and
     * popped by visitFieldEnd. groupOpen records whether visitField opened an extra formatting
     * brace for the field's first char, so visitFieldEnd knows to write one more closing brace.
     */
    private class FieldStack
    {
        public IElementBody field;
        public boolean groupOpen;

        public FieldStack(IElementBody field)
        {
            this.field = field;
            groupOpen = false;
        }
    }

    /**
     * Formatting state of one body being written. The constructor pushes one for the main body and
     * one for each stored header or footer, and visitHeader pushes one as well, so char and
     * paragraph state never carries from one body into another.
     */
    private class BodyState
    {
        /**
         * The paragraph whose props are currently in effect.
         */
        private ElementPara para;

        /**
         * The char props to apply to the text we output.
         */
        private ElementChar docChar;

        /**
         * When not null a paragraph mark to be written out.
         */
        private ElementPara pendingPara;

        /**
         * The default char props of the document.
         */
        private ElementChar paraChar;

        /**
         * The last element exited at this level.
         */
        private Element lastElement;

        /**
         * True if a group marker is open.
         */
        private boolean groupOpen;

        /**
         * The current fields, one per field level.
         */
        private ArrayList fields;

        /**
         * If true, before anything else we write out the paragraph props again (set after a page break).
         */
        private boolean writePar;

        /**
         * If true, the next para mark is ignored. Set right after a section has been written.
         */
        private boolean afterSection;

        /**
         * If true, the next char written first resets the text props to the paragraph char.
         */
        private boolean resetChar;

        /**
         * The char props last written out.
         */
        private ElementChar writtenChar;

        private BodyState()
        {
            // paraChar and writtenChar both start from the document header's default char props,
            // so the first writeCharDiff of a body writes only what differs from those defaults.
            // This constructor reads the outer document field, so no state may be pushed before
            // the builder's constructor has assigned document.
            paraChar = new ElementChar(document.getHeader());
            para = new ElementPara();
            docChar = new ElementChar(paraChar);
            pendingPara = null;
            lastElement = null;
            groupOpen = false;
            fields = new ArrayList();
            writePar = false;
            afterSection = false;
            resetChar = false;
            writtenChar = new ElementChar(document.getHeader());
        }
    }


    /**
     * Push a new level of state.
     */
    private void pushState()
    {
        // The new level is built fresh from the document header, not copied from the level below
        // it.
        states.add(new BodyState());
    }

    /**
     * Pop up one level of state - this is exactly as if the body being processed had completed.
     */
    private void popState()
    {
        // pop down to the old state
        states.remove(states.size() - 1);
    }

    /**
     * The current body state.
     */
    private BodyState currentState()
    {
        // currentState is always the last entry, so pushState and popState must stay paired. The
        // constructor pushes the base level before any visit, so the list is never empty while
        // elements are written.
        return (BodyState)states.get(states.size() - 1);
    }

    /**
     * Gets a value indicating whether the current table started.
     */
    private boolean isTableStarted()
    {
        // Reads the flag of the TablePos that visitTable stored for the current table.
        return ((TablePos)getCellData()).tableStarted;
    }

    private void setTableStarted(boolean value)
    {
        ((TablePos)getCellData()).tableStarted = value;
    }

    /**
     * True if this cell is open and is already written (cell props written).
     */
    private boolean isCellOpen()
    {
        return ((TablePos)getCellData()).cellOpen;
    }

    private void setCellOpen(boolean value)
    {
        ((TablePos)getCellData()).cellOpen = value;
    }

    /**
     * Addresses a given table level rather than the current one. writePara calls it with itap - 1,
     * so levels here count from zero while itap counts from one; for example, itap 2 marks the
     * cell at level 1.
     */
    private void setCellOpenAt(int level, boolean value)
    {
        ((TablePos)getCellData(level)).cellOpen = value;
    }

    /**
     * Current cell index - increment on each cell starting at 1.
     */
    private int getCellIndex()
    {
        return ((TablePos)getCellData()).cellIndex;
    }

    /**
     * visitRow calls this once per row, and writeTableProps uses the value minus one as the row
     * number. The first row of a table therefore moves the count from 0 to 1 and is written as
     * \irow0.
     */
    private void advanceCellIndex()
    {
        TablePos cd = (TablePos)getCellData();
        cd.cellIndex = cd.cellIndex + 1;
    }


    /**
     * Scratch buffer filled by writeBorder, writeRowPropsBody and writeCellProps. Each writer that
     * drains it writes its contents and then sets its length to zero, so it must be empty between
     * calls; anything left behind would appear in the next flush.
     */
    private StringBuffer pendingRtf = new StringBuffer();
    /**
     * Stack of BodyState objects; pushState appends to the end and popState removes from the end.
     */
    private ArrayList states = new ArrayList();


    /**
     * Creates a RTF output builder for the document, writing to out (wrapped in a buffer, flushed at the end
     * of the document but not closed).
     */
    public RtfOutputBuilder(Document doc, OutputStream out, ProcessRtfAPI entry)
            throws IOException, OutputLimitationException, TinyException

    {
        // Used as a set: each key is a color found in the document and each value is null. The map
        // is handed to replaceColors once every source has been scanned.
        HashMap colorUsed = new HashMap();

        collectReferences(doc.getBody(), colorUsed);

        // Scans all eight header and footer slots of the main section, but only those whose
        // isOriginal() is true.
        for (int idx = 0; idx < 8; idx++)
        {
            PageHeader ph = doc.getHeader().getMainSection().getHeaderAt(idx);
            if (ph.isOriginal())
                collectReferences(ph.getBody(), colorUsed);
        }
        // Styles add their char colors, and type 3 styles, cast to TableStyle, also add the
        // borders and background of their cell props.
        Iterator p2 = doc.getHeader().getSortedStyles().iterator();
        while (p2.hasNext())
        {
            ParaStyle style = (ParaStyle)p2.next();
            collectCharReferences(style.getCharProps(), colorUsed);
            if (style.getType() == 3)
                collectCellReferences(((TableStyle)style).getCellProps(), colorUsed);
        }
        ParaList lst;
        // Lists add the colors of each level's bullet char.
        p2 = doc.getHeader().getSortedLists().iterator();
        while (p2.hasNext())
        {
            lst = (ParaList)p2.next();
            Iterator p3 = ((Collection<ParaSubList>)lst.getSubLists()).iterator();
            while (p3.hasNext())
                collectCharReferences(((ParaSubList) p3.next()).getBulletChar(), colorUsed);
        }
        // Page borders are scanned only for sides that are not none.
        if (!doc.getHeader().getMainSection().getBorderProperty().getLeft().isNone())
            collectBorderReferences(doc.getHeader().getMainSection().getBorderProperty().getLeft(), colorUsed);
        if (!doc.getHeader().getMainSection().getBorderProperty().getTop().isNone())
            collectBorderReferences(doc.getHeader().getMainSection().getBorderProperty().getTop(), colorUsed);
        if (!doc.getHeader().getMainSection().getBorderProperty().getRight().isNone())
            collectBorderReferences(doc.getHeader().getMainSection().getBorderProperty().getRight(), colorUsed);
        if (!doc.getHeader().getMainSection().getBorderProperty().getBottom().isNone())
            collectBorderReferences(doc.getHeader().getMainSection().getBorderProperty().getBottom(), colorUsed);

        // Called after every color source has been scanned and before the color table below is
        // written from getColors.
        doc.getHeader().replaceColors(colorUsed);

        // The "default.image.dpi" property replaces the built-in 96. A missing or empty value
        // keeps 96; a value that is not a whole number makes parseInt throw NumberFormatException
        // out of the constructor.
        String dpi = EvsavoReports.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
        {
            defaultImageDpi = Integer.parseInt(dpi);
        }

        // OutputStreamWriter without a charset argument, so the platform default charset turns the
        // written chars into bytes.
        writer = new BufferedWriter(new OutputStreamWriter(out));
        document = doc;
        copyAllTags = entry.isCopyAllTags();
        extraPict = entry.isExtraPict();
        section = document.getHeader().getMainSection();
        // Pushed only after document is assigned, because the BodyState constructor reads the
        // document header.
        pushState();

        tableWarned = false;
        fieldData = new ElementField.FieldData(document.getHeader());
        writer.write("{\\rtf1" + ((document.getHeader().getRevision() == 0) ? "\\ansi" : "") + "\\ansicpg" +
                document.getHeader().getCodePage() + "\\deff" + document.getHeader().findFontByName(document.getHeader().getCharProps().getFont().getName()).getIndex() + "\\uc0");
        // Language names are turned into numeric ids by CodePageUtils.getLcid, for the default and
        // the Far East language.
        writer.write("\\deflang" + CodePageUtils.getLcid(document.getHeader().getCharProps().getLanguage().getAscii()));
        writer.write("\\deflangfe" + CodePageUtils.getLcid(document.getHeader().getCharProps().getLanguage().getAsianFe()));
        writer.write("\r\n");

        writer.write("\\margt" + document.getHeader().getMainSection().getMarginTop());
        writer.write("\\margb" + document.getHeader().getMainSection().getMarginBottom());
        writer.write("\\margl" + document.getHeader().getMainSection().getMarginLeft());
        writer.write("\\margr" + document.getHeader().getMainSection().getMarginRight());

        writer.write("\\headery" + document.getHeader().getMainSection().getHeaderY());
        writer.write("\\footery" + document.getHeader().getMainSection().getFooterY());
        writer.write("\\deftab" + document.getHeader().getDefaultTabStop());
        writer.write("\\paperw" + document.getHeader().getMainSection().getPageWidth().getValue());
        writer.write("\\paperh" + document.getHeader().getMainSection().getPageHeight().getValue());

        // The gutter is written only when it is not zero, and the gutter position only when it is
        // not 1.
        if (document.getHeader().getMainSection().getGutter().getValue() != 0)
            writer.write("\\gutter" + document.getHeader().getMainSection().getGutter().getValue());
        if (document.getHeader().getMainSection().getGutterPos().getValue() != 1)
            writer.write("\\pgnstart" + document.getHeader().getMainSection().getGutterPos().getValue());

        // Each flag below adds its control word only when it is set; an unset flag writes nothing
        // and leaves the reader's default in place.
        if (document.getHeader().isAutoHyphenate())
            writer.write("\\facingp");
        if (document.getHeader().getMainSection().getDiffOddEven().getValue())
            writer.write("\\titlepg");
        if (document.getHeader().getMainSection().getDiffEvenOdd().getValue())
            writer.write("\\rtlgutter");
        if (document.getHeader().getMainSection().getNoFooterOnFirst().getValue())
            writer.write("\\gutterprl");
        if (document.getHeader().isMirrorMargins())
            writer.write("\\margmirror");
        if (document.getHeader().getMainSection().getLandscapeFlag().getValue())
            writer.write("\\lndscpsxn");
        if (document.getHeader().isLandscape())
            writer.write("\\widowctrl");
        if (document.getHeader().isCompatMode())
            writer.write("\\revisions");
        if (document.getHeader().getMainSection().getHasHeader().getValue())
            writer.write("\\formprot");
        if (document.getHeader().isKerning())
            writer.write("\\formshade");

        writer.write("\r\n");
        // Metadata is written when copy mode is 2, or when it is 1 and no data sources were
        // applied. The ProcessReport cast is only reached in mode 1, because of short-circuit
        // evaluation, so in that mode the entry must be a ProcessReport or a ClassCastException is
        // thrown.
        if (document.getHeader().getBasePath() != null && (entry.getCopyMetadata() == 2 ||
                (entry.getCopyMetadata() == 1 && !((ProcessReport)entry).hasDatasourcesApplied())))
        {
            if (document.getHeader().getBasePath().length() < maxChunkLength)
                writer.write("{\\*\\docvar {WR_DATA}{" + document.getHeader().getBasePath() + "}}\r\n");
            else
            {
                // too long for one variable, split it into numbered chunks
                Trap.trap();
                int i = 0;
                // Each pass writes min(maxChunkLength, remaining) characters and moves pos by that
                // amount, so the pieces join back into the full path in order with no gap or
                // overlap.
                for (int pos = 0; pos < document.getHeader().getBasePath().length(); )
                {
                    Trap.trap(i > 0);
                    int len = Math.min(maxChunkLength, document.getHeader().getBasePath().length() - pos);
                    writer.write("{\\*\\docvar {WR_DATA" + i + "}{" + document.getHeader().getBasePath().substring(pos, pos + len) + "}}\r\n");
                    pos += len;
                    i++;
                }
            }
        }

        // Each font entry is "{\fN" followed by the family, charset and pitch words, then a panose
        // group or a space, then the name via writeText, an optional \falt group and ";}". Line
        // breaks go only between entries, not after the last one.
        if (!document.getHeader().getSortedFonts().isEmpty())
        {
            writer.write("{\\fonttbl");
            Iterator p = document.getHeader().getSortedFonts().iterator();
            while (p.hasNext())
            {
                FontAttributes font = (FontAttributes)p.next();
                writer.write("{\\f" + font.getIndex());
                writer.write("\\f" + font.getFamily());
                writer.write("\\fcharset" + font.getCharset() + "\\fprq" + font.getPitch() + ((font.getPanose().length() > 0) ? ("{\\*\\panose " + font.getPanose() + '}') : " "));
                writeText(font.getResolvedName());
                if (font.getAltName().length() > 0)
                {
                    writer.write("{\\*\\falt ");
                    writeText(font.getAltName());
                    writer.write('}');
                }
                writer.write(";}");
                if (p.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }
        if (!document.getHeader().getColors().isEmpty())
        {
            // The table starts with an empty entry ";", so in RTF the first real color gets index
            // 1 and index 0 stays the automatic color.
            writer.write("{\\colortbl;");
            Iterator p = document.getHeader().getColors().iterator();
            while (p.hasNext())
            {
                RgbColor c = (RgbColor)p.next();
                writer.write("\\red" + c.getRed() + "\\green" + c.getGreen() + "\\blue" + c.getBlue() + ";");
                if (p.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }
        if (!document.getHeader().getSortedStyles().isEmpty())
        {
            ElementChar ec;
            writer.write("{\\stylesheet");
            Iterator p = document.getHeader().getSortedStyles().iterator();
            while (p.hasNext())
            {
                ParaStyle s = (ParaStyle)p.next();
                boolean writeProps = true;
                // Type 1 styles open a paragraph style group, where \s is left out when the order
                // is 0. Type 2 opens a \*\cs char style and type 3 a \*\ts table style with its
                // row props. Any other type is skipped through continue before anything is
                // written, so no half-open group is left behind.
                switch (s.getType())
                {
                    case 1:
                        writer.write("{" + ((s.getOrder() != 0) ? "\\s" + s.getOrder() : ""));
                        break;
                    case 2:
                        writer.write("{\\*\\cs" + s.getOrder());
                        break;
                    case 3:
                        writer.write("{\\*\\ts" + s.getOrder() + "\\tsrowd");
                        // The row is passed as null, so writeRowPropsBody never writes \trhdr for
                        // a table style.
                        writeRowPropsBody(null, ((TableStyle)s).getRowProps(), ((TableStyle)s).getTableProps());
                        break;
                    default:
                        writeProps = false;
                        break;
                }
                if (!writeProps)
                    continue;
                ElementParaProps epp = s.getParaProps();
                ec = s.getCharProps();
                // Each style name is looked up twice. A name that is null or doesn't resolve
                // writes nothing.
                if ((s.getNextStyleName() != null) && (document.getHeader().getStyleByName(s.getNextStyleName()) != null))
                    writer.write("\\sbasedon" + document.getHeader().getStyleByName(s.getNextStyleName()).getOrder());
                if ((s.getBasedOnName() != null) && (document.getHeader().getStyleByName(s.getBasedOnName()) != null))
                    writer.write("\\slink" + document.getHeader().getStyleByName(s.getBasedOnName()).getOrder());
                writeParaProps(epp);
                // Compared with the base state's paraChar. checkSizes and checkFont force the size
                // and font words to be written even when they equal the defaults.
                writeCharDiff(ec, currentState().paraChar, true, true, true);
                // The style name is appended as it stands and does not go through writeText.
                writer.write(' ' + s.getName() + ";}");
                if (p.hasNext())
                    writer.write("\r\n");
            }
            writer.write("}\r\n");
        }
        if (!document.getHeader().getSortedLists().isEmpty())
        {
            writer.write("{\\*\\listtable");
            for (ParaList list : document.getHeader().getSortedLists())
            {
                // List level 2 adds \listhybrid and level 0 adds \listsimple; any other level adds
                // neither.
                writer.write("{\\list\\listtemplateid" + list.getTempId());
                if (list.getLevel() == 2)
                    writer.write("\\listhybrid");
                else if (list.getLevel() == 0)
                    writer.write("\\listsimple");
                writer.write("\r\n");
                for (ParaSubList sub : (Collection<ParaSubList>)list.getSubLists())
                {
                    String listtext;
                    // Level alignment 'c' becomes \leveljc1 and 'r' becomes 2; every other code
                    // becomes 0.
                    writer.write("{\\listlevel\\levelnfcn" + sub.getList().getCode() + "\\leveljcn" + ((sub.getAlignment().getCode() == 'c') ? 1 : ((sub.getAlignment().getCode() == 'r') ? 2 : 0)) +
                            "\\levelfollow" + sub.getLineSpacing().getValue() + "\\levelstartat" + sub.getStartValue().getValue() + "{\\leveltext");

                    // \leveltemplateid is written only for hybrid lists whose level has an id
                    // other than -1.
                    if (list.getLevel() == 2 && sub.getListId() != -1)
                    {
                        writer.write("\\leveltemplateid" + sub.getListId());
                    }
                    // listLevelText returns the \leveltext content with its length prefix;
                    // formatNumbers then gives the placeholder offsets for \levelnumbers.
                    listtext = listLevelText(sub);
                    writer.write(listtext + ";}" +
                            "{\\levelnumbers" + formatNumbers(sub.getPositions()) + ";}");
                    if (sub.getStyleName() != null)
                        writer.write("\\s" + document.getHeader().getStyleByName(sub.getStyleName()).getOrder());
                    writeCharProps(sub.getBulletChar());
                    // \fi is value minus first and \li is first. For example, value 360 and first
                    // 720 give "\fi-360\li720". Nothing is written when both numbers are zero.
                    if (sub.getIndent().getValue() - sub.getIndent().getFirst().intValue() != 0 ||
                            sub.getIndent().getFirst().intValue() != 0)
                    {
                        writer.write("\\" + "fi" + (sub.getIndent().getValue() - sub.getIndent().getFirst().intValue()) + "\\" + "li" + sub.getIndent().getFirst());
                    }
                    // Only the level's first tab stop is written.
                    if (sub.hasTabs())
                        writer.write("\\" + "tx" + sub.getTabs().getTabAt(0).getPosition());
                    writer.write("}\r\n");
                }
                // The list name is written as it stands, without escaping.
                writer.write("{\\listname " + list.getName() + ";}\\listid" + list.getId() + "}\r\n");
            }
            writer.write("}");

            writer.write("{\\*\\listoverridetable");
            // Each list index becomes one \listoverride group linking its list id to its \ls
            // position.
            for (ParaListIndex index : document.getHeader().getSortedListIndexes())
            {
                writer.write("\r\n{\\listoverride\\listid" + index.getListId() + "\\listoverridecount" + index.getStartAt() + "\\ls" + index.getPosition() + '}');
            }
            writer.write("}\r\n");
        }

        // write out all existing headers and footers as given
        inHeader = true;
        // Makes sure the page-number restart words are written once, before the first used header
        // slot, and not at all when no slot is used.
        boolean inProcess = false;
        for (int idx = 0; idx < 8; idx++)
        {
            PageHeader ph = document.getHeader().getMainSection().getHeaderAt(idx);
            if (ph.isUsed())
            {
                if (!inProcess)
                {
                    inProcess = true;
                    int when = document.getHeader().getMainSection().getGutterPos().getValue();
                    if (when != 1)
                        writer.write("\\" + "pgnrestart\\" + "pgnstarts" + when);
                }
                // Each header gets its own state, and a BodyWalker walks its body with this
                // builder, so the visitor methods below write the header's content inside the open
                // destination group.
                pushState();
                writer.write("{\\" + headerNames[idx] + ' ');
                BodyWalker reader = new BodyWalker(ph.getBody(), this, section);
                reader.walk(true);
                // When the body's attribute type is 6, the closing char props and a final \par are
                // written before the group closes.
                if (ph.getBody().getAttribute().getType() == 6)
                {
                    writeCharDiff(currentState().docChar, currentState().writtenChar, false, false, false);
                    writer.write("\\par");
                }

                writer.write("}\r\n");
                // closeGroup acts on the header's own state, which popState then discards.
                closeGroup();
                popState();
            }
        }
        inHeader = false;

        // If the "report.embed.info" property is absent, an information group with the version,
        // runtime, operating system and user is written. The value "off" writes nothing, and any
        // other value is written as a "{\*" group with the value as its content.
        String comment = EvsavoReports.getProperty("report.embed.info");
        if (comment == null)
        {
            writer.write("{\\*\\windwardreports \\ver " + ProcessReport.getVersion() +
                    ((SystemWrapper.isJSharp() ? " (.net)" : " (java)") +
                            "\\jvm " + System.getProperty("java.specification.version") +
                            "\\os " + System.getProperty("os.name") +
                            "\\osver " + System.getProperty("os.version") +
                            "\\user " + ProcessReport.getCompany()) + "}\r\n");
        }
        else
        {
            if (!comment.equals("off"))
                writer.write("{\\*" + comment + "}\r\n");
        }

        // The section default block is written only when the column count or the column spacing
        // has been set.
        if (document.getHeader().getMainSection().getColCount().isSet() || document.getHeader().getMainSection().getColSpacing().isSet())
        {
            writer.write("\\sectd");
            if (document.getHeader().getMainSection().getDiffOddEven().getValue())
                writer.write("\\titlepg");
            if (document.getHeader().getMainSection().getColCount().isSet())
                writer.write("\\binfsxn" + document.getHeader().getMainSection().getColCount().getValue());
            if (document.getHeader().getMainSection().getColSpacing().isSet())
                writer.write("\\binsxn" + document.getHeader().getMainSection().getColSpacing().getValue());
        }

        writeColumns(document.getHeader().getMainSection());

        // When the main section has columns, only a line break follows and page borders are not
        // written here; otherwise writePageBorders runs.
        if (document.getHeader().getMainSection().getColumnInfo().hasColumns())
            writer.write("\r\n");
        else
            writePageBorders(document.getHeader().getMainSection());

        // The last preamble word before the body text starts.
        writer.write("\\fs24\r\n");
    }


    private void writeText(String text) throws IOException
    {
        for (int idx = 0; idx < text.length(); idx++)
        {
            char cv = text.charAt(idx);
            if (cv < 128)
            {
                // quick exit
                writer.write(cv);
            }
            else
            {
                int c = CodePageUtils.toCodePage(cv, document.getHeader().getCodePage());

                if (c == 0)
                    writer.write("\\" + "u" + Integer.toString((short)cv) + ' ');
                else if (c < 128)
                    writer.write((char)c);
                else
                {
                    // Values above 255 are double-byte and are written as two \' escapes, high
                    // byte first.
                    if (c > 255)
                        writer.write("\\" + "'" + Integer.toHexString(c >> 8));
                    writer.write("\\" + "'" + Integer.toHexString(c & 255));
                }
            }
        }
    }

    /**
     * Walks every element of the body with a DocIterator and adds the colors of paragraph borders
     * and backgrounds, char props and cell props to references. It recurses into the original
     * header slots of each section and into the body of each field, so colors used only there are
     * still found.
     */
    private void collectReferences(ListBody lb, Map references)
    {
        DocIterator it = new DocIterator(lb);
        while (it.hasNext())
        {
            Element se = it.getElement();
            if (se instanceof ElementPara)
            {
                ElementPara pe = (ElementPara)se;
                collectBorderReferences(pe.getProps().getBorderProperty().getLeft(), references);
                collectBorderReferences(pe.getProps().getBorderProperty().getTop(), references);
                collectBorderReferences(pe.getProps().getBorderProperty().getRight(), references);
                collectBorderReferences(pe.getProps().getBorderProperty().getBottom(), references);
                collectBackgroundReferences(pe.getProps().getBackground(), references);
            }
            else if (se instanceof ElementChar)
            {
                collectCharReferences((ElementChar)se, references);
            }
            else if (se instanceof ElementCell)
            {
                collectCellReferences(((ElementCell)se).getProps(), references);
            }
            else if (se instanceof ElementSection)
            {
                ElementSection sectEl = (ElementSection)se;
                for (int pass = 0; pass < 8; pass++)
                {
                    PageHeader ph = sectEl.getHeaderAt(pass);
                    if (ph.isOriginal())
                        collectReferences(ph.getBody(), references);
                }
            }
            else if (se instanceof ElementField)
                collectReferences(((ElementField)se).getListBody(), references);
        }
    }

    /**
     * Uses the effective border and background, the same values writeCellProps writes later, so
     * every index it looks up has been collected.
     */
    private void collectCellReferences(ElementCellProps props, Map references)
    {
        collectBorderReferences(props.getEffectiveBorder().getLeft(), references);
        collectBorderReferences(props.getEffectiveBorder().getTop(), references);
        collectBorderReferences(props.getEffectiveBorder().getRight(), references);
        collectBorderReferences(props.getEffectiveBorder().getBottom(), references);
        collectBackgroundReferences(props.getEffectiveBackground(), references);
    }

    /**
     * Highlight and fore colors are added as stored; the underline color is first resolved through
     * getRgb(null, null).
     */
    private void collectCharReferences(ElementChar doc_char, Map references)
    {
        if (doc_char.getHighlight() != null)
            references.put(doc_char.getHighlight(), null);

        if (doc_char.getForeColor() != null)
            references.put(doc_char.getForeColor(), null);

        if ((doc_char.getUnderline() != null) && (doc_char.getUnderline().getColor() != null))
            references.put(doc_char.getUnderline().getColor().getRgb(null, null), null);
    }

    /**
     * Nothing is added for a null background or for a back pattern of -1. Otherwise the background
     * and pattern colors are each added only when present.
     */
    private void collectBackgroundReferences(Background bg, Map references)
    {
        if ((bg == null) || ((bg.getBackPattern() != null) && (bg.getBackPattern().intValue() == -1)))
        {
            return;
        }

        if (bg.getColorBackground() != null)
        {
            references.put(bg.getColorBackgroundRgb(null), null);
        }
        if (bg.getColorPattern() != null)
            references.put(bg.getColorPatternRgb(null), null);
    }

    /**
     * Borders that are none add nothing, even if they carry a color.
     */
    private void collectBorderReferences(Border border, Map references)
    {
        if (border.isNone())
            return;

        if (border.getColor() != null)
            references.put(border.getColor().getRgb(null, null), null);
    }



    private String listLevelText(ParaSubList level)
    {
        String text = level.getBulletText(false);
        int[] listPos = level.getPositions();
        StringBuffer renderer = new StringBuffer("\\'");
        boolean hasUnicode = false;
        int wrote = 0;
        for (int idx2 = 0; idx2 < text.length(); idx2++)
        {
            int write = -1;
            for (int idx = 0; idx < listPos.length; idx++)
            {
                if (listPos[idx] == idx2)
                {
                    // Maps the idx-th placeholder to the level it stands for, counting back from
                    // this level. On level 2 with three positions, idx 0, 1 and 2 give levels 0, 1
                    // and 2; on level 0 with one position, idx 0 gives 0.
                    write = idx + level.getLevel() + 1 - listPos.length;
                    break;
                }
            }

            if (write != -1)
                renderer.append("\\'0").append(Integer.toString(write));
            else if (text.charAt(idx2) <= 127)
            {
                if (hasUnicode)
                {
                    renderer.append(' ');
                    hasUnicode = false;
                }
                renderer.append(text.charAt(idx2));
            }
            else
            {
                renderer.append("\\u");
                renderer.append(Integer.toString((short)text.charAt(idx2)));
                hasUnicode = true;
            }
            // Each source char, placeholder or not, counts as one in the length prefix.
            wrote++;
        }
        // the text is prefixed with its length as a hex byte
        renderer.insert(2, Integer.toHexString(wrote));
        // toHexString gives one digit for counts up to 15, so a '0' is inserted in front to keep
        // two digits. For example, a count of 10 gives "a", then "0a"; a count of 16 gives "10"
        // with no padding.
        if (wrote <= 15)
            renderer.insert(2, '0');
        return renderer.toString();
    }

    /**
     * Turns each placeholder position into the 1-based offset RTF expects, written as a two-digit
     * hex byte, and skips positions of -1. For example, positions {0, 2} give "\'01\'03". An empty
     * or null array gives an empty string.
     */
    private String formatNumbers(int[] positions)
    {
        if ((positions == null) || (positions.length == 0))
            return "";

        StringBuffer renderer = new StringBuffer();

        for (int idx = 0; idx < positions.length; idx++)
        {
            if (positions[idx] != -1)
            {
                // Padding is added when the position is below 15, which is exactly when position +
                // 1 has a single hex digit.
                renderer.append("\\'").append(((positions[idx] < 15) ? "0" : "")).append(Integer.toHexString(positions[idx] + 1));
            }
        }
        return renderer.toString();
    }


    @Override
    public void enterElement(Element se) throws IOException, OutputLimitationException, TinyException
    {
        // The base class handles the element first, so table and cell lookups below see the
        // element already entered.
        super.enterElement(se);

        // writePar is set by visitBreak after a page break. For any element other than a
        // paragraph, the current paragraph props are written again, the last written char props
        // are written again relative to the paragraph defaults, and docChar is set to them. A
        // paragraph writes its own props, so only its pending mark is dropped.
        if (currentState().writePar)
        {
            currentState().writePar = false;

            if (!(se instanceof ElementPara))
            {
                // Inside a table, the level is the current table's level, or one less when the
                // element is itself a table, so a nested table restarts its parent cell's
                // paragraph; outside a table it is -1.
                int level = (isInChoice()) ? ((se instanceof ElementTable) ? (getCurrentTable().getLevel() - 1) : getCurrentTable().getLevel()) : -1;
                writePara(currentState().para, level, false);
                writeCharDiff(currentState().writtenChar, currentState().paraChar, true, true, false);
                currentState().docChar.writeAll(currentState().writtenChar);
            }
            else
                currentState().pendingPara = null;
        }

        // Line ends of any kind other than 1 and breaks of any type other than 1 leave
        // enterElement here, without closing or opening a char group.
        if ((se instanceof ElementEoln) && ((ElementEoln)se).getBreakKind() != 1)
            return;

        if ((se instanceof ElementBreak) && ((ElementBreak)se).getBreakType() != 1)
            return;


        // Only text, tabs and bodies that are not paragraphs go on to open a char group. Every
        // other element closes the open group, except a paragraph end, which leaves it open for
        // flushPendingPara.
        if (!(se instanceof ElementText) && !(se instanceof ElementTab) &&
            (!(se instanceof IElementBody) || (se instanceof ElementPara)))
        {
            if (!(se instanceof ElementParaEnd))
                closeGroup();
            return;
        }

        if (currentState().groupOpen)
            return;
        // Opens a group and writes the difference between docChar and writtenChar. A space is
        // added only when some control word was written, so that it ends the last word before the
        // text.
        writer.write("{");
        if (writeCharDiff(currentState().docChar, currentState().writtenChar, true, false, true))
            writer.write(" ");
        currentState().groupOpen = true;
    }


    @Override
    public void visitSection(ElementSection se) throws IOException
    {
        inHeader = true;

        // The page number tracking enters this section and is advanced once per page of it; for
        // example, a page count of 3 calls advance(true) three times.
        int len = se.getPageCount();

        // move the page number tracking to account for this section
        section = se;
        fieldData.enterSection(se, -1);
        while (len-- > 0)
            fieldData.advance(true);

        writer.write("\r\n\\sect\\sectd");

        // Break types 0 to 3 map to none, page, even and odd; any other value writes no break
        // word.
        switch (se.getBreakType())
        {
            case 0:
                writer.write("\\sbknone");
                break;
            case 1:
                writer.write("\\sbkpage");
                break;
            case 2:
                writer.write("\\sbkeven");
                break;
            case 3:
                writer.write("\\sbkodd");
                break;
        }

        writeColumns(se);
        if (se.getDiffOddEven().getValue())
            writer.write("\\titlepg");
        if (se.getColCount().isSet())
            writer.write("\\binfsxn" + se.getColCount().getValue());
        if (se.getColSpacing().isSet())
            writer.write("\\binsxn" + se.getColSpacing().getValue());

        // Each size, margin and gutter is compared with the document's main section, not with the
        // section written before, and is written only when it differs. Landscape is written only
        // when it is on here and off there.
        ElementSection prevSection = document.getHeader().getMainSection();
        if (se.getPageWidth().getValue() != prevSection.getPageWidth().getValue())
            writer.write("\\" + "pgwsxn" + se.getPageWidth().getValue());
        if (se.getPageHeight().getValue() != prevSection.getPageHeight().getValue())
            writer.write("\\" + "pghsxn" + se.getPageHeight().getValue());
        if (se.getMarginTop() != prevSection.getMarginTop())
            writer.write("\\" + "margtsxn" + se.getMarginTop());
        if (se.getMarginLeft() != prevSection.getMarginLeft())
            writer.write("\\" + "marglsxn" + se.getMarginLeft());
        if (se.getMarginRight() != prevSection.getMarginRight())
            writer.write("\\" + "margrsxn" + se.getMarginRight());
        if (se.getMarginBottom() != prevSection.getMarginBottom())
            writer.write("\\" + "margbsxn" + se.getMarginBottom());
        if (se.getGutter().getValue() != prevSection.getGutter().getValue())
            writer.write("\\" + "guttersxn" + se.getGutter().getValue());
        if (se.getLandscapeFlag().getValue() && !prevSection.getLandscapeFlag().getValue())
            writer.write("\\lndscpsxn");

        // The header and footer positions are written when they differ from the main section, and
        // also whenever they are not 720.
        if ((se.getHeaderY() != prevSection.getHeaderY()) || (se.getHeaderY() != 720))
            writer.write("\\headery" + se.getHeaderY());
        if ((se.getFooterY() != prevSection.getFooterY()) || (se.getFooterY() != 720))
            writer.write("\\footery" + se.getFooterY());
        if (se.getPageNumberRestart().getValue())
            writer.write("\\pgnrestart\\pgnstarts" + se.getGutterPos().getValue());

        writePageBorders(se);

        // Passing inTable true makes writePara write the props even for an empty paragraph, so the
        // new section starts with known paragraph props.
        writePara(currentState().para, -1, true);
        writer.write("\r\n");
        // The next visitPara sees this flag and drops the pending paragraph mark, so no \par
        // follows the section break.
        currentState().afterSection = true;
    }


    /**
     * Queues the four page borders in pendingRtf and writes them out with the section.
     */
    private void writePageBorders(ElementSection se) throws IOException
    {
        if (!se.getBorderProperty().getLeft().isNone() ||
            !se.getBorderProperty().getTop().isNone() ||
            !se.getBorderProperty().getRight().isNone() ||
            !se.getBorderProperty().getBottom().isNone())
        {
            // The borders are queued in the order top, left, bottom, right, and each side that is
            // none adds nothing.
            writer.write("\\" + "pgbrdropt32");

            // the borders are queued in pendingRtf
            writeBorder("pgbrdrt", se.getBorderProperty().getTop());
            writeBorder("pgbrdrl", se.getBorderProperty().getLeft());
            writeBorder("pgbrdrb", se.getBorderProperty().getBottom());
            writeBorder("pgbrdrr", se.getBorderProperty().getRight());
            writer.write(pendingRtf.toString());
            pendingRtf.setLength(0);
            writer.write("\r\n");
        }
    }

    /**
     * Writes the column count and the spacing of column 0. When the columns are not evenly spaced,
     * each column but the last gets its number, width and spacing, and the last gets only its
     * number and width. For example, three uneven columns give \colno1 and \colno2 with \colsr,
     * and \colno3 without it.
     */
    private void writeColumns(ElementSection se) throws IOException
    {
        if (se.getColumnInfo().hasColumns())
        {
            writer.write("\\" + "cols" + se.getColumnInfo().getCount() + "\\" + "colsx" + se.getColumnInfo().getColumn(0).getSpacing());
            if (!se.getColumnInfo().isEvenlySpaced())
            {
                for (int idx = 0; idx < se.getColumnInfo().getCount() - 1; idx++)
                    writer.write("\\" + "colno" + (idx + 1) + "\\" + "colw" + se.getColumnInfo().getColumn(idx).getWidth() + "\\" + "colsr" + se.getColumnInfo().getColumn(idx).getSpacing());
                writer.write("\\" + "colno" + se.getColumnInfo().getCount() + "\\" + "colw" + se.getColumnInfo().getColumn(se.getColumnInfo().getCount() - 1).getWidth());
            }
        }
    }


    @Override
    public void visitHeader(ElementHeader f) throws IOException
    {
        // Pushes a fresh state so the header's formatting is kept apart from the body's. getNumber
        // must be 0 to 7 to index headerNames.
        pushState();
        writer.write("{\\" + headerNames[f.getNumber()] + ' ');
    }

    @Override
    public void visitHeaderEnd(ElementHeaderEnd f) throws IOException
    {
        // lastElement is set by exitElement, so this assumes at least one element has been exited
        // in the header's state, since it starts as null. When the last element's type is 6 or 17
        // no closing \par is written; otherwise the char props and a \par are written.
        switch (currentState().lastElement.getType())
        {
            case 6:
            case 17:
                break;
            default:
                writeCharDiff(currentState().docChar, currentState().writtenChar, false, false, false);
                writer.write("\\par");
                break;
        }
        writer.write("}\r\n");
        // Discards the header's state, so the body carries on with the state it had before
        // visitHeader.
        popState();
    }


    @Override
    public void visitTable(ElementTable f) throws IOException
    {
        // Word cannot open documents with tables over 63 columns wide, so warn (once)
        if (!tableWarned && f.getColumnCount() > 63)
        {
            tableWarned = true;
            logger3.warn("table sized[" + f.getColumnCount() + ',' + f.getRowCount() + "] is over 63 columns. Word cannot read a document with tables over 63 columns wide");
        }
        // Each table gets a new TablePos, so row and cell counts start again at zero.
        setCellData(new TablePos());

        // Writes the mark of any pending paragraph before the table, so that text before the table
        // ends with \par before the row definition.
        flushPendingPara();

    }

    @Override
    public void visitTableEnd(ElementTableEnd f) throws IOException
    {
        // acceptElement reads this flag on the next accepted element inside a table and rewrites
        // the enclosing cell's paragraph props.
        tableEnded = true;
        Trap.trap(getTableDepth() > 2);
        // When a nested table ends, the row definition of the table one level up is written again
        // with inTable true, so its row number comes from that table's TablePos. Then its
        // paragraph props are written and the pending mark is dropped.
        if (getTableDepth() == 2)
        {
            // nested tables need to reopen their parent cell
            writeTableProps(getTable(getTableDepth() - 1), getRow(getTableDepth() - 1), true);
            writePara(currentState().para, getTableDepth() - 1, false);
            currentState().pendingPara = null;
        }
    }


    /**
     * Writes the props of the last paragraph in the body, or just the table level if it has no paragraph.
     */
    private void writeListBody(ListBody lb, int level) throws IOException
    {
        // Walks backwards from the end of the cell body and writes the props of the last
        // paragraph, type 6, with inTable true. A body with no paragraph writes only the table
        // words; for example, an empty top-level cell gives "\intbl\itap1 ".
        ListIterator p = lb.listIterator(lb.size());
        for (; ;)
        {
            if (!p.hasPrevious())
            {
                writer.write("\\intbl\\itap" + level + " ");
                return;
            }
            Element last = (Element)(p.previous());
            if (last.getType() == 6)
            {
                writePara((ElementPara)last, level, true);
                return;
            }
        }
    }


    @Override
    public void visitRow(ElementRow f) throws IOException
    {
        // Top-level rows start unstarted, so the first paragraph or cell end writes the row
        // definition before any cell text. Nested rows are marked started because their definition
        // is written only at row end inside \nesttableprops.
        setTableStarted(getCurrentTable().getLevel() != 1);
        advanceCellIndex();
    }

    @Override
    public void visitRowEnd(ElementRowEnd f) throws IOException
    {
        // A top-level row is closed as "{" + row definition + "\row}\pard". A nested row is closed
        // as "{{\*\nesttableprops" + definition + "\nestrow}{\nonesttables\par}}\pard". Both forms
        // leave the braces balanced.
        if (getCurrentTable().getLevel() == 1)
            writer.write("\r\n{");
        else
            writer.write("\r\n{{\\*\\nesttableprops");
        writeTableProps(getCurrentTable(), f.getRow(), false);
        if (getCurrentTable().getLevel() == 1)
            writer.write("\\row}\\pard\r\n");
        else
            writer.write("\\nestrow}{\\nonesttables\\par}}\\pard\r\n");
    }


    @Override
    public void visitCell(ElementCell f) throws IOException
    {
        // Marks the cell as not yet having paragraph props, so visitCellEnd can tell whether
        // writePara ran for it.
        setCellOpen(false);
    }

    @Override
    public void visitCellEnd(ElementCellEnd f) throws IOException
    {
        // Inside a table, the row definition is written if nothing has started it, and a cell
        // whose paragraph props were never written gets those of its last paragraph through
        // writeListBody.
        if (isInChoice())
        {
            if (!isTableStarted())
                writeTableProps(getCurrentTable(), getCurrentRow(), false);
            if (!isCellOpen())
                writeListBody(getCurrentCell().getBody(), getCurrentTable().getLevel());
        }
        if (getCurrentTable().getLevel() == 1)
            writer.write("\\cell\r\n");
        else
            writer.write("\\nestcell{\\nonesttables\\par}\r\n");
        // The cell mark ends the cell's paragraph, so the pending mark is dropped rather than
        // written as \par after it.
        currentState().pendingPara = null;
    }

    @Override
    public void visitField(ElementField f) throws IOException
    {
        // Pushed before anything is written, so a failure later in this method still leaves an
        // entry for visitFieldEnd to pop.
        currentState().fields.add(new FieldStack(f));
        closeGroup();
        // If the field's first child is a char whose props differ from docChar, docChar takes
        // those props and a group with their difference is opened before the field. Both the field
        // entry and the state record it as open.
        if ((f.getListBody().size() > 0) && (f.getListBody().first() instanceof ElementChar))
        {
            ElementChar ec = (ElementChar)f.getListBody().first();
            if (!ec.equals(currentState().docChar))
            {
                currentState().docChar.writeAll(ec);
                writer.write("{");
                if (writeCharDiff(currentState().docChar, currentState().writtenChar, false, false, true))
                    writer.write(" ");
                ((FieldStack)currentState().fields.get(currentState().fields.size() - 1)).groupOpen = true;
                currentState().groupOpen = true;
            }
        }
        // An index entry is written whole here as a hidden group holding \xe with its key, an
        // optional sub entry, bold and italic flags and an optional text override. Key and names
        // are appended without escaping.
        if (f instanceof ElementFieldIndexEntry)
        {
            ElementFieldIndexEntry indEl = (ElementFieldIndexEntry)f;
            // the entire index entry is written here as one run
            StringBuffer sb = new StringBuffer("{\\v\\xe{" + indEl.getKey());
            if (indEl.hasSubEntry())
                sb.append("\\:").append(indEl.getSubEntryName());
            if (indEl.isBold())
                sb.append("\\bxe");
            if (indEl.isItalic())
                sb.append("\\ixe");
            sb.append('}');

            if (indEl.getTextOverride() != null)
                sb.append("{\\txe ").append(indEl.getTextOverride()).append("}");
            sb.append('}');
            writer.write(sb.toString());
        }
        else
        {
            // Other fields first update against fieldData, so page-number style values match the
            // current position. The instruction is escaped in the code page of the current font,
            // and when a char group is open another brace opens inside the field result.
            f.update(fieldData, currentState().docChar);
            String inst = escapeText(document.getHeader().findFontByName(currentState().docChar.getFont().getName()).getCodePage(), f.getInstruction());
            writer.write("{\\field{\\*\\fldinst " + inst + " }{\\fldrslt ");
            if (currentState().groupOpen)
                writer.write("{");
        }
    }

    @Override
    public void visitFieldEnd(ElementFieldEnd f) throws IOException
    {
        try
        {
            // The open char group is closed first, then the field's own formatting group if
            // visitField opened one, then the result and field groups with "}}".
            closeGroup();
            if (f.getField() instanceof ElementFieldIndexEntry)
                return; // index entries were written whole when they started
            if (((FieldStack)currentState().fields.get(currentState().fields.size() - 1)).groupOpen)
                writer.write("}");
            writer.write("}}");
            // After a table of contents field, \pard\plain resets the paragraph and char props to
            // their defaults.
            if (f.getField() instanceof ElementFieldTOC)
                writer.write("\\pard\\plain");
            writer.write("\r\n");
        }
        finally
        {
            // fields can be nested, so they have to stack up and be popped off here
            currentState().fields.remove(currentState().fields.size() - 1);
        }
    }


    @Override
    public void visitChar(ElementChar doc_char) throws IOException
    {
        // writePara sets resetChar after its \pard\plain. The first char after it writes its props
        // against paraChar with size and font forced, then writtenChar takes those props with flag
        // false and level 0, so later diffs start from what was written.
        if (currentState().resetChar)
        {
            writeCharDiff(doc_char, currentState().paraChar, true, true, false);
            currentState().writtenChar.writeAll(doc_char);
            currentState().writtenChar.setFlag(Boolean.valueOf(false));
            currentState().writtenChar.setLevel(Integer.valueOf(0));
            currentState().resetChar = false;
        }

        // docChar takes the char's props and parent, then a new group is opened with the
        // difference from writtenChar and marked open.
        currentState().docChar.writeAll(doc_char);
        currentState().docChar.setParent(doc_char.getParent());

        writer.write("{");
        if (writeCharDiff(currentState().docChar, currentState().writtenChar, false, false, true))
            writer.write(" ");
        currentState().groupOpen = true;
    }

    private void closeGroup() throws IOException
    {
        // Does nothing when no group is open, so callers may call it freely; each call closes at
        // most one brace.
        if (!currentState().groupOpen)
            return;
        writer.write("}");
        currentState().groupOpen = false;
    }


    /**
     * Writes the char props of doc_char that differ from old_char. Returns true if anything was written.
     */
    private boolean writeCharDiff(ElementChar doc_char, ElementChar old_char,
                                  boolean checkSizes, boolean checkFont, boolean nonRtl) throws IOException
    {
        // The control words are collected in a buffer and written in one call. The boolean result
        // lets callers decide whether a space is needed before the text that follows.
        StringBuffer sb = new StringBuffer();

        // A char style word is written whenever one is set, without comparing it with old_char.
        if (doc_char.getCharStyleId() != null)
            sb.append("\\" + "cs").append(document.getHeader().getStyleByName(doc_char.getCharStyleId()).getOrder());

        // on a direction change all the direction dependent props are written again
        boolean rtl = false;
        // The direction words are written when the direction differs from old_char, or, in a
        // right-to-left document, when the char's rtl equals the paragraph's isRtl. Setting rtl
        // then forces every direction-dependent word below to be written.
        if ((doc_char.rtl != old_char.rtl) ||
            (document.getHeader().isRightToLeft() && (doc_char.rtl.booleanValue() == currentState().para.getProps().isRtl())))
        {
            rtl = true;
            sb.append(doc_char.rtl.booleanValue() ? "\\" + "ltrch" : "\\" + "rtlch");
        }
        // rtl is unboxed here, so it must not be null. When true, plain bold, italic, font name,
        // size and ascii language are compared; when false, the complex-script values, the
        // alternate font name and the East Asian language are used instead.
        if (doc_char.rtl)
        {
            if (rtl || (doc_char.isBold() != old_char.isBold()))
                sb.append(doc_char.isBold() ? "\\" + "b" : "\\" + "b0");
            if (rtl || (doc_char.isItalic() != old_char.isItalic()))
                sb.append(doc_char.isItalic() ? "\\" + "i" : "\\" + "i0");
            // The font word is written only when the name resolves to a font in the header.
            if ((rtl || checkFont || !doc_char.getFontName().equals(old_char.getFontName())) &&
                    document.getHeader().findFontByName(doc_char.getFontName()) != null)
                sb.append("\\" + "f").append(document.getHeader().findFontByName(doc_char.getFontName()).getIndex());
            if (rtl || checkSizes || (doc_char.getFontSize() != old_char.getFontSize()))
                sb.append("\\" + "fs").append(doc_char.getFontSize());
            if (rtl || ((doc_char.getLanguage().getAscii() != null) &&
                    !doc_char.getLanguage().getAscii().equals(old_char.getLanguage().getAscii())))
                sb.append("\\" + "lang").append(CodePageUtils.getLcid(doc_char.getLanguage().getAscii()));
        }
        else
        {
            if (rtl || (doc_char.isBoldCs() != old_char.isBoldCs()))
                sb.append(doc_char.isBoldCs() ? "\\" + "b" : "\\" + "b0");
            if (rtl || (doc_char.isItalicCs() != old_char.isItalicCs()))
                sb.append(doc_char.isItalicCs() ? "\\" + "i" : "\\" + "i0");
            if (rtl || checkFont || !doc_char.getFont().getAltName().equals(old_char.getFont().getAltName()))
                sb.append("\\" + "f").append(document.getHeader().findFontByName(doc_char.getFont().getAltName()).getIndex());
            if (rtl || checkSizes || (doc_char.getFontSizeCs() != old_char.getFontSizeCs()))
                sb.append("\\" + "fs").append(doc_char.getFontSizeCs());
            if (rtl || ((doc_char.getLanguage().getEastAsian() != null) &&
                    !doc_char.getLanguage().getEastAsian().equals(old_char.getLanguage().getEastAsian())))
                sb.append("\\" + "lang").append(CodePageUtils.getLcid(doc_char.getLanguage().getEastAsian()));
        }

        // The words from here on are written only when the value differs from old_char, whatever
        // the direction.
        if ((doc_char.isHidden() != old_char.isHidden()))
            sb.append(doc_char.isHidden() ? "\\" + "v" : "\\" + "v0");
        if ((doc_char.getLanguage().getAsianFe() != null) &&
                !doc_char.getLanguage().getAsianFe().equals(old_char.getLanguage().getAsianFe()))
            sb.append("\\" + "langfe").append(CodePageUtils.getLcid(doc_char.getLanguage().getAsianFe()));
        if (!doc_char.getHighlight().equals(old_char.getHighlight()))
            sb.append("\\" + "highlight").append(document.getHeader().getColorIndex(doc_char.getHighlight()));
        if (!doc_char.getForeColor().equals(old_char.getForeColor()))
            sb.append("\\" + "cf").append(document.getHeader().getColorIndex(doc_char.getForeColor()));
        if (doc_char.getCharScale() != old_char.getCharScale())
            sb.append("\\" + "charscalex").append(doc_char.getCharScale());
        if (!doc_char.getUnderline().getColor().equals(old_char.getUnderline().getColor()))
            sb.append("\\" + "ulc").append(document.getHeader().getColorIndex(doc_char.getUnderline().getColor().getRgb(null, null)));
        if ((doc_char.isCaps() != old_char.isCaps()))
            sb.append(doc_char.isCaps() ? "\\" + "caps" : "\\" + "caps0");
        if ((doc_char.isSmallCaps() != old_char.isSmallCaps()))
            sb.append(doc_char.isSmallCaps() ? "\\" + "scaps" : "\\" + "scaps0");

        if (doc_char.isShadow() != old_char.isShadow())
            sb.append(doc_char.isShadow() ? "\\" + "shadow" : "\\" + "shadow0");
        if (doc_char.isOutline() != old_char.isOutline())
            sb.append(doc_char.isOutline() ? "\\" + "outl" : "\\" + "outl0");
        // The old strike kind is switched off before the new one is switched on. For example,
        // going from 1 to 2 writes "\strike0\striked1", and going from 2 to 0 writes only
        // "\striked0".
        if (doc_char.getStrike() != old_char.getStrike())
        {
            switch (old_char.getStrike())
            {
                case 1:
                    sb.append("\\" + "strike0");
                    break;
                case 2:
                    sb.append("\\" + "striked0");
                    break;
            }

            switch (doc_char.getStrike())
            {
                case 1:
                    sb.append("\\" + "strike");
                    break;
                case 2:
                    sb.append("\\" + "striked1");
                    break;
            }
        }
        // Underline styles 0 and 11 to 14 have words here; a change to any other style writes
        // nothing.
        if ((doc_char.getUnderline().getStyle() != old_char.getUnderline().getStyle()))
        {
            switch (doc_char.getUnderline().getStyle())
            {
                case 0:
                    sb.append("\\" + "ul0");
                    break;
                case 11:
                    sb.append("\\" + "uldb");
                    break;
                case 12:
                    sb.append("\\" + "ul");
                    break;
                case 13:
                    sb.append("\\" + "ulth");
                    break;
                case 14:
                    sb.append("\\" + "ulw");
                    break;
            }
        }
        // Super and subscript, emboss and imprint are compared only when nonRtl is true. For
        // emboss and imprint only switching on is written, never switching off.
        if (nonRtl)
        {
            if (doc_char.getSuperscript() != old_char.getSuperscript())
            {
                if (doc_char.getSuperscript() == 2)
                    sb.append("\\" + "sub");
                else if (doc_char.getSuperscript() == 1)
                    sb.append("\\" + "super");
            }
            if ((doc_char.isEmboss() && (doc_char.isEmboss() != old_char.isEmboss())))
                sb.append("\\" + "embo");
            if ((doc_char.isImprint() && (doc_char.isImprint() != old_char.isImprint())))
                sb.append("\\" + "impr");
        }

        if (sb.length() > 0)
        {
            writer.write(sb.toString());
            return true;
        }
        return false;
    }

    /**
     * Writes all char props that are set. Returns true if anything was written.
     */
    private boolean writeCharProps(ElementChar para_char) throws IOException
    {
        // Unlike writeCharDiff, there is no old value to compare with: every prop that is set is
        // written. The font word is written when the font name resolves, and \af when the
        // alternate name resolves. It is used for the bullet chars of list levels.
        StringBuffer sb = new StringBuffer();

        if (para_char.getCharStyleId() != null)
            sb.append("\\" + "cs").append(document.getHeader().getStyleByName(para_char.getCharStyleId()).getOrder());

        if (para_char.getBoldNullable() != null)
            sb.append(para_char.isBold() ? "\\" + "b" : "\\" + "b0");
        if (para_char.getItalicNullable() != null)
            sb.append(para_char.isItalic() ? "\\" + "i" : "\\" + "i0");
        if (para_char.getHiddenNullable() != null)
            sb.append(para_char.isHidden() ? "\\" + "v" : "\\" + "v0");
        FontAttributes font = document.getHeader().findFontByName(para_char.getFontProps().getName());
        Trap.trap(font == null);
        if (font != null)
            sb.append("\\" + "f").append(font.getIndex());
        if (para_char.getFontProps().getAltName() != null)
        {
            font = document.getHeader().findFontByName(para_char.getFontProps().getAltName());
            if (font != null)
                sb.append("\\" + "af").append(font.getIndex());
        }
        if (para_char.getFontSizeNullable() != null)
            sb.append("\\" + "fs").append(para_char.getFontSize());
        if (para_char.getFontSizeCsNullable() != null)
            sb.append("\\" + "afs").append(para_char.getFontSizeCs());
        if (para_char.getLanguage().getAscii() != null)
            sb.append("\\" + "lang").append(CodePageUtils.getLcid(para_char.getLanguage().getAscii()));
        if (para_char.getLanguage().getAsianFe() != null)
            sb.append("\\" + "langfe").append(CodePageUtils.getLcid(para_char.getLanguage().getAsianFe()));
        if (para_char.rtl != null)
            sb.append((para_char.rtl.booleanValue()) ? "\\" + "ltrch" : "\\" + "rtlch");
        if (para_char.getHighlight() != null)
            sb.append("\\" + "highlight").append(document.getHeader().getColorIndex(para_char.getHighlight()));
        if (para_char.getForeColor() != null)
            sb.append("\\" + "cf").append(document.getHeader().getColorIndex(para_char.getForeColor()));
        if (para_char.getCharScaleNullable() != null)
            sb.append("\\" + "charscalex").append(para_char.getCharScaleNullable());
        if (para_char.getUnderline().getColor() != null)
            sb.append("\\" + "ulc").append(document.getHeader().getColorIndex(para_char.getUnderline().getColor().getRgb(null, null)));
        if (para_char.getCapsNullable() != null)
            sb.append((para_char.isCaps()) ? "\\" + "caps" : "\\" + "caps0");
        if (para_char.getSmallCapsNullable() != null)
            sb.append(para_char.isSmallCaps() ? "\\" + "scaps" : "\\" + "scaps0");

        if (para_char.getShadowNullable() != null)
            sb.append((para_char.isShadow()) ? "\\" + "shadow" : "\\" + "shadow0");
        if (para_char.getOutlineNullable() != null)
            sb.append((para_char.isOutline()) ? "\\" + "outl" : "\\" + "outl0");
        if (para_char.getStrikeNullable() != null)
        {
            // Strike 0 switches off both kinds, because no old value says which one was on.
            switch (para_char.getStrikeNullable())
            {
                case 0:
                    sb.append("\\" + "strike0\\" + "striked0");
                    break;
                case 1:
                    sb.append("\\" + "strike");
                    break;
                case 2:
                    sb.append("\\" + "striked1");
                    break;
            }
        }
        if (para_char.getUnderlineNullable() != null)
        {
            switch (para_char.getUnderlineNullable().getStyle())
            {
                case 0:
                    sb.append("\\" + "ul0");
                    break;
                case 11:
                    sb.append("\\" + "uldb");
                    break;
                case 12:
                    sb.append("\\" + "ul");
                    break;
                case 13:
                    sb.append("\\" + "ulth");
                    break;
                case 14:
                    sb.append("\\" + "ulw");
                    break;
            }
        }

        if (sb.length() > 0)
        {
            writer.write(sb.toString());
            return true;
        }
        return false;
    }


    @Override
    public void visitPara(ElementPara pe, ElementChar pe_char) throws IOException
    {
        // After a section break, the pending mark is dropped here, before flushPendingPara could
        // write it.
        if (currentState().afterSection)
        {
            // the para mark right after a section is dropped
            currentState().afterSection = false;
            currentState().pendingPara = null;
        }

        // Ends the previous paragraph with its mark before this paragraph's props start.
        flushPendingPara();

        if (pe.isEmptyPara())
            return;

        // In a table whose row definition has not yet been written, it is written before the first
        // paragraph props, as RTF needs the row definition ahead of the cell text.
        if (isInChoice() && !isTableStarted())
            writeTableProps(getCurrentTable(), getCurrentRow(), false);
        writePara(pe, isInChoice() ? getCurrentTable().getLevel() : -1, false);
    }


    void flushPendingPara() throws IOException
    {
        // With no pending paragraph nothing is written, so repeated calls are harmless.
        if (currentState().pendingPara == null)
            return;
        // The char props still differing from writtenChar are written without forcing size or
        // font, then the mark, and the pending paragraph is cleared.
        writeCharDiff(currentState().docChar, currentState().writtenChar, false, false, false);
        writer.write("\\par\r\n");
        currentState().pendingPara = null;
    }

    /**
     * Writes the paragraph props; the paragraph mark itself is written later by flushPendingPara.
     */
    void writePara(ElementPara pe, int itap, boolean inTable) throws IOException
    {
        // inTable only bypasses this check: passing true writes the props even for an empty
        // paragraph, as visitSection and writeListBody do.
        if (!inTable && pe.isEmptyPara())
            return;

        // A positive itap marks the cell at level itap - 1 as having its props written, so
        // visitCellEnd does not write them again.
        if (itap > 0)
            setCellOpenAt(itap - 1, true);

        writer.write("\\" + "pard\\" + "plain");
        if (pe.getProps().getStyleName() != null && pe.getProps().getStyleName().length() > 0)
            writer.write("\\s" + document.getHeader().getStyleByName(pe.getProps().getStyleName()).getOrder());
        writeParaProps(pe.getProps());

        // \pard\plain reset the char props, so the next visitChar writes its props in full again.
        currentState().resetChar = true;

        if (itap > 0 && isInChoice())
        {
            // \itap is left out for level 1, which is the RTF default for a table paragraph.
            writer.write("\\" + "intbl");
            if (itap != 1)
                writer.write("\\" + "itap" + itap);
        }
        if (pe.getProps().hasListIndex())
            writer.write("\\" + "ls" + pe.getProps().getListIndexValue().getListId() + "\\ilvl" + pe.getProps().getListLevel());

        // docChar goes back to the paragraph defaults, para takes a copy of pe with its parent,
        // and pe becomes the pending paragraph whose mark is written by the next flushPendingPara.
        currentState().docChar.writeAll(currentState().paraChar);
        currentState().docChar.rtl = !pe.getProps().isRtl();
        currentState().para.writeAll(pe);
        currentState().para.setParent(pe.getParent());
        currentState().pendingPara = pe;
    }

    private boolean writeParaProps(ElementParaProps props) throws IOException
    {
        // The direction word is written only in right-to-left documents. The method always returns
        // true.
        if (document.getHeader().isRightToLeft())
        {
            writer.write((props.isRtl()) ? "\\" + "rtlpar" : "\\" + "ltrpar");
        }
        // Alignment codes 'c', 'r', 'l' or '*', and 'd' or 'j' map to centred, right, left and
        // justified; any other code writes no alignment word.
        switch (props.getHorzAlign().getCode())
        {
            case 'c':
                writer.write("\\" + "qc");
                break;
            case 'r':
                writer.write("\\" + "qr");
                break;
            case 'l':
            case '*':
                writer.write("\\" + "ql");
                break;
            case 'd':
            case 'j':
                writer.write("\\" + "qj");
                break;
        }
        int lft = props.getLeftIndent();
        if (!props.isRtl())
        {
            writer.write("\\" + "fi" + (props.getRightIndent() - lft) + "\\" + "li" + lft);
            writer.write("\\" + "ri" + props.getIndent().getCount());
        }
        else
        {
            // right to left swaps the left and right indents
            writer.write("\\" + "fi" + (props.getRightIndent() - lft) + "\\" + "li" + props.getIndent().getCount());
            writer.write("\\" + "ri" + lft);
        }
        // Widow control is always written, on or off, so the props after \pard\plain never depend
        // on the reader's default.
        writer.write((props.isWidowControlValue()) ? "\\" + "widctlpar" : "\\" + "nowidctlpar");
        if (props.isKeepTogetherValue())
            writer.write("\\" + "keep");
        if (props.isKeepWithNextValue())
            writer.write("\\" + "keepn");
        if (props.isPageBreakBeforeValue())
            writer.write("\\" + "pagebb");
        if (props.getSpacing().getBefore().intValue() != 0)
            writer.write("\\" + "sb" + props.getSpacing().getBefore());
        // Line spacing is written only when the line value is not zero. Rule -1 writes the negated
        // value, so 280 becomes "\sl-280". Rule 0 writes "\slmult1\sl" with the value, except at
        // 240. Rule 1 writes the value as it is.
        if (props.getSpacing().getLine().intValue() != 0)
        {
            switch (props.getSpacing().getLineRule())
            {
                case -1:
                    writer.write("\\" + "sl" + -props.getSpacing().getLine().intValue());
                    break;
                case 0:
                    if (props.getSpacing().getLine().intValue() != 240) // 240 is single
                    {
                        writer.write("\\" + "slmult1");
                        writer.write("\\" + "sl" + props.getSpacing().getLine());
                    }
                    break;
                case 1:
                    writer.write("\\" + "sl" + props.getSpacing().getLine());
                    break;
            }
        }
        if (props.getSpacing().getAfter().intValue() != 0)
            writer.write("\\" + "sa" + props.getSpacing().getAfter());
        if (props.getOutlineLevel() != null)
            writer.write("\\" + "outlinelevel" + props.getOutlineLevel());

        // The paragraph borders are queued in pendingRtf in the order top, left, bottom, right,
        // then written and the buffer cleared.
        writeBorder("brdrt", props.getBorderProperty().getTop());
        writeBorder("brdrl", props.getBorderProperty().getLeft());
        writeBorder("brdrb", props.getBorderProperty().getBottom());
        writeBorder("brdrr", props.getBorderProperty().getRight());
        writer.write(pendingRtf.toString());
        pendingRtf.setLength(0);

        if (props.getBackground().getShadingPercent() != null && props.getBackground().getShadingPercent().intValue() != 0)
            writer.write("\\shading" + props.getBackground().getShadingPercent());
        if (props.getBackground().getBackPattern() != null)
        {
            // Patterns 1 to 12 map to the twelve background pattern words; any other value writes
            // nothing.
            switch (props.getBackground().getBackPattern())
            {
                case 1:
                    writer.write("\\bghoriz");
                    break;
                case 2:
                    writer.write("\\bgvert");
                    break;
                case 3:
                    writer.write("\\bgfdiag");
                    break;
                case 4:
                    writer.write("\\bgbdiag");
                    break;
                case 5:
                    writer.write("\\bgcross");
                    break;
                case 6:
                    writer.write("\\bgdcross");
                    break;
                case 7:
                    writer.write("\\bgdkhoriz");
                    break;
                case 8:
                    writer.write("\\bgdkvert");
                    break;
                case 9:
                    writer.write("\\bgdkfdiag");
                    break;
                case 10:
                    writer.write("\\bgdkbdiag");
                    break;
                case 11:
                    writer.write("\\bgdkcross");
                    break;
                case 12:
                    writer.write("\\bgdkdcross");
                    break;
            }
        }
        // The background color word is written only together with a pattern color.
        if (props.getBackground() != null && props.getBackground().getColorPattern() != null)
        {
            writer.write("\\cfpat" + document.getHeader().getColorIndex(props.getBackground().getColorPatternRgb(null)));
            if (props.getBackground().getColorBackground() != null)
                writer.write("\\cbpat" + document.getHeader().getColorIndex(props.getBackground().getColorBackgroundRgb(null)));
        }

        // a list level's first tab is written unless the paragraph already has a tab there
        if (props.hasListIndex())
        {
            // The list level is looked up by list id and level. When it has tabs, its first tab is
            // written only if the paragraph's own tabs don't already include that position.
            ParaSubList subList = document.getHeader().getList(props.getListIndexValue().getListId(), props.getListLevel());
            if (subList != null && subList.hasTabs())
            {
                int pos = subList.getTabs().getTabAt(0).getPosition();
                if (!props.getTabsValue().containsPosition(pos))
                    writer.write("\\" + "tx" + pos);
            }
        }

        for (Iterator p = props.getTabsValue().getTabs(); p.hasNext(); )
        {
            TabAttributes tab = (TabAttributes)p.next();
            // Tabs whose leader is 'x' are skipped completely. Others may get an alignment word
            // for 'c' or 'r', a leader word for '.' or quote, '-' or '_', and always their
            // position.
            if (tab.getLeader() == 'x')
                continue;

            switch (tab.getLeader())
            {
                case 'c':
                    writer.write("\\" + "tqc");
                    break;
                case 'r':
                    writer.write("\\" + "tqr");
                    break;
            }

            switch (tab.getLeaderChar())
            {
                case '.':
                case '\'':
                    writer.write("\\" + "tldot");
                    break;
                case '-':
                    writer.write("\\" + "tlhyph");
                    break;
                case '_':
                    writer.write("\\" + "tlul");
                    break;
            }
            writer.write("\\" + "tx" + tab.getPosition());
        }

        // The closing direction word is written only in right-to-left documents.
        if (document.getHeader().isRightToLeft())
        {
            writer.write((props.isRtl()) ? "\\" + "rtlch" : "\\" + "ltrch");
        }
        return true;
    }


    private void writeTableProps(ElementTable table, ElementRow row, boolean inTable) throws IOException
    {
        // Marked first, so the lazy checks in visitPara and visitCellEnd won't write the row
        // definition a second time for this row.
        setTableStarted(true);

        int rowIdx;
        // For a row of the current table, the row number is the current count minus one. When a
        // parent row is reopened after a nested table, it comes from the TablePos two levels up
        // instead.
        if (!inTable)
            rowIdx = getCellIndex() - 1;
        else
            rowIdx = ((TablePos)getCellData(getTableDepth() - 2)).cellIndex - 1;

        // \trleft is the table's left margin plus the row's twips-before, minus the left padding
        // and twice the cell spacing. For example, margin 0, twips-before 0, padding 108 and
        // spacing 0 give \trleft-108.
        writer.write("\\" + "trowd\\irow" + rowIdx + "\\irowband" + rowIdx + ((table.getProps().rtl != null && !table.getProps().rtl.booleanValue()) ? "\\" + "rtlrow" : "") +
                "\\trgaph" + table.getProps().getPadding().getLeft() +
                "\\trleft" + (table.getProps().getLeftMargin() + row.getProps().getTwipsBefore() - table.getProps().getPadding().getLeft() - table.getProps().getCellSpacing() * 2));
        if (row.getProps().getHeightValue() != 0)
        {
            writer.write("\\trrh" + row.getProps().getHeightValue());
        }
        // The alignment code is appended directly after \trq, so 'c' gives \trqc; '*' means no
        // alignment word.
        if (table.getProps().getAlignment().getCode() != '*')
        {
            writer.write("\\trq" + table.getProps().getAlignment().getCode());
        }
        // Positioning words are written only when isReversed() is true. Vertical relations 2 and
        // 20, horizontal relations 2 and 10, and the x and y codes each pick a word; any other
        // value falls back to the margin-relative word or to the explicit position.
        if (table.isReversed())
        {
            switch (table.getTablePosV().getRelation())
            {
                case 2:
                    writer.write("\\" + "tpvpg");
                    break;
                case 20:
                    writer.write("\\" + "tpvpara");
                    break;
                default:
                    writer.write("\\" + "tpvmrg");
                    break;
            }
            switch (table.getTablePosH().getRelation())
            {
                case 2:
                    writer.write("\\" + "tphpg");
                    break;
                case 10:
                    writer.write("\\" + "tphcol");
                    break;
                default:
                    writer.write("\\" + "tphmrg");
                    break;
            }

            switch (table.getTablePosX().getCode())
            {
                case 'c':
                    writer.write("\\" + "tposxc");
                    break;
                case 'l':
                    Trap.trap();
                    writer.write("\\" + "tposxl");
                    break;
                case 'r':
                    Trap.trap();
                    writer.write("\\" + "tposxr");
                    break;
                default:
                    writer.write("\\" + "tposx" + table.getPosX());
                    break;
            }

            switch (table.getTablePosY().getCode())
            {
                case 'b':
                    Trap.trap();
                    writer.write("\\" + "tposyb");
                    break;
                case 'j':
                    Trap.trap();
                    writer.write("\\" + "tposyc");
                    break;
                case 't':
                    writer.write("\\" + "tposyt");
                    break;
                default:
                    writer.write("\\" + "tposy" + table.getPosY());
                    break;
            }

            if (table.getProps().getPadding().getLeft() != 0)
                writer.write("\\" + "tdfrmtxtLeft" + table.getProps().getPadding().getLeft());
            if (table.getProps().getPadding().getTop() != 0)
                writer.write("\\" + "tdfrmtxtTop" + table.getProps().getPadding().getTop());
            if (table.getProps().getPadding().getRight() != 0)
                writer.write("\\" + "tdfrmtxtRight" + table.getProps().getPadding().getRight());
            if (table.getProps().getPadding().getBottom() != 0)
                writer.write("\\" + "tdfrmtxtBottom" + table.getProps().getPadding().getBottom());
        }
        writeRowPropsBody(row, row.getProps(), table.getProps());
        // rightmost starts at the table's left edge and grows by each cell's width, so each \cellx
        // is a right edge. For example, left 0 with cells of 2000 and 3000 gives \cellx2000 and
        // \cellx5000, when the width code is not 'a'.
        int rightmost = table.getProps().getLeftMargin() + row.getProps().getTwipsBefore();
        int halfPadding = table.getProps().getCellSpacing();

        for (int pass = 0; pass < row.getCellCount(); pass++)
        {
            ElementCell cell = row.getCell(pass);
            // cellAdd is twice the cell spacing, or three times for cells that fit text or don't
            // wrap; writeCellProps subtracts it from the cell's written width. Spacing 20 gives 40
            // or 60.
            int cellAdd = (!cell.isFitText() && !cell.isNoWrap()) ? (2 * halfPadding) : (3 * halfPadding);
            writeCellProps(rightmost, cell, cellAdd);

            rightmost += cell.getProps().getWidth().getValue().intValue();
        }
    }



    private void writeRowPropsBody(ElementRow row, ElementRowProps props, ElementTableProps tProps) throws IOException
    {
        // When the row's width or unit is 0, the table's width is used. If that is also 0 the unit
        // becomes 1, and a width is written only for units above 1. For example, row 0 and table
        // 5000 with type 3 give "\trftsWidth3\trwWidth5000".
        int width = props.getWidthProps().getWidth();
        int unit = props.getWidthProps().getType();

        // either all or none has to be set
        if ((width == 0) || (unit == 0))
        {
            width = tProps.getWidthProps().getWidth();
            if (width == 0)
                unit = 1;
            else
                unit = tProps.getWidthProps().getType();
        }

        pendingRtf.append("\\" + "trftsWidth").append(unit);
        if (unit > 1)
            pendingRtf.append("\\" + "trwWidth").append(width);
        // The space before and after the row is written only when positive, each with unit 3.
        if (props.getTwipsBefore() > 0)
        {
            pendingRtf.append("\\" + "trftsWidthB3\\" + "trwWidthB").append(props.getTwipsBefore());
        }
        if (props.getTwipsAfter() > 0)
        {
            pendingRtf.append("\\" + "trftsWidthA3\\" + "trwWidthA").append(props.getTwipsAfter());
        }
        // row is null for table styles, so \trhdr is written only for real rows.
        if ((row != null) && row.getProps().isHeaderRow())
        {
            pendingRtf.append("\\" + "trhdr");
        }
        if (props.getKeepTogether())
        {
            pendingRtf.append("\\" + "trkeep");
        }
        if (props.getKeepWithNext())
        {
            pendingRtf.append("\\" + "trkeepfollow");
        }
        if (tProps.getAutoFit())
        {
            pendingRtf.append("\\" + "trautofit1");
        }

        // A positive cell spacing is written on all four sides, each with unit 3.
        if (tProps.getCellSpacing() > 0)
        {
            String marg = Integer.toString(tProps.getCellSpacing());
            pendingRtf.append("\\" + "trspdl").append(marg).append("\\" + "trspdt").append(marg).append("\\" + "trspdb").append(marg).append("\\" + "trspdr").append(marg);
            pendingRtf.append("\\" + "trspdfl3\\" + "trspdft3\\" + "trspdfb3\\" + "trspdfr3");
        }

        // Left and right padding are always written, top and bottom only when they are not zero;
        // the unit words follow the same rule.
        pendingRtf.append("\\" + "trpaddl").append(tProps.getPadding().getLeft());
        pendingRtf.append("\\" + "trpaddr").append(tProps.getPadding().getRight());

        if (tProps.getPadding().getTop() != 0)
            pendingRtf.append("\\" + "trpaddt").append(tProps.getPadding().getTop());
        if (tProps.getPadding().getBottom() != 0)
            pendingRtf.append("\\" + "trpaddb").append(tProps.getPadding().getBottom());

        pendingRtf.append("\\" + "trpaddfl3");
        pendingRtf.append("\\" + "trpaddfr3");
        if (tProps.getPadding().getTop() != 0)
            pendingRtf.append("\\" + "trpaddft3");
        if (tProps.getPadding().getBottom() != 0)
            pendingRtf.append("\\" + "trpaddfb3");
        pendingRtf.append("\r\n");

        // Row borders are queued through writeBorder in the order top, left, right, then bottom,
        // horizontal, vertical. Null sides are skipped, and the whole buffer is written at the
        // end.
        BorderProperty style = tProps.getBorder();
        if (style.getTop() != null)
            writeBorder("trbrdrt", style.getTop());
        if (style.getLeft() != null)
            writeBorder("trbrdrl", style.getLeft());
        if (style.getRight() != null)
            writeBorder("trbrdrr", style.getRight());
        pendingRtf.append("\r\n");

        if (style.getBottom() != null)
            writeBorder("trbrdrb", style.getBottom());
        if (style.getHorizontal() != null)
            writeBorder("trbrdrh", style.getHorizontal());
        if (style.getVertical() != null)
            writeBorder("trbrdrv", style.getVertical());
        pendingRtf.append("\r\n");
        writer.write(pendingRtf.toString());
        pendingRtf.setLength(0);
    }

    private void writeCellProps(int rightmost, ElementCell cell, int halfPadding) throws IOException
    {
        // A positive column span writes \clvmgf and a merge target writes \clvmrg, so a cell with
        // both gets both words.
        if (cell.getColSpan() > 0)
            pendingRtf.append("\\" + "clvmgf");
        if (cell.getMergeTarget() != null)
            pendingRtf.append("\\" + "clvmrg");
        // Vertical alignment codes 'b', 'c' and 't' write a word; any other code writes none.
        switch (cell.getProps().getEffectiveVertAlign().getCode())
        {
            case 'b':
                pendingRtf.append("\\" + "clvertalb");
                break;
            case 'c':
                pendingRtf.append("\\" + "clvertalc");
                break;
            case 't':
                pendingRtf.append("\\" + "clvertalt");
                break;
        }

        // Cell borders are queued in the order top, left, right, bottom from the effective border.
        writeBorder("clbrdrt", cell.getProps().getEffectiveBorder().getTop());
        writeBorder("clbrdrl", cell.getProps().getEffectiveBorder().getLeft());
        writeBorder("clbrdrr", cell.getProps().getEffectiveBorder().getRight());
        writeBorder("clbrdrb", cell.getProps().getEffectiveBorder().getBottom());

        if (cell.getProps().getEffectiveBackground().getShadingPercent() != null && cell.getProps().getEffectiveBackground().getShadingPercent().intValue() != 0)
            pendingRtf.append("\\" + "clshdng").append(cell.getProps().getEffectiveBackground().getShadingPercent());
        // Patterns 1 to 12 map to the twelve cell pattern words; any other value writes nothing.
        if (cell.getProps().getEffectiveBackground().getBackPattern() != null)
        {
            switch (cell.getProps().getEffectiveBackground().getBackPattern())
            {
                case 1:
                    pendingRtf.append("\\" + "clbghoriz");
                    break;
                case 2:
                    pendingRtf.append("\\" + "clbgvert");
                    break;
                case 3:
                    pendingRtf.append("\\" + "clbgfdiag");
                    break;
                case 4:
                    pendingRtf.append("\\" + "clbgbdiag");
                    break;
                case 5:
                    pendingRtf.append("\\" + "clbgcross");
                    break;
                case 6:
                    pendingRtf.append("\\" + "clbgdcross");
                    break;
                case 7:
                    pendingRtf.append("\\" + "clbgdkhoriz");
                    break;
                case 8:
                    pendingRtf.append("\\" + "clbgdkvert");
                    break;
                case 9:
                    pendingRtf.append("\\" + "clbgdkfdiag");
                    break;
                case 10:
                    pendingRtf.append("\\" + "clbgdkbdiag");
                    break;
                case 11:
                    pendingRtf.append("\\" + "clbgdkcross");
                    break;
                case 12:
                    pendingRtf.append("\\" + "clbgdkdcross");
                    break;
            }
        }

        // Pattern and background colors are written only when a pattern color exists, and each is
        // skipped when its family is none.
        if (cell.getProps().getEffectiveBackground() != null && cell.getProps().getEffectiveBackground().getColorPattern() != null)
        {
            if (!cell.getProps().getEffectiveBackground().getColorPattern().getFamily().isNone())
                pendingRtf.append("\\" + "clcfpat").append(document.getHeader().getColorIndex(cell.getProps().getEffectiveBackground().getColorPattern().getRgb(null, null)));
            if (cell.getProps().getEffectiveBackground().getColorBackground() != null && !cell.getProps().getEffectiveBackground().getColorBackground().getFamily().isNone())
                pendingRtf.append("\\" + "clcbpat").append(document.getHeader().getColorIndex(cell.getProps().getEffectiveBackground().getColorBackground().getRgb(null, null)));
        }

        // Direction codes 0 to 5 map to the cell text-flow words, with 3 and 4 sharing one. Any
        // other code fails the assertion and then writes left-to-right; a null direction writes
        // left-to-right too.
        if (cell.getProps().getTextDirection() != null)
        {
            switch (cell.getProps().getTextDirection().getCode())
            {
                case 0:
                    pendingRtf.append("\\" + "cltxlrtb");
                    break;
                case 1:
                    pendingRtf.append("\\" + "cltxbtlr");
                    break;
                case 2:
                    pendingRtf.append("\\" + "cltxlrtbv");
                    break;
                case 3:
                case 4:
                    pendingRtf.append("\\" + "cltxtbrl");
                    break;
                case 5:
                    pendingRtf.append("\\" + "cltxtbrlv");
                    break;
                default:
                    AssertException._assert(false);
                    pendingRtf.append("\\" + "cltxlrtb");
                    break;
            }
        }
        else
        {
            pendingRtf.append("\\" + "cltxlrtb");
        }

        // halfPadding here receives cellAdd from writeTableProps and is taken off the stored
        // width. For example, width 2000 with cellAdd 40 gives \clwWidth1960.
        pendingRtf.append("\\" + "clftsWidth").append(cell.getProps().getWidth().getType());
        pendingRtf.append("\\" + "clwWidth").append(cell.getProps().getWidth().getValue().intValue() - halfPadding);

        // Padding is written only where it differs from 108 on the sides or 0 on top and bottom,
        // and each written value is followed by its unit word.
        if (cell.getProps().getPadding().getLeft() != 108)
            pendingRtf.append("\\" + "clpadt").append(cell.getProps().getPadding().getLeft());
        if (cell.getProps().getPadding().getTop() != 0)
            pendingRtf.append("\\" + "clpadl").append(cell.getProps().getPadding().getTop());
        if (cell.getProps().getPadding().getRight() != 108)
            pendingRtf.append("\\" + "clpadr").append(cell.getProps().getPadding().getRight());
        if (cell.getProps().getPadding().getBottom() != 0)
            pendingRtf.append("\\" + "clpadb").append(cell.getProps().getPadding().getBottom());
        if (cell.getProps().getPadding().getLeft() != 108)
            pendingRtf.append("\\" + "clpadft3");
        if (cell.getProps().getPadding().getTop() != 0)
            pendingRtf.append("\\" + "clpadfl3");
        if (cell.getProps().getPadding().getRight() != 108)
            pendingRtf.append("\\" + "clpadfr3");
        if (cell.getProps().getPadding().getBottom() != 0)
            pendingRtf.append("\\" + "clpadfb3");
        // Width code 'a' takes getWidth() for the right edge, any other code takes getValue();
        // either way rightmost is added.
        if (cell.getProps().getWidth().getCode().charValue() == 'a')
            pendingRtf.append("\\" + "cellx").append(cell.getProps().getWidth().getWidth() + rightmost);
        else
            pendingRtf.append("\\" + "cellx").append(cell.getProps().getWidth().getValue().intValue() + rightmost);
        pendingRtf.append("\r\n");

        writer.write(pendingRtf.toString());
        pendingRtf.setLength(0);
    }

    /**
     * Appends the border to pendingRtf.
     */
    private void writeBorder(String name, Border bStyle)
    {
        // A border that is none adds nothing at all. Styles 0 and 26 add the name with \brdrnone
        // and nothing more. Listed styles add their style word, then optional shadow, spacing and
        // color, and always the width. Any other style adds nothing, not even the name. For
        // example, style 1, width 15 and color index 2 give "\brdrt\brdrs\brdrcf2\brdrw15".
        if (bStyle.isNone())
            return;
        switch (bStyle.getStyle())
        {
            case 0:
            case 26:
                pendingRtf.append("\\").append(name).append("\\brdrnone");
                return;

            case 1:
                pendingRtf.append("\\").append(name).append("\\brdrs");
                break;
            case 2:
                pendingRtf.append("\\").append(name).append("\\brdrth");
                break;
            case 3:
                pendingRtf.append("\\").append(name).append("\\brdrdb");
                break;
            case 4:
                pendingRtf.append("\\").append(name).append("\\brdrdot");
                break;
            case 5:
                pendingRtf.append("\\").append(name).append("\\brdrdash");
                break;
            case 8:
                pendingRtf.append("\\").append(name).append("\\brdrtriple");
                break;
            case 20:
                pendingRtf.append("\\").append(name).append("\\brdrdashsm");
                break;
            case 24:
                pendingRtf.append("\\").append(name).append("\\brdroutset");
                break;
            case 25:
                pendingRtf.append("\\").append(name).append("\\brdrinset");
                break;
            default:
                return;
        }
        if (bStyle.getShadow() != null && bStyle.getShadow())
            pendingRtf.append("\\brdrsh");
        if (bStyle.getSpace() != null && bStyle.getSpace().intValue() > 0)
            pendingRtf.append("\\brsp").append(bStyle.getSpace());
        if (bStyle.getColor() != null)
            pendingRtf.append("\\brdrcf").append(document.getHeader().getColorIndex(bStyle.getColor().getRgb(null, null)));
        pendingRtf.append("\\brdrw").append(bStyle.getWidth());
    }

    @Override
    public void visitEoln(ElementEoln f) throws IOException
    {
        // Only break kind 1 writes a line break; the space after it ends the control word.
        if (f.getBreakKind() == 1)
            writer.write("\\line ");
    }



    /**
     * The image formats that can be written out.
     */
    private static final int[] imageTypes = {1, 8, 2, 6};

    @Override
    public void visitPict(ElementPict pict) throws IOException
    {
        // The picture data comes from the header's picture cache and is converted to one of the
        // formats in imageTypes at the default DPI and the picture's target size.
        DocHeader.PictData pc = document.getHeader().getPicture(pict.getCache());

        FullImage image = ImageHandler.bitmapToBitmap(pc.getData(), pc.getFormat(),
                imageTypes, defaultImageDpi, defaultImageDpi, pict.getWidth(), pict.getHeight());

        // a placeable WMF has a 22 byte header that is skipped
        int offset = 0;
        // When a WMF's first four bytes match the checked values, writeHexData starts 22 bytes in.
        if ((image.getFormat() == 6) &&
            (image.getData()[0] == (byte)0xd7) && (image.getData()[1] == (byte)0xcd) && (image.getData()[2] == (byte)0xc6) && (image.getData()[3] == (byte)0x9a))
        {
            offset = 22;
        }

        // EMF and WMF are treated as shapes: their \picw and \pich are computed from the display
        // size, and they get no \nonshppict copy.
        boolean shape = (image.getFormat() == 8) || (image.getFormat() == 6);

        // Tag type 105 writes the picture inline, inside \*\shppict for bitmaps and inside a plain
        // group for metafiles. Any other tag writes a floating \shp whose right and bottom are
        // position plus size, with shape type 75 and the behind-text flag taken from isLocked.
        if (pict.getTag().getType() == 105)
        {
            if (!shape)
                writer.write("\r\n{\\*\\shppict{\\pict");
            else
                writer.write("\r\n{{\\pict");
        }
        else
        {
            Trap.trap(image.getFormat() == 6);
            writer.write("\r\n{\\shp{\\*\\shpinst\\shpleft" + pict.getPosX() + "\\" + "shptop" + pict.getPosY() + "\\" + "shpright" +
                    (pict.getPosX() + pict.getWidth()) + "\\" + "shpbottom" + (pict.getPosY() + pict.getHeight()) + "\\" + "shpfhdr0\\" + "shpbxcolumn\\" + "shpbxignore" +
                    "\\" + "shpbypara\\" + "shpbyignore\\" + "shpwr" + pict.getTag() + "\\" + "shpwrk0" +
                    "\\" + "shpfblwtxt" + (pict.isLocked().getValue() ? "1" : "0") + "\\" + "shpz" +
                    document.getHeader().nextShapeZ(pict.getZOrder().getValue(), pict.isLocked().getValue(), 1) + "\r\n");
            writer.write("{\\" + "sp{\\" + "sn shapeType}{\\" + "sv 75}}{\\" + "sp{\\" + "sn fFlipH}{\\" + "sv 0}}{\\" + "sp{\\" + "sn fFlipV}{\\" + "sv 0}}" + "{\\" + "sp{\\" + "sn fBehindDocument}{\\" + "sv " +
                    (pict.isLocked().getValue() ? "1" : "0") + "}}\r\n");
            writer.write("{\\sp{\\sn pib}{\\sv{\\pict");
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\\" + "picscalex").append(pict.getScaleX().getValue()).append("\\" + "picscaley").append(pict.getScaleY().getValue());

        sb.append("\\" + "piccropl").append(pict.getCrop().getLeft()).append("\\" + "piccropr").append(pict.getCrop().getRight());
        sb.append("\\" + "piccropt").append(pict.getCrop().getTop()).append("\\" + "piccropb").append(pict.getCrop().getBottom());

        if (shape)
        {
            // twips to hundredths of a millimetre, with the percent scale removed
            final float factor = 176.38889f;
            // For shapes, the size is the display size times the factor, divided by the percent
            // scale. For example, width 1440 at scale 100 gives 1440 × 176.38889 / 100 = 2540.
            sb.append("\\" + "picw").append((int)(pict.getWidth() * factor / pict.getScaleX().getValue()))
                    .append("\\" + "pich").append((int)(pict.getHeight() * factor / pict.getScaleY().getValue()));
        }
        else
        {
            // Bitmaps use the picture's extents times 100 over the scale, with integer division.
            sb.append("\\" + "picw").append((pict.getXExt() * 100) / pict.getScaleX().getValue())
                .append("\\" + "pich").append((pict.getYExt() * 100) / pict.getScaleY().getValue());
        }
        // The goal size is the display size with the percent scale removed, plus the crops on both
        // sides. For example, width 1440 at scale 50 with no crop gives \picwgoal2880.
        int goalWidth = (pict.getWidth() * 100) / pict.getScaleX().getValue();
        int goalHeight = (pict.getHeight() * 100) / pict.getScaleY().getValue();
        sb.append("\\" + "picwgoal").append(goalWidth + pict.getCrop().getLeft() + pict.getCrop().getRight())
            .append("\\" + "pichgoal").append(goalHeight + pict.getCrop().getTop() + pict.getCrop().getBottom());
        writer.write(sb.toString());

        // The format code chooses the blip word: 1 PNG, 2 JPEG, 6 WMF and 8 EMF. Another code
        // writes no blip word.
        switch (image.getFormat())
        {
            case 1:
                writer.write("\\pngblip");
                break;
            case 2:
                writer.write("\\jpegblip");
                break;
            case 6:
                writer.write("\\wmetafile8\\blipupi72");
                break;
            case 8:
                writer.write("\\emfblip");
                break;
        }
        writer.write("\r\n");

        writeHexData(image.getData(), offset);

        // A floating picture closes the value, property and picture groups, then writes the wrap
        // distances multiplied by 635, the same per-twip factor as twipsToEmu's 914400/1440 but
        // without rounding.
        if (pict.getTag().getType() != 105)
        {
            writer.write("}}}\r\n");

            writer.write("{\\sp{\\sn dxWrapDistLeft}{\\sv " + (pict.getWrap().getLeft() * 635) + "}}");
            writer.write("{\\sp{\\sn dyWrapDistTop}{\\sv " + (pict.getWrap().getTop() * 635) + "}}");
            writer.write("{\\sp{\\sn dxWrapDistRight}{\\sv " + (pict.getWrap().getRight() * 635) + "}}");
            writer.write("{\\sp{\\sn dyWrapDistBottom}{\\sv " + (pict.getWrap().getBottom() * 635) + "}}");
        }
        // Horizontal relation 10 and vertical relation 20 are not written; any other relation is.
        if (pict.getPosRelH().getRelation() != 10)
        {
            writer.write("{\\sp{\\sn posrelh}{\\sv " + pict.getPosRelH().getRelation() + "}}");
        }
        if (pict.getPosRelV().getRelation() != 20)
        {
            writer.write("{\\sp{\\sn posrelv}{\\sv " + pict.getPosRelV().getRelation() + "}}");
        }
        // Horizontal codes 'c', 'l' and 'r' give 2, 1 and 3; only the vertical code 'c' writes a
        // value.
        switch (pict.getPosH().getCode())
        {
            case 'c':
                writer.write("{\\sp{\\sn posh}{\\sv 2}}");
                break;
            case 'l':
                writer.write("{\\sp{\\sn posh}{\\sv 1}}");
                break;
            case 'r':
                writer.write("{\\sp{\\sn posh}{\\sv 3}}");
                break;
        }
        switch (pict.getPosV().getCode())
        {
            case 'c':
                writer.write("{\\sp{\\sn posv}{\\sv 2}}");
                break;
        }
        if (pict.getZOrder().getValue() != 0)
            writer.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(pict.getZOrder().getValue()) + "}}");
        writer.write("}}");

        // optionally also write a WMF copy of the image
        if (extraPict && !shape)
        {
            writer.write("\r\n{\\nonshppict{\\pict");
            writer.write(sb.toString());
            writer.write("\\wmetafile8\\blipupi72\r\n");
            writeHexData(ImageHandler.bitmapToWmf(image, goalWidth, goalHeight), 22);
            writer.write("}}");
        }
        writer.write("\r\n");
    }

    /**
     * Hex digits for writing binary data.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase hex digits per byte, high nibble first, starting at idx, with a line
     * break after every 64 bytes. Masking with 0x0f undoes sign extension, so byte 0xF0 gives "f0"
     * even though its shifted value is -1.
     */
    private void writeHexData(byte[] data, int idx) throws IOException
    {
        int line = 0;
        while (idx < data.length)
        {
            if (line != 0 && (line % 64) == 0)
                writer.write("\r\n");
            writer.write(hexDigits[(data[idx] >> 4) & 0x0f]);
            writer.write(hexDigits[(data[idx]) & 0x0f]);
            idx++;
            line++;
        }
    }

    @Override
    public void visitTextbox(ElementTextbox se) throws IOException
    {
        // Drops the pending paragraph mark before the shape opens.
        currentState().pendingPara = null;
        writer.write("\r\n{\\shp{\\*\\shpinst\\shpleft" + se.getPosX() + "\\" + "shptop" + se.getPosY() + "\\" + "shpright" +
                (se.getPosX() + se.getWidth()) + "\\" + "shpbottom" + (se.getPosY() + se.getHeight()) + "\\" + "shpfhdr0\\" + "shpbxcolumn\\" + "shpbxignore" +
                "\\" + "shpbypara\\" + "shpbyignore\\" + "shpwr" + se.getTag() + "\\" + "shpwrk0" +
                "\\" + "shpfblwtxt0" + "\\" + "shpz" +
                document.getHeader().nextShapeZ(se.getZOrder().getValue(), false, 1) + "\r\n");
        // Shape type 202 with no flips. Of the insets only the left one is written, converted to
        // EMUs.
        writer.write("{\\" + "sp{\\" + "sn shapeType}{\\" + "sv 202}}{\\" + "sp{\\" + "sn fFlipH}{\\" + "sv 0}}{\\" + "sp{\\" + "sn fFlipV}{\\" + "sv 0}}\r\n");
        if (se.getInsets().isSet())
            writer.write("{\\" + "sp{\\" + "sn dxTextLeft}{\\" + "sv " + twipsToEmu(se.getInsets().getLeft()) + "}}");
        if (se.getShape() != null)
        {
            RgbColor c = se.getShape().getColorBackgroundRgb(null);
            // Colors are packed as red + green × 256 + blue × 65536. For example, pure red gives
            // 255 and pure blue gives 16711680.
            writer.write("{\\" + "sp{\\" + "sn fillColor}{\\" + "sv " + Integer.toString(c.getRed() + (c.getGreen() << 8) + (c.getBlue() << 16)) + "}}");
        }
        else
        {
            writer.write("{\\" + "sp{\\" + "sn fFilled}{\\" + "sv 0}}");
        }
        // An outline that is not none writes its color, its width in EMUs and fLine 1; otherwise
        // fLine 0.
        if (!se.outline.isNone())
        {
            RgbColor c = se.outline.getColor().getRgb(null, null);
            writer.write("{\\" + "sp{\\" + "sn lineColor}{\\" + "sv " + Integer.toString(c.getRed() + (c.getGreen() << 8) + (c.getBlue() << 16)) + "}}");
            writer.write("{\\" + "sp{\\" + "sn lineWidth}{\\" + "sv " + twipsToEmu(se.outline.getWidth()) + "}}\r\n");
            writer.write("{\\" + "sp{\\" + "sn fLine}{\\" + "sv 1}}");
        }
        else
        {
            writer.write("{\\" + "sp{\\" + "sn fLine}{\\" + "sv 0}}");
        }
        // Wrap distances are written only for tags other than 105, and only the sides that are not
        // zero.
        if (se.getTag().getType() != 105)
        {
            if (se.getWrap().getLeft() != 0)
                writer.write("{\\sp{\\sn dxWrapDistLeft}{\\sv " + twipsToEmu(se.getWrap().getLeft()) + "}}");
            if (se.getWrap().getTop() != 0)
                writer.write("{\\sp{\\sn dyWrapDistTop}{\\sv " + twipsToEmu(se.getWrap().getTop()) + "}}");
            if (se.getWrap().getRight() != 0)
                writer.write("{\\sp{\\sn dxWrapDistRight}{\\sv " + twipsToEmu(se.getWrap().getRight()) + "}}");
            if (se.getWrap().getBottom() != 0)
                writer.write("{\\sp{\\sn dyWrapDistBottom}{\\sv " + twipsToEmu(se.getWrap().getBottom()) + "}}");
        }
        if (se.getPosRelH().getRelation() != 10)
        {
            writer.write("{\\sp{\\sn posrelh}{\\sv " + se.getPosRelH().getRelation() + "}}");
        }
        if (se.getPosRelV().getRelation() != 20)
        {
            writer.write("{\\sp{\\sn posrelv}{\\sv " + se.getPosRelV().getRelation() + "}}");
        }
        // Positioning codes are skipped for tag type 110; otherwise 'c', 'l' and 'r' pick the
        // horizontal value and only 'c' writes a vertical one.
        if (se.getTag().getType() != 110)
        {
            switch (se.getPosH().getCode())
            {
                case 'c':
                    writer.write("{\\sp{\\sn posh}{\\sv 2}}");
                    break;
                case 'l':
                    writer.write("{\\sp{\\sn posh}{\\sv 1}}");
                    break;
                case 'r':
                    Trap.trap();
                    writer.write("{\\sp{\\sn posh}{\\sv 3}}");
                    break;
            }
            switch (se.getPosV().getCode())
            {
                case 'b':
                    Trap.trap();
                    break;
                case 'c':
                    writer.write("{\\sp{\\sn posv}{\\sv 2}}");
                    break;
                case 't':
                    Trap.trap();
                    break;
            }
        }
        if (se.getZOrder().getValue() != 0)
            writer.write("{\\sp{\\sn dhgt}{\\sv " + Integer.toString(se.getZOrder().getValue()) + "}}");

        writer.write("\r\n{\\shptxt ");

        // The text box content starts with no char group open, so its first text opens a fresh
        // group inside \shptxt.
        currentState().groupOpen = false;
    }

    /**
     * Converts twips to EMUs, rounded.
     */
    public static String twipsToEmu(int twips)
    {
        // 914400 / 1440 is 635 EMUs per twip; 0.5 is added before truncation. For example, 100
        // twips give 63500. Truncation goes toward zero, so negative inputs are not rounded the
        // same way.
        return "" + (int)(twips * 914400.0 / 1440.0 + 0.5);
    }

    @Override
    public void visitTextboxEnd(ElementTextboxEnd f) throws IOException
    {
        // Closes \shptxt, \shpinst and \shp, then marks a group as open for the caller's state.
        writer.write("}}}\r\n");
        currentState().groupOpen = true;
    }


    @Override
    public void visitBreak(ElementBreak f) throws IOException
    {
        // Only break type 1 writes \page and sets writePar, so enterElement writes the paragraph
        // props again for the next element. fieldData advances for every break that reaches this
        // method.
        if (f.getBreakType() == 1)
        {
            writer.write("\\page\r\n");
            currentState().writePar = true;
        }
        // page breaks advance the page number tracking
        fieldData.advance(false);
    }

    @Override
    public void visitTab(ElementTab f) throws IOException
    {
        writer.write("\\" + "tab ");
    }



    @Override
    public void visitDisplay(ElementDisplay f) throws IOException
    {
        // Clearing the flag here means a section break followed by text keeps the next paragraph
        // mark.
        currentState().afterSection = false;

        // The text is escaped in the code page of the font named by docChar.
        int codepage = document.getHeader().findFontByName(currentState().docChar.getFont().getName()).getCodePage();
        writer.write(escapeText(codepage, f.getText()));
    }


    private String escapeText(int codepage, String text) throws UnsupportedEncodingException
    {
        StringBuffer sb = new StringBuffer();
        boolean wroteEscape = false;

        for (int idx2 = 0; idx2 < text.length(); idx2++)
        {
            switch (text.charAt(idx2))
            {
                case '\u2018':
                    sb.append("\\lquote ");
                    break;
                case '\u2019':
                    sb.append("\\rquote ");
                    break;
                case '\u201c':
                    sb.append("\\ldblquote ");
                    break;
                case '\u201d':
                    sb.append("\\rdblquote ");
                    break;
                case '\u007b':
                    sb.append("\\{");
                    break;
                case '\u007d':
                    sb.append("\\}");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\u00a0':
                    sb.append("\\~");
                    break;
                case '\u00ad':
                    sb.append("\\-");
                    break;
                case '\u2013':
                    sb.append("\\endash ");
                    break;
                case '\u2014':
                    sb.append("\\emdash ");
                    break;
                case '\u2011':
                    sb.append("\\_");
                    break;
                case '\u2022':
                    sb.append("\\bullet ");
                    break;
                case '\u2003':
                    sb.append("\\emspace ");
                    break;
                case '\u2002':
                    sb.append("\\enspace ");
                    break;
                case '\u2009':
                    sb.append("\\qmspace ");
                    break;
                default:
                    if (text.charAt(idx2) <= 127)
                    {
                        sb.append(text.charAt(idx2));
                        continue;
                    }

                    String unicode = "\\" + "u" + Integer.toString((short)text.charAt(idx2));

                    if (codepage == 0)
                    {
                        if (wroteEscape)
                        {
                            sb.append("\\" + "uc0 ");
                            wroteEscape = false;
                        }
                        sb.append(unicode).append(' ');
                        continue;
                    }

                    int left = CodePageUtils.toCodePage(text.charAt(idx2), codepage);

                    // A result of 0 or '?' is treated as unmapped.
                    if ((left == 0) || (left == (int)'?'))
                    {
                        // not in the codepage: a raw byte if it fits, else unicode alone
                        left = (short)text.charAt(idx2) & 0x0ffff;

                        if (left <= 255)
                            sb.append("\\" + "'").append(Integer.toHexString(left));
                        else
                        {
                            if (wroteEscape)
                            {
                                sb.append("\\" + "uc0 ");
                                wroteEscape = false;
                            }
                            sb.append(unicode).append(' ');
                        }
                        continue;
                    }

                    // unicode followed by the codepage bytes as the fallback
                    if (left <= 255)
                    {
                        sb.append("\\" + "uc1").append(unicode).append("\\" + "'").append(Integer.toHexString(left));
                        wroteEscape = true;
                    }
                    else
                    {
                        sb.append("\\" + "uc2").append(unicode).append("\\" + "'").append(Integer.toHexString(left >> 8));
                        sb.append("\\" + "'").append(Integer.toHexString(left & 0x0ff));
                        wroteEscape = true;
                    }
                    break;
            }
        }
        if (wroteEscape)
            sb.append("\\" + "uc0 ");
        return sb.toString();
    }

    @Override
    public void visitLink(ElementLink f) throws IOException
    {
    	// Kind 1 adds the \l switch to the HYPERLINK instruction. Both forms leave the instruction
    	// group, the result group and an inner group open for visitLinkEnd to close.
    	if (f.getKind() != 1)
    	    writer.write("{\\field{\\*\\fldinst { HYPERLINK \"" + escapeLinkTarget(f.getTarget()) + "\" }}{\\fldrslt {");
    	else
    	    writer.write("{\\field{\\*\\fldinst { HYPERLINK \\\\l \"" + escapeLinkTarget(f.getTarget()) + "\" }}{\\fldrslt {");
    }

    /**
     * Escapes backslashes, braces and quotes in a link target for the field instruction.
     */
    private static String escapeLinkTarget(String target)
    {
        // String.valueOf turns a null target into the text "null". A double quote becomes two
        // backslashes followed by the quote.
        String text = String.valueOf(target);
        StringBuffer sb = new StringBuffer();
        for (int idx = 0; idx < text.length(); idx++)
        {
            char c = text.charAt(idx);
            switch (c)
            {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '{':
                    sb.append("\\{");
                    break;
                case '}':
                    sb.append("\\}");
                    break;
                case '"':
                    sb.append("\\\\\"");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    @Override
    public void visitLinkEnd(ElementLinkEnd f) throws IOException
    {
        // Closes the inner result group, the result group and the field group opened by visitLink.
        writer.write("}}}");
    }

    @Override
    public void visitMark(ElementMark f) throws IOException
    {
		// The bookmark name is written as it stands, without escaping.
		writer.write("{\\*\\bkmkstart " + f.getName() + "}");
    }

    @Override
    public void visitMarkEnd(ElementMarkEnd f) throws IOException
    {
    	writer.write("{\\*\\bkmkend " + f.getMark().getName() + "}");
    }


    /**
     * Called when an element is exited.
     *
     * @param element
     *            the element that is being exited
     */
    @Override
    public void exitElement(Element element)
    {
        super.exitElement(element);

        // visitHeaderEnd reads this to decide whether a closing \par is needed.
        currentState().lastElement = element;
    }

    /**
     * The document has completed, this is called once per document at it's end.
     */
    @Override
    public void endDocument() throws IOException, OutputLimitationException
    {
        // Assumes every table has closed before the document ends.
        AssertException._assert(!isInChoice());

        // close off the last group of props
        if (currentState().groupOpen)
            writer.write("}");

        // The final \par ends the last paragraph, and the brace closes the "{\rtf1" group from the
        // constructor. The writer is flushed but the stream is left open.
        writer.write("\\" + "par}\r\n");
        writer.flush();
    }


    @Override
    public boolean acceptElement(Element se) throws IOException, OutputLimitationException
    {
        // headers and footers in the body are skipped

        if (!inHeader)
        {
            // Outside stored header writing, header and header-end elements only move headerDepth
            // and are rejected, and anything between them is rejected too.
            if (se instanceof ElementHeader)
            {
                headerDepth++;
                return false;
            }
            else if (se instanceof ElementHeaderEnd)
            {
                headerDepth--;
                AssertException._assert(headerDepth >= 0);
                return false;
            }
            else if (headerDepth > 0)
                return false;
        }

        // Outside header writing, story mode 1 rejects the element.
        if (!inHeader && getDocIterator().getStoryMode() == 1)
            return false;

        // After a table has ended inside another table's cell, the first accepted element that is
        // not of type 15 or 6 first rewrites the cell's last paragraph props. The flag is cleared
        // either way.
        if (tableEnded && isInChoice())
        {
            if (se.getType() != 15 && se.getType() != 6)
            {
                writeListBody(getCurrentCell().getBody(), getCurrentTable().getLevel());
            }
            tableEnded = false;
        }

        // Story mode 2 rejects the element; any other mode accepts it.
        return getDocIterator().getStoryMode() != 2;
    }

}
