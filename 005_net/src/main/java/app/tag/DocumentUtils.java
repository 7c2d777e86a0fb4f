package app.tag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.ElementList;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Checks;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A grouping of utilities used in data field processing.
 */
public class DocumentUtils
{
    /**
     * @param elementList The element list to check.
     * @return The last character in the current list of the supplied stack
     *         or null if there is no current list or it holds no character.
     */
    public static ElementChar findLastChar(ElementStackWalker elementList)
    {
        ElementList currentList = elementList.topElements();
        if (currentList == null)
            return (null);

        // Scanning from the end makes the character nearest the tail win.
        for (int i = currentList.size() - 1; i >= 0; --i)
        {
            if (currentList.get(i) instanceof ElementChar)
                return ((ElementChar) currentList.get(i));
        }

        return (null);
    }

    /**
     * Finds the paragraph the input elements are contained within.
     *
     * @param elementList Element list to search.
     * @return The near by paragraph or null if not found.
     */
    public static ElementPara findParagraph(ElementStackWalker elementList)
    {
        // Check current list.
        ElementList currentList = elementList.topElements();
        if (currentList != null)
        {
            // Starting past the last element lets previous() walk from the tail toward the head.
            ListIterator iter = currentList.listIterator(currentList.size());
            while (iter.hasPrevious())
            {
                Element e = (Element) iter.previous();
                if (e instanceof ElementPara)
                    return ((ElementPara) e);
            }
        }

        // Fall back to the tail of the list two levels up.
        if (elementList.size() < 2)
        {
            // With fewer than two levels there is no list two levels up, so this is reported
            // through Checks.bad and null returned.
            Checks.bad();
            return (null);
        }

        // With depth 3 this reads elementsAt(1).
        ElementList list = elementList.elementsAt(elementList.size() - 2);

        if (list == null)
        {
            Checks.bad();
            return (null);
        }

        Element e = list.getLastElement();
        // Only the tail is examined; any other element type yields null.
        return (e instanceof ElementPara ? (ElementPara) e : null);
    }

    /**
     * Puts font usage info into the font.
     *
     * @param docData  Document data.
     * @param fontNum  The font number.
     * @param fontColl Document header font collection.
     */
    public static void applyFontUsage(Document docData, int fontNum, DocHeader fontColl)
    {
        // A null font name, or no matching font in fontColl, leaves usage flags untouched.
        String fontName = docData.getHeader().getCharProps().getFont().getName(fontNum);
        if (fontName == null)
            return;

        FontAttributes fontAttr = fontColl.getFont(fontName);
        if (fontAttr == null)
            return;

        fontAttr.setBothUsed(true);
    }

    /**
     * Adds the lists and list indexes within the source header into the
     * target header.
     *
     * @param source Source header.
     * @param target Target header.
     * @return A map where the keys are list indexes from the source header and
     *         the values are the differing list indexes within the target header.
     */
    public static Map mapListIds(DocHeader source, DocHeader target)
    {
        // Lists are added before list indexes so an index can be given its list's new id before it
        // is added.
        Map idMap = new HashMap();
        for (Iterator iter = source.listValues().iterator(); iter.hasNext(); )
        {
            ParaList list = (ParaList) iter.next();
            int id = list.getId();

            // Only ids the target changed are recorded, so an absent key means the id was kept.
            int newId = target.addImportList(list, source.getTemplateFormat() != ProcessReport.TEMPLATE_TYPE_HTML);
            if (id != newId)
                idMap.put(new Integer(id), new Integer(newId));
        }

        Map indexMap = new HashMap();
        for (Iterator iter = source.listIndexValues().iterator(); iter.hasNext(); )
        {
            ParaListIndex index = (ParaListIndex) iter.next();
            // Apply the remapped list id, if any.
            Integer mapId = (Integer) idMap.get(new Integer(index.getId()));
            // This rewrites the source ParaListIndex in place before it is handed to the target.
            if (mapId != null)
                index.setId(mapId.intValue());
            int in = index.getIndex();
            int newIn = target.addImportListIndex(index, true);

            // Only changed indexes enter the result: source index 4 added as 6 maps 4 to 6, while
            // 5 kept as 5 is absent.
            if (in != newIn)
                indexMap.put(new Integer(in), new Integer(newIn));
        }

        return (indexMap);
    }

