package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.EmbeddedFont;
import net.evsavo.env.xml.XmlAttribute;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.env.xml.XmlElementList;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.Relationship;
import net.evsavo.format.RelationshipList;

/**
 * The main representation of a pptx file. Specifically, the /ppt/presentation.xml part.
 */
public class PptxPresentation implements PptxPart {
    /**
     * Counter for internal ID.
     */
    private static int counter = 0;

    /**
     * Generate a new internal ID for any new objects.
     *
     * @return new ID to be used
     */
    public static int nextId() {
        // Returns the value before incrementing, so the first ID is 0. The counter is static, so
        // IDs are unique across all presentations in the process, not per presentation.
        return counter++;
    }

    /**
     * The list of notesSlides (these are a collection of all the notes pages for each slide; notesSlides).
     */
    private List<NotesPart> notes = new ArrayList<NotesPart>();

    /**
     * The list of slides.
     */
    private List<SlidePart> slides = new ArrayList<SlidePart>();

    public void addEmbeddedFont(EmbeddedFont font) {
        embeddedFonts.add(font);
    }

    /**
     * Returns the live list. Fonts added through it take part in the r:id rewrite in
     * buildPresentationDocument.
     */
    public List<EmbeddedFont> getEmbeddedFonts() {
        return embeddedFonts;
    }

    private List<EmbeddedFont> embeddedFonts = new ArrayList<EmbeddedFont>();

    /**
     * The list of masters.
     */
    private List<MasterPart> masters = new ArrayList<MasterPart>();

    /**
     * The list of themes.
     */
    private List<ThemePart> themes = new ArrayList<ThemePart>();

    /**
     * The original document (p:presentation).
     *  Used to recreate the presentation document.
     */
    XmlDocument presentationDoc;

    public void setDocument(XmlDocument doc) {
        presentationDoc = doc;
    }

    /**
     * The p:presentation/p:presPr element, kept in memory.
     */
    private XmlElement presPr;

    /**
     * The p:presentation/p:tableStyles element, kept in memory like presPr above.
     */
    private XmlElement tableStyles;


    /**
     * The p:presentation/p:viewPr element, kept in memory like presPr above.
     */
    private XmlElement viewProps;

    /**
     * The p:presentation/p:extLst element, kept in memory like presPr above.
     */
    private XmlElement customData;

    /**
     * The p:presentation/p:defaultTextStyle element, kept in memory like presPr above.
     */
    private XmlElement defaultTextStyle;

    /**
     * The list of relationships for this part.
     */
    private RelationshipList relationships = new RelationshipList();

    /**
     * Add a notes page to this presentation
     *
     * @return the newly created note object
     */
    public NotesPart addNotes() {
        NotesPart result = new NotesPart();
        notes.add(result);
        return result;
    }

    /**
     * Find the note object for the supplied (zip stream) filename
     *
     * @param filename filename to find
     * @return notesSlide that matches or null if not found
     */
    public NotesPart findNotes(String filename) {
        // The first part whose file name equals the argument exactly (case-sensitive) wins; later
        // duplicates are never returned.
        for (NotesPart notesPart : notes)
            if (notesPart.getFileName().equals(filename))
                return notesPart;

        return null;
    }

    /**
     * Add a slide to this presentation
     *
     * @return the newly created slide object
     */
    public SlidePart addSlide() {
        SlidePart result = new SlidePart();
        slides.add(result);
        return result;
    }

    /**
     * Get the list of slides.
     */
    public List<SlidePart> getSlides() {
        return slides;
    }

    /**
     * Get the list of slides, but cast them as parts.
     */
    public List<PartBase> getSlideParts() {
        // Builds a new list on each call, so adding to or removing from the result leaves the
        // slide list unchanged; the elements are the same objects.
        List<PartBase> list = new ArrayList<PartBase>();
        for (SlidePart slide : getSlides())
            list.add(slide);

        return list;
    }

    /**
     * Find the slide matching this (zip stream) filename.
     *
     * @return the slide part or null if not found
     */
    public SlidePart findSlide(String filename) {
        for (SlidePart slide : getSlides())
            if (slide.getFileName().equals(filename))
                return slide;

        return null;
    }

