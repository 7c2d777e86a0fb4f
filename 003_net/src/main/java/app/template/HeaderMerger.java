package app.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.DebugTrace;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Functions for merging headers and related items
 */
public class HeaderMerger {

    /**
     * Given a parallel stack, return the top ElementChar (if any) on the stack, or null if no element chars.
     * @param inStack the document's element stack.
     * @return the top ElementChar (if any) on the stack, or null if no element chars.
     */
    public static ElementChar findLastCharElement(ElementStackWalker inStack) {
        // A scope with no element list gives null rather than an exception.
        ElementList scopeElements=inStack.topElements();
        if (scopeElements==null)
            return null;
        // Scans from the end, so the most recently added ElementChar wins.
        for (int i=scopeElements.size()-1; i >= 0; i--) {
            if (scopeElements.get(i) instanceof  ElementChar)
                return (ElementChar) scopeElements.get(i);
        }
        return null;
    }

    /**
     * Look up the current scope chain and return the first item that is an ElementPara (first the top scope, then above
     * until the top).
     * @param inStack the document's element stack.
     * @return the first item that is an ElementPara (first the top scope, then above
     * until the top).
     */
    public static ElementPara findParagraphElement(ElementStackWalker inStack) {
        // The top scope is checked only through its start element. Its element list is not
        // scanned.
        if (inStack.topStartElement() instanceof  ElementPara)
            return (ElementPara) inStack.topStartElement();
        DebugTrace.trace();
        // Starts at size()-2 to skip the top scope, already checked above. Walks down toward the
        // bottom so the nearest paragraph wins.
        for (int i=inStack.size()-2; i >= 0; i--) {
            ElementList scopeElements=inStack.elementsAt(i);
            if (scopeElements==null) {
                DebugTrace.trace();
                continue;
            }
            DebugTrace.trace();
            // Each list is read back to front, so the last paragraph in a scope is found first.
            ListIterator iterElements=scopeElements.listIterator(scopeElements.size());
            while (iterElements.hasPrevious()) {
                Element element=(Element) iterElements.previous();
                if (element instanceof ElementPara)
                    return (ElementPara) element;
            }
            DebugTrace.trace();
        }
        DebugTrace.trace();
        return null;
    }

    /**
     * Flag the font used in the source as used in the destination.
     * @param src the source document (element's font used).
     * @param fileType the font index used.
     * @param dst the destination document (to add the used font to).
     */
    public static void markFontUsed(Document src, int fileType, DocHeader dst) {
        // fileType selects which of the source character font entries is used. Only a null key at
        // the end of this chain is tolerated.
        String fontKey = src.getHeader().getCharProps().getFont().getFont(fileType).getValue();
        if (fontKey==null)
            return;
        // A font missing from the destination is left unmarked, with no error.
        FontAttributes font=dst.getFont(fontKey);
        if (font==null)
            return;
        font.setBothUsed(true);
    }

    /**
     * Merge the lists (numbers/bullets) used in the passed in document with those in the destination header.
     * @param dsth the source header.
     * @param dh the resulting merged header we are adding to.
     * @return a map from src list index to the resulting dest list index (only if they vary).
     */
    public static Map mergeLists(DocHeader dsth, DocHeader dh) {
        // Lists are merged before list indexes because each index refers to a list id that may
        // change. If source list 3 is imported as 7, the map holds {3→7}. Unchanged ids are left
        // out, so a null lookup means keep the id.
        Map mapList=new HashMap(); // srcListId to the added list id (if different)
        Collection coll=dsth.listValues();
        Iterator iter=coll.iterator();
        while (iter.hasNext()) {
            ParaList srcList=(ParaList) iter.next();
            // The second argument is false only when the source template format is 3.
            int newId=dh.addImportList(srcList, dsth.getTemplateFormat() != ProcessReport.TEMPLATE_TYPE_HTML);
            if (srcList.getId() != newId)
                mapList.put(srcList.getId(), newId);
        }
        // once all the lists are mapped, map the list indices in the src header
        Map mapListIndex=new HashMap(); // src list index to the added list index (if different)
        coll=dsth.listIndexValues();
        iter=coll.iterator();
        while (iter.hasNext()) {
            ParaListIndex srcListIndex=(ParaListIndex) iter.next();
            Integer newId=(Integer) mapList.get(srcListIndex.getId());
            // Rewrites the source header's own list index object before it is imported.
            if (newId != null)
                srcListIndex.setId(newId.intValue());
            // The old index is read before the import, so map keys are always source indexes.
            int oldIndex=srcListIndex.getIndex();
            int newIndex=dh.addImportListIndex(srcListIndex, true);
            if (oldIndex != newIndex)
                mapListIndex.put(oldIndex, newIndex);
        }
        return mapListIndex;
    }

