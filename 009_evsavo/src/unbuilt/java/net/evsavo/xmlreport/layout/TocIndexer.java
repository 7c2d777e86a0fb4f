/*
 * Gathers table-of-contents and index data from layout elements as process() receives them in
 * document order. Paragraph text is buffered until a cell end, header end, line or table element,
 * or until finish(), and is then filed as a pending entry for the first TOC field that gives its
 * style a level. Index entries are grouped into word pairs by a case-insensitive key and kept in a
 * sorted set. The calls must come in this order: process() for every element, then finish() to
 * flush the last paragraph, then resolveFields() to build the TOC entries and the indexes, then
 * finishFields() to apply tab alignment and page numbers.
 */
package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementHeader;
import net.evsavo.document.element.ElementHeaderEnd;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldIndex.WordPair;
import net.evsavo.document.element.field.ElementFieldIndexEntry;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.field.ElementFieldTOC.ParaPair;
import net.evsavo.document.element.table.ElementCellEnd;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.Pair;

class TocIndexer {
	private LayoutContext report;
	private List<TocRef> tocs;
	private List<IndexRef> indexes;
	private TreeSet<WordPair> sortedPairs;
	/**
	 * Holds the same WordPair objects as sortedPairs, found by a case-insensitive key, so "Apple"
	 * and "apple" share one pair.
	 */
	private Map<String, WordPair> pairsByWord;
	/**
	 * The last paragraph passed to process(); it becomes the paragraph recorded with each TOC or
	 * index field that follows.
	 */
	private ElementPara currentPara;
	private List<ParaPair> pendingEntries;
	/**
	 * The paragraph whose text is being gathered; null means no text is being gathered.
	 */
	private ElementPara textPara;
	private String styleName;
	/**
	 * True while a paragraph with no style name of its own is taking its heading style from its
	 * character styles.
	 */
	private boolean collecting;
	private StringBuffer textBuffer;
	private ElementMark currentMark;
	private Map<String, Element> marks;
	/**
	 * Header nesting depth; while it is above zero, processNode ignores every element.
	 */
	private int ignoring;

	public TocIndexer(LayoutContext value) {
		report = value;
		tocs = new ArrayList<>();
		indexes = new ArrayList<>();
		sortedPairs = new TreeSet<>();
		pairsByWord = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		pendingEntries = new ArrayList<>();
		textBuffer = new StringBuffer();
		marks = new HashMap<>();
	}

	public void process(Element element) {
		// Every element goes through the heading and mark scan first, before the field bookkeeping
		// below.
		processNode(element, true);
		if (element instanceof ElementPara) {
			currentPara = (ElementPara)element;
			return;
		}
		if (element instanceof ElementFieldTOC) {
			final ElementFieldTOC toc = (ElementFieldTOC)element;
			if (currentPara == null) {
				// With no paragraph seen yet, the first paragraph in the TOC body is used, and
				// failing that a new paragraph in the level-1 heading style; if that style is
				// missing, currentPara stays null.
				for (final Element foo : toc.getListBody())
					if (foo instanceof ElementPara) {
						currentPara = (ElementPara)foo;
						break;
					}
				if (currentPara == null) {
					// no paragraph in the TOC body
					Diagnostics.trap();
					final ParaStyle style = report.getHeader().getHeadingStyle(1);
					if (style != null)
						currentPara = new ElementPara(style.getParaProps());
				}
			}
			// An earlier TOC with the same reference id is dropped, so each id is kept once and
			// the newest one goes to the end.
			for (int idx = 0; idx < tocs.size(); idx++)
				if (tocs.get(idx).getLeft().getReferenceId() == toc.getReferenceId()) {
					tocs.remove(idx);
					break;
				}
			tocs.add(new TocRef(toc, currentPara));
			return;
		}
		if (element instanceof ElementFieldIndex)
			indexes.add(new IndexRef((ElementFieldIndex)element, currentPara));
		if (element instanceof ElementFieldIndexEntry) {
			final ElementFieldIndexEntry entry = (ElementFieldIndexEntry)element;
			final WordPair pair = pairsByWord.get(entry.getKey());
			// The first entry for a key creates the pair; later entries whose key differs only in
			// case join that pair.
			if (pair != null)
				pair.addEntry(entry);
			else {
				final WordPair newPair = new WordPair(entry.getKey(), entry);
				sortedPairs.add(newPair);
				pairsByWord.put(entry.getKey(), newPair);
			}
		}
	}

