package net.evsavo.xmlreport.layout;

import java.util.function.IntSupplier;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementPara;

class PageBreakDetector {

	private final IntSupplier pageCountSupplier;
	private int lastPageCount = -1;

	PageBreakDetector(IntSupplier currentPageCount) {
		this.pageCountSupplier = currentPageCount;
	}

	void recordPageCount() {
		lastPageCount = pageCountSupplier.getAsInt();
	}

	boolean startsNewPage(Element element) {
		int pageCount = pageCountSupplier.getAsInt();
		// With no recorded count, only page 1 counts as a new page.
		boolean diffPageCount = lastPageCount == -1
				? pageCount == 1
				: lastPageCount != pageCount;
		if (diffPageCount)
			return true;
		Element prev = element.getPrev();
		boolean previousWasBreak = prev != null && prev.isBreakFollowing();
		// Hidden paragraphs are stepped over and the first other element decides. A null or any
		// non-break element ends the search.
		while (!previousWasBreak) {
			if (prev instanceof ElementPara) {
				// skip now hidden para
				ElementPara prevPara = (ElementPara) prev;
				if (prevPara.isHidden()) {
					prev = prev.getPrev();
					continue;
				}
			} else if (prev instanceof ElementBreak) {
				previousWasBreak = true;
				continue;
			}
			break;
		}
		return !previousWasBreak;
	}

}