    /**
     * Merge the styles used in the passed in document with those in the destination header.
     * @param dsth the source header.
     * @param mapListIndex the map of list indices created in mergeLists().
     * @param dh the resulting merged header we are adding to.
     * @return a map from src style id to the resulting dest style id for styles that vary.
     */
    public static Map mergeStyles(DocHeader dsth, Map mapListIndex, DocHeader dh) {
        // The list index map from mergeLists must be built first, because imported styles have
        // their list index rewritten through it.
        List newStyles = new ArrayList();
        Map mapStyleId = new HashMap(); // srcStyle id to destination style id (if different)
        Collection coll=dsth.styleValues();
        Iterator iter=coll.iterator();
        while (iter.hasNext()) {
            ParaStyle srcStyle=(ParaStyle) iter.next();
            boolean found=false;
            Collection coll2=dh.styleValues();
            Iterator iter2=coll2.iterator();
            while (iter2.hasNext()) {
                ParaStyle dstStyle=(ParaStyle) iter2.next();
                // Styles are matched by id alone. A match with a differing num or name still
                // records an entry in the map.
                if (!dstStyle.getId().equals(srcStyle.getId()))
                    continue;
                if ((dstStyle.getNum() != srcStyle.getNum()) || (!dstStyle.getName().equals(srcStyle.getName())))
                    mapStyleId.put(srcStyle.getId(), dstStyle.getId());
                found=true;
                break;
            }
            if (!found) {
                // Only styles missing from the destination are rewritten and imported.
                Integer newListIndex=(Integer) mapListIndex.get(srcStyle.getPara().getListIndex().getValue());
                if (newListIndex != null)
                    srcStyle.getPara().getListIndex().setValue(newListIndex.intValue());

                String oldId = srcStyle.getId();
                String newId=dh.addImportStyle(srcStyle);
                // Imported styles are kept so their based-on links can be fixed after all imports.
                // A based-on style may be imported later in the loop.
                newStyles.add(srcStyle);
               mapStyleId.put(oldId, newId);
            }
        }
        // fix based on
        iter=newStyles.iterator();
        while (iter.hasNext()) {
            ParaStyle style=(ParaStyle) iter.next();
            // Styles with no based-on value, whether null or empty, need no fixing.
            if ((style.getBasedOn().getValue() == null) || (style.getBasedOn().getValue().length() == 0))
                continue;
            ParaStyle style2 = dh.getStyle(style.getId());
            String newId=(String)mapStyleId.get(style2.getBasedOn().getValue());
            // The existing based-on value is kept when there is no mapping and the destination
            // already has that style. Otherwise it is replaced with the mapped id, which may be
            // null.
            if ((newId == null) && (dh.getStyle(style2.getBasedOn().getValue())!=null))
                continue;
           style2.getBasedOn().setValue(newId);
        }

        return mapStyleId;
    }

    /**
     * Merge the fonts used in the passed in document with those in the destination header.
     * @param dsth the source header.
     * @param dh the resulting merged header we are adding to.
     */
    public static void mergeFonts(DocHeader dsth, DocHeader dh) {
        // Fonts are matched with equals. A match merges the used flags into the destination font,
        // and any other font is imported.
        Iterator iter=dsth.fontCollection().iterator();
        while (iter.hasNext()) {
            FontAttributes srcFont=(FontAttributes) iter.next();
            boolean found=false;
            Iterator iter2 = dh.fontCollection().iterator();
            while (iter2.hasNext()) {
                FontAttributes dstFont=(FontAttributes) iter2.next();
                if (!dstFont.equals(srcFont))
                    continue;
                found=true;
                dstFont.mergeUsed(srcFont);
                break;
            }
            if (!found)
                dh.addImportFont(srcFont);
       }
    }
}
