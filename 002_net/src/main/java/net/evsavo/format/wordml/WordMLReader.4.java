package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocumentPart;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementInfo;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.Check;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.OpcPackage;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

@SuppressWarnings({"unchecked"})
public class WordMLReader implements OfficeDocument {

    private static int _assert;
    private static Map add;
    private static Map addColorToThememap;
    private static Map append;
    private static Map assign;
    private static Map assignFromStyle;
    private static Map clear;
    private static Map endsWith;
    private static Map equals;
    private static Map getBytes;
    private static Map getCause;
    private static Map getColor;
    private static Map getColorFromClrMap;
    private static Map getListIndex;
    private static Map getListLevel;
    private static Map getLogger;
    private static Map getLtr;
    private static Map getName;
    private static Map pgBordersControls;
    private static Map getProps;
    private static Map getRelsFile;
    private static Map getStyle;
    private static Map getTagName;
    private static Map getType;
    private static Map getValue;
    private static Map hasNext;
    private static Map hasPrevious;
    private static Map indexOf;
    private static Map inflate;
    private static Map initCause;
    private static Map insert;
    private static Map columnControls;
    private static Map headerFooterControls;
    private static Map isSet;
    private static Map iterator;
    private static Map lastIndexOf;
    private static Map length;
    private static Map listIterator;
    private static Map needsRelationshipNs;
    private static Map next;
    private static Map parseFloat;
    private static Map parseInt;
    private static Map previous;
    private static Map put;
    private static Map putAll;
    private static Map remove;
    private static Map removeLast;
    private static Map rootNode;
    private static Map setBackColor;
    private static Map setBackColorAuto;
    private static Map setBackPattern;
    private static Map setBitmapType;
    private static Map setColor;
    private static Map setFilename;
    private static Map setFillColor;
    private static Map setFillColorAuto;
    private static Map setImageIndex;
    private static Map setInput;
    private int setRelsMap;
    private Map setValue;
    private TableStyles tableStyles;
    private TableStyle tableStyle;
    private ElementSection section;
    private boolean toUpperCase;
    private int columnCount;
    private int depth2;
    public ArrayList items;
    private ElementInfo elementInfo;
    private int currentIndex = -1;
    private int depth = 0;
    private String currentText;
    private ByteArrayOutputStream buffer;
    private Map imageIndexByPath;
    private BaseTag currentTag;
    private List pendingItems = new ArrayList<>();
    private List openItems = new ArrayList<>();
    private boolean autoColorSet;
    private boolean done;
    private List savedItems;
    private int bufferStart;
    private int bufferLength;
    protected ArrayList children;
    private Map valuesByKey;
    private OpcPackage documentMap;
    private PartParser xmlReader;
    private int dpi = 96;
    private String amlPrefix = "aml";
    private String relPrefix = "r";

    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementChart chart;
    }

    // Every callback defaults to doing nothing, so a handler overrides only the forms it needs.
    // hdrControl and ftrControl use the name-only form to close what their attribute form opened.
    private static class WordMLControl {
        void apply(WordMLReader og, String s, XmlAttributes s1) throws WordMLException{};
        void apply(WordMLReader og, String s, String s1) throws WordMLException{};
        void apply(WordMLReader og, String s) throws TinyException, WordMLException{};
    }

    // Throws any Throwable without a throws clause. T is inferred as RuntimeException at the call
    // site and the cast is erased at runtime, so checked exceptions pass through unchanged. The
    // return type only lets callers write "throw rethrow(e)".
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links an existing footer part, found by relationship id, to a section slot: 5 first, 6 odd,
    // 7 even, 4 default. With even/odd headers on, any other type keeps the starting value 6.
    private static class footerReferenceControl extends WordMLControl {
        public void apply(WordMLReader og, String s, XmlAttributes s1) {
            // footer slots of a section are 4 to 7
            int i = og.getContext().getProperties().isEvenAndOddHeaders() ? 6 : 4;
            // The type attribute is required; if it is missing, equals throws
            // NullPointerException.
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if (s2.equals("first"))
                i = 5;
            else if (s2.equals("even"))
                i = 7;
            else if (s2.equals("odd"))
                i = 6;
            else if (!og.getContext().getProperties().isEvenAndOddHeaders())
                i = 4;
            else
                Check.assertTrue(!s2.equals("default"));
            String s3 = s1.getValue(og.relPrefix + ":id");
            // Without an r:id the slot keeps whatever it already held.
            if (s3 != null)
                og.section.setHeader(i, (DocumentPart) og.documentMap.getPart((Object) s3));
        }
    }

    // Same mapping for headers: 1 first, 2 odd, 3 even, 0 default. With even/odd headers on, any
    // other type stays at 2.
    private static class headerReferenceControl extends WordMLControl {
        public void apply(WordMLReader og, String s, XmlAttributes s1) {
            // header slots of a section are 0 to 3
            int i = og.getContext().getProperties().isEvenAndOddHeaders() ? 2 : 0;
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if (s2.equals("first"))
                i = 1;
            else if (s2.equals("even"))
                i = 3;
            else if (s2.equals("odd"))
                i = 2;
            else if (!og.getContext().getProperties().isEvenAndOddHeaders())
                i = 0;
            else
                Check.assertTrue(!s2.equals("default"));
            String s3 = s1.getValue(og.relPrefix + ":id");
            if (s3 != null)
                og.section.setHeader(i, (DocumentPart) og.documentMap.getPart((Object) s3));
        }
    }

    // Reads an inline header into a fresh part. The part is stored in its slot only when the
    // element closes.
    private static class hdrControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // The flush runs before items is cleared and docPos is redirected, so pending content
            // goes to the enclosing target and not into the new part.
            og.flushPending();
            og.items.clear();
            String s2 = s1.getValue(og.wordPrefix + ":type");
            // "first" is tested before the even/odd setting, so it always maps to slot 1. Any
            // other type, including an unknown one, falls back to 0, unlike
            // headerReferenceControl, which keeps 2.
            if(s2.equals("first"))
                og.docPos.markIndex = 1;
            else if(!og.getContext().getProperties().isEvenAndOddHeaders())
                og.docPos.markIndex = 0;
            else if(s2.equals("even"))
                og.docPos.markIndex = 3;
            else if(s2.equals("odd"))
                og.docPos.markIndex = 2;
            else
                og.docPos.markIndex = 0;
            og.docPos.block = new DocumentPart();
            // Runs read inside the element are appended to the new part's content.
            og.docPos.pendingRuns = og.docPos.block.getContent();
            og.docPos.depth = 4;
            // Child elements go to the header/footer handlers until restoreDocPos undoes this.
            og.pushControls(headerFooterControls);
        }

        void apply(WordMLReader og, String s)
        {
            // Closing call: stores the part built since the attribute call, then returns to the
            // enclosing position.
            og.section.setHeader(og.docPos.markIndex, og.docPos.block);
            og.restoreDocPos();
        }
    }

    // Same as hdrControl with footer slots: 5 first, 6 odd, 7 even, 4 otherwise.
    private static class ftrControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            og.flushPending();
            og.items.clear();
            String s2 = s1.getValue(og.wordPrefix + ":type");
            if(s2.equals("first"))
                og.docPos.markIndex = 5;
            else if(!og.getContext().getProperties().isEvenAndOddHeaders())
                og.docPos.markIndex = 4;
            else
            if(s2.equals("even"))
                og.docPos.markIndex = 7;
            else if(s2.equals("odd"))
                og.docPos.markIndex = 6;
            else
                og.docPos.markIndex = 4;
            og.docPos.block = new DocumentPart();
            og.docPos.pendingRuns = og.docPos.block.getContent();
            og.docPos.depth = 4;
            og.pushControls(headerFooterControls);
        }

        void apply(WordMLReader og, String s)
        {
            og.section.setHeader(og.docPos.markIndex, og.docPos.block);
            og.restoreDocPos();
        }
    }

    // A missing equalWidth, or "on", means equal columns, with spacing and count kept in depth2
    // and columnCount. Any other value reads explicit col children instead.
    private static class colsControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":equalWidth");
            if(s2 == null || s2.equals("on"))
            {
                String s3 = s1.getValue(og.wordPrefix + ":space");
                // A missing space returns before num is read, so columnCount also stays unchanged.
                if(s3 == null)
                    return;
                og.depth2 = Integer.parseInt(s3);
                String s4 = s1.getValue(og.wordPrefix + ":num");
                if(s4 == null)
                    return;
                og.columnCount = Integer.parseInt(s4);
            } else
            {
                // Each col child then adds one column through colControl.
                og.pushControls(columnControls);
            }
        }
    }

    private static class colControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":space");
            // Spacing defaults to 0. Width is required: missing or non-numeric, it throws
            // NumberFormatException.
            int i = s2 == null ? 0 : Integer.parseInt(s2);
            int j = Integer.parseInt(s1.getValue(og.wordPrefix + ":w"));
            og.section.addColumn(j, i);
        }
    }

    private static class typeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":val");
            // Both hyphenated and camelCase spellings are accepted. Codes: 0 continuous, 1 next
            // page, 2 even page, 3 odd page, 4 next column. A missing val throws
            // NullPointerException.
            if(s2.equals("next-page") || s2.equals("nextPage"))
                og.section.setPageBreak(1);
            else if(s2.equals("next-column") || s2.equals("nextColumn"))
                og.section.setPageBreak(4);
            else if(s2.equals("continuous"))
                og.section.setPageBreak(0);
            else if(s2.equals("evenPage") || s2.equals("even-page"))
                og.section.setPageBreak(2);
            else if(s2.equals("oddPage") || s2.equals("odd-page"))
                og.section.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }

    private static class pgMarControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // All seven attributes are required, and parseInt throws NumberFormatException on a
            // missing one. Margins set before that point stay changed.
            int i = Integer.parseInt(s1.getValue(og.wordPrefix + ":top"));
            og.section.getMarginTop().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":right"));
            og.section.getMarginRight().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":bottom"));
            og.section.getMarginBottom().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":left"));
            og.section.getMarginLeft().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":header"));
            og.section.getMarginHeader().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":footer"));
            og.section.getMarginFooter().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":gutter"));
            og.section.getGutterWidth().setValue(i);
        }
    }

    private static class pgSzControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            int i = Integer.parseInt(s1.getValue(og.wordPrefix + ":w"));
            og.section.getPaperWidth().setValue(i);
            i = Integer.parseInt(s1.getValue(og.wordPrefix + ":h"));
            og.section.getPaperHeight().setValue(i);
            String s2 = s1.getValue(og.wordPrefix + ":orient");
            // An absent or empty orient leaves landscape as it was. Any value other than
            // "landscape" sets it false.
            if(s2 != null && s2.length() > 0)
                og.section.getLandscape().setValue(s2.equals("landscape"));
        }
    }

    private static class pgBordersControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            // Page border children go to their own handler table.
            og.pushControls(pgBordersControls);
        }
    }

    private static class pgNumTypeControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":start");
            // A start value turns restart on at that number. Without it restart is turned off and
            // the start number is left as it was.
            if(s2 != null)
            {
                og.section.getPageRestart().setValue(true);
                og.section.getPageStartNum().setValue(Integer.parseInt(s2));
            } else
            {
                og.section.getPageRestart().setValue(false);
            }
        }
    }

    private static class titlePgControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":val");
            // A bare element with no val counts as on. Any val other than "on" turns the title
            // page off.
            if(s2 == null)
                og.section.getTitlePage().setValue(true);
            else
                og.section.getTitlePage().setValue(s2.equals("on"));
        }
    }

    private static class paperSrcControl extends WordMLControl
    {
        public void apply(WordMLReader og, String s, XmlAttributes s1)
        {
            String s2 = s1.getValue(og.wordPrefix + ":first");
            if(s2 != null)
                og.section.getPrintBinFirstPage().setValue(Integer.parseInt(s2));
            s2 = s1.getValue(og.wordPrefix + ":other");
            if(s2 != null)
                og.section.getPrintBinFirstPage().setValue(Integer.parseInt(s2));
        }
    }
}
