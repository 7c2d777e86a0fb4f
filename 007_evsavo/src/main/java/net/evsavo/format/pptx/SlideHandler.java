/*
 * Starts a slide when p:sld opens. It adds a Slide to the Presentation and names it after the
 * current zip part. It builds an ElementSlide section, sized from the cx and cy attributes of a
 * Presentation node and without margins, and appends it to the render body. It also loads the
 * slide's relationships and applies the layout background, or the master's when the layout has
 * none. For PDF and printer output it copies master and layout pictures into the slide's shape
 * tree, then switches the parser to the slide handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.powerpoint.ElementSlide;
import net.evsavo.format.BaseParser;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPrinter;

/**
 * Handles creation of  slide node corresponding to &lt;p:sld&gt;.
 */
class SlideHandler extends ElementHandler {
    @Override
    void startElement( PptxParser parser, String qName, AttributeMap attrs ) throws WordMLException {
        super.startElement( parser, qName, attrs );

        // Resets the image counters, so each slide counts its images from zero.
        parser.imageOffset = -100;
        parser.hasLink=true;
        parser.imageIndex = 0;

        String filenameOn = parser.zipFile.getCurrentPartName();
        // The rels path comes from the full part name, so it must be worked out before filenameOn
        // is cut to a file name below.
        String relsFilename = BaseParser.relsPathOf( filenameOn );
        // The chained assignment makes ownerContext and slideRef the same new Slide, so later
        // calls through either act on this slide.
        parser.ownerContext = parser.slideRef = parser.masterLookup.addSlide();
        parser.slideRef.setShowMasterShapes( !"0".equals( attrs.getAttribute( "show" ) ) ); // default(missing)=="1"
        parser.slideRef.setShowMasterAnimations( "0".equals( attrs.getAttribute( "showMasterSp" ) ) );

        filenameOn = BaseParser.fileNameOf( filenameOn );
        parser.ownerContext.setName( filenameOn );

        ElementSlide newSlide = new ElementSlide( parser.document.getHeader() );
        newSlide.setSlide( parser.slideRef );
        newSlide.getFromPptx().setValue( true );

        XmlElement2 slideSize = parser.masterLookup.getHandoutMasterIdList();
        String temp = slideSize.getAttribute( "cx" ).getValue();
        // Integer.parseInt throws NumberFormatException if the attribute is not a plain integer.
        int cx = Integer.parseInt( temp );
        temp = slideSize.getAttribute( "cy" ).getValue();
        int cy = Integer.parseInt( temp );
        newSlide.getPaperWidth().setValue( Units.emuToTwips( (float) cx ) ); // convert to twips
        newSlide.getPaperHeight().setValue( Units.emuToTwips( (float) cy ) );
        // a slide has no page margins: its shapes and tables may take the whole slide
        newSlide.getMarginLeft().setValue( 0 );
        newSlide.getMarginRight().setValue( 0 );
        newSlide.getMarginTop().setValue( 0 );
        newSlide.getMarginBottom().setValue( 0 );

        // first slide
        if ( parser.slideCount == 0 ) {
            // slideCount is incremented only further down, so this branch runs for the first slide
            // alone.
            newSlide.setPageBreak( 0 );
        }

        parser.currentSection = newSlide;
        parser.currentSection.getFilename().setValue( filenameOn );
        parser.currentRenderState().listBody.add( parser.currentSection );
        // sectionIndex becomes the one-based position of the new section; with three items already
        // in the body it becomes 4.
        parser.sectionIndex = parser.currentRenderState().listBody.size();
        parser.ownerContext.setRelationships( parser.loadRelationships( relsFilename ) );
        parser.inListItem = false;
        parser.slideCount++;
        // A matching layout must exist: findSlideLayout returns null otherwise, and the next line
        // calls a method on it.
        SlideLayout layout = parser.masterLookup.findSlideLayout( parser.resolveLayoutFilename( parser.slideRef ) );
        SlideMaster master = parser.masterLookup.findSlideMaster( layout.getFilename() );
        // The layout background wins; the master's is used only when the layout has no bg node.
        if ( layout.getBg() != null ) {
            parser.applySlideBackground( layout );
        } else {
            parser.applySlideBackground( master );
        }

        // For PDF or Printer, add the pictures found in master and layout.
        if ( parser.report instanceof ProcessPdf || parser.report instanceof ProcessPrinter ) {
            // The same PictureShape objects are added, not copies, ahead of anything the slide
            // handlers add afterwards; master pictures come before layout pictures.
            for ( GraphicNode o1 : master.getShapeTree().getShapes() ) {
                if ( o1 instanceof PictureShape ) {
                    parser.ownerContext.getShapeTree().addShape( o1 );
                }
            }
            for ( GraphicNode o1 : layout.getShapeTree().getShapes() ) {
                if ( o1 instanceof PictureShape ) {
                    parser.ownerContext.getShapeTree().addShape( o1 );
                }
            }
        }
        parser.setHandlers( PptxParser.slideHandlers );
    }
}