    /**
     * Add a master to this presentation
     *
     * @return the newly created master object
     */
    public MasterPart addMaster() {
        MasterPart result = new MasterPart();
        masters.add(result);
        return result;
    }

    /**
     * Get the list of masters.
     */
    public List<MasterPart> getMasters() {
        return masters;
    }

    /**
     * Get the list of masters, but cast them as parts.
     */
    public List<PartBase> getMasterParts() {
        List<PartBase> list = new ArrayList<PartBase>();
        for (MasterPart master : getMasters())
            list.add(master);

        return list;
    }

    /**
     * Find the master matching this (zip stream) filename.
     *
     * @return the master or null if not found
     */
    public MasterPart findMaster(String filename) {
        for (MasterPart master : getMasters())
            if (master.getFileName().equals(filename))
                return master;

        return null;
    }

    /**
     * Add a theme to this presentation. Use text string name of color to override the color in
     * the reused Theme. Examples:
     * <code>HashMap<String, String> clrOverrides = new HashMap<String, String>()
     * clrOverrides.put("accent1", "FFFFFF");</code>
     *
     * @param clrDefs the theme color overrides for this theme
     * @return the new theme.
     */
    public ThemePart addTheme(final Map<String, String> clrDefs) {
        ThemePart result = new ThemePart(clrDefs);
        themes.add(result);
        return result;
    }

    /**
     * Add a theme to this presentation
     *
     * @param pt the theme to add
     */
    public void addTheme(ThemePart pt) {
        themes.add(pt);
    }

    /**
     * Find theme matching filename.
     *
     * @return the theme or null if not found.
     */
    public ThemePart findTheme(String fileName) {
        // Themes with no part name are skipped, so a theme created but not yet named can never be
        // found here.
        for (ThemePart pt : getThemes())
            if (pt.getPartName() != null && pt.getPartName().equals(fileName))
                return pt;

        return null;
    }

    /**
     * Get the list of themes.
     */
    public List<ThemePart> getThemes() {
        return themes;
    }

    /**
     * Set the p:presentation/p:presPr element.
     *
     * @param presPr p:presentation/p:presPr element
     */
    public void setPresPr(final XmlElement presPr) {
        this.presPr = presPr;
    }

    /**
     * Get the p:presentation/p:presPr element
     *
     * @return p:presentation/p:presPr element
     */
    public XmlElement getPresPr() {
        return presPr;
    }

    /**
     * Set the p:presentation/p:tableStyles element.
     *
     * @param tblStyleLst p:presentation/p:tableStyles element
    */
    public void setTableStyles(final XmlElement tblStyleLst) {
        tableStyles = tblStyleLst;
    }

    /**
     * Get the p:presentation/p:tableStyles element.
     *
     * @return p:presentation/p:tableStyles element
    */
    public XmlElement getTableStyles() {
        return tableStyles;
    }

    /**
     * Set the p:presentation/p:viewPr element.
     *
     * @param viewPr p:presentation/p:viewPr element
    */
    public void setViewProps(final XmlElement viewPr) {
        viewProps = viewPr;
    }

    /**
     * Get the p:presentation/p:viewPr element.
     *
     * @return p:presentation/p:viewPr element
    */
    public XmlElement getViewProps() {
        return viewProps;
    }

    /**
     * Set the p:presentation/p:extLst element.
     *
     * @param toAdd p:presentation/p:extLst element
    */
    public void setCustomData(final XmlElement toAdd) {
        customData = toAdd;
    }

    /**
     * Get the p:presentation/p:extLst element.
     *
     * @return p:presentation/p:extLst element
    */
    public XmlElement getCustomData() {
        return customData;
    }

    /**
     * Set the p:presentation/p:defaultTextStyle element.
     *
     * @param defaultTextStyle p:presentation/p:defaultTextStyle element
     */
    public void setDefaultTextStyle(XmlElement defaultTextStyle) {
        this.defaultTextStyle = defaultTextStyle;
    }

    /**
     * Get the p:presentation/p:defaultTextStyle element.
     *
     * @return p:presentation/p:defaultTextStyle element
     */
    public XmlElement getDefaultTextStyle() {
        return defaultTextStyle;
    }

