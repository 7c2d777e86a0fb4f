package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.DequeList;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.LangProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.util.AssertException;

/**
 * Reads a WordML document into the document model.
 */
public class WordMLParser extends OfficeXmlUtil {
	/**
	 * Dispatch tables are static and so shared by every parser instance. nextMap switches which
	 * table handles the child elements.
	 */
	private static Map rootMap;
	private static Map docPropertiesMap;
	private static Map fontsMap;
	private static Map fontMap;
	private static Map numMap;
	private static Map listsMap;
	private static Map listPicBulletMap;
	private static Map abstractNumMap;
	private static Map lvlMap;
	private static Map listMap;
	private static Map styleMap;
	private static Map bodyMap;
	private static Map stylesMap;
	private static Map paraMap;
	private static Map runMap;
	private static Map tableMap;
	private static Map sectionMap;
	private static Map rowMap;
	private static Map cellMap;

	protected Document document;
	private ElementSection firstSection;
	private boolean fontSet;
	public ArrayList blockItems;

	private FontAttributes fontAttrs;
	private ParaListIndex listIndex;
	private ParaList list;
	private ParaSubList listLevel;
	/**
	 * -1 means no lvlOverride element is open.
	 */
	private int listOverride = -1;
	private FootnoteProperty footnoteProp;
	private String hint;
	private Map indentMap;
	private boolean left;
	private boolean leftPercent;
	private WordMLControl listStyleControl;

	protected int depth;

	protected ArrayList autoTagParts;

	private OoxmlPackage paraProps; // (pPr)

	/**
	 * Maps list definition ids from the file to the ids the header assigned.
	 */
	private Map listDefIds = new HashMap<>();

	/**
	 * Maps list index ids from the file to the ids the header assigned.
	 */
	private Map listIds = new HashMap<>();

	private ElementAlternateContent alternateContent; // (AlternateContent)

