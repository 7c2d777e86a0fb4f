package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.ElementNode;
import net.evsavo.document.AttributeList;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSlideLayout;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.Property;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.XmlAttribute;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

public class PptxReader implements  ColorRef {
    static private Map themeHandlers;
    static private Map colorHandlers;
    static private Map fontHandlers;


    private static Map attributeHandlers;

    private static Map textHandlers;


    // element controls, keyed by tag name
    private static Map shapeHandlers = new HashMap<>();

    private static Map graphicFrameHandlers;


    private static class ppt_lt2Control extends  PptxReader.PptxControl
    {
        private  ppt_lt2Control()
        {
        }

        /**
         * Needs an open colour scheme from a:clrScheme or a:extraClrScheme. The new entry is added
         * there and also becomes the current scheme colour.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, lt2Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }

    private static class ppt_dk2Control extends  PptxReader.PptxControl
    {
        private  ppt_dk2Control()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, dk2Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }

    private static class ppt_lt1Control extends  PptxReader.PptxControl
    {
        private  ppt_lt1Control()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, lt1Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }

    private static class ppt_dk1Control extends  PptxReader.PptxControl
    {
        private  ppt_dk1Control()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, dk1Controls());
            Property   p = (Property) newProperty(reader);
            colorScheme(reader).add(p);
            setSchemeColor(reader, p);
        }  // startControl()

    }

    private static class ppt_fmtSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_fmtSchemeControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, fmtSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setFmtSchemeAttrs(atts);
        }  // startControl()

    }

    private static class ppt_clrSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_clrSchemeControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, clrSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setClrSchemeAttrs(atts);
            // While the scheme is open, colour entries such as lt1 and dk1 add themselves to it.
            // endControl clears it so that later colours are not added.
            setInColorScheme(reader, true);
            setColorScheme(reader, theme(reader).getClrScheme());
        }  // startControl()

        void endControl(PptxReader reader, String tag) {
            setInColorScheme(reader, false);
            setColorScheme(reader, null);
        }


    }

    private static class ppt_extraClrSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_extraClrSchemeControl()
        {
        }

        /**
         * Reuses the clrScheme child handlers, but the entries are collected into this new
         * property instead of the theme's main scheme.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, clrSchemeControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getExtraClrSchemeLst().add(p);
            setInColorScheme(reader, true);
            setColorScheme(reader, p);
        }  // startControl()

        void endControl(PptxReader reader, String tag) {
            setInColorScheme(reader, false);
            setColorScheme(reader, null);
        }


    }

    private static class ppt_objectDefaultsControl extends  PptxReader.PptxControl
    {
        private  ppt_objectDefaultsControl()
        {
        }

        /**
         * No handlers are pushed, so children are handled by whatever handlers are current.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            theme(reader).setObjectDefaults(p);
        }  // startControl()

    }

    private static class ppt_extraClrSchemeLstControl extends  PptxReader.PptxControl
    {
        private  ppt_extraClrSchemeLstControl()
        {
        }

        /**
         * The list property must exist before any a:extraClrScheme inside it, since each of those
         * adds itself to this list.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, extraClrSchemeLstControls());
            Property   p = (Property) newProperty(reader);
             theme(reader).setExtraClrSchemeLst(p);
        }  // startControl()

    }

    private static class ppt_fontSchemeControl extends  PptxReader.PptxControl
    {
        private  ppt_fontSchemeControl()
        {
        }

        /**
         * The scheme name is stored twice: in the theme attributes and in the document's theme
         * info.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, fontSchemeControls());
            AttributeList atts = new AttributeList();
            atts.addAttribute(new XmlAttribute("name", xar.getValue("name")));
            theme(reader).setFontSchemeAttrs(atts);
            document(reader).getThemeInfo().setFontSchemeName(xar.getValue("name"));
         }  // startControl()

    }

    private static class ppt_themeElementsControl extends  PptxReader.PptxControl
    {
        private  ppt_themeElementsControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, themeElementsControls());
         }  // startControl()

        /**
         * The theme is handed to the document's theme info only when themeElements closes, after
         * all schemes are read.
         */
        void endControl(PptxReader reader, String tag) {
            setInThemeElements(reader, false);
            document(reader).getThemeInfo().setTheme(theme(reader));
        }

    }

