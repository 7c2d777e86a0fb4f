/*
 * Binds a DrawingML rich text body through JAXB as body properties plus paragraphs, each holding a
 * pPr block with default run properties (defRPr) and a list of runs. After unmarshalling, each run
 * keeps a reference to its parent paragraph's defaults. getText can then fall back to those
 * defaults when the run's own rPr leaves caps unset, and upper- or lower-cases the text
 * accordingly. createBodyWithText builds the same structure in code for a single run.
 */
package net.evsavo.format.drawingml.text;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.format.drawingml.shape.TextRunProperties;

@XmlRootElement(name = "rich")
public class RichTextBody extends BaseXmlProperty {

    @XmlElement(name = "bodyPr")
    BodyProperties bodyProperties;

    @XmlElement(name = "p")
    List<RichParagraph> paragraphs = new ArrayList<RichParagraph>();

    public RichTextBody() {
        //<a:bodyPr/>
        bodyProperties = new BodyProperties();
    }

    public BodyProperties getBodyProperties() {
        return bodyProperties;
    }

    public List<RichParagraph> getParagraphs() {
        return paragraphs;
    }

    /**
     * Changes only each paragraph's defRPr size; run-level rPr objects are left as they are.
     */
    public void setAppDefaultFontSize(double sizePts) {
        List<RichTextBody.RichParagraph> paragraphs = getParagraphs();
        for (RichTextBody.RichParagraph rp : paragraphs) {
            TextRunProperties pp = rp.getDefaultProperties();
            pp.setFontSizePts(sizePts);
        }
    }

    public static RichTextBody createBodyWithText(String text, TextRunProperties properties) {
        RichTextBody body = new RichTextBody();
        RichParagraph paragraph = new RichParagraph();
        // The given properties go on the paragraph's defRPr, not on the run, so the new run
        // carries only its text.
        paragraph.paragraphProperties.defaultProperties = properties;
        RichRun run = RichRun.createWithText(text);
        paragraph.runs.add(run);
        body.paragraphs.add(paragraph);
        return body;
    }

    public static class RichRun {
        @XmlElement(name = "rPr")
        public TextRunProperties.CharProperties charProperties;

        @XmlElement(name = "t")
        private String text;

        /**
         * Not written to XML; filled only by afterUnmarshal from the enclosing paragraph.
         */
        @XmlTransient
        private TextRunProperties defaultProperties;

        public RichRun() {
        }

        /**
         * Checks in order: the run's own rPr caps if it is anything but NOTSET, then the paragraph
         * defaults, then NOTSET. For example, an rPr with caps unset under a defRPr with ALL
         * yields ALL.
         */
        public TextRunProperties.TextCapsType getCapsType() {


			/*
			Fallback to paragraph properties
			<p:sp>
			 :
			<p:txBody>
			<a:p>
			<a:pPr>
			<a:defRPr sz="4000" b="1"/>
			</a:pPr>
			<a:r>
			<a:t>Click to edit title style</a:r>
			</a:r>
			*/

            if(charProperties!=null)
            {
                TextRunProperties.TextCapsType capsType = charProperties.getCapsType();
                if(capsType != TextRunProperties.TextCapsType.NOTSET)
                {
                    return charProperties.getCapsType();
                }
            }

            if(this.defaultProperties!=null)
            {
                return defaultProperties.getCapsType();
            }

            return TextRunProperties.TextCapsType.NOTSET;
        }

        /**
         * ALL upper-cases and SMALL lower-cases the stored text; NOTSET and any other value return
         * it unchanged.
         */
        public String getText() {
            switch (getCapsType()) {
                case NOTSET:
                    return text;
                case ALL:
                    return text.toUpperCase();
                case SMALL:
                    return text.toLowerCase();
            }
            return text;
        }

        public TextRunProperties getDefaultProperties() {
            return defaultProperties;
        }

        /**
         * JAXB invokes this callback once the run has been filled and attached under its parent.
         * Runs built with createWithText never pass through it, so their defaultProperties stays
         * null.
         */
        public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
            if (parent instanceof RichParagraph) {
                RichParagraph paragraph = (RichParagraph) parent;
                defaultProperties = paragraph.getDefaultProperties();
            }
        }

        public static RichRun createWithText(String text) {
            RichRun run = new RichRun();
            run.text = text;
            return run;
        }
    }

    public static class RichParagraphProperties {
        @XmlElement(name = "defRPr")
        public TextRunProperties defaultProperties;

        public RichParagraphProperties() {
            defaultProperties = new TextRunProperties();
        }
    }

    public static class RichParagraph {

        @XmlElement(name = "pPr")
        public RichParagraphProperties paragraphProperties;

        @XmlElement(name = "r")
        List<RichRun> runs = new ArrayList<RichRun>();

        public List<RichRun> getRuns() {
            return runs;
        }

        /**
         * Creating pPr here lets getDefaultProperties and outside code reach defRPr without null
         * checks on newly built paragraphs.
         */
        public RichParagraph() {
            paragraphProperties = new RichParagraphProperties();
        }

        public TextRunProperties getDefaultProperties() {
            return paragraphProperties.defaultProperties;
        }
    }
}