	private static class startControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// The value is decimal. A non-numeric value throws NumberFormatException.
			int tmp = Integer.parseInt(attrs.getAttribute("w:val"));
			parser.listLevel.getStartAt().setValue(tmp);
		}
	}

	private static class suffControl extends WordMLControl { // (suff)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String strval = attrs.getAttribute("w:val");

			// tab maps to 0, space to 1 and nothing to 2. Any other value leaves the suffix
			// unchanged.
			if (strval.equals("tab")) {
				parser.listLevel.getSuffix().setValue(0);
			} else if (strval.equals("nothing")) {
				parser.listLevel.getSuffix().setValue(2);
			} else if (strval.equals("space")) {
				parser.listLevel.getSuffix().setValue(1);
			}
		}
	}

	private static class isLglControl extends WordMLControl { // (isLgl)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.listLevel.isLegal().setValue(true);
		}
	}

	private static class numFmtControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String numType = attrs.getAttribute("w:val");

			parser.listLevel.getNumFmt().setDocxNumType(numType);
		}
	}

	private static class lvlControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// Selects the level named by w:ilvl before anything below writes into listLevel.
			parser.nextLevel(Integer.parseInt(attrs.getAttribute("w:ilvl")));

			parser.nextMap(WordMLParser.lvlMap);

			// These are the defaults for a level. Any numFmt or tab read inside the lvl element
			// overrides them.
			parser.listLevel.getNumFmt().setValue(2);
			parser.listLevel.getTab().setSingleTab(parser.document.getHeader().getParaProps().getProps().getTabs().getNextTab(0));

			parser.paraStatus().chars = parser.listLevel.getChar();
			// This temporary paragraph collects the pPr of the level. Its props go on the deque so
			// that indent and tab children land there, and end2 copies them into the level.
			parser.paraStatus().para = new ElementPara(parser.document.getHeader());
			parser.paraStatus().deque.push(parser.paraStatus().para.getProps());
		}

		@Override
		void end2(WordMLParser parser, String name) {
			// Only the first-line and left indents are copied from the temporary paragraph, and
			// each is assigned before listLevel is cleared.
			parser.listLevel.getIndent().getFirst()
					.assign(parser.paraStatus().para.getProps().getIndent().getFirst(), 47);
			parser.listLevel.getIndent().getLeft()
					.assign(parser.paraStatus().para.getProps().getIndent().getLeft(), 47);
			if (parser.paraStatus().para.getProps().getTabs().hasSetTabs()) {
				// When the level sets tabs, the last one replaces the default single tab taken
				// from the header.
				int lastTab = parser.paraStatus().para.getProps().getTabs().getNumTabs() - 1;
				parser.listLevel.getTab().setSingleTab(parser.paraStatus().para.getProps().getTabs().getTab(lastTab));
			}
			parser.listLevel = null;
			parser.paraStatus().para = null;
			// Pops the props pushed in start, so pushes and pops must stay paired.
			parser.paraStatus().deque.pop();
		}
	}

	private static class listStyleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.getListStyle().setValue(attrs.getAttribute("w:val"));
		}
	}

	private static class styleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.getStyleLink().setValue(attrs.getAttribute("w:val"));
		}
	}

	private static class list_nameControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.list.setName(attrs.getAttribute("w:val"));
		}
	}

	private static class tmplControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// Parsed as a long and then narrowed to int, so values above 7FFFFFFF wrap to
			// negative: "FFFFFFFF" gives 4294967295L and is stored as -1. Integer.parseInt with
			// radix 16 would throw on that value instead.
			int tmp = (int) Long.parseLong(attrs.getAttribute("w:val"), 16);
			parser.list.setTemplateId(tmp);
		}
	}

	private static class pltControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String listType = attrs.getAttribute("w:val");

			// Both capitalisations of each type are accepted. An unknown type leaves the list type
			// unchanged.
			if (listType.equals("SingleLevel") || listType.equals("singleLevel")) {
				parser.list.setListType(0);
			} else if (listType.equals("Multilevel") || listType.equals("multilevel")) {
				parser.list.setListType(1);
			} else if (listType.equals("HybridMultilevel") || listType.equals("hybridMultilevel")) {
				parser.list.setListType(2);
			}
		}
	}

	private static class startOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int value = Integer.parseInt(attrs.getAttribute("w:val"));
			// Uses the level number set by the enclosing lvlOverride, or -1 when there is none.
			parser.listIndex.setStartOverride(parser.listOverride, value);
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			parser.listLevel = null;
		}
	}

	private static class lvlOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.styleMap);

			// Remembers which level the nested startOverride applies to.
			parser.listOverride = Integer.parseInt(attrs.getAttribute("w:ilvl"));
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			// Reset to -1 so that a startOverride outside any lvlOverride does not reuse the
			// previous level number.
			parser.listOverride = -1;
		}
	}

	private static class ilstControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			// The file id is translated through listDefIds, which only holds ids whose listDef has
			// already been read.
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}

	private static class listControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listMap);

			parser.listIndex = new ParaListIndex();
			int index = Integer.parseInt(attrs.getAttribute("w:ilfo"));
			parser.listIndex.setIndex(index);

			// The header returns its own id for the index. The file's w:ilfo is mapped to it in
			// listIds.
			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.listIndex = null;
		}
	}

	private static class listDefControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.abstractNumMap);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:listDefId"));
			parser.list.setId(index);

			// The header assigns its own id. The file's listDefId is recorded against it so that
			// ilst can later turn the file id into the header id.
			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			// From here on, child elements write into the list the header holds under that id, not
			// into the local instance created above.
			parser.list = parser.document.getHeader().getList(id);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.list.setLegit();
			parser.list = null;
		}
	}

	private static class listPicBulletControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listPicBulletMap);
		}
	}

	private static class listsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// leftPercent stays true only while inside the lists element. end2 clears it.
			parser.leftPercent = true;

			parser.nextMap(WordMLParser.listsMap);
		}

		@Override
		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {
			parser.leftPercent = false;
		}
	}

	private static class abstractNumIdControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			// Same translation as ilst, but keyed by w:abstractNumId. It relies on the abstractNum
			// with that id having been read already.
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}

	private static class numControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.listMap);

			parser.listIndex = new ParaListIndex();
			// Like the list element, but keyed by w:numId. The nextMap call at the end switches
			// dispatch to the children of num.
			int index = Integer.parseInt(attrs.getAttribute("w:numId"));
			parser.listIndex.setIndex(index);

			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);

			parser.nextMap(WordMLParser.numMap);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.listIndex = null;
		}
	}

	private static class abstractNumControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.abstractNumMap);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:abstractNumId"));
			parser.list.setId(index);

			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			parser.list = parser.document.getHeader().getList(id);
		}
	}

	private static class pitchControl extends WordMLControl { // (Pitch)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			String val = attrs.getAttribute("w:val");

			// An unknown pitch value fails the assertion.
			if (val.equals("fixed"))
				parser.fontAttrs.setPitch(1);
			else if (val.equals("variable"))
				parser.fontAttrs.setPitch(2);
			else if (val.equals("default"))
				parser.fontAttrs.setPitch(0);
			else
				AssertException._assert(false);
		}
	}

	private static class familyControl extends WordMLControl { // (Family)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// Lower-cased first, so matching ignores case. Pairs such as decor/decorative and
			// nil/tech share one family value.
			String val = attrs.getAttribute("w:val").toLowerCase();

			if ("decorative".equals(val) || "decor".equals(val))
				parser.fontAttrs.setFamily(2);
			else if ("modern".equals(val))
				parser.fontAttrs.setFamily(3);
			else if ("roman".equals(val))
				parser.fontAttrs.setFamily(6);
			else if ("script".equals(val))
				parser.fontAttrs.setFamily(5);
			else if ("swiss".equals(val))
				parser.fontAttrs.setFamily(4);
			else if ("nil".equals(val) || "tech".equals(val))
				parser.fontAttrs.setFamily(7);
			else if ("auto".equals(val))
				parser.fontAttrs.setFamily(8);
			else
				AssertException._assert(false);
		}
	}

	private static class charsetControl extends WordMLControl { // (Charset)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			// The charset is hexadecimal, so "80" gives 128. A value that is not hex throws
			// NumberFormatException.
			int charset = Integer.parseInt(attrs.getAttribute("w:val"), 16);
			parser.fontAttrs.setCharset(charset);
		}
	}

	private static class panoseControl extends WordMLControl { // (Panose)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setPanose(attrs.getAttribute("w:val"));
		}
	}

	private static class altNameControl extends WordMLControl { // (AltName)
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setAltName(attrs.getAttribute("w:val"));
		}
	}

	private static class fontControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			FontAttributes fontAttributes = new FontAttributes();
			fontAttributes.setName(attrs.getAttribute("w:name"));
			// fontAttrs points at the font the header holds. The Pitch, Family, Charset, Panose
			// and AltName children write into it until end2 clears it.
			parser.fontAttrs = parser.document.getHeader().addImportFont(fontAttributes);

			parser.nextMap(WordMLParser.fontMap);
		}

		@Override
		void end2(WordMLParser parser, String name) {
			parser.fontAttrs = null;
		}
	}

	private static class defaultFontsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			for (int i = 0; i < attrs.getCount(); i++) {
				String attrName = attrs.getName(i);
				String attrValue = attrs.getValue(i);
				// Font slots are ascii 0, hAnsi or h-ansi 1, cs 2, and fareast or eastAsia 3. The
				// hint values below use the same numbers. Any other attribute fails the assertion.
				if (attrName.equals("w:ascii")) {
					setDefaultFont(parser, attrValue, 0);
					setDefaultFont(parser, attrValue, 0);
				} else if (!attrName.equals("w:h-ansi") && !attrName.equals("w:hAnsi")) {
					if (!attrName.equals("w:fareast") && !attrName.equals("w:eastAsia")) {
						if (attrName.equals("w:cs")) {
							setDefaultFont(parser, attrValue, 2);
						} else if (attrName.equals("w:hint")) {
							DebugTrace.trace();
							String hintValue = attrs.getValue(i);
							if (hintValue.equals("ansi")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(0);
							} else if (hintValue.equals("eastAsia")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(3);
							} else if (hintValue.equals("cs")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(2);
							} else {
								AssertException._assert(false);
							}
						} else {
							AssertException._assert(false);
						}
					} else {
						setDefaultFont(parser, attrValue, 3);
					}
				} else {
					setDefaultFont(parser, attrValue, 1);
				}
			}
		}

		// adds the font to the header first when it is not known yet
		private void setDefaultFont(WordMLParser parser, String fontName, int index) {
			// A null or empty name leaves the default font unchanged.
			if (fontName != null && fontName.length() != 0) {
				if (parser.document.getHeader().getFont(fontName) != null) {
					parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
					return;
				}
				// The font is added to the header first so that the name set below resolves to a
				// known font.
				WordMLParser.addMissingFont(parser, fontName);
				parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
				return;
			}
		}
	}

	private static class fontsControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.fontsMap);
		}
	}

	private static class TitleControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			// Values are appended, so text delivered in several pieces ends up concatenated. The
			// same applies to subject, keywords, description and author.
			parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + value);
		}
	}

	private static class SubjectControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + value);
		}
	}

	private static class KeywordsControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + value);
		}
	}

	private static class DescriptionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + value);
		}
	}

	private static class AuthorControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + value);
		}
	}

	private static class DocumentPropertiesControl extends WordMLControl {
		@Override
		public void start(WordMLParser parser, String name, OfficeMLAttributes attrs) {
			parser.nextMap(WordMLParser.docPropertiesMap);
		}
	}

	private static class AppVersionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLParser parser, String name, String value) {
			float verno;
			try {
				// Parsed as a float and truncated, so "11.5" becomes 11. A non-numeric value is
				// ignored and the version is left unchanged.
				verno = Float.parseFloat(value);
				parser.document.getHeader().setTemplateOfficeVersion((int) verno);
			} catch (NumberFormatException e2) {
				// ignore bad files
				DebugTrace.trace();
			}
		}
	}

	private static class ParaStatus {
		private ElementPara para;
		private boolean done;
		private ElementChar startChar;
		private ElementChar endChar;
		private ElementChar midChar;
		private ElementChar chars;
		private boolean inField;
		private ElementList elements;
		private ElementTable table;
		private ElementRow row;
		private ElementCell cell;
		private ElementTableProps tableProps;
		private ElementRowProps rowProps;
		private ElementCellProps cellProps;
		private int level;
		private FieldStatus field;
		private ArrayList stack;
		private OfficeMLAttributes attrs;
		private DequeList deque;
		private boolean pending;
		private int index;
		private PageHeader header;

		private ParaStatus() {
			para = null;
			done = false;
			chars = null;
			midChar = null;
			endChar = null;
			table = null;
			row = null;
			cell = null;
			tableProps = null;
			rowProps = null;
			cellProps = null;
			pending = false;
			elements = null;
			index = -1;
			header = null;
			deque = new DequeList();
			level = 0;
			field = null;
			stack = new ArrayList<>();
		}

		/**
		 * The deque is copied into a new DequeList, so pushes and pops on the copy leave the
		 * original alone. The stack list is shared. startChar, inField, field and attrs are not
		 * carried over and keep their default values.
		 */
		private ParaStatus(ParaStatus copy) {
			para = copy.para;
			done = copy.done;
			endChar = copy.endChar;
			midChar = copy.midChar;
			chars = copy.chars;
			elements = copy.elements;
			table = copy.table;
			row = copy.row;
			cell = copy.cell;
			tableProps = copy.tableProps;
			rowProps = copy.rowProps;
			cellProps = copy.cellProps;
			pending = copy.pending;
			index = copy.index;
			header = copy.header;
			deque = new DequeList();
			deque.addAll(copy.deque);
			level = copy.level;
			stack = copy.stack;
		}
	}

	private static class SdtStatus {
		private int level;

		private SdtStatus() {
			level = 0;
		}

		private SdtStatus(SdtStatus copy) {
			level = copy.level;
		}
	}

	private static class FieldStatus {
		private int level;
		private StringBuffer text;
		private ElementChar chars;
		private String value;
		private LangProperty lang;

		private FieldStatus() {
			level = 0;
		}

		/**
		 * The text buffer is shared with the original, and lang is not carried over.
		 */
		private FieldStatus(FieldStatus copy) {
			level = copy.level;
			text = copy.text;
			chars = copy.chars;
			value = copy.value;
		}
	}

	private static class StackVars {
		public String name;
		public Map vars;

		public StackVars(String n) {
			name = n;
			vars = null;
		}
	}

	/**
	 * There are three hooks with empty defaults: start for the opening tag, applyValue for text
	 * content and end2 for the closing tag. Each control overrides only the hooks it needs.
	 */
	private abstract static class WordMLControl {
		void start(WordMLParser parser, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException {}

		void applyValue(WordMLParser parser, String name, String value) throws WordMLException {}

		void end2(WordMLParser parser, String name) throws TinyException, WordMLException {}
	}

	private static class CellBordersSet {
		private boolean bottom;
		private boolean bottom2 = false;

		private CellBordersSet() {
			bottom = false;
		}

		public void markLeft() {
			bottom = true;
		}

		public void markBottom() {
			bottom2 = true;
		}

		public boolean isBottom2() {
			return bottom;
		}

		public boolean isBottom() {
			return bottom2;
		}
	}

	private static class MarkPair {
		public ElementMark mark;
		public int id;

		public MarkPair(ElementMark m, int i) {
			mark = m;
			id = i;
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