    private static class ppt_minorFont_latinControl extends  PptxReader.PptxControl
    {
        private  ppt_minorFont_latinControl()
        {
        }

        /**
         * A non-empty typeface fills minor font slots 0, 3 and 4. A missing or empty one leaves
         * them unchanged. The property is still added under the group tag set by the enclosing
         * minorFont.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, minorFontControls());
            String   s = xar.getValue("typeface");
            if ((s != null) && (s.length() > 0))
            {
               document(reader).getThemeInfo().setMinorFont(0, s);
                document(reader).getThemeInfo().setMinorFont(3, s);
                document(reader).getThemeInfo().setMinorFont(4, s);
            }
            Property   p = (Property) newProperty(reader);
            reader.addFontProperty(theme(reader).getFontScheme(), fontTag(reader), p);
         }  // startControl()

    }

    private static class ppt_majorFont_latinControl extends  PptxReader.PptxControl
    {
        private  ppt_majorFont_latinControl()
        {
        }

        /**
         * Fills major font slots 0, 3 and 4 the same way. Unlike the minor latin handler, it
         * pushes no handlers.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            String   s = xar.getValue("typeface");
            if ((s != null) && (s.length() > 0))
            {
               document(reader).getThemeInfo().setMajorFont(0, s);
                document(reader).getThemeInfo().setMajorFont(3, s);
                document(reader).getThemeInfo().setMajorFont(4, s);
            }
            Property   p = (Property) newProperty(reader);
            reader.addFontProperty(theme(reader).getFontScheme(), fontTag(reader), p);
         }  // startControl()

    }

    private static class ppt_minorFontControl extends  PptxReader.PptxControl
    {
        private  ppt_minorFontControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, minorFontControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getFontScheme().add(p);
            // The font tag tells latin children which group they belong to. It is reset to null on
            // close.
            setFontTag(reader, "a:minorFont");
         }  // startControl()

        void endControl(PptxReader reader, String tag) {
            setFontTag(reader, null);
        }


    }

    private static class ppt_majorFontControl extends  PptxReader.PptxControl
    {
        private  ppt_majorFontControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            pushControls(reader, majorFontControls());
            Property   p = (Property) newProperty(reader);
            theme(reader).getFontScheme().add(p);
            setFontTag(reader, "a:majorFont");
         }  // startControl()

        void endControl(PptxReader reader, String tag) {
            setFontTag(reader, null);
        }


    }


    // Text body of a shape. When it belongs to a shape it becomes a textbox element.
    private static class txBodyControl extends  PptxReader.PptxControl
    {
        private  txBodyControl()
        {
        }

    /**
     * The text body is always created on the current shape, but a textbox element is made only
     * inside a shape. endControl likewise does nothing outside a shape.
     */
    public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
        pushControls(reader, txBodyControls());
        setTxBody(reader, currentShape(reader).newTxBody());
        setInTxBody(reader, true);

        if (inShape(reader)) {
            // first in text box
            setElement(reader, setTextbox(reader, new ElementTextbox(pendingElement(reader))));
            // The pending element is now owned by the textbox, so it is cleared to keep a later
            // shape from reusing it.
            setPendingElement(reader, null);

            // Positions stay at -1 until endControl sets the bounds from the xfrm.
            element(reader).setPosFromX(-1);
            element(reader).setPosFromY(-1);

            // The outer state is saved so that paragraphs read inside this text body go into the
            // textbox body. endControl pops it.
            pushState(reader, state(reader));
            state(reader).body = textbox(reader).getElementBody();
            setNewShape(reader, false);

     
        }
     }

