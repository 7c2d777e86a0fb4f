package net.evsavo.format.pptx;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

/**
 * This class holds the p:presentation node of the powerpoint document
 */
public class Presentation extends GraphicNode {
    // Counter for the ids handed out by nextId()
    private static int idCounter = 0;

    /**
     * The counter is static, so ids are unique across all Presentation instances in the JVM.
     * Nothing shown ever resets it.
     */
    public static int nextId() {
        return idCounter++;
    }

    private List<Slide> slides;
    private List<SlideLayout> slideLayouts;
    private List<SlideMaster> slideMasters;
    private List<PptxTheme> themes;
    private XmlElement2 presentationPr;
    private XmlElement2 tableStyleList;
    private XmlElement2 viewProps;
    private XmlElement2 handoutMasterIdList;
    private XmlElement2 defaultTextStyle;
    private Relationships relationships;

    public Presentation() {
        slides = new ArrayList<Slide>();
        slideLayouts = new ArrayList<SlideLayout>();
        slideMasters = new ArrayList<SlideMaster>();
        themes = new ArrayList<PptxTheme>();
        defaultTextStyle = new XmlElement2( "p:defaultTextStyle" );
        relationships = new Relationships();
    }

    /**
     * Add a new slide when needed.
     *
     * @return the new Slide.
     */
    public Slide addSlide() {
        Slide result = new Slide();
        slides.add( result );
        return result;
    }

    /**
     * Find a slide by its name and return it.
     *
     * @param filename
     * @return the slide.
     */
    public Slide findSlideByFilename( String filename ) {
        for ( Slide slide : slides ) {
            if ( slide.getName().equals( filename ) ) {
                return slide;
            }
        }
        return null;
    }

    /**
     * Add a slide layout to the presentation.
     *
     * @return the SlideLayout created.
     */
    public SlideLayout addSlideLayout() {
        SlideLayout result = new SlideLayout();
        slideLayouts.add( result );
        return result;
    }

    public List<SlideLayout> getSlideLayouts() {
        return slideLayouts;
    }

