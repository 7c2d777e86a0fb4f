package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementCxnShape;
import net.evsavo.document.ElementGroupShapeTree;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementShape;
import net.evsavo.document.Style;
import net.evsavo.document.Property;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

/**
 * Loads and processes PPTX format 2007 (pptx) files.
 */
public class PptxReader implements ColorRef {
    private static Map addControls = new HashMap<>();
    private static Map equalsControls;
    private static Map firstIndentControls;
    private static Map fontSizeControls;
    private static Map leftIndentControls;
    private static Map propsControls;
    private static Map shapeTreeControls;
    private static Map valueControls;
    private static Map visPrControls;
    private static Map setValueControls;
    private static Map setValueNoDirtyControls;
    private static Map shapeHandlers;
    private static Map textHandlers;
    private static Map commonControls;
    private static Map bodyControls;
    private static Map drawingControls;
    private static Map pathStyles;
    private int fontIndex = 0;

    /** Handler for one XML element; subclasses override the callbacks they need. */
    private static class PptxControl {
        private PptxControl() {}

        /** Called at the start of the element. */
        void start(PptxReader reader, String name, TinyReadAttributes attributes) throws WordMlException {}

        /** Called with the text of the element. */
        void text(PptxReader reader, String name, String text) throws WordMlException {}

        /** Called at the end of the element. */
        void end(PptxReader reader, String name) throws TinyException, WordMlException {}
    }

