package net.evsavo.document;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * Processes TOC fields. Instances of this class represent the field.
 *
 * @no.doc.part Fields
 */
public class ElementFieldTOC extends ElementField {
	/**
	 * \o method.
	 */
	public final static int HEADINGS = 0x01;
	/**
	 * \l method.
	 */
	public final static int LEVELS = 0x02;
	/**
	 * \t method.
	 */
	public final static int STYLES = 0x04;

	/**
	 * With no switches, entries are headings 1 through 3, matching the \o defaults below.
	 */
	private int method = HEADINGS;
	private int hdMin = 1;
	private int hdMax = 3;
	private boolean hyperlink = false;
	/**
	 * Maps a lowercased style name or id to a TOC level, filled from \t.
	 */
	private Map mapStyles = null;

	private String sepText = null;
	private boolean showPageNum = true;

	/**
	 * A matching pair of paragraph and the text heading to use for it.
	 */
	public static class ParaPair {
		private ElementPara p;
		private String text;

		/**
		 * Create this matching pair (paragraph and the text heading to use for it).
		 *
		 * @param p The paragraph.
		 * @param text The text heading for the paragraph.
		 */
		public ParaPair(ElementPara p, String text) {
			this.p = p;
			this.text = text;
		}

		/**
		 * The matching paragraph.
		 *
		 * @return The matching paragraph.
		 */
		public ElementPara getParagraph() {
			return p;
		}

		/**
		 * The matching text for the paragraph.
		 *
		 * @return The matching text for the paragraph.
		 */
		public String getText() {
			return text;
		}

	}