    /**
     * Get the default font size if defined in document.
     * Default value if not defined is 18 point.
     *
     * @return font size
     */
    public int getDefaultFontSize() {
        // The sz attribute is in hundredths of a point, so 1800 is 18 pt. A non-numeric sz makes
        // Integer.parseInt throw NumberFormatException.
        int defFontSize = 1800; // default to 18 points if not defined
        if (defaultTextStyle != null) {
            XmlElement elem = (XmlElement)defaultTextStyle.selectSingleNode(ElementHandler.namespaces,
                    "./a:lvl1pPr/a:defRPr");
            if (elem != null) {
                String size = elem.getAttribute("sz");
                if (size != null) {
                    defFontSize = Integer.parseInt(size);
                }
            }
        }
        return defFontSize;
    }

    /**
     * Get the default left margin if defined in document.
     * Default value if not defined is 0.
     *
     * @return left margin
     */
    public int getDefaultMarginLeft() {
        // marL is taken from the level-1 paragraph properties and returned unconverted. A
        // non-numeric value throws NumberFormatException.
        int defaultMarginLeft = 0;
        if (defaultTextStyle != null) {
            XmlElement elem = (XmlElement)defaultTextStyle.selectSingleNode(ElementHandler.namespaces,
                    "./a:lvl1pPr");
            if (elem != null) {
                String marL = elem.getAttribute("marL");
                if (marL != null) {
                    defaultMarginLeft = Integer.parseInt(marL);
                }
            }
        }
        return defaultMarginLeft;
    }

    /**
     * Get the pptx/a:defaultTextStyle/a:lvl1pPr/a:defRPr/child element named regionName.
     *
     * @param regionName name of child element to return
     * @return child element or null if not found
     */
    public XmlElement getDefaultRegionElement(String regionName) {
        // regionName is appended after a fixed "a:" prefix. For example, "latin" gives
        // ./a:lvl1pPr/a:defRPr/a:latin.
        if (defaultTextStyle != null) {
            // get the defRPr for the first level
            return (XmlElement)defaultTextStyle.selectSingleNode(ElementHandler.namespaces,
                    "./a:lvl1pPr/a:defRPr/a:" + regionName);
        }
        return null;
    }

    /**
     * Get the list of relationships for this part.
     */
    public RelationshipList getRelationships() {
        return relationships;
    }

    /**
     * Get an attribute from the element found by getLevelElement.
     *
     * @param  tagName tag of element to retrieve data from
     * @param  attrName name of attribute to retrieve
     * @param  levelName level of element to retrieve (will be ignored if no level)
     * @param  useLevel true if levelTag is level to be used
     * @return the attribute; its value is null if no value found
     */
    public XmlAttribute getLevelAttribute(String tagName, String attrName, String levelName,
                                          boolean useLevel) {
        // Never returns null. A null value means either the element or the attribute is absent;
        // callers cannot tell which.
        XmlElement element = getLevelElement(tagName, levelName, useLevel);
        if (element != null && element.hasAttribute(attrName)) {
            return new XmlAttribute(attrName, element.getAttribute(attrName));
        } else {
            return new XmlAttribute(attrName, null);
        }
    }

    /**
     * Return an element of type tagName with the correct level (if applicable) from the default text style.
     *
     * @param tagName elements type being searched for
     * @param levelName name of the level
     * @return the found element or null if not found.
     */
    public XmlElement getLevelElement(String tagName, String levelName, boolean useLevel) {
        if (defaultTextStyle == null) { return null; }
        // No prefix is added here, so levelName and tagName must carry their own. For example,
        // "a:lvl2pPr" and "a:defRPr" give "./a:lvl2pPr/a:defRPr". Only direct children match,
        // unlike the descendant search in IndexedXmlPart.
        StringBuilder sb = new StringBuilder(".");
        if (useLevel) {
            sb.append("/");
            sb.append(levelName);
        }
        sb.append("/");
        sb.append(tagName);
        return (XmlElement)defaultTextStyle.selectSingleNode(ElementHandler.namespaces, sb.toString());
    }