    /**
     * Attaches a new effect list property to the property set of its enclosing element. It then
     * makes that property the current effect list for the child elements.
     */
    private static class ppt_effectLstControl extends PptxControl {
        private ppt_effectLstControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            // The parent name picks the owner. If the parent is none of the names below, the
            // property is attached to nothing, but it still becomes effectLstProperty.
            String parent = reader.getParentName(reader);
            if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("p:spPr")) {
                // Only reached inside p:spPr of a shape, so reader.shape is expected to be set by
                // ppt_spControl or ppt_cxnSpControl.
                reader.shape.getVisPr().add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            } else if (parent.equals("p:bgPr")) {
                reader.bgPrProperty.add(property);
            } else if (parent.equals("a:effectStyle")) {
                reader.effectStyleProperty.add(property);
            }
            // Set before switching controls so that child elements handled by effectLstControls
            // add to this property.
            reader.effectLstProperty = property;
            reader.setControls(effectLstControls);
        }
    }

    /**
     * Creates a line property under p:spPr, a:rPr or a:endParaRPr. It also makes it current for
     * the child elements through lnProperty.
     */
    private static class lnControl extends PptxControl {
        private lnControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("p:spPr")) {
                reader.shape.getVisPr().add(property);
            } else if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            }
            reader.setControls(lnControls);
            reader.lnProperty = property;
        }
    }

    /**
     * Handles one shape. The shape is built while its children are read and is added to the tree
     * only at the end.
     */
    private static class ppt_spControl extends PptxControl {
        private ppt_spControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            // Each shape gets a fresh picture, held in both pict and lastPict. pendingImage is
            // cleared so an image left over from the previous shape is not used for this one.
            reader.lastPict = reader.pict = new ElementPict();
            reader.pendingImage = null;
            reader.setControls(spControls);
            reader.inShape = true;
            // Reset for every shape. If skipShape is set while the shape's children are read, end
            // drops the shape.
            reader.skipShape = false;
            // The shape comes from the current tree, so a p:spTree or p:grpSp must already be
            // open, or shapeTree is null.
            reader.shape = reader.shapeTree.newShape();
        }

        void end(PptxReader reader, String name) {
            if (!reader.skipShape) {
                reader.shapeTree.addShapeOnly((ElementShape) reader.shape);
            }
            reader.inShape = false;
            // Cleared so that elements after the shape do not write into it.
            reader.shape = null;
        }
    }

    /**
     * Nested groups form a stack through parent links. start moves down into a new group tree and
     * end moves back to its parent.
     */
    private static class ppt_grpSpControl extends PptxControl {
        private ppt_grpSpControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.shapeTree = reader.shapeTree.newGroupShapeTree();
            reader.setControls(grpSpControls);
        }

        void end(PptxReader reader, String name) {
            // The cast holds only if every group opened inside this one has already restored its
            // parent, leaving this group's tree current.
            reader.shapeTree = ((ElementGroupShapeTree) reader.shapeTree).getParentShapeTree();
        }
    }

    /**
     * Same steps as ppt_spControl, but the shape is a connector and cxnSpControls is applied after
     * spControls.
     */
    private static class ppt_cxnSpControl extends PptxControl {
        private ppt_cxnSpControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.lastPict = reader.pict = new ElementPict();
            reader.pendingImage = null;
            reader.setControls(spControls);
            reader.inShape = true;
            reader.skipShape = false;
            reader.shape = reader.shapeTree.newCxnShape();
            reader.setControls(cxnSpControls);
        }

        void end(PptxReader reader, String name) {
            if (!reader.skipShape) {
                // The cast matches the connector made by newCxnShape in start.
                reader.shapeTree.addShapeOnly((ElementCxnShape) reader.shape);
            }
            reader.inShape = false;
            reader.shape = null;
        }
    }

    private static class nvGrpSpPrControl extends PptxControl {
        private nvGrpSpPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.setControls(nvGrpSpPrControls);
        }
    }

    /**
     * The slide's tree is the root for shapes and groups. currentSlide must be set before p:spTree
     * is read.
     */
    private static class spTreeControl extends PptxControl {
        private spTreeControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.shapeTree = reader.currentSlide.getShapeTreeInstance();
            reader.setControls(spTreeControls);
        }

        void end(PptxReader reader, String name) {
            // After the tree closes, shapeTree is null until the next p:spTree.
            reader.shapeTree = null;
        }
    }

    /**
     * Adds to bgRefProperty, which is non-null only between the start and end of bgRefControl.
     */
    private static class bg_schemeClrControl extends PptxControl {
        private bg_schemeClrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgRefProperty.add((Property) reader.newProperty());
        }
    }

    /**
     * Needs an open bgControl, because it attaches to bgProperty. bgPrProperty is cleared at end
     * so that later effect lists do not add to it.
     */
    private static class bgPrControl extends PptxControl {
        private bgPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgPrProperty = (Property) reader.newProperty();
            reader.bgProperty.add(reader.bgPrProperty);
            reader.setControls(bgPrControls);
        }

        void end(PptxReader reader, String name) {
            reader.bgPrProperty = null;
        }
    }

    /**
     * Like bgPrControl, but for the reference form of the background.
     */
    private static class bgRefControl extends PptxControl {
        private bgRefControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgRefProperty = (Property) reader.newProperty();
            reader.bgProperty.add(reader.bgRefProperty);
            reader.setControls(bgRefControls);
        }

        void end(PptxReader reader, String name) {
            reader.bgRefProperty = null;
        }
    }

    private static class bgControl extends PptxControl {
        private bgControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.bgProperty = (Property) reader.newProperty();
            // The background is stored on the slide only when it is a direct child of p:cSld.
            // Otherwise it is built but not attached here.
            if (reader.getParentName(reader).equals("p:cSld")) {
                reader.currentSlide.setBg(reader.bgProperty);
            }
            reader.setControls(bgControls);
        }

        void end(PptxReader reader, String name) {
            reader.bgProperty = null;
        }
    }

    private static class cSldControl extends PptxControl {
        private cSldControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.setControls(cSldControls);
            // Always created, but stored on the slide only while a slide, master or layout is
            // being read.
            Property property = (Property) reader.newProperty();
            if (reader.isReadingSlide || reader.isReadingMasterSlide || reader.isReadingSlideLayout) {
                reader.currentSlide.setCSld(property);
            }
            // For a slide, this sets up a starting position: a paragraph with zero left indent and
            // spacing, its paragraph char, and a last char that receives run settings.
            if (reader.isReadingSlide) {
                reader.docPos.paragraph = new ElementPara(reader.target.getDocument());
                if (reader.paraStyle != null) {
                    reader.docPos.paragraph.getProps().getStyle().setValueNoDirty(reader.paraStyle);
                }
                Style levelStyle = reader.target.getDocument().getLevelStyle(1);
                // First indent is zeroed only when a level 1 style exists. The left indent and
                // spacing are always zeroed.
                if (levelStyle != null) {
                    reader.docPos.paragraph.getProps().getFirstIndent().setValue(0);
                }
                reader.docPos.paragraph.getProps().getLeftIndent().setValue(0);
                reader.docPos.paragraph.getProps().getSpaceBefore().setValue(0);
                reader.docPos.paragraph.getProps().getSpaceAfter().setValue(0);
                reader.docPos.container.add(reader.docPos.paragraph);
                reader.docPos.paraChar = new ElementChar(reader.docPos.paragraph);
                // Char attributes come from the level 1 style when one exists. Otherwise only the
                // font size is set, to defaultTextSize. DebugTrap fires when the new char's size
                // was not already that value.
                if (levelStyle != null) {
                    reader.docPos.paraChar.initIfSet(levelStyle.getCharAttributes());
                } else {
                    DebugTrap.trap(reader.docPos.paraChar.getFontSize(0).getValue() != reader.defaultTextSize);
                    reader.docPos.paraChar.getFontSize(0).setValue(reader.defaultTextSize);
                }
                // The last char is built from paraChar and also serves as charProps, so following
                // runs start from the paragraph's char settings.
                reader.docPos.lastChar = new ElementChar(reader.docPos.paraChar);
                reader.docPos.container.add(reader.docPos.lastChar);
                reader.docPos.charProps = reader.docPos.lastChar;
            }
        }

        void end(PptxReader reader, String name) {
            // Clears the same fields that start set, and only for slides, matching start.
            if (reader.isReadingSlide) {
                reader.docPos.paragraph = null;
                reader.docPos.paraChar = reader.docPos.charProps = reader.docPos.lastChar = null;
            }
            reader.getPresentation();
            if (reader.isReadingMasterSlide) {}
        }
    }

    /**
     * Added only under p:sldMasterIdLst. Elsewhere the property is created and dropped.
     */
    private static class ppt_sldMasterIdControl extends PptxControl {
        private ppt_sldMasterIdControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            if (reader.getParentName(reader).equals("p:sldMasterIdLst")) {
                reader.sldMasterIdLstProperty.add(property);
            }
        }
    }

    private static class ppt_sldMasterIdLstControl extends PptxControl {
        private ppt_sldMasterIdLstControl() {}

        /**
         * Stored on the presentation only when the list is a direct child of p:presentation. It is
         * always kept as the current list for its entries.
         */
        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            if (reader.getParentName(reader).equals("p:presentation")) {
                reader.getPresentation().setSldMasterIdLst(property);
            }
            reader.sldMasterIdLstProperty = property;
            reader.setControls(sldMasterIdLstControls);
        }
    }

    /**
     * Clearing the flag at the end of the slide keeps later p:cSld elements from building slide
     * paragraphs until the flag is set again.
     */
    private static class sldControl extends PptxControl {
        private sldControl() {}

        void end(PptxReader reader, String name) {
            reader.isReadingSlide = false;
        }
    }

    /**
     * The view property tree is built by nesting: each control adds to the property its parent
     * control left in a field, then sets its own field for its children. viewPrProperty must be
     * set before any of these elements.
     */
    private static class normalViewPrControl extends PptxControl {
        private normalViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            reader.viewPrProperty.add(property);
            reader.normalViewPrProperty = property;
            reader.setControls(normalViewPrControls);
        }
    }

    private static class gridSpacingControl extends PptxControl {
        private gridSpacingControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.viewPrProperty.add((Property) reader.newProperty());
        }
    }

    private static class restoredTopControl extends PptxControl {
        private restoredTopControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.normalViewPrProperty.add((Property) reader.newProperty());
        }
    }

    private static class restoredLeftControl extends PptxControl {
        private restoredLeftControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.normalViewPrProperty.add((Property) reader.newProperty());
        }
    }

    /**
     * sx and sy attach to the scale property set by scaleControl, so they must appear inside
     * a:scale.
     */
    private static class syControl extends PptxControl {
        private syControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.scaleProperty.add((Property) reader.newProperty());
        }
    }

    private static class sxControl extends PptxControl {
        private sxControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.scaleProperty.add((Property) reader.newProperty());
        }
    }

    private static class scaleControl extends PptxControl {
        private scaleControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.scaleProperty = (Property) reader.newProperty();
            reader.cViewPrProperty.add(reader.scaleProperty);
            reader.setControls(scaleControls);
        }
    }

    private static class originControl extends PptxControl {
        private originControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.cViewPrProperty.add((Property) reader.newProperty());
        }
    }

    private static class guideControl extends PptxControl {
        private guideControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.guideLstProperty.add((Property) reader.newProperty());
        }
    }

    private static class guideLstControl extends PptxControl {
        private guideLstControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.guideLstProperty = (Property) reader.newProperty();
            reader.cSldViewPrProperty.add(reader.guideLstProperty);
            reader.setControls(guideLstControls);
        }
    }

    /**
     * cViewPrControl and notesText_cViewPrControl differ only in the parent they attach to. Both
     * leave cViewPrProperty current and use cViewPrControls, so scale and origin children attach
     * the same way.
     */
    private static class cViewPrControl extends PptxControl {
        private cViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.cViewPrProperty = (Property) reader.newProperty();
            reader.cSldViewPrProperty.add(reader.cViewPrProperty);
            reader.setControls(cViewPrControls);
        }
    }

    private static class cSldViewPrControl extends PptxControl {
        private cSldViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.cSldViewPrProperty = (Property) reader.newProperty();
            reader.slideViewPrProperty.add(reader.cSldViewPrProperty);
            reader.setControls(cSldViewPrControls);
        }
    }

    private static class slideViewPrControl extends PptxControl {
        private slideViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.slideViewPrProperty = (Property) reader.newProperty();
            reader.viewPrProperty.add(reader.slideViewPrProperty);
            reader.setControls(slideViewPrControls);
        }
    }

    private static class notesText_cViewPrControl extends PptxControl {
        private notesText_cViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.cViewPrProperty = (Property) reader.newProperty();
            reader.notesTextViewPrProperty.add(reader.cViewPrProperty);
            reader.setControls(cViewPrControls);
        }
    }

    private static class notesTextViewPrControl extends PptxControl {
        private notesTextViewPrControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            reader.notesTextViewPrProperty = (Property) reader.newProperty();
            reader.viewPrProperty.add(reader.notesTextViewPrProperty);
            reader.setControls(notesTextViewPrControls);
        }
    }

    /**
     * Attaches to whichever of a:spcBef, a:lnSpc or a:spcAft encloses it, through the property
     * that element's control left current. Any other parent leaves it unattached.
     */
    private static class ppt_spcPtsControl extends PptxControl {
        private ppt_spcPtsControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:spcBef")) {
                reader.spcBefProperty.add(property);
            } else if (parent.equals("a:lnSpc")) {
                reader.lnSpcProperty.add(property);
            } else if (parent.equals("a:spcAft")) {
                reader.spcAftProperty.add(property);
            }
        }
    }

    /**
     * Same routing as ppt_spcPtsControl, for percentage values.
     */
    private static class ppt_spcPctControl extends PptxControl {
        private ppt_spcPctControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:spcBef")) {
                reader.spcBefProperty.add(property);
            } else if (parent.equals("a:lnSpc")) {
                reader.lnSpcProperty.add(property);
            } else if (parent.equals("a:spcAft")) {
                reader.spcAftProperty.add(property);
            }
        }
    }

    /**
     * A latin font entry attaches to the run, default run or end paragraph run properties. Any
     * other parent leaves it unattached.
     */
    private static class ppt_latinControl extends PptxControl {
        private ppt_latinControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (parent.equals("a:rPr")) {
                reader.rPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (parent.equals("a:endParaRPr")) {
                reader.endParaRPrProperty.add(property);
            }
        }
    }

    /**
     * Level paragraph properties are tested before a:pPr and a:defRPr. The property becomes
     * current so that a:spcPts or a:spcPct inside it attach here.
     */
    private static class ppt_lnSpcControl extends PptxControl {
        private ppt_lnSpcControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.lnSpcProperty = property;
            reader.setControls(spacingControls);
        }
    }

    /**
     * Same routing as ppt_lnSpcControl; children attach through spcBefProperty.
     */
    private static class ppt_spcBefControl extends PptxControl {
        private ppt_spcBefControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.spcBefProperty = property;
            reader.setControls(spacingControls);
        }
    }

    /**
     * Same routing as ppt_lnSpcControl; children attach through spcAftProperty.
     */
    private static class ppt_spcAftControl extends PptxControl {
        private ppt_spcAftControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            } else if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            }
            reader.spcAftProperty = property;
            reader.setControls(spacingControls);
        }
    }

    /**
     * Each tab stop attaches to the list set by ppt_tabLstControl, so it must appear inside
     * a:tabLst.
     */
    private static class ppt_tabControl extends PptxControl {
        private ppt_tabControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            reader.tabLstProperty.add(property);
        }
    }

    /**
     * Same parent routing as the spacing controls. The list becomes current for its a:tab
     * children.
     */
    private static class ppt_tabLstControl extends PptxControl {
        private ppt_tabLstControl() {}

        public void start(PptxReader reader, String name, TinyReadAttributes attributes) {
            Property property = (Property) reader.newProperty();
            String parent = reader.getParentName(reader);
            if (reader.isLevelPPr(parent)) {
                reader.lvlPPrProperty.add(property);
            } else if (parent.equals("a:pPr")) {
                reader.pPrProperty.add(property);
            } else if (parent.equals("a:defRPr")) {
                reader.defRPrProperty.add(property);
            }
            reader.tabLstProperty = property;
            reader.setControls(tabLstControls);
        }
    }
}
