package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * An object representing the top-level rendering of a pptx package
 */
public class Presentation extends PptxNode {

    /**
     * The list element types differ from the field names: layouts holds Slide, masters holds
     * LayoutSlide and slides holds MasterSlide. The accessors follow the field names.
     */
    private List<Slide> layouts;
    private List<LayoutSlide> masters;
    private List<MasterSlide> slides;
    private Relationships relationships;
    private List<ThemeElement> extraProperties;

    private Element2 presentationPr;
    private Element2 viewPr;
    private Element2 tableStyles;
    private Element2 presentationExt;
    private Element2 defaultTextStyle;
    /**
     * Static, so it is shared by every Presentation and ShapeTree in the JVM and keeps counting
     * across presentations.
     */
    private static int idCounter = 0;
    public Map<String, Integer> slideIds;

    /**
     * Returns a unique ID for a slide and increments it
     *
     * @return int unique ID
     */
    public static int nextId() {
        // Post-increment, so the first id handed out is 0.
        return idCounter++;
    }

    public Presentation() {
        this.layouts = new ArrayList<Slide>();
        this.masters = new ArrayList<LayoutSlide>();
        this.slides = new ArrayList<MasterSlide>();
        this.extraProperties = new ArrayList<ThemeElement>();
        this.defaultTextStyle = new Element2("p:defaultTextStyle");
        this.relationships = new Relationships();
    }

    public Slide addLayout() {
        Slide slide = new Slide();
        this.layouts.add(slide);
        return slide;
    }

    /**
     * Search through layout slides to find a slide with a given name
     *
     * @param name the name of the layout
     * @return the slide corresponding to given name and null if no layout has that name
     */
    public Slide findLayout(String name) {
        for (Slide l : layouts) {
            // Every layout must have a non-null name, or equals throws NullPointerException. The
            // first match wins.
            if (l.getName().equals(name)) return l;
        }
        return null;
    }

    public LayoutSlide addMaster() {
        LayoutSlide slide = new LayoutSlide();
        this.masters.add(slide);
        return slide;
    }

    public List<LayoutSlide> getMasters() {
        return this.masters;
    }

    /**
     * Search through master slides to find one with the given name
     *
     * @param name the name of the master slide
     * @return the master slide corresponding to given name and null if no master has that name
     */
    public LayoutSlide findMaster(String name) {
        for (LayoutSlide master : getMasters()) {
            if (master.getName().equals(name)) return master;
        }
        return null;
    }

    public MasterSlide addSlide() {
        MasterSlide slide = new MasterSlide();
        this.slides.add(slide);
        return slide;
    }

    public List<MasterSlide> getSlides() {
        return this.slides;
    }

    /**
     * Search through master slides to find one with the given name
     *
     * @param name the name of the master slide
     * @return the master slide corresponding to given name
     */
    public MasterSlide findSlide(String name) {
        for (MasterSlide s : getSlides()) {
            if (s.getName().equals(name)) return s;
        }
        return null;
    }

    public ThemeElement addExtraProperties(Map<String, String> extraPropertyMap) {
        ThemeElement t = new ThemeElement(extraPropertyMap);
        this.extraProperties.add(t);
        return t;
    }

    public ThemeElement getFirstExtraProperties() {
        // Throws IndexOutOfBoundsException when no extra properties have been added.
        return extraProperties.get(0);
    }

    public List<ThemeElement> getExtraPropertiesList() {
        return this.extraProperties;
    }

    public void setPresentationPr(Element2 presentationPr) {
        this.presentationPr = presentationPr;
    }

    public Element2 getPresentationPr() {
        return this.presentationPr;
    }

    public void setViewPr(Element2 viewPr) {
        this.viewPr = viewPr;
    }

    public Element2 getViewPr() {
        return this.viewPr;
    }

    public void setTableStyles(Element2 tableStyles) {
        this.tableStyles = tableStyles;
    }

    public Element2 getTableStyles() {
        return this.tableStyles;
    }

    public void setPresentationExt(Element2 presentationExt) {
        this.presentationExt = presentationExt;
    }

    public Element2 getPresentationExt() {
        return this.presentationExt;
    }

    public Element2 getDefaultTextStyle() {
        return this.defaultTextStyle;
    }

    /**
     * A missing a:lvl1pPr, a:defRPr or sz falls back to 1800. Sizes are in hundredths of a point,
     * so the fallback 1800 is 18 pt.
     */
    public int getDefaultFontSize() {
        Element2 lvl1pPr = defaultTextStyle.findDescendant("a:lvl1pPr");
        Element2 defRPr = lvl1pPr == null ? null : lvl1pPr.findDescendant("a:defRPr");
        Attribute2 size = defRPr == null ? null : defRPr.getAttribute("sz");
        if (size != null) return Integer.parseInt(size.getValue());
        return 1800;
    }

    /**
     * Requires a:lvl1pPr; a missing marL gives 0.
     */
    public int getDefaultMarginLeft() {
        Element2 lvl1pPr = defaultTextStyle.findDescendant("a:lvl1pPr");
        Attribute2 marL = lvl1pPr.getAttribute("marL");
        if (marL != null) return Integer.parseInt(marL.getValue());
        return 0;
    }

    public Element2 getDefaultLevelElement(String childElName) {
        Element2 lvl1pPr = defaultTextStyle.findDescendant("a:lvl1pPr");
        return lvl1pPr.findDescendant("a:" + childElName);
    }

    public Relationships getRelationships() {
        return this.relationships;
    }