    void endControl(PptxReader reader, String tag) {
        if (inShape(reader))
        {
            boolean inCell = inTableCell(reader);
            // Inside a table cell the text body is stored on the cell instead of the textbox.
            if (inCell)
            {
                state(reader).cell.setTxBody(txBody(reader));
            }
            else
            {
                textbox(reader).setTxBody(txBody(reader));
            }

            Property xfrm = null;
            // need to get default location if we do not have our own.
            String layoutName = layoutName(reader);
            SlideLookup sl = new SlideLookup(presentation(reader));
            ElementShape shape = (ElementShape) currentShape(reader);
            ElementSlideLayout layout = sl.findLayout(layoutName);
            xfrm = (Property) currentShape(reader).getXfrm();
            // With no xfrm of its own, the shape borrows its position from a placeholder with the
            // same type and index, looked up first in the slide's layout and then in the masters.
            if (xfrm == null) {
                ElementShape placeholderShape = null;
                LinkedList    links = layout.getShapeTreeInstance().getShapes();
                String phtype = shape.getPHtype();
                String phidx = shape.getPHidx();
                boolean match = sl.hasMatchingShape(links, phtype, phidx);
                if (match)
                {
                    placeholderShape = (ElementShape) sl.findShape(links, phtype, phidx);
                    xfrm = (Property) placeholderShape.getXfrm();
                }
                if (xfrm == null)
                {
                    // Every master is scanned without stopping, so a match in a later master
                    // replaces one found in an earlier master.
                    ListIterator itr3 = presentation(reader).getMasters().listIterator();
                    while (itr3.hasNext())
                    {
                        ElementSlideMaster master = ((ElementSlideMaster) itr3.next());
                        links = master.getShapeTreeInstance().getShapes();
                        match = sl.hasMatchingShape(links, phtype, phidx);
                        if (match)
                        {
                            placeholderShape = (ElementShape) sl.findShape(links, phtype, phidx);
                            xfrm = (Property) placeholderShape.getXfrm();
                        }
                    }
                }

            }
            // Position and size come from the a:off and a:ext children of whichever xfrm was
            // chosen. Integer.parseInt throws NumberFormatException if x, y, cx or cy is not a
            // plain integer.
            ElementTagIndex index = new ElementTagIndex(xfrm);
            AttributeList atl = index.findFirstByTag("a:off").getAttrList();
            AttributeReader xa = new AttributeReader(atl);
            int x = Integer.parseInt(xa.getAttributeValue("x"));
            int y = Integer.parseInt(xa.getAttributeValue("y"));

            atl = index.findFirstByTag("a:ext").getAttrList();
            xa = new AttributeReader(atl);
            int cx = Integer.parseInt(xa.getAttributeValue("cx"));
            int cy = Integer.parseInt(xa.getAttributeValue("cy"));

            reader.setBounds(reader, x, y, cx, cy);

            reader.setAnchor(reader, reader.lookupAttribute("a:bodyPr", "anchor", currentShape(reader), null, false));

            // setInsets takes the values in the order bottom, right, left, top. Each is looked up
            // on a:bodyPr of the current shape.
            reader.setInsets(reader,
                    reader.lookupAttribute("a:bodyPr", "bIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "rIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "lIns", currentShape(reader), null, false),
                    reader.lookupAttribute("a:bodyPr", "tIns", currentShape(reader), null, false));

            // rotation
            reader.setRotation(reader, xfrm.getAttrList().getAttribute("rot"));

            // border
            ListIterator itr = currentShape(reader).getVisPr().getChildren().listIterator();
            // Only the first a:ln among the shape's visual properties is used as the border.
            Property   p = null;
            while (itr.hasNext())
            {
                ElementNode child = ((ElementNode) itr.next());
                if (child.getTagName().equals("a:ln"))
                {
                    p = (Property) child;
                    break;
                }
            }
            if (p != null)
            {

                ArrayList color = p.getChildren();
                // Without a w attribute the width stays 0. Without cmpd the compound value is
                // empty, which leaves the frame type at 0.
                int    borderWidth = 0;
                int    borderFrameType = 0;
                String borderSpace = "";
                AttributeList lineAttrs = p.getAttrList();
                if (reader.hasAttribute(p, "w"))
                    borderWidth = Integer.parseInt(lineAttrs.getAttribute("w").getValue());
                if (reader.hasAttribute(p, "cmpd"))
                    borderSpace = lineAttrs.getAttribute("cmpd").getValue();

                // Of the line's children only a:solidFill has an effect, setting the border
                // colour. Every listed tag, and any unlisted one, is passed over.
                itr = color.listIterator();
                while (itr.hasNext())
                {
                    ElementNode child = ((ElementNode) itr.next());
                    if (child.getTagName().equals("a:bevel"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:custDash"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:extList"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:gradFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:headEnd"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:miter"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:noFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:pattFill"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:prstDash"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:round"))
                    {
                        continue;
                    }
                    if (child.getTagName().equals("a:solidFill"))
                    {
                        reader.setBorderColor((Property) child);
                        continue;
                    }
                    if (child.getTagName().equals("a:tailEnd"))
                    {
                        continue;
                    }
                }
                // Frame type from cmpd: "sng" gives 1; "dbl", "thickThin" and "thinThick" all give
                // 4; "tri" gives 8; any other value keeps 0.
                if (borderSpace.equals("dbl"))
                    borderFrameType = 4;
                else if (borderSpace.equals("sng"))
                    borderFrameType = 1;
                else if (borderSpace.equals("thickThin"))
                    borderFrameType = 4;
                else if (borderSpace.equals("thinThick"))
                    borderFrameType = 4;
                else if (borderSpace.equals("tri"))
                    borderFrameType = 8;
                // The border is enabled whenever an a:ln exists, even with width 0 and frame type
                // 0.
                element(reader).getBorder().setWidth(toBorderWidth(borderWidth));
                element(reader).getBorder().setFrameType(borderFrameType);
                element(reader).getBorder().enable();


            }   // if there is a border...




            // attributes
            if (element(reader) instanceof ElementTextbox) {
                ((ElementTextbox) element(reader)).setSpTree(spTree(reader));
            } else if (element(reader) instanceof ElementPict) {
                ((ElementPict) element(reader)).setSpTree(spTree(reader));
            }
            // Z-levels are handed out as text bodies close, so stacking follows the order in which
            // shapes finish.
            element(reader).setZlevel(nextZlevel(reader));
            // Pop before adding. startControl pushed the outer state and pointed body at the
            // textbox, so popping first makes the textbox land in the enclosing body rather than
            // inside itself.
            popState(reader);

            state(reader).body.add(element(reader));
            clearShape(reader);
        }
     }

    // Resets the reader's state for the shape that was just finished.
    private void clearShape(PptxReader reader) {
            setShapeOpen(reader, false);

            // This must run before setElement(null) below, or there is no element left to attach
            // the shape tree element to.
            element(reader).setShapeTreeElement(currentShape(reader));


            setElement(reader, null);
            setPendingElement(reader, null);
            setTextbox(reader, null);

            setShapeInfo(reader, null);
            // -1 goes with the other nulls here: no shape is current after this.
            setShapeIndex(reader, -1);
            setInTxBody(reader, false);
            setTxBody(reader, null);
    }


     }


    private static class tailEndControl extends  PptxReader.PptxControl
    {
        private  tailEndControl()
        {
        }
     /**
      * Relies on an enclosing a:ln having set the line property.
      */
     public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }

    private static class headEndControl extends  PptxReader.PptxControl
    {
        private  headEndControl()
        {
        }
     public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }

    private static class miterControl extends  PptxReader.PptxControl
    {
        private  miterControl()
        {
        }

 public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }


    private static class line_noFillControl extends  PptxReader.PptxControl
    {
        private  line_noFillControl()
        {
        }

 public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            lineProperty(reader).add((Property) newProperty(reader));
     }
        
    }