    /**
     * Adds the styles within the source header that have no style of the same
     * name in the target header into the target header and returns a mapping
     * of source style ids to target style ids.
     *
     * @param source  Source header.
     * @param idMap   List index map.
     * @param target  Target header.
     * @return A map where the keys are style ids from the source header and
     *         the values being style ids within the target header.
     */
    public static Map mapStyles(DocHeader source, Map idMap, DocHeader target)
    {
        // Imported styles are kept so their based-on links can be fixed once every imported style
        // is in the target.
        List basedOnStyles = new ElementDeque();
        Map namesMap = new HashMap();
        ParaStyle newStyle;
        for (Iterator iter = source.styleValues().iterator(); iter.hasNext(); )
        {
            ParaStyle style = (ParaStyle) iter.next();

            boolean found = false;
            for (Iterator iter2 = target.styleValues().iterator(); iter2.hasNext(); )
            {
                ParaStyle newStyle1 = (ParaStyle) iter2.next();

				// Check the names match.
            	if (!newStyle1.getName().equals(style.getName()))
            		continue;

                // The first target style with the same name is reused; a mapping is recorded only
                // when its num or id differs.
                if (newStyle1.getNum() != style.getNum() || !newStyle1.getId().equals(style.getId()))
                    namesMap.put(style.getId(), newStyle1.getId());
                found = true;
                break;
            }

            if (!found)
            {
                // idMap holds list indexes as returned by mapListIds; the source style's list
                // index is rewritten in place before import.
                Integer lid = (Integer) idMap.get(new Integer(style.getPara().getListIndex().getValue()));
                if (lid != null)
                    style.getPara().getListIndex().setValue(lid.intValue());
                String styleId = style.getId();
                // The target may give the style a different id, so the returned id is mapped.
                String newId = target.addImportStyle(style);
                basedOnStyles.add(style);
                namesMap.put(styleId, newId);
            }
        }

        for (Iterator iter = basedOnStyles.iterator(); iter.hasNext(); )
        {
            newStyle = (ParaStyle) iter.next();
            // Styles with a null or empty based-on value need no relinking.
            if (newStyle.getBasedOn().getValue() == null || newStyle.getBasedOn().getValue().length() == 0)
                continue;

            String styleId = newStyle.getId();
            // Looks up the imported copy in the target by the style's current id.
            ParaStyle target2 = target.getStyle(styleId);

            String newName = (String) namesMap.get(target2.getBasedOn().getValue());
            if (newName == null)
            {
                // Unmapped, but the target already has the based-on style: leave it.
                if (target.getStyle(target2.getBasedOn().getValue()) != null)
                    continue;
            }
            target2.getBasedOn().setValue(newName);
        }
        // Holds renamed reused styles and every imported style.
        return (namesMap);
    }


    /**
     * Adds the fonts from the source header into the target header.
     *
     * @param source  Source header.
     * @param target  Target header.
     */
    public static void mergeFonts(DocHeader source, DocHeader target)
    {
        FontAttributes fontAttrs;
        // Fonts are matched with FontAttributes.equals; a match merges usage into the target entry
        // instead of adding a second copy.
        for (Iterator iter = source.fontCollection().iterator(); iter.hasNext(); )
        {
            fontAttrs = (FontAttributes) iter.next();

            boolean found = false;
            for (Iterator iter2 = target.fontCollection().iterator(); iter2.hasNext(); )
            {
                FontAttributes cfa = (FontAttributes) iter2.next();
                if (cfa.equals(fontAttrs))
                {
                    found = true;
                    cfa.mergeUsed(fontAttrs);
                    break;
                }
            }

            if (!found)
                target.addImportFont(fontAttrs);
        }

    }

}
