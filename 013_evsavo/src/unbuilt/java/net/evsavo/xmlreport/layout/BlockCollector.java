package net.evsavo.xmlreport.layout;

import java.util.List;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementLine;

/**
 * Collects the block elements of placement kind 105 that lie on the same
 * line as the anchor element.
 */
final class BlockCollector {
    private BlockCollector() {
    }

    /**
     * Leaves in result the kind-105 blocks of the anchor's line, before and after the anchor,
     * matched by reference id; if the anchor is never met, result holds those after the last line
     * or break.
     */
    static void collectBlocksAroundAnchor(Iterable<Element> body, int anchorReferenceId, List<ElementBlock> result) {
        // Cleared first, so earlier contents never survive.
        result.clear();
        boolean inTextLine = false;

        for (Element elemOn : body) {
            if (elemOn.getReferenceId() == anchorReferenceId)
                inTextLine = true;

            if ((elemOn instanceof ElementLine) || (elemOn instanceof ElementBreak)) {
                // end of a line: stop after the anchor's line, else start over
                if (inTextLine)
                    break;
                result.clear();
                continue;
            }

            if (!(elemOn instanceof ElementBlock))
                continue;

            ElementBlock block = (ElementBlock) elemOn;
            if (block.getPlacement().getKind() != 105)
                continue;

            result.add(block);
        }
    }
}