	/**
	 * Create this as a copy of the given TOC field, without its body.
	 *
	 * @param ft The field to copy.
	 */
	public ElementFieldTOC(ElementFieldTOC ft) {
		super(ft.cmd, null);

		method = ft.method;
		hdMin = ft.hdMin;
		hdMax = ft.hdMax;
		hyperlink = ft.hyperlink;
		// The map is copied so this TOC and its source do not share it. The string constructor
		// always sets mapStyles, so it is never null here.
		mapStyles = new HashMap(ft.mapStyles);
		sepText = ft.sepText;
		showPageNum = ft.showPageNum;
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Create the field from its instruction and body.
	 *
	 * @param cmd The field instruction.
	 * @param body The elements of the field body.
	 */
	public ElementFieldTOC(String cmd, LinkedList body) {
		super(cmd, body);

		mapStyles = new HashMap();
		String[] opts = parseOptions(cmd);
		for (int i = 1; i < opts.length; i++) {
			// These switches take no argument and are ignored.
			if (opts[i].equals("\\a") || opts[i].equals("\\u") || opts[i].equals("\\w") || opts[i].equals("\\x") || opts[i].equals("\\z")) {
				DebugTrap.checkIf(opts[i].equals("\\a"));
				DebugTrap.checkIf(opts[i].equals("\\w"));
				DebugTrap.checkIf(opts[i].equals("\\x"));
			}
			else if (opts[i].equals("\\b") || opts[i].equals("\\c") || opts[i].equals("\\d") || opts[i].equals("\\f") || opts[i].equals("\\l") || opts[i].equals("\\s")) {
				DebugTrap.checkIf(opts[i].equals("\\b"));
				DebugTrap.checkIf(opts[i].equals("\\c"));
				DebugTrap.checkIf(opts[i].equals("\\d"));
				DebugTrap.checkIf(opts[i].equals("\\f"));
				DebugTrap.checkIf(opts[i].equals("\\l"));
				DebugTrap.checkIf(opts[i].equals("\\s"));
				// skip the switch's argument
				i++;

			}
			else if (opts[i].equals("\\n")) {// no page numbers
				showPageNum = false;
				// \n may be followed by a level range starting with a digit. The range is consumed
				// and ignored, so page numbers are dropped for every level.
				if (i < opts.length - 1 && opts[i + 1].length() > 0 && opts[i + 1].charAt(0) != '\\' && Character.isDigit(opts[i + 1].charAt(0))) {
					DebugTrap.check();
					i++;
				}
			}
			else if (opts[i].equals("\\p")) {// separator between entry text and page number
				// \p as the last option leaves sepText null, so the tab layout is used.
				if (i < opts.length - 1) {
					i++;
					sepText = opts[i];
				}
			}
			else if (opts[i].equals("\\h")) {
				hyperlink = true;
			}
			else if (opts[i].equals("\\l")) {
				DebugTrap.check();
				AssertException._assert(false);
				method |= LEVELS;
				if (i < opts.length - 1) {
					i++;
					parseHeadingLevels(opts[i]);
				}
			}
			else if (opts[i].equals("\\o")) {
				method |= HEADINGS;
				// \o without a range keeps the hdMin/hdMax defaults of 1 and 3.
				if (i < opts.length - 1 && opts[i + 1].charAt(0) != '\\') {
					i++;
					parseHeadingLevels(opts[i]);
				}
			}
			else if (opts[i].equals("\\t")) {
				method |= STYLES;
				// The argument alternates style name and level. For example, "Title,1,Sub,2" maps
				// "title" to 1 and "sub" to 2. Names are lowercased so getLevel matches without
				// regard to case.
				StringTokenizer tokens = new StringTokenizer(opts[++i], ",");
				while (tokens.hasMoreTokens()) {
					String name = tokens.nextToken().trim();
					int level = Integer.parseInt(tokens.nextToken().trim());
					mapStyles.put(name.toLowerCase(), new Integer(level));
				}
			}
		}
	}

	/**
	 * Parse number-number heading levels.
	 *
	 * @param hds hd-hd (example: "1-3").
	 */
	private void parseHeadingLevels(String hds) {
		// Only single-digit ranges such as "1-3" pass the assert. Both ends are inclusive.
		AssertException._assert(hds.length() == 3);
		int pos = hds.indexOf('-');
		hdMin = Integer.parseInt(hds.substring(0, pos));
		hdMax = Integer.parseInt(hds.substring(pos + 1));
	}

	/**
	 * Create a copy of this field without its body.
	 *
	 * @param deep Not used.
	 * @return This object duplicated to a new object.
	 */
	public Element copy(boolean deep) {
		return new ElementFieldTOC(this);
	} // copy

	public int getMethod() {
		return method;
	}

	public boolean isDynamic() {
		return true;
	}

	/**
	 * Build the body of the TOC from the paragraph and text pairs provided. The first entry goes
	 * in the paragraph this TOC is in; each later entry gets a new paragraph in the TOC style
	 * of its level. Paragraphs whose level is not included are skipped.
	 *
	 * @param doc the doc all the lists we are using are built from/part of.
	 * @param toc the paragraph we are in.
	 * @param pairs a list of paragraphs in the document body.
	 */
	public void buildBody(DocumentSettings doc, ElementPara toc, List pairs) {
		// tab stop for the entries: from the first paragraph in the body, else from this paragraph
		TabStop last = toc.getProps().getNextTab(0);
		// saveBody is the same list as body, so both scans below must finish before body.clear().
		LinkedList saveBody = body;
		for (ListIterator li = saveBody.listIterator(); li.hasNext();) {
			Element e = (Element) li.next();
			if (e instanceof ElementPara) {
				last = ((ElementPara) e).getProps().getNextTab(0);
				break;
			}
		}

		ElementPara endCR = null;
		ElementChar endChar = null;

		// find the last paragraph and the last character run of the body
		for (ListIterator li = saveBody.listIterator(saveBody.size()); li.hasPrevious();) {
			Element e = (Element) li.previous();
			// endChar later styles each PAGEREF created by the factory. endCR is re-added after
			// the entries.
			if (endCR == null && e instanceof ElementPara) {
				endCR = (ElementPara) e;
				if (endChar != null)
					break;
			}
			if (endChar == null && e instanceof ElementChar) {
				endChar = (ElementChar) e;
				if (endCR != null)
					break;
			}
		}

		body.clear();
		// The first entry goes into the TOC's own paragraph, so no new paragraph is added for it.
		ElementPara p = toc;
		ElementChar rcStyle;
		ElementTab tabLast;

		boolean first = true;
		for (Iterator pi = pairs.iterator(); pi.hasNext();) {
			ParaPair pair = (ParaPair) pi.next();
			int level = getLevel(doc, pair.getParagraph());
			// if this paragraph is not included, skip it.
			if (level == -1)
				continue;

			// Bookmark name we will link to.
			String tocBookmark = makeBookmarkName(pair.getParagraph().getRefId());

			if (!first) {
				// The copied tab stop is added only without a \p separator, because the separator
				// text takes the tab's place.
				Style st = doc.findTocStyle(level);
				p = new ElementPara(st.getPara(), true);
				p.getProps().getStyle().setValue(st.getEffectiveId());
				if (sepText == null)
					p.getProps().addTab(last.getPosition(), last.getAlign(), last.getLeader());
				body.add(p);

				// character formatting of the new paragraph's style.
				rcStyle = new ElementChar(st.getChr());
				body.add(rcStyle);
			}
			else {
				first = false;
			}

			if (hyperlink) {
				ElementLink link = new ElementLink(tocBookmark, 1);
				body.add(link);

				// Register the hyperlink.
				doc.registerHyperlink(link);
			}

			// TOC entry text (the reference text).
			Style st = doc.findStyleByName(p.getProps().getStyle().getValue());
			rcStyle = new ElementChar(st.getChr());
			body.add(rcStyle);

			if (sepText == null) {
				ElementText et = new ElementText(pair.getText());
				body.add(et);

			  if (showPageNum) {
          // The page number goes at the first tab stop past the left indent.
          int indent = p.getProps().getLeftIndent().getValue();
          TabStop lastTab = p.getProps().getNextTab(indent + 1);
          tabLast = new ElementTab(lastTab);
          body.add(tabLast);
        }
			} // if ...
			else {
				// With \p, the separator is appended directly to the text and no tab is inserted.
				ElementText et = new ElementText(pair.getText() + sepText);
				body.add(et);
			} // else ...

			if (showPageNum) {
				// The PAGEREF starts with the paragraph's current page number. setParaRef lets
				// updatePageNum find it again.
				ElementFieldPageRef f = (ElementFieldPageRef) ElementField.factory(doc, endChar, "PAGEREF " + tocBookmark + (hyperlink ? " \\h" : ""), new ElementText(Integer.toString(pair.getParagraph().getPageNum())))[0];
				f.setParaRef(pair.getParagraph().getRefId());
				body.add(f);
			}

			// Closes the link opened for this entry, so the link spans the text and page number.
			if (hyperlink) {
				ElementLinkEnd end = new ElementLinkEnd();
				body.add(end);
			}
		}

		// keep the last paragraph of the old body at the end.
		if (endCR != null)
			body.add(endCR);
	}

  /**
   * Update the page numbers of the PAGEREF fields in the body from the paragraphs they reference.
   * 
   * @param pairs a list of all paragraphs in the document & their page numbers.
   */
  public void updatePageNum(List pairs) {
    // Only PAGEREF fields directly in the body are updated, each from the first pair with the same
    // ref id. Fields with no matching pair keep their number.
    for (Element e : (LinkedList<Element>) body) {
      if (!(e instanceof ElementFieldPageRef))
        continue;
      ElementFieldPageRef f = (ElementFieldPageRef) e;

      for (Iterator pi1 = pairs.iterator(); pi1.hasNext();) {
        ParaPair pair = (ParaPair) pi1.next();
        if (pair.getParagraph().getRefId() != f.getParaRef())
          continue;
        f.setPageNum(pair.getParagraph().getPageNum());
        break;
      } // pair ...
    } // foreach e
  }

	/**
	 * Get the level (from the para and style values) that we are using.
	 *
	 * @param doc the current document.
	 * @param p The paragraph we are checking.
	 * @return the level, or -1 if this paragraph is not included.
	 */
	public int getLevel(DocumentSettings doc, ElementPara p) {
		// The \t map is checked first, by style name and then by effective id. A listed style
		// overrides its heading level.
		if ((method & STYLES) != 0) {
			Style style = doc.getStyleOrDefault(p.getProps().getStyle().getValue(), 1);
			Integer Ilevel = (Integer) mapStyles.get(style.getName().toLowerCase());
			if (Ilevel == null)
				Ilevel = (Integer) mapStyles.get(style.getEffectiveId().toLowerCase());

			if (Ilevel != null)
				return Ilevel.intValue();
		}

		if ((method & HEADINGS) != 0) {
			Style style = doc.getStyleOrDefault(p.getProps().getStyle().getValue(), 1);
			int level = style.getHeadingLevel();
			// With the default 1-3, a heading level of 4 is excluded and falls through to -1.
			if (hdMin <= level && level <= hdMax)
				return level;
		}

		if ((method & LEVELS) != 0) {
			AssertException._assert(false);
		}

		return -1;
	}

  /**
   * For example, paraId 42 gives "_Toc42". The link and the PAGEREF built for an entry both use
   * this name.
   */
  public static String makeBookmarkName(int paraId) {
    return "_Toc"+paraId;
  }
	public String toString() {
		return "field-toc" + "{" + super.toString() + "}";
	}
}
