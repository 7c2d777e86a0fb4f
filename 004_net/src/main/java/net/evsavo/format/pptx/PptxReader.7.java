package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ElementCxnShape;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.Property;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

/**
 * This class builds the document model from the incoming PowerPoint OpenXML file.
 *
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PptxReader implements ColorRef {
    // Static, so every reader instance shares these handler tables.
    private static Map elementHandlers = new HashMap();
    private static Map cMap;
    private static Map bodyHandlers;

    private static Map lengthHandlers;
    private static Map qNameHandlers;
    private static Map txStylesHandlers;
    private static Map valueHandlers;
    private static Map visPrHandlers;
    private static Map putHandlers;
    private static Map shapeHandlers;
    private static Map textHandlers;

    private int depth;
    private Property currentProperty;

    /**
     * Handler for one element; subclasses override the callbacks they need.
     */
    private static class PptxControl {
        void startElement2(PptxReader fg, String name, TinyReadAttributes atts) throws WordMlException {
        }

        void handleText(PptxReader fg, String name, String text) throws WordMlException {
        }

        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
        }
    }

    // Attaches the bullet property to the innermost open container: a level paragraph style first,
    // then a:pPr, then a:defRPr. Under any other parent the property is not attached anywhere.
    private static class ppt_buNoneControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }

    private static class ppt_buSzTxControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }

    private static class ppt_buClrTxControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }

    private static class ppt_buFontControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defRPr")) {
                fg.pDefRPrProperty.add(thisProperty);
            }
        }

    }

    // Same routing as the other bullet controls, but the third fallback is a:defPPr instead of
    // a:defRPr.
    private static class ppt_buFontTxControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defPPr")) {
                fg.defPPrProperty.add(thisProperty);
            }
        }

    }

    private static class ppt_buSzPctControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement)) {
                fg.txStylesLvPPr.add(thisProperty);
            } else if (currentElement.equals("a:pPr")) {
                fg.getPPrHandler().add(thisProperty);
            } else if (currentElement.equals("a:defPPr")) {
                fg.defPPrProperty.add(thisProperty);
            }
        }

    }

    // Routes like the other bullet controls with a:defPPr as the fallback. It then always records
    // the property and pushes the color handlers, so nested color elements have a target even when
    // no container matched.
    private static class ppt_buClrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);
            else if (currentElement.equals("a:defPPr")) fg.defPPrProperty.add(thisProperty);
            fg.pPrClrProperty = thisProperty;
            fg.pushHandler(buClrHandlers);
        }

    }

    private static class ppt_buCharControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);
            else if (currentElement.equals("a:defRPr")) fg.pDefRPrProperty.add(thisProperty);
        }

    }

    // While a:defRPr is open, pDefRPrProperty points at it so nested bullet controls can attach to
    // it. It is cleared on close so later elements cannot reach a finished run default.
    private static class ppt_defRPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (fg.isLevelPPr(currentElement))
                fg.txStylesLvPPr.add(thisProperty);
            else if (currentElement.equals("p:defaultTextStyle"))
                fg.currentTxStyleProperty.add(thisProperty);
            else if (currentElement.equals("a:pPr")) fg.getPPrHandler().add(thisProperty);

            // Set even when no parent branch matched, so nested children still have a target.
            fg.pDefRPrProperty = thisProperty;
            fg.pushHandler(defRPrHandlers);
            fg.inDefRPr = true;
        }

        void endElement2(PptxReader fg, String name) {
            fg.pDefRPrProperty = null;
            fg.inDefRPr = false;
        }

    }

    private static class ppt_extLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (currentElement.equals("p:titleStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("p:otherStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("p:bodyStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            } else if (currentElement.equals("a:lstStyle")) {
                fg.currentTxStyleProperty.add(thisProperty);
            }
        }

        void endElement2(PptxReader fg, String name) {
        }

    }

    // The style property goes both to the master's text styles and to the enclosing txStyles
    // property. It then becomes the target for nested level and default paragraph properties until
    // the element closes.
    private static class ppt_otherStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            fg.pushHandler(otherStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }

    private static class ppt_bodyStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            fg.pushHandler(bodyStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }

    private static class ppt_titleStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            ((ElementSlideMaster) fg.getMaster()).getTxStyles().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.txStylesProperty.add(thisProperty);
            fg.pushHandler(titleStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
        }

    }

    // Depends on an enclosing bodyPr having set bodyPrPropertyId.
    private static class normAutoFitControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.bodyPrPropertyId.add(thisProperty);
        }
    }

    // Records the txStyles property for the style controls nested inside it. Only the inTxStyles
    // flag is reset on close; txStylesProperty keeps its value.
    private static class ppt_txStylesControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.inTxStyles = true;
            fg.txStylesProperty = ((Property) fg.getCurrentProperty());
            fg.getMasterProps().add((Property) fg.getCurrentProperty());
            fg.pushHandler(pptTxStylesHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.inTxStyles = false;
        }

    }

    // Requires currentTxStyleProperty to be set by an enclosing style or list-style element. It is
    // null outside one, and this method would then fail.
    private static class ppt_lvlpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisLevelProperty = (Property) fg.getCurrentProperty();
            fg.currentTxStyleProperty.add(thisLevelProperty);
            fg.txStylesLvPPr = (thisLevelProperty);
            fg.pushHandler(lvlPPrHandlers);
        }

        /**
         * Cleared on close so bullet controls stop routing into this level once it has ended.
         */
        void endElement2(PptxReader fg, String name) {
            fg.txStylesLvPPr = (null);
        }

    }

    private static class defPPr_defRPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisLevelProperty = (Property) fg.getCurrentProperty();
            fg.defPPrProperty.add(thisLevelProperty);
        }

    }

    // The default paragraph property is attached only under p:defaultTextStyle or p:otherStyle. It
    // becomes the target for nested bullet and run defaults in every case.
    private static class ppt_defPPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisPPrProperty = (Property) fg.getCurrentProperty();
            String currentElement = fg.getCurrentElement(fg);
            if (currentElement.equals("p:defaultTextStyle"))
                fg.currentTxStyleProperty.add(thisPPrProperty);
            else if (currentElement.equals("p:otherStyle"))
                fg.currentTxStyleProperty.add(thisPPrProperty);
            fg.defPPrProperty = thisPPrProperty;
            fg.pushHandler(defPPrHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.defPPrProperty = null;
        }

    }

    // Reuses currentTxStyleProperty so nested level properties attach to the shape's list style
    // instead of a master text style. The slot is cleared on close.
    private static class ppt_lstStyleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.getShapeProps().add(thisProperty);
            fg.currentTxStyleProperty = thisProperty;
            fg.inLstStyleHandler = true;
            fg.pushHandler(lstStyleHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.currentTxStyleProperty = null;
            fg.inLstStyleHandler = false;
        }

    }

    // normAutoFit attaches to bodyPrPropertyId, so it has a target only while bodyPr is open.
    private static class ppt_bodyPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.getShapeProps().add(thisProperty);
            fg.bodyPrPropertyId = thisProperty;
            fg.pushHandler(bodyPrHandlers);
        }

        void endElement2(PptxReader fg, String name) {
            fg.bodyPrPropertyId = null;
        }

    }

    // Only switches the handler set. No property is recorded for this element.
    private static class ppt_nvCxnSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(nvCxnSpPrHandlers);
        }

    }

    private static class nvSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(nvSpPrHandlers);
        }


    }

    // The child offset, child extent, offset and extent controls all push a property named by the
    // fixed tag, carrying the element's attributes.
    private static class chExtControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushProperty("a:chExt", atts);
        }

    }

    private static class chOffControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushProperty("a:chOff", atts);
        }

    }

    private static class extControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushProperty("a:ext", atts);
        }
    }

    private static class offControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushProperty("a:off", atts);
        }

    }

    // Transforms belong to the current shape when one is being read. Otherwise they belong to the
    // current layout.
    private static class xfrmControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(xfrmHandlers);
            Property lastProperty = (Property) fg.getCurrentProperty();
            if (fg.elementIsShape()) {
                fg.currentShape.getVisPr().add(lastProperty);
            } else {
                fg.getCurrentLayout().getVisPr().add(lastProperty);
            }
        }

    }

    // Attached to the shape style only when the direct parent is p:style. styleLstRef is set in
    // every case, so the index handlers pushed here write into this reference.
    private static class ppt_lnRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            if (fg.getCurrentElement(fg).equals("p:style")) {
                fg.pptStyleProperty.add(thisProperty);
            }
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }

    // A font reference can also sit under a:tcTxStyle. Only the inFontRef flag is reset on close;
    // fontRefProperty and styleLstRef keep this reference.
    private static class ppt_fontRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisFontRef = (Property) fg.getCurrentProperty();

            String currentElement = fg.getCurrentElement(fg);
            if (currentElement.equals("p:style")) {
                fg.pptStyleProperty.add(thisFontRef);
            } else if (currentElement.equals("a:tcTxStyle")) {
                fg.getTcTxStyleHandler().add(thisFontRef);
            }

            fg.fontRefProperty = thisFontRef;
            fg.inFontRef = true;
            fg.styleLstRef = thisFontRef;
            fg.pushHandler(lstRefIdxHandlers);
        }

        public void endElement2(PptxReader fg, String name) throws TinyException {
            fg.inFontRef = false;
        }

    }

    private static class ppt_fillRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            if (fg.getCurrentElement(fg).equals("p:style")) {
                fg.pptStyleProperty.add(thisProperty);
            }
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }

    private static class ppt_effectRefControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            if (fg.getCurrentElement(fg).equals("p:style"))
                fg.pptStyleProperty.add(thisProperty);
            fg.styleLstRef = thisProperty;
            fg.pushHandler(lstRefIdxHandlers);
        }

        void endElement2(PptxReader fg, String name) {
        }

    }

    // pptStyleProperty must be set here before any of the reference controls nested in p:style
    // run, because they add into it.
    private static class ppt_styleControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.currentShape.setStyle(thisProperty);
            fg.pushHandler(pptStyleHandlers);
            fg.pptStyleProperty = thisProperty;
        }
    }

    // The spPr attributes become the current shape's visual attribute list before its children are
    // handled.
    private static class spPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.currentShape.getVisPr().setAttrList(fg.buildAttributes(atts));
            fg.pushHandler(spPrHandlers);
        }
    }

    // Inside a slide the non-visual properties always go to the current shape, even when
    // elementIsShape reports otherwise. Elsewhere a non-shape element sends them to the layout.
    private static class ppt_nvPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(nvPrHandlers);
            Property thisProperty = (Property) fg.getCurrentProperty();
            if (fg.elementIsShape() || fg.inSlide)
                fg.currentShape.getNonVisPr().add(thisProperty);
            else
                fg.getCurrentLayout().getNonVisPr().add(thisProperty);
        }

    }

    // Marks the shape as a placeholder. Outside a slide, a shape not yet registered is added to
    // the current layout under this placeholder's type and idx, and currentShape is replaced by
    // the shape that addShape returns. An already registered shape only has its type and idx
    // updated. Inside a slide no layout registration happens, but the placeholder flag is still
    // set.
    private static class phControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            String type = atts.getValue("type");
            String idx = atts.getValue("idx");
            Property thisProperty = (Property) fg.getCurrentProperty();
            ElementTagIndex tagIndex = new ElementTagIndex(fg.currentShape.getNonVisPr());
            // The p:nvPr entry must already be in the shape's non-visual properties, because the
            // lookup result is used without a check. ppt_nvPrControl adds it when the enclosing
            // nvPr element starts.
            tagIndex.findFirstByTag("p:nvPr").add(thisProperty);
            if (!fg.inSlide) {
                if (!fg.shapeRegistered) {
                    fg.currentShape = (fg.getCurrentLayout().addShape((ElementShape) fg.currentShape, type, idx, fg.slideTextExtractor));
                } else {
                    fg.currentShape.setTypeIdx(type, idx);
                }

            }
            fg.currentPlaceholderState = true;
        }
    }

    // Connector shapes keep their locks under p:cNvCxnSpPr and other shapes under p:cNvSpPr.
    // Whichever one matches must already be in the shape's non-visual properties.
    private static class spLocksControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();

            ElementTagIndex etl = new ElementTagIndex(fg.currentShape.getNonVisPr());
            if (fg.currentShape instanceof ElementCxnShape)
                etl.findFirstByTag("p:cNvCxnSpPr").add(thisProperty);
            else etl.findFirstByTag("p:cNvSpPr").add(thisProperty);
        }
    }

    // Adding p:cNvSpPr here is what lets spLocksControl find it later.
    private static class ppt_cNvSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.currentShape.getNonVisPr().add(thisProperty);
            fg.pushHandler(cNvSpPrHandlers);
        }

    }

    // Group non-visual properties always belong to the current layout, never to a shape.
    private static class ppt_cNvGrpSpPrControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.pushHandler(cNvGrpSpPrHandlers);
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.getCurrentLayout().getNonVisPr().add(thisProperty);
        }
    }

    // Each clrMap attribute is copied into colorClrMap, keyed by its qualified name exactly as
    // written, including any prefix.
    private static class clrMapControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            fg.getMasterProps().add((Property) fg.getCurrentProperty());
            fg.clrMapHandler.setClrMap((Property) fg.getCurrentProperty());
            for (int i = 0; i < atts.getLength(); i++) {
                fg.colorClrMap.put(atts.getQName(i), atts.getValue(i));
            }
        }

        void endElement2(PptxReader fg, String name) {
            if (fg.inSldMaster) return;
            if (fg.inSldLayout) return;
        }

    }

    // The layout id list is handed only to the color map handler; it is not attached to the master
    // properties.
    private static class ppt_sldLayoutIdLstControl extends PptxControl {
        public void startElement2(PptxReader fg, String name, TinyReadAttributes atts) {
            Property thisProperty = (Property) fg.getCurrentProperty();
            fg.clrMapHandler.sldLayoutIdLst = thisProperty;
        }
    }


}