    /**
     * Build a standalone document from the p:presPr element.
     *
     * @return new XmlDocument of the p:presPr element
     */
    public XmlDocument buildPresPrDoc() {
        // Requires setPresPr to have been called first; the two builders below have the same
        // requirement for their elements.
        XmlDocument doc = XmlDocument.create(getPresPr().toFragment());
        PptxOutputBuilder.prepareForOutput(doc.getRootElement());
        return doc;
    }

    public XmlDocument buildTableStylesDoc() {
        XmlDocument doc = XmlDocument.create(getTableStyles().toFragment());
        PptxOutputBuilder.prepareForOutput(doc.getRootElement());
        return doc;
    }

    public XmlDocument buildViewPropsDoc() {
        XmlDocument doc = XmlDocument.create(getViewProps().toFragment());
        PptxOutputBuilder.prepareForOutput(doc.getRootElement());
        return doc;
    }

    /**
     * Build the definition of the presentation.xml file for the output.
     * We keep a copy of the input presentation.xml file and modify it where needed, so the
     * correct slides, masters and other lists are there; the rest is left as is.
     *
     * @return new XmlDocument of the presentation
     */
    @Override
	public XmlDocument buildPresentationDocument() {
        XmlDocument doc = XmlDocument.create(presentationDoc);
        XmlElement root = doc.getRootElement();

        // Output preparation runs on the root before the lists are rebuilt, so the elements added
        // below are not passed through it.
        PptxOutputBuilder.prepareForOutput(root);

        // The master list goes in at index 0 and the slide list at index 1. This keeps them first
        // and in schema order at the head of p:presentation. Index 1 is correct only because the
        // notes and handout master lists are removed and never rebuilt.
        int orderedInsertIndex = 0; // This keeps track of where elements should be inserted.

        // get the list of master element
        XmlElement existingSldMasterIdLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces,
                "./p:sldMasterIdLst");
        if (existingSldMasterIdLst != null) {
            existingSldMasterIdLst.remove();
        }

        // The element is created through addElement to get the namespaced name, then detached so
        // it can be inserted at a fixed position. insertElement returns the attached element,
        // which replaces the detached reference.
        XmlElement newSldMasterIdLst = root.addElement(ElementHandler.namespaces, "p:sldMasterIdLst");
        newSldMasterIdLst.remove();
        newSldMasterIdLst = root.insertElement(orderedInsertIndex++, newSldMasterIdLst);

        // we always start numbering at 2147483648
        long sldMasterIdNum = 2147483648L;
        // Raises the starting master ID above every layout ID of every master. For example,
        // layouts with IDs 2147483649 to 2147483654 make the first master 2147483655, the next
        // 2147483656.
        for (MasterPart master : masters) {
            // get the list of layout elements
            final XmlElement sldLayoutIds = master.getSldLayoutIdLst();
            if (sldLayoutIds != null) {
                // master ids must be above every layout id
                final XmlNodeList nodeList = sldLayoutIds.getChildNodes();
                for (Iterator iter = nodeList.iterator() ; iter.hasNext();) {
                    XmlElement node = (XmlElement)iter.next();
                    // Every child of sldLayoutIdLst is read as an element with a numeric id;
                    // anything else throws.
                    long id = Long.parseLong(node.getAttribute("id"));
                    if (sldMasterIdNum <= id) {
                        sldMasterIdNum = id + 1;
                    }
                    
                }
            }
        }
        // Relationship targets are numbered by position from 1, giving slideMaster1.xml,
        // slideMaster2.xml and so on. The master files must be written under those names for the
        // references to resolve.
        for (int slideMasterCount = 1; slideMasterCount <= getMasters().size(); slideMasterCount++) {
            XmlElement sldMasterId = newSldMasterIdLst.addElement(ElementHandler.namespaces, "p:sldMasterId");

            Relationship rel = relationships.addRelationship("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster",
                    "slideMasters/slideMaster" + slideMasterCount + ".xml");
            sldMasterId.setAttribute("id", Long.toString(sldMasterIdNum++));
            sldMasterId.setAttributeNS("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", rel.getId());
        }

