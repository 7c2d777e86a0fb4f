package net.evsavo.format.pptx;

import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.Property;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

public class PptxReader implements ColorRef {

    /**
     * Base handler for one element name. Every callback does nothing, so a subclass overrides only
     * the events it reacts to, and any other event is ignored. Handlers keep no fields of their
     * own; all parsing state lives on the reader passed into each call.
     */
    private static class PptxControl {
        void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) throws WordMlException {
        }
        void handleText(PptxReader reader, String name, String text) throws WordMlException {
        }
        void endElement2(PptxReader reader, String name) throws WordMlException, TinyException {
        }
    }

    /**
     * This map is static, so one instance is shared by every PptxReader. That works only because
     * the handlers are stateless and are handed the reader on every call.
     */
    private static Map controls = new HashMap();
    private static Map childControls;
    private static Map nestedControls;

    /**
     * Each colour element passes its own fixed prefixed tag rather than name, so the recorded kind
     * does not depend on the spelling that arrives as name.
     */
    private static class ppt_prstClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:prstClr", reader, attrs);
        }
    }
    private static class ppt_sysClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:sysClr", reader, attrs);
        }
    }
    private static class ppt_hslClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:hslClr", reader, attrs);
        }
    }
    private static class ppt_scrgbClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:scrgbClr", reader, attrs);
        }
    }
    private static class ppt_srgbClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:srgbClr", reader, attrs);
        }
    }
    private static class ppt_schemeClrControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            processRgb(reader, "a:schemeClr", reader, attrs);
        }
    }
    /**
     * Theme colour slots. Each one is appended to the colour scheme and is remembered in
     * m_schemeColorL. The two hyperlink slots each use their own ref list.
     */
    private static class ppt_folHlinkControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getFolHlinkColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_hlinkControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getHlinkColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    /**
     * All six accent slots share getColorRefList, so they are handled identically apart from the
     * element they come from.
     */
    private static class ppt_accent1Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent2Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent3Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent4Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent5Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }
    private static class ppt_accent6Control extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            reader.setContainer(getColorRefList());
            Property rgb = (Property) reader.getCurrentElement();
            reader.getColorScheme().add(rgb);
            reader.m_schemeColorL = rgb;
        }
    }

    // color transforms: added to the current color only when the parent element is a color
    private static class ppt_tintControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            // A transform whose direct parent is not a configured colour is dropped without error.
            // Transforms are appended in document order, so a lumMod followed by a lumOff stays in
            // that sequence on the current colour.
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_shadeControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_satControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_redControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_lumControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_invGammaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_invControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_hueControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_greenControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_grayControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_gammaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_compControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_blueControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaOffControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaModControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }
    private static class ppt_alphaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property rgb = (Property) reader.getCurrentElement();
            if (reader.isConfiguredRgb(reader.getParentElementName(reader)))
                reader.getCurrentRgb().add(rgb);
        }
    }

    /**
     * m_effectStyleL is set here and cleared in endElement2. It is therefore non-null only while
     * inside an a:effectStyle, which is what the a:effectStyle branch in ppt_prstTxWarp relies on.
     */
    private static class ppt_effectStyleControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            // Only a direct child of a:effectStyleLst is stored in the format scheme. Under any
            // other parent the element is still tracked in m_effectStyleL but is not attached
            // anywhere.
            if (reader.getParentElementName(reader).equals("a:effectStyleLst"))
                reader.setChild(reader.getTheme().getFmtScheme(), "a:effectStyleLst", ppt);
            reader.setContainer(getEffectStyleL());
            reader.m_effectStyleL = ppt;
        }

        /**
         * Clearing this stops later elements from being attached to a style that has already
         * closed.
         */
        void endElement2(PptxReader reader, String name) {
            reader.m_effectStyleL = null;
        }
    }
    /**
     * The list element itself is added to the format scheme. m_inEffectStyleLL is a plain flag
     * rather than a depth count, so it is true only between this start and the next
     * a:effectStyleLst end.
     */
    private static class ppt_effectStyleLstControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            reader.getTheme().getFmtScheme().add(ppt);
            reader.setContainer(getEffectStyleLL());
            reader.m_inEffectStyleLL = true;
        }

        void endElement2(PptxReader reader, String name) {
            reader.m_inEffectStyleLL = false;
        }
    }

    /**
     * The element is stored under getFontSchemeKey, so that key must already match the enclosing
     * major or minor font when this runs.
     */
    private static class ppt_fontControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }

    /**
     * Routing depends on the direct parent. Run defaults, run properties and end-of-paragraph
     * properties each receive the element. Under any other parent it goes to the theme font scheme
     * only when neither m_inTxBody nor m_inEffectStyleL is set; otherwise it is dropped.
     */
    private static class ppt_csControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:defRPr"))
                reader.getCurrentBoxElement().add(ppt);
            else if (cur.equals("a:rPr"))
                reader.getCurrentRun().add(ppt);
            else if (cur.equals("a:endParaRPr"))
                reader.getCurrentEndParaRPr().add(ppt);
            else if (!reader.m_inTxBody && !reader.m_inEffectStyleL)
                reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }

    /**
     * Unlike a:cs, an a:ea under a:rPr or a:endParaRPr is ignored here. It is kept only under
     * a:defRPr or directly under a theme a:majorFont or a:minorFont.
     */
    private static class ppt_eaControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:defRPr"))
                reader.getCurrentBoxElement().add(ppt);
            else if (cur.equals("a:majorFont") || cur.equals("a:minorFont"))
                reader.setChild(reader.getTheme().getFontScheme(), reader.getFontSchemeKey(), ppt);
        }
    }

    /**
     * The warp is attached to the enclosing effect style or body properties according to its
     * direct parent. This relies on m_effectStyleL or m_bodyPrL having been set by that parent's
     * handler.
     */
    private static class ppt_prstTxWarp extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            String cur = reader.getParentElementName(reader);
            if (cur.equals("a:effectStyle"))
                reader.m_effectStyleL.add(ppt);
            else if (cur.equals("a:bodyPr"))
                reader.m_bodyPrL.add(ppt);
            // This is set for every parent, including ones where the element was not attached
            // above.
            reader.m_prstTxWarpL = ppt;
            reader.setContainer(getPrstTxWarpL());
        }
    }

    /**
     * The overlay is attached only when its direct parent is a:effectLst, which needs m_effectLstL
     * to have been set. Otherwise it is kept only as m_fillOverlayL.
     */
    private static class ppt_fillOverlayControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            if (reader.getParentElementName(reader).equals("a:effectLst"))
                reader.m_effectLstL.add(ppt);
            reader.m_fillOverlayL = ppt;
            reader.setContainer(getFillOverlayL());
        }
    }

    /**
     * The shadow is attached only when its direct parent is a:effectLst, which needs m_effectLstL
     * to have been set. Under any other parent it is kept only as m_outerShdwL.
     */
    private static class ppt_outerShdwControl extends PptxControl {
        public void startElement2(PptxReader reader, String name, TinyReadAttributes attrs) {
            Property ppt = (Property) reader.getCurrentElement();
            if (reader.getParentElementName(reader).equals("a:effectLst"))
                reader.m_effectLstL.add(ppt);
            reader.m_outerShdwL = ppt;
            reader.setContainer(getOuterShdwL());
        }
    }

}
