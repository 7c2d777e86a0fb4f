package net.evsavo.xmlreport.xsnv;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ListBody;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Diagnostics;

/**
 * Static helpers for locating elements in a document body and merging the
 * lists, list indexes, styles and fonts of one document header into another.
 */
public class DocMerger {
	/**
	 * Looks only in the last list body, from its end backward. Returns null when that body holds
	 * no char element.
	 */
	public static ElementChar findLastChar(DocBody body) {
		ListBody list = body.getLastListBody();
		if (list == null)
			return null;
		for (int i = list.size() - 1; i >= 0; --i) {
			if (list.get(i) instanceof ElementChar)
				return (ElementChar) list.get(i);
		}
		return null;
	}

	public static ElementPara findLastPara(DocBody body) {
		if (body.getLastBodyElement() instanceof ElementPara)
			return (ElementPara) body.getLastBodyElement();

		Diagnostics.trap();
		// Starts at getBodyCount() - 2, so the last list body is not scanned. Null list bodies are
		// skipped.
		for (int i = body.getBodyCount() - 2; i >= 0; --i) {
			ListBody list = body.getListBody(i);
			if (list == null) {
				Diagnostics.trap();
				continue;
			}

			Diagnostics.trap();

			ListIterator li = list.listIterator(list.size());
			while (li.hasPrevious()) {
				Element e = (Element) li.previous();
				if (e instanceof ElementPara)
					return (ElementPara) e;
			}

			Diagnostics.trap();
		}
		Diagnostics.trap();
		return null;
	}

	/**
	 * Sets strikethrough on the font in headerOld whose name matches the char's font in document.
	 * Does nothing when either lookup finds nothing.
	 */
	public static void applyFontFlag(Document document, int charIndex, DocHeader headerOld) {
		String fontName = document.getHeader().getCharProps().getFontName(charIndex);
		if (fontName == null)
			return;

		FontAttributes fa = headerOld.findFontByName(fontName);
		if (fa == null)
			return;

		fa.setStrikethrough(true);
	}

	public static Map<Integer, Integer> buildParaListMap(DocHeader docOrig, DocHeader docNew) {
		// Merge ParaLists
		// Make list of changes we will make to the ParaLists we are adding
		Map<Integer, Integer> listIdMap = new HashMap<Integer, Integer>();

		// Lists are merged first so the index loop below can point copied indexes at their new
		// list ids.
		for (ParaList pl : docOrig.getLists()) {
			int oldId = pl.getId();
			ParaList planUsed = new ParaList(docNew, pl);
			// A suffix naming a style that already exists in the target is dropped.
			if (planUsed.getSuffix() != null && docNew.getStyleByName(planUsed.getSuffix()) != null)
				planUsed.setSuffix(null);

			int newId = docNew.addList(planUsed, false);
			// Only changed ids are recorded. For example, list 3 added as 7 gives {3=7}, and an
			// index on list 3 is rewritten to list 7.
			if (oldId != newId)
				// need to make a change
				listIdMap.put(oldId, newId);
		}

		// Make list of changes we will make to the ParaListIndexes we are adding
		Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();

		for (ParaListIndex pli : docOrig.getSortedListIndexes()) {
			int oldPos = pli.getPosition();
			ParaListIndex index = new ParaListIndex(pli);
			Integer listIdNew = listIdMap.get(pli.getListId());
			if (listIdNew != null)
				index.setListId(listIdNew);
			int newPos = docNew.findOrAddListIndex(index, true);
			if (oldPos != newPos) {
				// index has been remapped
				indexMap.put(oldPos, newPos);
			}
		}
		// Holds only positions that moved; a missing key means the index kept its position.
		return indexMap;
	}

	/**
	 * Expects the index map built by buildParaListMap for the same pair of headers.
	 */
	public static void copyParaStyles(DocHeader docOrig, Map<Integer, Integer> indexMap, DocHeader docNew) {
		// Copy the styles that do not yet exist in the target header, remapping
		// their list index where needed.
		for (ParaStyle psOld : docOrig.getSortedStyles()) {
			ParaStyle psNew = docNew.getStyleByName(psOld.getDisplayName());
			if (psNew != null)
				continue; // already a style with the same name, the existing style wins
			psNew = ParaStyle.copyStyleToHeader(docNew, psOld);
			// check if need to change number list
			if (psOld.getParaProps().getListIndex() != null) {
				Integer newIndex = indexMap.get(psOld.getParaProps().getListIndex().getIndex());
				if (newIndex != null && psNew.getParaProps().getListIndex().getIndex() != newIndex) {
					psNew.getParaProps().setListIndex(new ListIndexProperty(newIndex));
				}
			}
			docNew.addStyleCopy(psNew);
		}
	}

	public static void mergeFonts(DocHeader from, DocHeader to) {
		// Merge each font into an equal font of the target, or append it if none

		for (FontAttributes f : from.getFonts()) {
			boolean foundit = false;
			for (FontAttributes check : to.getFonts()) {
				if (check.equals(f)) {
					check.merge(f);
					foundit = true;
					break;
				}
			}
			if (!foundit)
				// it's new, add
				to.appendFont(f);
		}
	}

}
