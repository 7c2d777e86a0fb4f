/*
 * Collects the parts of a presentation document: slides, slide layouts, slide masters, themes,
 * table styles, shapes and several presentation-level attribute properties. Shapes are filed by
 * context: changeState points the shapes field at the master, layout or slide shape list, and
 * addShape then appends each new entry to that list and to allShapes. So changeState must be
 * called with 0, 1 or 2 before the first addShape. The newSlide, newSlideLayout, newSlideMaster
 * and newTheme methods create an object, append it and return it for the caller to fill in.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public class ElementPresentation extends Element {
    private static final long serialVersionUID = 1L;
    LinkedList slides;
    LinkedList slideLayouts;
    LinkedList slideMasters;
    LinkedList themes;
    /**
     * Aliases one of masterShapes, layoutShapes or slideShapes; it stays null until changeState is
     * given 0, 1 or 2.
     */
    LinkedList shapes; // current state shapes
    LinkedList layoutShapes;
    LinkedList slideShapes;
    LinkedList masterShapes;
    /**
     * Receives every shape passed to addShape, whatever the state, in the order added.
     */
    LinkedList allShapes;
    LinkedList allTableStyles;
    PptxAttrProperty presProps;
    PptxAttrProperty tblStyleLst;
    PptxAttrProperty viewPr;
    public Map pictCacheNames;
    PptxAttrProperty sldSz;
    private PptxAttrProperty sldMasterIdLst;
    PptxAttrProperty defaultTextStyle;
    PresentationLookup myHelper;
    /**
     * The last value passed to changeState, even one outside 0 to 2.
     */
    int state;
    /**
     * Static, so the counter is shared by every instance in the process rather than reset per
     * presentation.
     */
    static int spTreeID_On = 0; // unique id counter, to make sure we don't get duplicate ids
    private TextStyleDefaults defTextStyleHelper;

    public TextStyleDefaults getDefTextStyleHelper() {
        return defTextStyleHelper;
    }

    public ElementPresentation() {
        slides = new LinkedList();
        slideLayouts = new LinkedList();
        slideMasters = new LinkedList();
        themes = new LinkedList();
        layoutShapes = new LinkedList();
        masterShapes = new LinkedList();
        slideShapes = new LinkedList();
        allShapes = new LinkedList();
        allTableStyles = new LinkedList();
        viewPr = null;
        tblStyleLst = null;
        presProps = null;
        // Created here, with no setter, unlike the other attribute properties, which start null
        // and are set later.
        defaultTextStyle = new PptxAttrProperty("p:defaultTextStyle", null);
        // Both helpers are built last and given this instance, so the lists above already exist
        // when they receive it.
        myHelper = new PresentationLookup(this);
        defTextStyleHelper = new TextStyleDefaults(this);
    }

    public static int getNewSpTreeId() {
        // Post-increment returns the current value and then advances it, so the first call returns
        // 0 and the next returns 1.
        return spTreeID_On++;
    }

    // change the state: 0 = inside slide master, 1 = inside slide layout, 2 = inside slide
    public void changeState(int toState) {
        // Any value other than 0, 1 or 2 leaves shapes pointing at its previous list, although
        // state still changes.
        if (toState == 0) {
            shapes = masterShapes;
        }
        if (toState == 1) {
            shapes = layoutShapes;
        }
        if (toState == 2) {
            shapes = slideShapes;
        }
        state = toState;
    }

    public void setPresProps(PptxAttrProperty presProps) {
        this.presProps = presProps;
    }

    public PptxAttrProperty getPresProps() {
        return presProps;
    }

    public void setTblStyleLst(PptxAttrProperty tblStyleLst) {
        this.tblStyleLst = tblStyleLst;
    }

    public PptxAttrProperty getTblStyleLst() {
        return tblStyleLst;
    }

    public void setViewPr(PptxAttrProperty viewPr) {
        this.viewPr = viewPr;
    }

    public PptxAttrProperty getViewPr() {
        return viewPr;
    }

    public PptxAttrProperty getDefaultTextStyle() {
        return defaultTextStyle;
    }

    public void setSldSz(PptxAttrProperty sldSz) {
        this.sldSz = sldSz;
    }

    public PptxAttrProperty getSldSz() {
        return sldSz;
    }

    /**
     * The same shapeObj is appended to both lists, so a change made through one list shows in the
     * other.
     */
    public void addShape(ShapeTreeElement myShape, String type, String idx) {
        shapeObj obj = new shapeObj(myShape, type, idx);
        shapes.addLast(obj);
        allShapes.addLast(obj);
    }

    public void addPic(ShapeTreeElement myPic, String rId, String picType) {
        // The picture type is stored as the shape type and the relationship id as idx.
        addShape(myPic, picType, rId);
    }

    public ElementSlide newSlide() {
        ElementSlide slide = new ElementSlide();
        slides.addLast(slide);
        return slide;
    }

    public ElementSlideLayout newSlideLayout() {
        ElementSlideLayout layout = new ElementSlideLayout();
        slideLayouts.addLast(layout);
        return layout;
    }

    /**
     * Dump contents for diagnostics.
     *
     * @return a string showing the contents.
     */
    public String toString() {
        // Layouts are listed first and then slides; masters and themes are not included.
        String result = "";
        ListIterator iter = ((LinkedList) slideLayouts).listIterator();
        while (iter.hasNext()) {
            ElementSlideLayout theSlideLayout = (ElementSlideLayout) (iter.next());
            result += theSlideLayout.toString();
        }

        ListIterator iterSlides = ((LinkedList) slides).listIterator();
        while (iterSlides.hasNext()) {
            ElementSlide theSlide = (ElementSlide) (iterSlides.next());
            result += theSlide.toString();
        }

        return result;
    }

    public ElementSlideMaster newSlideMaster() {
        ElementSlideMaster slideMaster = new ElementSlideMaster();
        slideMasters.addLast(slideMaster);
        return slideMaster;
    }

    public pptTheme newTheme(Map parser) {
        pptTheme theme = new pptTheme(parser);
        themes.addLast(theme);
        return theme;
    }

    public LinkedList getShapes() {
        // Returns the live allShapes list, not the shapes of the current state.
        return allShapes;
    }

    public LinkedList getLayoutShapes() {
        return layoutShapes;
    }

    public LinkedList getMasterShapes() {
        return masterShapes;
    }

    public int getType() {
        return 0;
    }

    public LinkedList getSlides() {
        return slides;
    }

    public LinkedList getLayouts() {
        return slideLayouts;
    }

    public LinkedList getMasters() {
        return slideMasters;
    }

    public pptTheme getTheme() {
        // Returns the first theme added; get(0) throws IndexOutOfBoundsException if no theme has
        // been added yet.
        return (pptTheme) themes.get(0);
    }

    public LinkedList getThemes() {
        return themes;
    }

    public Element dup(boolean includeContent) {
        return null;
    }

    public void setSldMasterIdLst(PptxAttrProperty sldMasterIdLst) {
        this.sldMasterIdLst = sldMasterIdLst;
    }

    public PptxAttrProperty getSldMasterIdLst() {
        return sldMasterIdLst;
    }

    /**
     * An inner class, so each instance also holds a reference to the ElementPresentation that
     * created it.
     */
    public class shapeObj implements Serializable {
        private static final long serialVersionUID = 1L;
        ShapeTreeElement myShape;
        String idx;
        String type;

        public shapeObj(ShapeTreeElement myShape, String type, String idx) {
            this.myShape = myShape;
            this.idx = idx;
            this.type = type;
        }

        /**
         * Matches when the argument equals either type or idx; for example, a shape with type
         * "title" and idx "1" matches both "title" and "1", and a null argument never matches.
         */
        public boolean equals(String type2) {
            if (type2 == null)
                return false;
            if (type != null && type.equals(type2))
                return true;
            if (idx != null && idx.equals(type2))
                return true;
            return false;
        }

        public String toString() {
            String result = "";
            return result + " [" + idx + "," + type + "] ";
        }
    }

    public void addTableStyles(TableStyles aStyle) {
        allTableStyles.add(aStyle);
    }

    public TableStyles getTableStyleWithID(String styleID) {
        return null;
    }
}