    /**
     * When nested, elName is searched only inside the first childElName element; otherwise it is
     * searched anywhere in the default text style. Returns null when the element or attribute is
     * missing.
     */
    public Attribute2 getAttribute(String elName, String attrName, String childElName, boolean nested) {
        if (nested) {
            Element2 parentEl = getDefaultTextStyle().findDescendant(childElName);
            if (parentEl == null) return null;

            Element2 el = parentEl.findDescendant(elName);
            if (el != null && el.hasAttribute(attrName)) {
                return el.getAttribute(attrName);
            } else {
                return null;
            }
        } else {
            Element2 el = getDefaultTextStyle().findDescendant(elName);
            if (el != null && el.hasAttribute(attrName)) {
                return el.getAttribute(attrName);
            } else {
                return null;
            }
        }
    }

    /**
     * The same lookup as getAttribute, returning the element itself.
     */
    public Element2 getElement(String elName, String childElName, boolean nested) {
        if (nested) {
            Element2 parentEl = getDefaultTextStyle().findDescendant(childElName);
            if (parentEl == null) return null;

            return parentEl.findDescendant(elName);
        } else {
            return getDefaultTextStyle().findDescendant(elName);
        }
    }

    public Element2 toElement() {
        Element2 presentation = new Element2("p:presentation");
        presentation.addAttribute(PptxOutputBuilder.XMLNS_A);
        presentation.addAttribute(PptxOutputBuilder.XMLNS_R);
        presentation.addAttribute(PptxOutputBuilder.XMLNS_P);
        presentation.addAttribute(PptxOutputBuilder.XMLNS_MC);
        presentation.addAttribute(PptxOutputBuilder.XMLNS_P14);
        presentation.addAttribute(PptxOutputBuilder.XMLNS_A14);
        // Listing p14 and a14 as ignorable lets consumers that do not know those namespaces skip
        // their content.
        presentation.addAttribute(new Attribute2("mc:Ignorable", "p14 a14"));

        // sldMasterIdLst -- its position has to precede sldIdLst
        Element2 sldMasterIdLst = new Element2("p:sldMasterIdLst");

        // find most recently used id to ensure there are no collisions
        long lastUsedId = 2147483648L;
        // Master ids start at 2147483648 and move past every layout id already in use; for
        // example, layout ids ...649 and ...650 make the masters start at ...651.
        for (MasterSlide m : slides) {
            List<Element2> masterIds = m.getSldLayoutIdList().getChildren();
            for (Element2 id : masterIds) {
                Long value = Long.parseLong(id.getAttribute("id").getValue());
                if (lastUsedId <= value) lastUsedId = value + 1;
            }
        }
        // One master relationship and id per entry of getSlides(), with targets slideMaster1.xml
        // through slideMasterN.xml.
        for (int i = 1; i <= getSlides().size(); i++) {
            // add rel for rel id in master slide
            Relationship masterRel = this.relationships.createRelationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster", "slideMasters/slideMaster" + i + ".xml");
            Element2 masterId = new Element2("p:sldMasterId");
            masterId.addAttribute(new Attribute2("id", Long.toString(lastUsedId++)));
            masterId.addAttribute(new Attribute2("r:id", masterRel.getId()));
            sldMasterIdLst.addChild(masterId);
        }
        presentation.addChild(sldMasterIdLst);

        // sldIdLst -- lists each slide in a presentation in order of appearance
        Element2 sldIdLst = new Element2("p:sldIdLst");
        // Slide ids start at 256 and are assigned in relationship iteration order, not in
        // slide-number order.
        int counter = 256;
        Element2[] sldIds = new Element2[this.relationships.countByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")];
        for (Relationship rel : this.relationships) {
            // adds the relation to slide ids to the xml file
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")) {
                String target = rel.getTarget();
                // substring(12) skips "slides/slide", so "slides/slide3.xml" goes to index 2.
                // Slide targets must be numbered 1..n with no gaps to fill the array exactly.
                int i = Integer.parseInt(target.substring(12, target.indexOf(".xml"))) - 1;
                Element2 slId = new Element2("p:sldId");
                slId.addAttribute(new Attribute2("id", Integer.toString(counter++)));
                slId.addAttribute(new Attribute2("r:id", rel.getId()));
                sldIds[i] = slId;
            }
        }
        for (Element2 id : sldIds) {
            sldIdLst.addChild(id);
        }
        presentation.addChild(sldIdLst);

        // presentation attributes, added after sldIdLst
        presentation.addChild(getPresentationExt());

        // define notesSz -- the notes page width and height in EMUs
        Element2 notesSz = new Element2("p:notesSz");
        // 6858000 by 9144000 EMU is 7.5 by 10 inches, at 914400 EMU per inch.
        notesSz.addAttribute(new Attribute2("cx", 6858000));
        notesSz.addAttribute(new Attribute2("cy", 9144000));
        presentation.addChild(notesSz);

        // add tags (custom data) for each tags relationship
        for (Relationship r : this.relationships) {
            if (r.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags")) {
                Element2 custDataLst = new Element2("p:custDataLst");
                Element2 tags = new Element2("p:tags");
                tags.addAttribute(new Attribute2("r:id", r.getId()));
                custDataLst.addChild(tags);
                presentation.addChild(custDataLst);
            }
        }

        // add defaultTextStyle to presentation file for appearance of text by default
        presentation.addChild(getDefaultTextStyle());

        return presentation;
    }

    /**
     * Only the masters and layouts lists are included here; the slides list is not.
     */
    public String toString() {
        String output = "";
        ListIterator<LayoutSlide> lit = this.masters.listIterator();
        while (lit.hasNext()) output = output + lit.next().toString();
        ListIterator<Slide> it = this.layouts.listIterator();
        while (it.hasNext()) output = output + it.next().toString();
        return output;
    }
}
