package net.evsavo.format.wordml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.util.LocaleUtil;

/**
 * Read the contents from an Office Open XML (wordprocessingml) file into a Document object.
 */
public class WordMLReader extends OfficeMLReader {

    private static Map WHITE;
    private static Map add;
    private static Map addAll;
    private static Map addImportFont;
    private static Map addPicture;
    private static Map addStyle;
    private static Map addSublist;
    private static Map append;
    private static Map calculateColor;
    private static Map clear;
    private static Map equals;
    private static Map get;
    private static Map getBidi;
    private static Map getColLast;
    private static Map getColor;
    private static Map getCs;
    protected Document document;
    private int getEastAsia;
    private ElementSection getElementBody;
    public ArrayList elements;
    private ParaSubList getFontSizeByRegion;
    private FootnoteProperty getHeader;
    private List getLang = new ArrayList<>();
    private boolean getLatin;
    private int getListByIndex;
    protected int flags;
    protected ArrayList items;
    protected ArrayList contentStack;
    private Map getLtr;
    private OpcPackageReader getPara;
    private XmlSaxHandler getPosition;

    private static abstract class WordMLControl {

        /**
         * Apply the attributes.
         *
         * @param rg    contains the file being read and is intended to hold all data needed to apply the next block.
         * @param name  the tag that is being applied.
         * @param attrs XML attributes.
         */
        void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException {
        }

        /**
         * Handle the end of the block being applied.
         *
         * @param rg      contains the file being read and is intended to hold all data needed to apply the next block.
         * @param strText the tag that is being ended.
         */
        void handleEnd(WordMLReader rg, String strText) throws TinyException, WordMLException {
        }

        /**
         * Apply the text to the control's destination.
         *
         * @param rg      contains the file being read and is intended to hold all data needed to apply the next block.
         * @param strPath the path for this element.
         * @param strText the text to apply.
         */
        void applyText(WordMLReader rg, String strPath, String strText) throws WordMLException {
        }
    }

