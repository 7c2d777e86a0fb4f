package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

public class WordMLReader extends OfficeMLReader {

	private static Map assertMap;

    private static Map documentPropsMap;

    private static Map fontsMap;

    private static Map fontMap;

	private static Map numMap;

    private static Map listsMap;

    private static Map listPicBulletMap;

    private static Map listDefMap;

    private static Map lvlMap;

    private static Map listMap;

    private static Map lvlOverrideMap;

    private static Map addAllMap;

    private static Map addImportFontMap;

    private static Map assignMap;

    private static Map equalsMap;

    private static Map getMap;

    private static Map getBasedOnMap;

    private static Map getCharMap;

    private static Map getCharPropsMap;

	protected Document document;

    private Map listDefIds = new HashMap();

    private Map listIds = new HashMap();

    private boolean firstFlag;

    public ArrayList elements;

    private ParaStyle paraStyle;

    private FontAttributes majorFont;

    private ParaListIndex listIndex;

    private ParaList paraList;

    private WordMLControl control;

    /**
     * -1 outside a level override; set from w:ilvl while one is open.
     */
    private int csLevel = -1;

    private FootnoteProperty footnote;

    private ParaSubList paraSubList;

    private String hint;

	private BaseTag indent;

    /** True if we are in <w:lists> */
    private boolean inLists;

    private String listStyle;

	protected int flags;

    protected ArrayList items;

    private static Logger log = Logger.getLogger(WordMLReader.class);

