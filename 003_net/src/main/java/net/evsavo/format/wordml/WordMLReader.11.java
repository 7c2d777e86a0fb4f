package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.util.AssertException;

/**
 * Reads and Parses a MS WordML (OOXML -- .docx) file.
 */
public class WordMLReader extends OfficeXmlUtil {

    private static Map ctxAssert;

    private int eastAsiaTheme;

    protected Document document;

    // table style whose run properties are used for runs inside a table
    private TableStyle tableStyle;

    private ElementSection firstSection;

    private static Map ctxRunProps;
    private static Map ctxParaProps;
    private static Map ctxEmbed;
    private static Map ctxImportFont;
    private static Map ctxAssign;
    private static Map ctxColor;
    private static Map ctxEquals;
    private static Map ctxAscii;
    private static Map ctxBehindDoc;
    private static Map ctxBidi;
    private static Map ctxBytes;
    private static Map ctxChar;
    private static Map ctxCharProps;
    private static Map ctxColLast;
    private static Map ctxColor2;
    private static Map ctxDefStyle;

    private boolean fontSet;
    public ArrayList blockItems;

    private ParaStyle fontMajorStyle;

    private ParaSubList sizeCsSubList;

    private boolean globalFootnotes;

    private FootnoteProperty footnoteProperty;

    private ByteArrayOutputStream idBuffer;
    private Map indentMap;
    private boolean leftFlag;
    private int listIndex;
    private String ltr;

    protected ArrayList autoTagParts;

    protected ArrayList drawings;

    private LinkedList elementStack;

    private OoxmlPackage ooxmlPackage;

    private XmlSaxHandler saxHandler;

    private ElementAlternateContent alternateContent;

    private static String[] tagNames;

    /**
     * The base class has no-op defaults, so each control overrides only the steps it needs.
     */
    private static abstract class WordMLControl {
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws TinyException, WordMLException {}
        void applyValue(WordMLReader tg, String type, String name) throws WordMLException {}
        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {}
    }

