package net.evsavo.xmlreport.tagstate;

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
import net.evsavo.env.Assertions;

/**
 * Utility class to help with merging documents and dealing with Element structures.
 */
public class DocMerger {
    /**
     * Return the last character in the previous output.
     *
     * @param destinationBody The body of the document to look in.
     * @return The last char, or null if there is none.
     */
    static public ElementChar findLastChar(DocBody destinationBody) {
        // Only the last body is searched. When it has no character, this returns null instead of
        // looking in outer bodies.
        ListBody bodyOn = destinationBody.getLastBody();
        if (bodyOn == null)
            return null;

        for (int i = bodyOn.size() - 1; i >= 0; i--) {
            if (bodyOn.get(i) instanceof ElementChar)
                return (ElementChar) bodyOn.get(i);
        }

        return null;
    }

    /**
     * Return the previous paragraph in the output document.
     *
     * @param destinationBody The body of the document to look in.
     * @return The last para.
     */
    static public ElementPara findNearestPara(DocBody destinationBody) {
        // Normal case: the last element of the destination is itself the paragraph.
        if (destinationBody.getLastElement() instanceof ElementPara)
            return (ElementPara) destinationBody.getLastElement();

        // check for an earlier paragraph in this body, or if first element we can go up from here.
        Assertions.unexpected();  // possible bug?
        for (int depth = destinationBody.getDepth() - 2; depth >= 0; depth--) {
            ListBody body = destinationBody.getBody(destinationBody.getDepth() - 2);
            if (body == null)
                // should've been caught above.
                Assertions.unexpected();
            else {
                // caught above, except if didn't remove length 0 bodies properly.
                Assertions.unexpected();
                ListIterator li = body.listIterator(body.size());
                while (li.hasPrevious()) {
                    Element elem = (Element) li.previous();
                    if (elem instanceof ElementPara)
                        return (ElementPara) elem;
                }

                // caught above.
                Assertions.unexpected();
            }
        }

        // we should never get here.
        Assertions.unexpected();
        return null;
    }

    static public void markRegionFont(Document file, int region, DocHeader destinationHeader) {
        // When the region has no font name, or the destination header lacks that font, nothing is
        // marked.
        String fontname = file.getInfo().getRegions().getFontName(region);
        if (fontname == null)
            return;
        FontAttributes font = destinationHeader.findFont(fontname);
        if (font == null)
            return;
        font.setMarked(true);
    }

    /**
     * Add all lists in the child header to the destination header used in the output document.
     *
     * @param childHeader       The header of the document whose lists need to be copied.
     * @param destinationHeader The header of the document to copy the lists to.
     * @return A map of list index in the child header to their new index in the destination header.
     */
    static public Map<Integer, Integer> mergeLists(DocHeader childHeader, DocHeader destinationHeader) {
        Map<Integer, Integer> listMap = new HashMap<Integer, Integer>();

        // first merge the lists so that the list indexes referencing them can be set correctly.
        for (ParaList childList : childHeader.getLists()) {
            int oldNum = childList.getNumber();
            ParaList parentList = new ParaList(destinationHeader, childList);
            // A style of the same name already in the destination wins. The copied list then gets
            // no style name.
            if (parentList.getStyleName() != null)
                if (destinationHeader.findStyle(parentList.getStyleName()) != null) {
                    // can't have 2 styles with the same name.
                    parentList.setStyleName(null);
                }
            int newNum = destinationHeader.addList(parentList, parentList.getAddFlag());
            // Only numbers that changed are recorded, so a missing key means the number stays the
            // same. For example, child list 2 stored as 5 gives {2=5}.
            if (oldNum != newNum)
                listMap.put(oldNum, newNum);
        }

        // and now the list indexes.
        Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
        for (ParaListIndex childIndex : childHeader.getListIndexes()) {
            ParaListIndex parentIndex = new ParaListIndex(childIndex);
            // An index that pointed at child list 2 now points at list 5. Lists whose numbers did
            // not change keep theirs.
            Integer num = listMap.get(childIndex.getListNumber());
            if (num != null)
                parentIndex.setListNumber(num.intValue());
            int oldNum = childIndex.getIndex();
            int newNum = destinationHeader.addListIndex(parentIndex, true);
            if (oldNum != newNum)
                indexMap.put(oldNum, newNum);
        }

        // This maps list index numbers, not list numbers. It is the map mergeStyles expects.
        return indexMap;
    }

    /**
     * Add all list or paragraph styles in the child header to the destination header used in the output document that
     * do not already exist in the output document. Can't have style's with the same name.
     *
     * @param childHeader       The header of the document whose styles need to be copied.
     * @param listMap           The map (returned from mergeLists) of list index's to new list indexes (for list styles).
     * @param destinationHeader The header of the document to copy the styles to.
     */
    static public void mergeStyles(DocHeader childHeader, Map<Integer, Integer> listMap, DocHeader destinationHeader) {
        for (ParaStyle styleChild : childHeader.getStyles()) {
            // Styles are matched by name. When the destination already has the name, its style is
            // kept and the child's is dropped.
            ParaStyle style = destinationHeader.findStyle(styleChild.getName());
            if (style == null) {
                ParaStyle styleParent = ParaStyle.copy(destinationHeader, styleChild);
                if (styleChild.getProperties().getListIndex() != null) {
                    // The lookup key is the style's list index value. When it is absent, the index
                    // was not renumbered and the copy keeps it.
                    Integer listNum = listMap.get(styleChild.getProperties().getListIndex().getValue());
                    if (listNum != null)
                        if (styleParent.getProperties().getListIndex().getValue() != listNum.intValue())
                            // changed list number.
                            styleParent.getProperties().setListIndex(new ListIndexProperty(listNum.intValue()));
                }
                destinationHeader.addStyle(styleParent);
            }
        }
    }

    static public void mergeFonts(DocHeader hdr, DocHeader destinationHeader) {
        // Compares every child font against every destination font. Cost is the product of the two
        // font counts.
        for (FontAttributes fnt : hdr.getFonts()) {
            boolean foundIt = false;
            for (FontAttributes fntPar : destinationHeader.getFonts())
                if (fntPar.equals(fnt)) {
                    // An equal font already present absorbs the child's attributes, so no
                    // duplicate is added.
                    fntPar.merge(fnt);
                    foundIt = true;
                    break;
                }
            if (!foundIt) {
                // The child's FontAttributes object itself is passed to the destination header.
                destinationHeader.addFont(fnt);
            }
        }
    }
}