	/** find all the headers/headings and mark references. */
	private void processNode(Element element, boolean ignoreToc) {
		if (element instanceof ElementHeader) {
			ignoring++;
			return;
		}
		if (element instanceof ElementHeaderEnd) {
			ignoring--;
			return;
		}
		if (ignoring > 0)
			return;
		if (element instanceof ElementMarkEnd) {
			// toc entries get text from [about] the mark <-> markend, others just index the mark.
			if (ignoreToc) {
				// Links the mark end to the mark registered under its name, and stores the text
				// gathered so far as the mark's value; a name that was never registered is left
				// alone.
				final ElementMark mark = (ElementMark)marks.get(((ElementMarkEnd)element).getMark().getName());
				if (mark != null) {
					((ElementMarkEnd)element).setMark(mark);
					// get the text.
					mark.setValue(textBuffer.toString());
				}
			}
			return;
		}
		if (ignoreToc && element instanceof ElementMark) {
			if (!((ElementMark)element).getName().startsWith("_Toc")) {
				marks.put(((ElementMark)element).getName(), element);
				return;
			}
			// A "_Toc" mark is stored under its old name and then renamed to a new id, so a later
			// mark end that uses the old name still finds it; it becomes the mark for the entries
			// that follow.
			marks.put(((ElementMark)element).getName(), element);
			((ElementMark)element).setName(ElementMark.newTocId());
			currentMark = (ElementMark)element;
			return;
		} else if (textPara != null && element instanceof ElementText) {
			textBuffer.append(((ElementText)element).getText());
			return;
		} else if (collecting && element instanceof ElementChar) {
			// An unstyled paragraph takes its style from the based-on name of its character
			// styles. An unknown style, a style with no base, or a second, different base stops
			// the gathering for this paragraph.
			final ParaStyle style = report.getHeader().findParaStyle(((ElementChar)element).getStyleName());
			if (style == null) {
				collecting = false;
				textPara = null;
			} else {
				final String name = style.getBasedOnName();
				if (name == null || name.length() == 0) {
					collecting = false;
					textPara = null;
				} else if (styleName == null || styleName.length() == 0)
					styleName = name;
				else if (!styleName.equals(name)) {
					// mixed styles in one heading
					Diagnostics.trap();
					collecting = false;
					textPara = null;
				}
			}
			return;
		} else if (textPara != null && (element instanceof ElementCellEnd || element instanceof ElementHeaderEnd || element instanceof ElementLine || element instanceof ElementTable)) {
			// end any collections in tables, cells, lines...
			flushText(textPara, styleName, currentMark, textBuffer);
			textPara = null;
		}

		// A new paragraph restarts the buffer; its style name comes from its properties, or is
		// empty, and character styles are consulted only when it is empty.
		if (element instanceof ElementPara) {
			textPara = (ElementPara)element;
			textBuffer.setLength(0);
			styleName = (textPara.getProps().getStyleName() != null ? textPara.getProps().getStyleName() : "");
			collecting = (styleName.length() == 0);
		}
	}

	private void flushText(ElementPara para, String styleName, ElementMark mark, StringBuffer text) {
		if (text.length() == 0)
			return;
		// Only the first TOC that gives the style a level gets the entry; styles whose name
		// contains "toc" in any case are skipped, and the text is trimmed, so "  Intro  " becomes
		// "Intro".
		for (final TocRef ref : tocs) {
			final int level = ref.getLeft().levelOf(report.getHeader(), styleName);
			if (level == -1|| styleName.toLowerCase().contains("toc"))
				continue;
			pendingEntries.add(new ParaPair(level, para, mark, text.toString().trim()));
			break;
		}
		// The buffer is cleared even when no TOC took the text.
		text.delete(0, text.length());
	}

	public void finish() {
		if (textPara != null)
			flushText(textPara, styleName, currentMark, textBuffer);
	}

	public void resolveFields() throws WordMLException {
		// Every TOC receives the whole pending list and decides for itself which entries to use.
		for (final TocRef tocReference : tocs)
			tocReference.getLeft().buildEntries(report.getHeader(), tocReference.getRight(), pendingEntries);
		for (final IndexRef index : indexes)
			index.getLeft().buildIndex(report.getHeader(), sortedPairs);
	}

	public void finishFields() {
		// Needs the entries and indexes built by resolveFields().
		for (final TocRef tocReference : tocs) {
			final ElementFieldTOC foo = tocReference.getLeft();
			foo.applyTabAlignment(report.getHeader(), pendingEntries);
		}
		for (final IndexRef index : indexes)
			index.getLeft().updatePageNumbers(sortedPairs);
	}

	private static class IndexRef extends Pair<ElementFieldIndex,ElementPara> {
		public IndexRef(ElementFieldIndex l, ElementPara r) {
			super(l, r);
		}
	}

	private static class TocRef extends Pair<ElementFieldTOC,ElementPara> {
		public TocRef(ElementFieldTOC l, ElementPara r) {
			super(l, r);
		}
	}
}