    /**
     * This is the pattern shared by the toggle controls below. A missing w:val means on, "off" or
     * "0" means off, and any other value means on.
     */
    private static class vanishControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            tg.getParaStatus().charProps.getHidden().setValue(isOn(attributes.getAttribute("w:val")));
        }
    }
    private static class imprintControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getEngrave().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getEngrave().setValue(true);
            }
        }
    }
    private static class embossControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getEmboss().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getEmboss().setValue(true);
            }
        }
    }

    private static class shadowControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getShadow().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getShadow().setValue(true);
            }
        }
    }

    private static class outlineControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getOutline().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getOutline().setValue(true);
            }
        }
    }

    private static class dstrikeControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            boolean val = aval == null || !aval.equals("off") && !aval.equals("0");
            // Double strike is stored as 2 and single strike as 1 in the same value. Turning
            // double strike off only clears a 2, so an existing single strike survives.
            if (val)
                tg.getParaStatus().charProps.getStrikeThrough().setValue(2);
            else if (tg.getParaStatus().charProps.getStrikeThrough().getValue() == 2)
                tg.getParaStatus().charProps.getStrikeThrough().setValue(0); // reset
        }
    }

    private static class strikeControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // This is the mirror of dstrike: turning single strike off only clears a 1 and leaves
            // a double strike in place.
            if (isOn(aval))
                tg.getParaStatus().charProps.getStrikeThrough().setValue(1);
            else if (tg.getParaStatus().charProps.getStrikeThrough().getValue() == 1)
                tg.getParaStatus().charProps.getStrikeThrough().setValue(0);
        }
    }

    private static class smallCapsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getSmallCaps().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getSmallCaps().setValue(true);
            }
        }
    }

    private static class capsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;
            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getAllCaps().setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getAllCaps().setValue(true);
            }
        }
    }

    private static class icsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getItalicByRegion(2).setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getItalicByRegion(2).setValue(true);
            }
        }
    }

    private static class iControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getItalicByRegion(0).setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getItalicByRegion(0).setValue(true);
            }
            // Region 3 always takes whatever region 0 ended with, so plain italic sets both. w:iCs
            // sets only region 2.
            tg.getParaStatus().charProps.getItalicByRegion(3).setValue(tg.getParaStatus().charProps.getItalicByRegion(0).getValue());
        }
    }

    private static class bcsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getBoldByRegion(2).setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getBoldByRegion(2).setValue(true);
            }
        }
    }

    private static class bControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.getParaStatus().charProps.getBoldByRegion(0).setValue(!aval.equals("off") && !aval.equals("0"));
            } else {
                tg.getParaStatus().charProps.getBoldByRegion(0).setValue(true);
            }
            // Region 3 always follows region 0, as with italic, and w:bCs touches only region 2.
            tg.getParaStatus().charProps.getBoldByRegion(3).setValue(tg.getParaStatus().charProps.getBoldByRegion(0).getValue());
        }
    }

    private static class wxfontControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // used to set the font shown; if it is not in the doc, create it
            String val = attributes.getAttribute("wx:val");
            // An empty or missing wx:val is only traced, so the run keeps its font.
            if (val == null || val.length() == 0) {
                DebugTrace.trace();
                return;
            }

            FontAttributes fa = tg.document.getHeader().getFont(val);
            if (fa == null)
                fa = createFont(tg, val);

            // if we already have a font, ignore (yes, that happens)
            if (!tg.getParaStatus().charProps.getFont().getAscii().isSet())
                tg.getParaStatus().charProps.getFont().getAscii().setValue(fa.getName());
        }
    }

    private static class rFontsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

        	//Store the attributes until end of control for importFont -- we need the prop set to set the font per them
        	tg.getParaStatus().pendingAttributes = attributes;
        }
    }

    private static class rStyleControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // used to set the style; do it here;
            String val = attributes.getAttribute("w:val");

            // find the style and take the values from it
            ParaStyle style = tg.document.getHeader().getStyle(val);
            // An unknown style name leaves the run properties unchanged.
            if( style != null) {
                tg.getParaStatus().charProps.assign(style.getChar(), 23);
                tg.getParaStatus().charProps.getStyle().setValue(style.getId());
            }
        }
    }

    private static class rPrControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // Style-level run properties are read straight into the style's own run properties,
            // not into a new ElementChar. The order of precedence is fontMajorStyle, then
            // sizeCsSubList, then globalFootnotes.
            if( tg.fontMajorStyle != null) {
                // if this is a context style (ex, in table) don't clear
                if(tg.getParaStatus().container.getTheme() instanceof TableStyle) {
                    tg.getParaStatus().charProps = tg.tableStyle.getRunProps();
                }
                else {
                    tg.getParaStatus().charProps = tg.fontMajorStyle.getChar();
                }
            } else if( tg.sizeCsSubList != null) {
                tg.getParaStatus().charProps = tg.sizeCsSubList.getChar();
            } else if( tg.globalFootnotes) {
                tg.getParaStatus().charProps = tg.getDocument().getHeader().getCharProps();
            } else {
                // An ElementChar is reused when charPropsSet is already true. Otherwise each run
                // gets a fresh one.
                if (!tg.getParaStatus().charPropsSet)
                    tg.getParaStatus().charProps = new ElementChar();

                //apply the parent character properties: a run starts from the paragraph style,
                //then the default character style, then the document defaults
                ParaStyle style = tg.document.getHeader().getStyle(tg.getParaStatus().paraStyle.getProps().getStyle().getValue());
                // If the paragraph style is not found, default style 1 is used, and then the
                // document-level character properties.
                if( style == null)
                    style = tg.document.getHeader().getDefStyle(1);
                if( style == null)	// should not happen, but...
                    tg.getParaStatus().charProps.assign(tg.document.getHeader().getCharProps(), 30);
                else
                    tg.getParaStatus().charProps.assign(style.getChar(), 30);
                tg.getParaStatus().charProps.getLtr().setValue(true);	// it defaults to false but we need it set

                // This marks that the run started from inherited properties rather than an empty
                // set.
                tg.getParaStatus().charPropsApplied = true;
            }

            tg.applyContext(ctxRunProps);
        }

        void end2(WordMLReader tg, String name) {
        	// apply the font attributes saved by rFonts now that the run properties are set
        	if (tg.getParaStatus().pendingAttributes != null) {
        	    // The font import must run after the run properties are set up. Clearing the
        	    // pending attributes stops them being applied again to the next run.
        	    tg.addImportFont(tg.getParaStatus().pendingAttributes);	// adds to font table
        	    tg.getParaStatus().pendingAttributes = null;
        	}

            // if underline and color not set, use font color. This is what MSWord does.
            if (tg.getParaStatus().charProps.getUnderline().isSet() && !tg.getParaStatus().charProps.getUnderline().getColor().isSet())
                tg.getParaStatus().charProps.getUnderline().getColor().setValueNoDirty(tg.getParaStatus().charProps.getForeColor().getRgbColor());

            // This is the per-run branch. Footnote defaults stop here, before anything is embedded
            // or copied to a field.
            if( tg.fontMajorStyle == null && tg.sizeCsSubList == null) {
                if( tg.globalFootnotes)
                    return;

                if (!tg.getParaStatus().charPropsSet) {
                    // The run is embedded only when its properties were not supplied from
                    // elsewhere.
                    tg.addEmbed(false);
                }

                if( tg.getFieldStatus().target != null) {
                    // An open field target receives a copy of the finished run properties.
                    tg.getFieldStatus().target.assign(tg.getParaStatus().charProps, 47);
                }
                return;
            }
            // After a style-level rPr, charProps is dropped so that later runs cannot write into
            // the style.
            tg.getParaStatus().charProps = null;
        }
    }

    private static class FallbackControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {

	        try {
		        // tg.alternateContent is set only by AlternateContentControl.start, so Fallback
		        // must appear inside mc:AlternateContent.
		        ElementFallback fallback = tg.alternateContent.addFallback();

		        //we save the status, and run all that follows until the </mc:Fallback>
		        tg.pushStatus(tg.getParaStatus());
		        tg.getParaStatus().body = fallback.getElementBody();

		        tg.applyContext(ctxColor);
		        // The raw XML of the fallback is captured at the same time. It is stored on the
		        // element in end2.
		        tg.saxHandler.beginFragment();
		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.listIndex);
		    }
        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
        	try {
	            // popStatus must pair with the pushStatus in start, or the parser keeps writing
	            // into the fallback body.
	            tg.popStatus();

	            ElementFallback fallback = tg.alternateContent.getFallback();
	            String xml = tg.saxHandler.endFragment();
	            fallback.setXml(xml);

        	} catch(IOException ioe) {
      	      throw new WordMLException(ioe, 2, tg.getPath(), tg.listIndex);
        	}
        }
    }

    private static class ChoiceControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {

	        try {
		        ElementChoice choice = tg.alternateContent.addChoice();

		        String choiceRequires = attributes.getAttribute("Requires");
		        if(choiceRequires != null) {
		        	choice.setChoiceRequires(choiceRequires);
		        }
		        // Only a recognized choice has its content parsed into the element body. An
		        // unrecognized one is captured only as XML.
		        if(choice.isRecognizedChoice()) {
			        //we save the status, and run all that follows until the </mc:Choice>
			        tg.pushStatus(tg.getParaStatus());
			        tg.getParaStatus().body = choice.getElementBody();

			        tg.applyContext(ctxColor);
		        }
		        // The fragment is captured whether or not the choice is recognized.
		        tg.saxHandler.beginFragment();
		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.listIndex);
		    }
        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
        	try {
	            // The pop uses the same check as the push in start, so the status stack stays
	            // balanced.
	            if(tg.alternateContent.getChoice().isRecognizedChoice()) {
		            tg.popStatus();
	            }
	            String xml = tg.saxHandler.endFragment();
	            tg.alternateContent.getChoice().setXml(xml);

	            //collect the relationships of the hyperlinks inside the choice so they can be written out with it
	            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
	            List hyperlinks = doc.selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:hyperlink");
	            for (Iterator hIt = hyperlinks.iterator(); hIt.hasNext();) {
	            	XmlElement2 hyperlinkElement = (XmlElement2) hIt.next();
		            String idAttr = hyperlinkElement.readAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		            if(!(idAttr == null || idAttr.length() == 0)) {
		               Relationship rel;
                        rel = tg.ooxmlPackage.findRelationship(idAttr);
		            	//skip relationships without a target
		            	String target = rel.getTarget();
		            	// A relationship without a target is not recorded.
		            	if(target == null)
		            		continue;
		            	tg.alternateContent.getChoice().addId(idAttr, new ElementChoice.Relationship(rel.getType(), target));
		            }
	            }

                //same for images
                List images = tg.getDrawingImages(xml);
                // Image relationships are recorded with their image index as well.
                for (Iterator iter = images.iterator(); iter.hasNext();) {
					ElementDrawing.DrawingImage drawImg = (ElementDrawing.DrawingImage) iter.next();
		            Relationship rel = tg.ooxmlPackage.findRelationship(drawImg.get_rId());
					tg.alternateContent.getChoice().addId(drawImg.get_rId(), new ElementChoice.Relationship(rel.getType(), rel.getTarget(), drawImg.getImageIndex()));
				}

		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.listIndex);
		    }
        }

    }

    private static class AlternateContentControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            // Each mc:AlternateContent starts a new holder that the following Choice and Fallback
            // elements fill.
            tg.alternateContent = new ElementAlternateContent();

            tg.applyContext(ctxDefStyle);

        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
            // The finished alternate content goes into whichever body is current after the choice
            // and fallback have restored their status.
            tg.getParaStatus().body.addElement(tg.alternateContent);
 		    // The holder is cleared so that a stray Choice or Fallback cannot attach to an element
 		    // that has already been added.
 		    tg.alternateContent = null;
        }

    }

	private static class outlineLvlControl extends WordMLControl {
	    public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
	        String aval;
	        aval = attributes.getAttribute("w:val");

	        // w:val must be present and numeric, or Integer.parseInt throws.
	        tg.getParaStatus().paraStyle.getOutlineLevel().setValue(Integer.parseInt(aval));
	    }
	}

	 private static class para_jcControl extends WordMLControl {
	        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
	            String aval;
	            aval = attributes.getAttribute("w:val");

	            tg.getParaStatus().paraStyle.getProps().getAlignment().setDocxJustify(aval);
	            // setDocxJustify has already stored the alignment. In a bidi paragraph, left and
	            // right are swapped afterwards, so the bidi flag must be read before w:jc in the
	            // same paragraph properties.
	            if (tg.getParaStatus().paraStyle.getProps().getBidi().getValue()) {
	                if (tg.getParaStatus().paraStyle.getProps().getAlignment().getValue() == 'l')
	                    tg.getParaStatus().paraStyle.getProps().getAlignment().setValue('r');
	                else if (tg.getParaStatus().paraStyle.getProps().getAlignment().getValue() == 'r')
	                    tg.getParaStatus().paraStyle.getProps().getAlignment().setValue('l');
	            }
	        }
	    }

    private static class indControl extends WordMLControl {

        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val;
            // Integer.MIN_VALUE marks an attribute as absent, so a real value of MIN_VALUE would
            // be read as missing. Integer.parseInt throws NumberFormatException on a non-numeric
            // value.
            int leftIndent = Integer.MIN_VALUE;
            int hangingIndent = Integer.MIN_VALUE;
            int firstIndent = Integer.MIN_VALUE;

            AssertException._assert(attributes.getAttribute("w:hanging") == null || attributes.getAttribute("w:first-line") == null);

            AssertException._assert(attributes.getAttribute("w:hanging") == null || attributes.getAttribute("w:firstLine") == null);

            val = attributes.getAttribute("w:left");
            if( val != null) {
                leftIndent = Integer.parseInt(val);
            }
            val = attributes.getAttribute("w:right");
            if( val != null) {
                tg.getParaStatus().paraStyle.getProps().getIndent().getRight().setValue(Integer.parseInt(val));
            }
            val = attributes.getAttribute("w:hanging");
            if( val != null) {
                hangingIndent = Integer.parseInt(val);
            }
            // Word files name the first-line attribute "w:firstLine", but when eastAsiaTheme is 7
            // the reader looks for "w:first-line" instead. Both spellings are guarded by the
            // asserts above.
            val = tg.eastAsiaTheme == 7 ? attributes.getAttribute("w:first-line") : attributes.getAttribute("w:firstLine");
            if( val != null) {
                firstIndent = Integer.parseInt(val);
            }

            AssertException._assert(hangingIndent == Integer.MIN_VALUE || firstIndent == Integer.MIN_VALUE );

            // A missing w:left keeps the current left indent. The first-line offsets below are
            // then measured from that value.
            if( leftIndent == Integer.MIN_VALUE) {
                leftIndent = tg.getParaStatus().paraStyle.getProps().getIndent().getLeft().getValue();
            }

            if (hangingIndent == Integer.MIN_VALUE && firstIndent == Integer.MIN_VALUE) {
                // keep the existing first-line offset relative to the new left indent
                int osf = tg.getParaStatus().paraStyle.getProps().getIndent().getFirst().getValue() - tg.getParaStatus().paraStyle.getProps().getIndent().getLeft().getValue();
                tg.getParaStatus().paraStyle.getProps().getIndent().getFirst().setValue(leftIndent + osf);
                tg.getParaStatus().paraStyle.getProps().getIndent().getLeft().setValue(leftIndent);
            } else if (hangingIndent != Integer.MIN_VALUE) {
                // A hanging indent puts the first line left of the body. For example, left=720 and
                // hanging=360 give first=360 and left=720.
                tg.getParaStatus().paraStyle.getProps().getIndent().getFirst().setValue(leftIndent - hangingIndent);
                tg.getParaStatus().paraStyle.getProps().getIndent().getLeft().setValue(leftIndent);
            } else {
                // A first-line indent is measured from the left indent. For example, left=720 and
                // firstLine=360 give first=1080.
                tg.getParaStatus().paraStyle.getProps().getIndent().getFirst().setValue(leftIndent + firstIndent);
                tg.getParaStatus().paraStyle.getProps().getIndent().getLeft().setValue(leftIndent);
            }
        }
    }

    private static class textboxTightWrapControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // A missing or unlisted value leaves the current tight-wrap setting unchanged. The
            // listed values map to 0 through 4 in order.
            if( aval == null)
                return;

            if( aval.equals("none"))
                tg.getParaStatus().paraStyle.getProps().getTextboxTightWrap().setValue(0);
            else if( aval.equals("allLines"))
                tg.getParaStatus().paraStyle.getProps().getTextboxTightWrap().setValue(1);
            else if( aval.equals("firstAndLastLine"))
                tg.getParaStatus().paraStyle.getProps().getTextboxTightWrap().setValue(2);
            else if( aval.equals("firstLineOnly"))
                tg.getParaStatus().paraStyle.getProps().getTextboxTightWrap().setValue(3);
            else if( aval.equals("lastLineOnly"))
                tg.getParaStatus().paraStyle.getProps().getTextboxTightWrap().setValue(4);
        }
    }

    private static class textAlignmentControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // A missing or unlisted value leaves the current text alignment unchanged. auto,
            // baseline, bottom, center and top map to 0 through 4.
            if( aval == null)
                return;

            if( aval.equals("auto"))
                tg.getParaStatus().paraStyle.getProps().getTextAlignment().setValue(0);
            else if( aval.equals("baseline"))
                tg.getParaStatus().paraStyle.getProps().getTextAlignment().setValue(1);
            else if( aval.equals("bottom"))
                tg.getParaStatus().paraStyle.getProps().getTextAlignment().setValue(2);
            else if( aval.equals("center"))
                tg.getParaStatus().paraStyle.getProps().getTextAlignment().setValue(3);
            else if( aval.equals("top"))
                tg.getParaStatus().paraStyle.getProps().getTextAlignment().setValue(4);
        }
    }

    private static class mirrorIndentsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            tg.getParaStatus().paraStyle.getProps().getMirrorIndents().setValue(isOn(aval));
        }
    }


    private static class contextualSpacingControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            tg.getParaStatus().paraStyle.getProps().getContextualSpacing().setValue(isOn(aval));
        }
    }


}