    private static class suffControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // tab is 0, space 1 and nothing 2. Any other value leaves the suffix unchanged.
            if(s.equals("tab"))
                p.paraSubList.getSuffix().setValue(0);
            else
            if(s.equals("nothing"))
                p.paraSubList.getSuffix().setValue(2);
            else
            if(s.equals("space"))
                p.paraSubList.getSuffix().setValue(1);
        }

        private suffControl()
        {
            super();
        }
    }

    private static class isLglControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraSubList.isLegal().setValue(true);
        }

        private isLglControl()
        {
            super();
        }
    }

    private static class numFmtControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraSubList.getNumFmt().setDocxNumType(attMap.getValue("w:val"));
        }

        private numFmtControl()
        {
            super();
        }
    }

    private static class lvlControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // setListLevel must leave paraSubList non-null, since the lines below write through
            // it. A missing or non-numeric w:ilvl throws NumberFormatException.
            int index = Integer.parseInt(attMap.getValue("w:ilvl"));
            p.setListLevel(index);
            p.pushHandlers(WordMLReader.lvlMap);
            p.paraSubList.getNumFmt().setValue(2);
            // Default tab for the level is the header's next tab stop after 0; it can be replaced
            // in handleEnd.
            p.paraSubList.getTab().setSingleTab(p.document.getHeader().getParaProps().getProps().getTabs().getNextTab(0));
            // The level's paragraph properties are read into a scratch paragraph whose props are
            // pushed on the stack, so paragraph-property handlers for this level write there.
            // handleEnd copies the needed values out and pops it.
            p.getParaStatus().charDefault = p.paraSubList.getChar();
            p.getParaStatus().paragraph = new net.evsavo.document.element.ElementPara(p.document.getHeader());
            p.getParaStatus().stack.pushFirst(p.getParaStatus().paragraph.getProps());
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            // Indents are copied from the scratch paragraph before it is cleared further down;
            // reordering these lines after that would dereference null.
            p.paraSubList.getIndent().getFirst().assign(p.getParaStatus().paragraph.getProps().getIndent().getFirst(), 47);
            p.paraSubList.getIndent().getLeft().assign(p.getParaStatus().paragraph.getProps().getIndent().getLeft(), 47);
            // If the level declared its own tabs, the last one replaces the default tab set when
            // the level began. Otherwise the header's first tab after 0 stays.
            if(p.getParaStatus().paragraph.getProps().getTabs().hasSetTabs())
                p.paraSubList.getTab().setSingleTab(p.getParaStatus().paragraph.getProps().getTabs().getTab(p.getParaStatus().paragraph.getProps().getTabs().getNumTabs() - 1));
            p.paraSubList = null;
            p.getParaStatus().paragraph = null;
            // Matches the pushFirst made when the level started, keeping the property stack
            // balanced.
            p.getParaStatus().stack.popFirst();
        }

        private lvlControl()
        {
            super();
        }
    }

    private static class listStyleLinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.getListStyle().setValue(attMap.getValue("w:val"));
        }

        private listStyleLinkControl()
        {
            super();
        }
    }

    private static class styleLinkControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.getStyleLink().setValue(attMap.getValue("w:val"));
        }

        private styleLinkControl()
        {
            super();
        }
    }

    private static class list_nameControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.paraList.setName(attMap.getValue("w:val"));
        }

        private list_nameControl()
        {
            super();
        }
    }

    private static class tmplControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The hex id is parsed as a long and then cast, so an eight-digit value above 7FFFFFFF
            // wraps to a negative int instead of throwing; "FFFFFFFF" becomes -1. More than eight
            // hex digits keep only the low 32 bits.
            p.paraList.setTemplateId((int) Long.parseLong(attMap.getValue("w:val"), 16));
        }

        private tmplControl()
        {
            super();
        }
    }

    private static class pltControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // Both capitalizations are accepted. Any other value leaves the list type unchanged.
            if(s.equals("SingleLevel") || s.equals("singleLevel"))
                p.paraList.setListType(0);
            else
            if(s.equals("Multilevel") || s.equals("multilevel"))
                p.paraList.setListType(1);
            else
            if(s.equals("HybridMultilevel") || s.equals("hybridMultilevel"))
                p.paraList.setListType(2);
        }

        private pltControl()
        {
            super();
        }
    }

    private static class startOverrideControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int start = Integer.parseInt(attMap.getValue("w:val"));
            // Uses the level set by the enclosing lvlOverride; outside one it is -1.
            p.listIndex.setStartOverride(p.csLevel, start);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.paraSubList = null;
        }

        private startOverrideControl()
        {
            super();
        }
    }

    private static class lvlOverrideControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.lvlOverrideMap);
            // csLevel names the level the override's child elements apply to; -1 means no override
            // is open.
            p.csLevel = Integer.parseInt(attMap.getValue("w:ilvl"));
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.csLevel = -1;
        }

        private lvlOverrideControl()
        {
            super();
        }
    }

    private static class ilstControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int id = Integer.parseInt(attMap.getValue("w:val"));
            // The list definition must already have been read, so its id is in listDefIds. An
            // unknown id gives null here and intValue throws NullPointerException.
            Integer ldid = (Integer)p.listDefIds.get(id);
            p.listIndex.setId(ldid.intValue());
            p.listIndex.setLegit();
        }

        private ilstControl()
        {
            super();
        }
    }

    private static class listControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listMap);
            p.listIndex = new ParaListIndex();
            int index = Integer.parseInt(attMap.getValue("w:ilfo"));
            p.listIndex.setIndex(index);
            // listIds maps the document's list number to the header's index. A repeated number
            // overwrites the earlier mapping.
            int li = p.document.getHeader().addImportListIndex(p.listIndex, false);
            p.listIds.put(index, li);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.listIndex = null;
        }

        private listControl()
        {
            super();
        }
    }

    private static class listDefControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listDefMap);
            p.paraList = new ParaList();
            int id = Integer.parseInt(attMap.getValue("w:listDefId"));
            p.paraList.setId(id);
            // Later handlers write to the list the header holds at index li, not necessarily to
            // the object built above.
            int li = p.document.getHeader().addImportList(p.paraList, false);
            p.listDefIds.put(id, li);
            p.paraList = p.document.getHeader().getList(li);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            // Marked legit only when the definition element ends, after all its child elements
            // have been applied.
            p.paraList.setLegit();
            p.paraList = null;
        }

        private listDefControl()
        {
            super();
        }
    }

    private static class listPicBulletControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listPicBulletMap);
        }

        private listPicBulletControl()
        {
            super();
        }
    }

    private static class listsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // Set for the whole lists element and cleared in handleEnd.
            p.inLists = true;
            p.pushHandlers(WordMLReader.listsMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
            throws TinyException, WordMLException
        {
            p.inLists = false;
        }

        private listsControl()
        {
            super();
        }
    }

    private static class abstractNumIdControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int id = Integer.parseInt(attMap.getValue("w:val"));
            // The abstract numbering must already have been read, so its id is in listDefIds. An
            // unknown id gives null and intValue throws NullPointerException.
            Integer ldid = (Integer)p.listDefIds.get(id);
            p.listIndex.setId(ldid.intValue());
            p.listIndex.setLegit();
        }

        private abstractNumIdControl()
        {
            super();
        }
    }

    private static class numControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listMap);
            p.listIndex = new ParaListIndex();
            int index = Integer.parseInt(attMap.getValue("w:numId"));
            p.listIndex.setIndex(index);
            int li = p.document.getHeader().addImportListIndex(p.listIndex, false);
            // listIds maps the document's numId to the header's index. A repeated numId overwrites
            // the earlier mapping.
            p.listIds.put(index, li);
            p.pushHandlers(WordMLReader.numMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.listIndex = null;
        }

        private numControl()
        {
            super();
        }
    }

    private static class abstractNumControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.listDefMap);
            p.paraList = new ParaList();
            int id = Integer.parseInt(attMap.getValue("w:abstractNumId"));
            p.paraList.setId(id);
            int li = p.document.getHeader().addImportList(p.paraList, false);
            p.listDefIds.put(id, li);
            // Later handlers write to the list the header holds at index li.
            p.paraList = p.document.getHeader().getList(li);
        }

        private abstractNumControl()
        {
            super();
        }
    }

    private static class pitchControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            String s = attMap.getValue("w:val");
            // fixed is 1, variable 2 and default 0. Any other value trips the assertion.
            if(s.equals("fixed"))
                p.majorFont.setPitch(1);
            else
            if(s.equals("variable"))
                p.majorFont.setPitch(2);
            else
            if(s.equals("default"))
                p.majorFont.setPitch(0);
            else
                AssertException._assert(false);
        }

        private pitchControl()
        {
            super();
        }
    }

    private static class familyControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The value is lowercased first, so matching ignores case. An unknown family trips the
            // assertion.
            String s = attMap.getValue("w:val").toLowerCase();
            if(s.equals("decorative"))
                p.majorFont.setFamily(2);
            else
            if(s.equals("modern"))
                p.majorFont.setFamily(3);
            else
            if(s.equals("roman"))
                p.majorFont.setFamily(6);
            else
            if(s.equals("script"))
                p.majorFont.setFamily(5);
            else
            if(s.equals("swiss"))
                p.majorFont.setFamily(4);
            else
            if(s.equals("nil"))
                p.majorFont.setFamily(7);
            else
            if(s.equals("auto"))
                p.majorFont.setFamily(8);
            else
                AssertException._assert(false);
        }

        private familyControl()
        {
            super();
        }
    }

    private static class charsetControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            // The charset is hex text, so "CC" gives 204. A value above 7FFFFFFF or not in hex
            // throws NumberFormatException.
            p.majorFont.setCharset(Integer.parseInt(attMap.getValue("w:val"), 16));
        }

        private charsetControl()
        {
            super();
        }
    }

    private static class panoseControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.majorFont.setPanose(attMap.getValue("w:val"));
        }

        private panoseControl()
        {
            super();
        }
    }

    private static class altNameControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.majorFont.setAltName(attMap.getValue("w:val"));
        }

        private altNameControl()
        {
            super();
        }
    }

    private static class fontControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            FontAttributes font = new FontAttributes();
            font.setName(attMap.getValue("w:name"));
            // majorFont is the font the header returns, so pitch, family, charset and the other
            // child handlers write to that entry. It is cleared at the end of the element.
            p.majorFont = p.document.getHeader().addImportFont(font);
            p.pushHandlers(WordMLReader.fontMap);
        }

        @Override
        void handleEnd(WordMLReader p, String uri)
        {
            p.majorFont = null;
        }

        private fontControl()
        {
            super();
        }
    }

    private static class defaultFontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            int i = 0;
            do
            {
                // Walks the attributes by index and stops at the count, so an element with no
                // attributes sets nothing.
                if(i >= attMap.getCount())
                    break;
                String name = attMap.getName(i);
                String value = attMap.getValueAt(i);
                // Font slots are ascii 0, hAnsi 1, cs 2 and eastAsia 3. The hint values below use
                // the same numbering.
                if(name.equals("w:ascii"))
                {
                    setDefaultFont(p, value, 0);
                    setDefaultFont(p, value, 0);
                } else
                if(name.equals("w:h-ansi") || name.equals("w:hAnsi"))
                    setDefaultFont(p, value, 1);
                else
                if(name.equals("w:fareast") || name.equals("w:eastAsia"))
                    setDefaultFont(p, value, 3);
                else
                if(name.equals("w:cs"))
                    setDefaultFont(p, value, 2);
                else
                if(name.equals("w:hint"))
                {
                        Checks.mark();
                    String hint = attMap.getValueAt(i);
                    if(hint.equals("ansi"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(0);
                    else
                    if(hint.equals("eastAsia"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(3);
                    else
                    if(hint.equals("cs"))
                        p.document.getHeader().getCharProps().getFont().getHint().setValue(2);
                    else
                        AssertException._assert(false);
                } else
                {
                        // Any attribute not listed above trips the assertion.
                        AssertException._assert(false);
                }
                i++;
            } while(true);
        }

        private void setDefaultFont(WordMLReader p, String value, int type)
        {
            // A null or empty name leaves the default font slot unchanged.
            if(value == null || value.length() == 0)
            {
                return;
            }
            FontAttributes font = p.document.getHeader().getFont(value);
            if(font != null)
                p.document.getHeader().getCharProps().getFont().getFont(type).setValue(value);
            else
            {
                // A font the header doesn't have yet is imported first, so the slot always names a
                // font in the header.
                WordMLReader.importFont(p, value);
                p.document.getHeader().getCharProps().getFont().getFont(type).setValue(value);
            }
        }

        private defaultFontsControl()
        {
            super();
        }
    }

    private static class fontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.fontsMap);
        }

        private fontsControl()
        {
            super();
        }
    }

    private static class TitleControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Text may arrive in several pieces for one element, so each piece is appended to the
            // title collected so far.
            p.document.getHeader().setTitle(p.document.getHeader().getTitle() + text);
        }

        private TitleControl()
        {
            super();
        }
    }

    private static class SubjectControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for one subject is joined.
            p.document.getHeader().setSubject(p.document.getHeader().getSubject() + text);
        }

        private SubjectControl()
        {
            super();
        }
    }

    private static class KeywordsControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the keywords is joined.
            p.document.getHeader().setKeywords(p.document.getHeader().getKeywords() + text);
        }

        private KeywordsControl()
        {
            super();
        }
    }

    private static class DescriptionControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the description is joined.
            p.document.getHeader().setDescription(p.document.getHeader().getDescription() + text);
        }

        private DescriptionControl()
        {
            super();
        }
    }

    private static class AuthorControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            // Pieces are appended, so split text for the author is joined.
            p.document.getHeader().setAuthor(p.document.getHeader().getAuthor() + text);
        }

        private AuthorControl()
        {
            super();
        }
    }

    private static class DocumentPropertiesControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader p, String uri, WordMLReader.OfficeMLAttributes attMap)
        {
            p.pushHandlers(WordMLReader.documentPropsMap);
        }

        private DocumentPropertiesControl()
        {
            super();
        }
    }

    private static class AppVersionControl extends WordMLControl {
        @Override
        public void applyText(WordMLReader p, String tag, String text)
        {
            try
            {
                // Only the integer part is kept, so "11.5" gives 11. Text that is not a number is
                // ignored and the version is left unchanged.
                float vers = Float.parseFloat(text);
                p.document.getHeader().setTemplateOfficeVersion((int) vers);
            }
            catch(NumberFormatException e)
            {
                    Checks.mark();
            }
        }

        private AppVersionControl()
        {
            super();
        }
    }

    /** Information about the current paragraph being parsed. */
    private static class ParaStatus {

        private ElementPara paragraph;

        private boolean pending;

        private ElementChar currentChar;

        private ElementChar lastChar;

        private ElementChar prevChar;

        /** Default values for characters in this paragraph. */
        private ElementChar charDefault;

        private boolean flag;

        private ElementList list;

        private ElementTable table;

        private ElementRow row;

        private ElementCell cell;

        private ElementTableProps tableProps;

        private ElementRowProps rowProps;

        private ElementCellProps cellProps;

        private int depth;

        private FieldStatus field;

        private ArrayList marks;

        private OfficeMLReader.OfficeMLAttributes attributes;

        /** Paragraph properties pushed while parsing. */
        private ElementDeque stack;

        private boolean emptyPara;

        private int listLevel;

        private PageHeader header;

        /**
         * listLevel -1 means the paragraph is not in a list. The stack and marks list start empty
         * rather than null.
         */
        private ParaStatus()
        {
            paragraph = null;
            pending = false;
            charDefault = null;
            prevChar = null;
            lastChar = null;
            cell = row = table = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            emptyPara = false;
            list = null;
            listLevel = -1;
            header = null;
            stack = new ElementDeque();
            depth = 0;
            field = null;
            marks = new ArrayList();
        }

        /**
         * Copies a status for a nested context. The property stack is copied into a new deque, so
         * pushes and pops on the copy leave the original's stack alone. The marks list is shared
         * by reference, so marks added through either status show in both. currentChar and field
         * are not copied and start as null.
         */
        private ParaStatus(ParaStatus p)
        {
            paragraph = p.paragraph;
            pending = p.pending;
            lastChar = p.lastChar;
            prevChar = p.prevChar;
            charDefault = p.charDefault;
            list = p.list;
            table = p.table;
            row = p.row;
            cell = p.cell;
            tableProps = p.tableProps;
            rowProps = p.rowProps;
            cellProps = p.cellProps;
            emptyPara = p.emptyPara;
            listLevel = p.listLevel;
            header = p.header;
            stack = new ElementDeque();
            stack.addAll(p.stack);
            depth = p.depth;
            marks = p.marks;
        }

    }

    private static class SdtStatus {

        private int depth;

        private SdtStatus()
        {
            depth = 0;
        }

        private SdtStatus(SdtStatus p)
        {
            depth = p.depth;
        }

    }

    private static class FieldStatus {

        private int depth;

        private StringBuffer text;

        private ElementChar element;

        private String name;

        private FieldStatus()
        {
            depth = 0;
        }

        /**
         * The text buffer is shared, so text appended through the copy also appears in the
         * original.
         */
        private FieldStatus(FieldStatus p)
        {
            depth = p.depth;
            text = p.text;
            element = p.element;
            name = p.name;
        }
    }

    private static class StackVars {

        public String name;

        public Map handlers;

        /**
         * Handlers start as null.
         */
        public StackVars(String name)
        {
            this.name = name;
            handlers = null;
        }
    }

    /**
     * Each callback does nothing by default. A control overrides only the ones its element needs:
     * attributes when the element starts, text content, or the element's end.
     */
    private abstract static class WordMLControl {

        void applyAttributes(WordMLReader instance, String tag, OfficeMLReader.OfficeMLAttributes attributes)
            throws TinyException, WordMLException
        {
        }

        void applyText(WordMLReader instance, String tag, String text)
            throws WordMLException
        {
        }

        void handleEnd(WordMLReader instance, String tag)
            throws TinyException, WordMLException
        {
        }
    }

    /**
     * Both flags start false and can only be set, never cleared.
     */
    private static class CellBordersSet {

        private boolean leftSet;

        private boolean bottomSet;

        public void setLeftSet()
        {
            leftSet = true;
        }

        public void setBottom()
        {
            bottomSet = true;
        }

        public boolean isLeftSet()
        {
            return leftSet;
        }

        public boolean isBottom()
        {
            return bottomSet;
        }

        private CellBordersSet()
        {
            bottomSet = false;
            leftSet = false;
        }
    }

    private static class MarkPair {

        public ElementMark mark;

        public int bookmarkId;

        public MarkPair(ElementMark mark, int bookmarkId)
        {
            this.mark = mark;
            this.bookmarkId = bookmarkId;
        }
    }

    private static class BlockItem {

        public ElementBlock block;

        public ElementTextbox textbox;

        public ElementPict pict;

        public ElementObject object;

        public ElementChart chart;

        public ElementChartNative chartNative;

        public ElementDrawing drawing;
    }

}
