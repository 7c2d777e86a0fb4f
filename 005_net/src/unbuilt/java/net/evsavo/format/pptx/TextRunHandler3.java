/*
 * Handles a run-properties element. Under a:r it is stored in runs and set on the current run
 * character. Inside a text body of a non-table, non-placeholder shape, its bold, italic, strike
 * and size attributes are also copied onto the run character. Under a:br it goes to lineBreaks and
 * under a:fld to runs, and an err attribute of "1" marks a pending error.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ppt.ShapeTreeElementNonTable;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class TextRunHandler3 extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.enterState(PptxImporter.RUN_STATE);
        // This is set before the parent test, so the a:rPr branch of the run-props handler works
        // whatever this element's parent is.
        importer.currentRunProps = elem;

        String parent = importer.xmlStack.getPrevious().getTagName();
        if (parent.equals("a:r"))
        {
            importer.runs.addChild(elem);
            if (importer.docPos().runChar != null)
                importer.docPos().runChar.setRPr(elem);

            if ((importer.inTextBody) && (importer.currentShape instanceof ShapeTreeElementNonTable) && (!importer.currentShape.isPlaceholder()))
            {
                // Only the value "1" turns bold on; any other value leaves it as it was. After a
                // change, charStyle points at the run character, so later text uses it.
                if (importer.docPos().runChar != null && elem.containsAttribute("b") && (elem.getAttribute("b").getValue().equals("1")))
                {
                    (importer.docPos().runChar).getBold().setValue(true);
                    importer.docPos().charStyle = importer.docPos().runChar;
                }

                if (importer.docPos().runChar != null && elem.containsAttribute("i") && (elem.getAttribute("i").getValue().equals("1")))
                {
                    (importer.docPos().runChar).getItalic().setValue(true);
                    importer.docPos().charStyle = importer.docPos().runChar;
                }

                // "sngStrike" gives 1, "dblStrike" gives 2, and any other value, such as
                // "noStrike", gives 0.
                if (importer.docPos().runChar != null && elem.containsAttribute("strike"))
                {
                    String strike = elem.getAttribute("strike").getValue();
                    int val = 0;

                    if (strike.equals("sngStrike"))
                        val = 1;
                    else if (strike.equals("dblStrike"))
                        val = 2;
                    importer.docPos().runChar.getStrikeThrough().setValue(val);
                    importer.docPos().charStyle = importer.docPos().runChar;
                }

                // The size is read from the start tag's attributes and goes to the character from
                // currentRunChar, not to docPos().runChar.
                if (importer.hasRunChar() && importer.currentRunChar() != null)
                {
                    String strSz = attributes.get("sz");
                    if (strSz != null)
                    {
                        // Integer division of hundredths: "1800" gives 18, and "1850" also gives
                        // 18. A non-numeric value throws NumberFormatException.
                        int sz = Integer.parseInt(strSz) / 100;
                        importer.currentRunChar().getChar().getFontSize().setValue(sz);
                    }
                }
            }
        }
        else if (parent.equals("a:br"))
            importer.lineBreaks.addChild(elem);
        else if (parent.equals("a:fld"))
            importer.runs.addChild(elem);

        // This is checked for every parent.
        String err = attributes.get("err");
        if (err != null && err.equals("1"))
            importer.pendingError=-1;

    }
}