    /**
     * Match the current slide layout with the given filename.
     *
     * @param filename
     * @return the slide layout matching the filename.
     */
    public SlideLayout findSlideLayout( String filename ) {
        for ( SlideLayout layout : getSlideLayouts() ) {
            if ( layout.getName().equals( filename ) ) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Add a slide master to the presentation.
     *
     * @return the new slide master.
     */
    public SlideMaster addSlideMaster() {
        SlideMaster result = new SlideMaster();
        slideMasters.add( result );
        return result;
    }

    public List<SlideMaster> getSlideMasters() {
        return slideMasters;
    }

    /**
     * Match the given filename to the correct slide master.
     *
     * @param filename
     * @return the slide master matching the filename.
     */
    public SlideMaster findSlideMaster( String filename ) {
        for ( SlideMaster master : getSlideMasters() ) {
            if ( master.getName().equals( filename ) ) {
                return master;
            }
        }
        return null;
    }

    /**
     * Adds a theme to the presentation.
     * There may be multiple themes with the document.
     * @param themeClrOverrides 
     */
    public PptxTheme addTheme( Map<String, String> themeClrOverrides ) {
        PptxTheme result = new PptxTheme( themeClrOverrides );
        themes.add( result );
        return result;
    }

    /**
     * Returns the first theme added. Throws IndexOutOfBoundsException if addTheme has never been
     * called.
     */
    public PptxTheme getTheme() {
        return themes.get( 0 );
    }

    public List<PptxTheme> getThemes() {
        return themes;
    }

    public void setPresentationPr( XmlElement2 presPr ) {
        this.presentationPr = presPr;
    }

    public XmlElement2 getPresentationPr() {
        return presentationPr;
    }

    public void setTableStyleList( XmlElement2 tblStyleLst ) {
        tableStyleList = tblStyleLst;
    }

    public XmlElement2 getTableStyleList() {
        return tableStyleList;
    }

    public void setViewProps( XmlElement2 viewPr ) {
        viewProps = viewPr;
    }

    public XmlElement2 getViewProps() {
        return viewProps;
    }

    public void setHandoutMasterIdList( XmlElement2 toAdd ) {
        this.handoutMasterIdList = toAdd;
    }

    public XmlElement2 getHandoutMasterIdList() {
        return handoutMasterIdList;
    }

    public XmlElement2 getDefaultTextStyle() {
        return defaultTextStyle;
    }

    public int getDefaultFontSize() {
        // A missing a:lvl1pPr, a:defRPr or sz falls back to 1800.
        XmlElement2 lvl1pPr = defaultTextStyle.findDescendant( "a:lvl1pPr" );
        XmlElement2 defRPr = lvl1pPr == null ? null : lvl1pPr.findDescendant( "a:defRPr" );
        XmlAttribute2 size = defRPr == null ? null : defRPr.getAttribute( "sz" );
        if ( size != null ) {
            return Integer.parseInt( size.getValue() );
        } else {
            // The size is in hundredths of a point, so the fallback 1800 means 18pt.
            return 1800;
        }
    }

    public int getDefaultMarginLeft() {
        XmlElement2 lvl1pPr = defaultTextStyle.findDescendant( "a:lvl1pPr" );
        XmlAttribute2 marL = lvl1pPr.getAttribute( "marL" );
        if ( marL != null ) {
            return Integer.parseInt( marL.getValue() );
        } else {
            return 0;
        }
    }

    /**
     * The region is prefixed with "a:", so callers pass the bare name.
     */
    public XmlElement2 getDefaultRegionProps( String region ) {
        XmlElement2 lvl1pPr = defaultTextStyle.findDescendant( "a:lvl1pPr" );
        return lvl1pPr.findDescendant( "a:" + region );
    }

    public Relationships getRelationships() {
        return relationships;
    }

    /**
     * Find an attribute from the default text style.
     *
     * @param tagName - Name of tag containing attribute
     * @param attrName - Name of attribute
     * @param levelName - Use level name, unless using default - otherwise set an empty string
     * @param useLevel - Use level tag for lookup
     * @return the XmlAttribute2 requested or null.
     */
    public XmlAttribute2 getLevelAttribute( String tagName, String attrName, String levelName, boolean useLevel ) {
        // When useLevel is true, the lookup is limited to the levelName node, such as "a:lvl1pPr".
        // Otherwise the first matching tag anywhere in the default text style is used.
        if ( useLevel ) {
            XmlElement2 ndLvlpPr = getDefaultTextStyle().findDescendant( levelName );
            if ( ndLvlpPr == null ) {
                return null;
            }
            XmlElement2 ndTag = ndLvlpPr.findDescendant( tagName );
            if ( ndTag != null && ndTag.hasAttribute( attrName ) ) {
                return ndTag.getAttribute( attrName );
            }
            return null;
        } else {
            XmlElement2 ndTag = getDefaultTextStyle().findDescendant( tagName );
            if ( ndTag != null && ndTag.hasAttribute( attrName ) ) {
                return ndTag.getAttribute( attrName );
            }
            return null;
        }
    }

    /**
     * Find an element from the default text style.
     *
     * @param tagName - Name of tag containing attribute
     * @param levelName - Use level name, unless using default - otherwise set an empty string
     * @param useLevel - Use level tag for lookup
     * @return the XmlElement2 requested or null.
     */
    public XmlElement2 getLevelElement( String tagName, String levelName, boolean useLevel ) {
        if ( useLevel ) {
            XmlElement2 ndLvlpPr = getDefaultTextStyle().findDescendant( levelName );
            if ( ndLvlpPr == null ) {
                return null;
            }
            return ndLvlpPr.findDescendant( tagName );
        } else {
            return getDefaultTextStyle().findDescendant( tagName );
        }
    }

    /**
     * Turn the Presentation node and its children into an XmlNode so we can write it out to the output zip.
     *
     * @return the Presentation node as an XmlNode.
     */
    @Override
    public XmlElement2 toElement() {
        // Presentation Start
        XmlElement2 ndPresentation = new XmlElement2( "p:presentation" );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_R );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_A );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_P );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_MC );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_P14 );
        ndPresentation.addAttribute( PptxOutputBuilder.XMLNS_A14 );
        // mc:Ignorable lets consumers that do not understand the p14 and a14 namespaces skip that
        // markup.
        ndPresentation.addAttribute( new XmlAttribute2( "mc:Ignorable", "p14 a14" ) );
        // Slide Master Id Start
        XmlElement2 ndSldMasterIdLst = new XmlElement2( "p:sldMasterIdLst" );
        // 2147483648 is 2^31, so a long is needed. If layouts use ids 2147483649 and 2147483650,
        // the first master gets 2147483651 and the next 2147483652.
        long sldMasterIdNum = 2147483648L;
        // Master ids must be above every slide layout id already in use
        for ( SlideMaster master : slideMasters ) {
            for ( XmlElement2 sldLayoutId : master.getSldLayoutIdLst().getChildren() ) {
                Long id = Long.parseLong( sldLayoutId.getAttribute( "id" ).getValue() );
                if ( sldMasterIdNum <= id ) {
                    sldMasterIdNum = id + 1;
                }
            }
        }
        // One sldMasterId per slide master
        for ( int slideMasterCount = 1; slideMasterCount <= getSlideMasters().size(); slideMasterCount++ ) {
            // Adds one slideMaster relationship per master each time this method runs. Targets are
            // numbered from 1.
            Relationship rel = relationships.createRelationship( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster", "slideMasters/slideMaster" + slideMasterCount + ".xml" );
            XmlElement2 ndSldMasterId = new XmlElement2( "p:sldMasterId" );
            ndSldMasterId.addAttribute( new XmlAttribute2( "id", Long.toString( sldMasterIdNum++ ) ) );
            ndSldMasterId.addAttribute( new XmlAttribute2( "r:id", rel.getId() ) );
            ndSldMasterIdLst.addChild( ndSldMasterId );
        }
        ndPresentation.addChild( ndSldMasterIdLst );
        // Add to the slide id list
        XmlElement2 ndSldIdLst = new XmlElement2( "p:sldIdLst" );
        // Slide ids are handed out in relationship order, but each entry is placed by its file
        // number.
        int sldIDbase = 256; // Slides are 256 and up
        // The array is sized by the count of slide relationships. Slide file numbers must
        // therefore run 1..n with no gaps, or an index is out of range or left null.
        XmlElement2[] ndlsSlideId = new XmlElement2[relationships.countByType( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide" )];
        for ( Relationship relationship : relationships ) {
            if ( relationship.getType().equals( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide" ) ) {
                String target = relationship.getTarget();
                // Skips the 12-character "slides/slide" prefix, so "slides/slide3.xml" gives 3.
                int slideNum = Integer.parseInt( target.substring( 12, target.indexOf( ".xml" ) ) );
                XmlElement2 sldId = new XmlElement2( "p:sldId" );
                sldId.addAttribute( new XmlAttribute2( "id", Integer.toString( sldIDbase++ ) ) );
                sldId.addAttribute( new XmlAttribute2( "r:id", relationship.getId() ) );
                ndlsSlideId[ slideNum - 1 ] = sldId;
            }
        }
        for ( XmlElement2 ndSldId : ndlsSlideId ) {
            ndSldIdLst.addChild( ndSldId );
        }
        ndPresentation.addChild( ndSldIdLst );
        ndPresentation.addChild( getHandoutMasterIdList() );
        // Notes page size
        XmlElement2 noteSz = new XmlElement2( "p:notesSz" );
        // Values are in EMU: 6858000 x 9144000 is 7.5 x 10 inches at 914400 EMU per inch.
        noteSz.addAttribute( new XmlAttribute2( "cx", 6858000 ) );
        noteSz.addAttribute( new XmlAttribute2( "cy", 9144000 ) );
        ndPresentation.addChild( noteSz );
        // Custom data list 
        for ( Relationship relationship : relationships ) {
            if ( relationship.getType().equals( "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags" ) ) {
                XmlElement2 custDataLst = new XmlElement2( "p:custDataLst" );
                XmlElement2 ndTags = new XmlElement2( "p:tags" );
                ndTags.addAttribute( new XmlAttribute2( "r:id", relationship.getId() ) );
                custDataLst.addChild( ndTags );
                ndPresentation.addChild( custDataLst );
            }
        }
        ndPresentation.addChild( getDefaultTextStyle() );
        return ndPresentation;
    }

    @Override
    public String toString() {
        String result = "";
        ListIterator li = slideLayouts.listIterator();
        while ( li.hasNext() ) {
            SlideLayout temp = (SlideLayout) li.next();
            result += temp.toString();
        }
        li = slides.listIterator();
        while ( li.hasNext() ) {
            Slide temp = (Slide) li.next();
            result += temp.toString();
        }
        return result;
    }
}