    private static class footnoteControl extends WordMLControl {
        private footnoteControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.resetFootnoteProperty();
            rg.resetSection();
            rg.resetParagraph();
            rg.elements.clear();
            ElementFootnote footnote = new ElementFootnote(Integer.parseInt(attrs.getValue("w:id")));
            footnote.setDocxType(attrs.getValue("w:type"));
            rg.document.getHeader().addFootnote(footnote);
            rg.getParaStatus().body = footnote.getElementBody();
            rg.getParaStatus().mode = 4;
            rg.pushControls(addImportFont);
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            rg.finishParagraph();
            rg.finishSection();
            rg.popControls();
        }
    }

    private static class footnote_posControl extends WordMLControl {
        private footnote_posControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.setDocxPos(attrs.getValue("w:val"));
        }
    }

    private static class footnote_numStartControl extends WordMLControl {
        private footnote_numStartControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            Checks.trap();
            rg.getHeader.getNumStart().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }

    private static class footnote_numRestartControl extends WordMLControl {
        private footnote_numRestartControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.setDocxNumRestart(attrs.getValue("w:val"));
        }
    }

    private static class footnote_numFmtControl extends WordMLControl {
        private footnote_numFmtControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.getHeader.getNumFmt().setDocxNumType(attrs.getValue("w:val"));
        }
    }

    private static class footnote_footnoteControl extends WordMLControl {
        private footnote_footnoteControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String id = attrs.getValue("w:id");
            if ((id == null) || (id.length() == 0)) {
                Checks.trap();
                rg.getHeader.addFootnote(0);
            }
            else
                rg.getHeader.addFootnote(Integer.parseInt(id));
        }
    }

    private static class footnotePrControl extends WordMLControl {
        private footnotePrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            if (rg.getEastAsia != 7)
                rg.pushControls(addPicture);
        }
    }

    private static class noColumnBalanceControl extends WordMLControl {
        private noColumnBalanceControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val == null)
                rg.document.getHeader().getNoColumnBalance().setValue(true);
            else
                rg.document.getHeader().getNoColumnBalance().setValue(!val.equals("off"));
        }
    }

    private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
        private doNotUseIndentAsNumberingTabStopControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val == null)
                rg.document.getHeader().getUseIndentAsNumberingTabStop().setValue(false);
            else
                rg.document.getHeader().getUseIndentAsNumberingTabStop().setValue(val.equals("off"));
        }
    }

    private static class docVarControl extends WordMLControl {
        private docVarControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String varName = attrs.getValue("w:name");
            if (varName.startsWith("WR_TAGS")) {
                String val = attrs.getValue("w:val");
                int i = Integer.parseInt(varName.substring(7));
                while (i >= rg.contentStack.size())
                    rg.contentStack.add("");
                rg.contentStack.set(i, val);
                return;
            }
            if (!varName.startsWith("WR_DATA"))
                return;
            if ((rg.flags & 1) == 0)
                return;
            String val = attrs.getValue("w:val");
            if (val.length() == 0)
                return;
            if (varName.equals("WR_DATA")) {
                rg.items.add(val);
                return;
            }
            int i = Integer.parseInt(varName.substring(7));
            while (i >= rg.items.size())
                rg.items.add("");
            rg.items.set(i, val);
        }
    }

    private static class clrSchemeMappingControl extends WordMLControl {
        private clrSchemeMappingControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            for (int i = 0; i < attrs.getCount(); i++) {
                String name1 = addThemeOverride(attrs.getNameAt(i));
                String name2 = addThemeOverride(attrs.getValueAt(i));
                if (name1.equals(name2))
                    continue;
                rg.document.getHeader().getTheme().addThemeOverride(name1, name2);
            }
        }

        /*
         Replaces any namespace prefix of the name with "a:".
        */
        private static String addThemeOverride(final String docxName) {
            int ix = docxName.indexOf(':');
            String legacy = (ix == -1) ? docxName : docxName.substring(ix + 1);
            return "a:" + legacy;
        }

    }

    private static class docVarsControl extends WordMLControl {
        private docVarsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addStyle);
        }
    }

    private static class compatControl extends WordMLControl {
        private compatControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addSublist);
        }
    }

    private static class doNotHyphenateCaps extends WordMLControl {
        private doNotHyphenateCaps() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateNoCaps().setValue((val == null) || getColLast(val));
        }
    }

    private static class hyphenationZone extends WordMLControl {
        private hyphenationZone() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateZone().setValue(Integer.parseInt(val));
        }
    }

    private static class consecutiveHyphenLimit extends WordMLControl {
        private consecutiveHyphenLimit() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateConsecutiveLines().setValue(Integer.parseInt(val));
        }
    }

    private static class autoHyphenation extends WordMLControl {
        private autoHyphenation() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            rg.document.getHeader().getHyphenateAutomatic().setValue((val == null) || getColLast(val));
        }
    }

    private static class evenAndOddHeadersControl extends WordMLControl {
        private evenAndOddHeadersControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if (type == null)
                rg.document.getHeader().setFacingPages(true);
            else
                rg.document.getHeader().setFacingPages(getColLast(type));
        }
    }

    private static class documentProtectionControl extends WordMLControl {
        private documentProtectionControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws WordMLException {
            try {
                rg.getPosition.startFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, rg.getCurrentPath(), rg.getListByIndex);
            }
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                String val = rg.getPosition.endFragment();
                rg.document.getHeader().getDocumentProtection().setValue(val);
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, rg.getCurrentPath(), rg.getListByIndex);
            }
        }
    }

    private static class defaultTabStopControl extends WordMLControl {
        private defaultTabStopControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            int tab = Integer.parseInt(attrs.getValue("w:val"));
            rg.document.getHeader().setDefTab(tab);
        }
    }

    private static class trackRevisionsControl extends WordMLControl {
        private trackRevisionsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.document.getHeader().setTrackRevisions(true);
        }
    }

    private static class mirrorMarginsControl extends WordMLControl {
        private mirrorMarginsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.document.getHeader().setMirrorMargins(getColLast(val));
            else
                rg.document.getHeader().setMirrorMargins(true);
        }
    }

    private static class displayBackgroundShapeControl extends WordMLControl {
        private displayBackgroundShapeControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.document.getHeader().getDisplayBackground().setValue(getColLast(val));
            else
                rg.document.getHeader().getDisplayBackground().setValue(true);
        }
    }

    private static class attachedTemplateControl extends WordMLControl {
        private attachedTemplateControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.document.getHeader().getMasterTemplate().setValue(val);
            else {
                String objPr = attrs.getValue("r:id");
                if ((objPr == null) || (objPr.length() == 0))
                    return;
                String relpath = OfficeMLReader.getRelationshipsPath(rg.getPara.getPartPath());
                Map<String, Relationship> mapId = rg.getPara.loadRelationships(relpath);
                Relationship rel = mapId.get(objPr);
                if ((rel != null) && rel.isExternal())
                    rg.document.getHeader().getMasterTemplate().setValue(rel.getTarget());
            }
        }
    }

    private static class docPrControl extends WordMLControl {
        private docPrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            rg.pushControls(addAll);
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                rg.append();
            }
            catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }

    private static class langControl extends WordMLControl {
        private langControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.getParaStatus().font.getLang().getLatin().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:fareast");
            if (val != null)
                rg.getParaStatus().font.getLang().getEastAsia().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:eastAsia");
            if (val != null)
                rg.getParaStatus().font.getLang().getEastAsia().setValue(LocaleUtil.parse(val));
            val = attrs.getValue("w:bidi");
            if (val != null)
                rg.getParaStatus().font.getLang().getBidi().setValue(LocaleUtil.parse(val));
        }
    }

    private static class csControl extends WordMLControl {
        private csControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            Checks.check(val != null);
            if (val != null)
                rg.getParaStatus().font.getCs().setValue(getColLast(val));
            else
                rg.getParaStatus().font.getCs().setValue(true);
        }
    }

    private static class rtlControl extends WordMLControl {
        private rtlControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String val = attrs.getValue("w:val");
            if (val != null)
                rg.getParaStatus().font.getLtr().setValue(!val.equals("off") && !val.equals("0"));
            else
                rg.getParaStatus().font.getLtr().setValue(false);
        }
    }

    private static class vertAlignControl extends WordMLControl {
        private vertAlignControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if ((type == null) || type.equals("baseline"))
                rg.getParaStatus().font.getVertAlign().setValue(0);
            else if (type.equals("superscript"))
                rg.getParaStatus().font.getVertAlign().setValue(1);
            else if (type.equals("subscript"))
                rg.getParaStatus().font.getVertAlign().setValue(2);
        }
    }

    private static class char_shdControl extends WordMLControl {
        private char_shdControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            if (rg.getParaStatus().font.getBackColor().isSet())
                return;
            String backColor = attrs.getValue("w:fill");
            if (backColor == null) {
                Checks.trap();
                String pattern = attrs.getValue("w:val");
                if (pattern.equals("nil") || pattern.equals("clear")) {
                    rg.getParaStatus().font.getBackColor().setNull();
                    return;
                }
                else {
                    Checks.trap();
                    rg.getParaStatus().font.getBackColor().setValue(new RgbColor(0, 0, 0));
                }
            }
            else if (backColor.equals("auto"))
                rg.getParaStatus().font.getBackColor().setAuto(RgbColor.WHITE);
            else
                rg.getParaStatus().font.getBackColor().setValue(backColor);
            String foreColor = attrs.getValue("w:themeColor");
            if (foreColor != null) {
                Checks.trap();
                rg.getParaStatus().font.getForeColor().getThemeColor().setValue(foreColor);
                String val = attrs.getValue("w:themeTint");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getForeColor().setDocxThemeTint(val);
                }
                val = attrs.getValue("w:themeShade");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getForeColor().setDocxThemeShade(val);
                }
            }
            backColor = attrs.getValue("w:themeFill");
            if (backColor != null) {
                rg.getParaStatus().font.getBackColor().getThemeColor().setValue(backColor);
                String val = attrs.getValue("w:themeFillTint");
                if (val != null) {
                    Checks.trap();
                    rg.getParaStatus().font.getBackColor().setDocxThemeTint(val);
                }
                val = attrs.getValue("w:themeFillShade");
                if (val != null)
                    rg.getParaStatus().font.getBackColor().setDocxThemeShade(val);
            }
        }
    }

    private static class uControl extends WordMLControl {
        private uControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String type = attrs.getValue("w:val");
            if (type == null) {
                rg.getParaStatus().font.getUnderline().getType().setValue(0);
                return;
            }
            rg.getParaStatus().font.getUnderline().getVal().setValue(type);
            if (type.equals("none"))
                rg.getParaStatus().font.getUnderline().getType().setValue(0);
            else if (type.equals("double"))
                rg.getParaStatus().font.getUnderline().getType().setValue(2);
            else if (type.equals("words"))
                rg.getParaStatus().font.getUnderline().getType().setValue(3);
            else if (type.equals("thick"))
                rg.getParaStatus().font.getUnderline().getType().setValue(4);
            else
                rg.getParaStatus().font.getUnderline().getType().setValue(1);
            String strColor = attrs.getValue("w:color");
            if (strColor == null)
                return;
            rg.getParaStatus().font.getUnderline().getColor().setValue(strColor);
            strColor = attrs.getValue("w:themeColor");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().getThemeColor().setValue(strColor);
            strColor = attrs.getValue("w:themeShade");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().setDocxThemeShade(strColor);
            strColor = attrs.getValue("w:themeTint");
            if (strColor != null)
                rg.getParaStatus().font.getUnderline().getColor().setDocxThemeTint(strColor);
            rg.getParaStatus().font.getUnderline().getColor().calculateColor(rg.document.getHeader().getTheme());
        }
    }

    private static class rPr_spacingControl extends WordMLControl {
        private rPr_spacingControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getSpacing().setValue(Integer.parseInt(val));
        }
    }

    private static class kernControl extends WordMLControl {
        private kernControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getKern().setValue(Integer.parseInt(val));
        }
    }

    private static class fitTextControl extends WordMLControl {
        private fitTextControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            Checks.trap();
            String val = attrs.getValue("w:id");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getFitText().setId(val);
            val = attrs.getValue("w:val");
            if ((val != null) && (val.length() > 0))
                rg.getParaStatus().font.getFitText().setVal(Integer.parseInt(val));
        }
    }

    private static class bdrControl extends WordMLControl {
        private bdrControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) throws TinyException {
            try {
                rg.getPosition.startFragment();
            }
            catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void handleEnd(WordMLReader rg, String name) throws TinyException, WordMLException {
            try {
                String borderText = rg.getPosition.endFragment();
                rg.getParaStatus().font.getBdr().setValue(borderText);
            }
            catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }

    private static class highlightControl extends WordMLControl {
        private highlightControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            String color = attrs.getValue("w:val");
            if (color != null)
                rg.getParaStatus().font.getBackColor().setValue(color);
            else
                Checks.trap();
        }
    }

    private static class szcsControl extends WordMLControl {
        private szcsControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            float hp = Float.parseFloat(attrs.getValue("w:val"));
            rg.getParaStatus().font.getFontSizeByRegion(2).setValue((int) (hp + 0.5));
        }
    }

    private static class szControl extends WordMLControl {
        private szControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            float hp = Float.parseFloat(attrs.getValue("w:val"));
            rg.getParaStatus().font.getFontSizeByRegion(0).setValue((int) (hp + 0.5));
            rg.getParaStatus().font.getFontSizeByRegion(3).setValue((int) (hp + 0.5));
        }
    }

    private static class positionControl extends WordMLControl {
        private positionControl() {
            super();
        }

        @Override
        public void applyAttributes(WordMLReader rg, String name, OfficeMLAttributes attrs) {
            int pos = Integer.parseInt(attrs.getValue("w:val"));
            rg.getParaStatus().font.getPosition().setValue(pos);
        }
    }

}