    // Adds the fill to the property of the enclosing element.
    private static class solidFillControl extends  PptxReader.PptxControl
    {
        private  solidFillControl()
        {
        }

        /**
         * The fill is routed by its parent tag. With an unlisted parent it is still remembered as
         * the current solid fill but is attached nowhere.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
             setSolidFill(reader, p);
             setInSolidFill(reader, true);

            String str = reader.parentTag(reader);

            if (str.equals("a:fill")) {
                Property ps = fillProperty(reader);
                ps.add(p);
            }
            else if (str.equals("a:tcPr")) {
                state(reader).cell.getTcPr().add(p);
            }
            else if (str.equals("a:lnB")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnT")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnR")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnL")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnBlToTr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnTlToBr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:ln")) {
                lineProperty(reader).add(p);
            }
            else if (str.equals("a:defRPr")) {
                defRPrProperty(reader).add(p);
            }
            else if (str.equals("a:rPr")) {
                rPrProperty(reader).add(p);
            }
            else if (str.equals("a:fillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:bgFillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:endParaRPr")) {
                endParaRPrProperty(reader).add(p);
            } else if (str.equals("p:bgPr")) {
                bgPrProperty(reader).add(p);
            }
            
            else if (str.equals("p:spPr")) {
                currentShape(reader).getVisPr().add(p);
            }   

            
         // Pushed last, so the colour children of the fill are read with the solid-fill handlers.
         pushControls(reader, solidFillControls());
     }   // startControl()

    void endControl(PptxReader reader, String tag) {
        setInSolidFill(reader, false);
    }


    }

    private static class custGeomControl extends  PptxReader.PptxControl
    {
        private  custGeomControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            currentShape(reader).getVisPr().add(p);
             pushControls(reader, custGeomControls());
             // Stored as the current custom geometry so its children can add to it.
             setCustGeom(reader, p);
         }  // startControl()

    }

    private static class prstGeomControl extends  PptxReader.PptxControl
    {
        private  prstGeomControl()
        {
        }

        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property   p = (Property) newProperty(reader);
            currentShape(reader).getVisPr().add(p);
                 pushControls(reader, prstGeomControls());
                  setPrstGeom(reader, p);
             // Without an element, the geometry is kept only on the shape's visual properties.
             if (hasElement(reader)) {
                element(reader).setPrstGeom(p);
            }
     }  // startControl()

    }


    private static class noFillControl extends  PptxReader.PptxControl
    {
        private  noFillControl()
        {
        }

        /**
         * Routed the same way as solidFill, but nothing is pushed and no reader state changes.
         */
        public void startControl(PptxReader reader, String tag, TinyReadAttributes xar) {
            Property p = (Property) newProperty(reader);
            String str = reader.parentTag(reader);
            if (str.equals("a:fill")) {
                Property ps = fillProperty(reader);
                ps.add(p);
            }
            else if (str.equals("a:tcPr")) {
                state(reader).cell.getTcPr().add(p);
            }
            else if (str.equals("a:lnB")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnT")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnR")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnL")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnBlToTr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:lnTlToBr")) {
                cellLineProperty(reader).add(p);
            }
            else if (str.equals("a:ln")) {
                lineProperty(reader).add(p);
            }
            else if (str.equals("a:defRPr")) {
                defRPrProperty(reader).add(p);
            }
            else if (str.equals("a:rPr")) {
                rPrProperty(reader).add(p);
            }
            else if (str.equals("a:fillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("a:bgFillStyleLst")) {
                fillStyleList(reader).add(p);
            }
            else if (str.equals("p:spPr")) {
                currentShape(reader).getVisPr().add(p);
            }
            else if (str.equals("a:endParaRPr")) {
                endParaRPrProperty(reader).add(p);
            } else if (str.equals("p:bgPr")) {
                bgPrProperty(reader).add(p);
            }
         }
    }

    private static Map runPropertyHandlers;

    private static Map xfrmHandlers;

    private static Map blipFillHandlers;

    private static Map backgroundHandlers;

    private static Map slideLayoutHandlers;

    private static Map tableHandlers;

    private static Map presentationHandlers;

    private static Map runHandlers;

    private static Map paragraphHandlers;

    private static Map rowHandlers;

    private static Map lineHandlers;

    private static Map slideHandlers;

    private static Map spHandlers;

    private static Map spTreeHandlers;

    private static Map slideMasterHandlers;

    private static Map paragraphPropertyHandlers;

    private int depth;

    private boolean inTextBody;

    private Property lastProperty;

    private static Map cellHandlers;

    private Property anchorProp;

    private Property currentProperty;

    private static Map picHandlers;

    private static Map spPrHandlers;

    // Handles one XML element: its start, its text and its end.
    private static class PptxControl {
        private PptxControl() {
        }

    /**
     * The defaults do nothing, so a handler overrides only the events it needs.
     */
    void startControl(PptxReader reader, String tag, TinyReadAttributes xar) throws WordMlException { }

    void endControl(PptxReader reader, String tag) throws TinyException, WordMlException { }

    void textControl(PptxReader reader, String tag, String text) throws WordMlException { }
    }
}