        // note masters
        XmlElement existingNotesMasterIdLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces,
                "./p:notesMasterIdLst");
        // The notes master and handout master lists are dropped here and not rebuilt, so the
        // output has neither.
        if (existingNotesMasterIdLst != null)
            existingNotesMasterIdLst.remove();

        // handout list
        XmlElement existingHandoutMasterIdLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces,
                "./p:handoutMasterIdLst");
        if (existingHandoutMasterIdLst != null) {
            existingHandoutMasterIdLst.remove();
        }

        // slide list
        XmlElement existingSldIdLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces, "./p:sldIdLst");
        if (existingSldIdLst != null) {
            existingSldIdLst.remove();
        }
        XmlElement newSldIdLst = root.addElement(ElementHandler.namespaces, "p:sldIdLst");
        newSldIdLst.remove();
        newSldIdLst = root.insertElement(orderedInsertIndex++, newSldIdLst);

        // we always start numbering at 256
        int sldIDbase = 256;
        for (Relationship relationship : relationships) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide")) {
                XmlElement sldId = newSldIdLst.addElement(ElementHandler.namespaces, "p:sldId");
                sldId.setAttribute("id", Integer.toString(sldIDbase++));
                sldId.setAttributeNS("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationship.getId());
            }
        }

        // handle embedded fonts
        if (embeddedFonts.size() > 0) {
            XmlElement existingFontLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces, "./p:embeddedFontLst");

            // Each font's old r:id is looked up anywhere under p:embeddedFontLst, and the
            // attribute is removed and re-added in the relationships namespace with the new ID.
            for (EmbeddedFont font : embeddedFonts) {
                // search for the old relationship id value and replace it with the new one
                XmlNodeList old = existingFontLst.selectNodes(ElementHandler.namespaces,
                        ".//*[@r:id='" + font.getOldRelationshipId() + "']");
                Iterator it = old.iterator();
                while (it.hasNext()) {
                    XmlElement element = (XmlElement)it.next();
                    element.removeAttribute("r:id", ElementHandler.namespaces.get("r"));
                    element.setAttributeNS("r:id",
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships",
                            font.getRelationshipId());
                }
            }
        }

        // TagLst
        // this is the info stored in the tag file, we just support it here.
        XmlElement existingCustDataLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces,
                "./p:custDataLst");
        if (existingCustDataLst != null) {
            existingCustDataLst.remove();
        }
        // This list is always added, even when there are no tags relationships, in which case it
        // is empty.
        XmlElement newCustDataLst = root.addElement(ElementHandler.namespaces, "p:custDataLst");

        // add a p:tags element for each tags relationship
        for (Relationship relationship : relationships) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags")) {
                XmlElement tag = newCustDataLst.addElement(ElementHandler.namespaces, "p:tags");
                tag.setAttributeNS("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships", relationship.getId());
            }
        }

        // default TextStyle
        XmlElement existingDefault = (XmlElement)root.selectSingleNode(ElementHandler.namespaces, "./p:defaultTextStyle");
        if (existingDefault != null)
            existingDefault.remove();
        // Appending custDataLst, then defaultTextStyle, then extLst keeps them in schema order at
        // the end of the root.
        root.appendElement(getDefaultTextStyle());

        // extLst - move it to the end and drop the Google custom extension from it
        XmlElement extLst = (XmlElement)root.selectSingleNode(ElementHandler.namespaces, "./p:extLst");
        if (extLst != null) {
            // Detaching and re-appending makes extLst the last child of the root, after
            // defaultTextStyle.
            extLst.remove();
            XmlElement newLst = root.appendElement(extLst);
            String customThingPath = "p:ext[@uri='http://customooxmlschemas.google.com/']";
            XmlElement customThing = (XmlElement)newLst.selectSingleNode(ElementHandler.namespaces, customThingPath);
            if (customThing != null){
                customThing.remove();
            }
        }
        return doc;
    }

    @Override
	public String toString() {
        // Slides come first, then notes, each in insertion order.
        String result = "";
        ListIterator li = slides.listIterator();
        while (li.hasNext()) {
            SlidePart temp = (SlidePart) li.next();
            result += temp.toString();
        }

        li = notes.listIterator();
        while (li.hasNext()) {
            NotesPart temp = (NotesPart) li.next();
            result += temp.toString();
        }
        return result;
    }
}
