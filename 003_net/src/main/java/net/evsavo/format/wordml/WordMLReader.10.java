package net.evsavo.format.wordml;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ParaList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.LanguageCodes;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Class to read a WordML document and extract the document and list data.
 */
public class WordMLReader extends OfficeXmlUtil {

    private static Map rootMap;
    private static Map docPrMap;
    private static Map footnotePrMap;
    private static Map docVarsMap;
    private static Map compatMap;
    private static Map bodyMap;
    private static Map paragraphMap;
    private static Map runMap;
    private static Map tableMap;
    private static Map sectionMap;
    private static Map stylesMap;
    private static Map numberingMap;
    protected Document document;
    private ProcessReport report;
    private int readState;
    public ArrayList lists;
    private ParaList paraList;
    private FootnoteProperty footnoteProperty;
    private BaseTag currentTag;
    private List pendingItems = new ArrayList<>();
    private int lineNumber;
    private String currentName;
    protected int depth;
    protected ArrayList autoTagParts;
    protected ArrayList drawings;
    private OoxmlPackage ooxmlPackage;
    private WordMLControl currentControl;
    private XmlSaxHandler saxHandler;

    private static abstract class WordMLControl {
        void start (WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException, WordMLException {
        }

        void applyValue (WordMLReader wordMLReader, String xmlName, String value) throws WordMLException {
        }

        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
        }



    };


    private static class footnote_posControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.setDocxPos(attrs.getAttribute("w:val"));
        }
    }


    private static class footnote_numStartControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            DebugTrace.trace();
            wordMLReader.footnoteProperty.getNumStart().setValue(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }


    private static class footnote_numRestartControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.setDocxNumRestart(attrs.getAttribute("w:val"));
        }
    }


    private static class footnote_numFmtControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.getNumFmt().setDocxNumType(attrs.getAttribute("w:val"));
        }
    }


    private static class footnote_footnoteControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String fn = attrs.getAttribute("w:id");
            if ((fn == null) || (fn.length() == 0)) {
                // no id given - use 0.
                DebugTrace.trace();
                fn = "0";
            }
            wordMLReader.footnoteProperty.addFootnote(Integer.parseInt(fn));
        }
    }


    private static class footnotePrControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            if (wordMLReader.readState != 7) {
                wordMLReader.applyMap(wordMLReader.footnotePrMap);
            }
        }
    }

    private static class noColumnBalanceControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:val");
            if (str == null)
                wordMLReader.document.getHeader().getNoColumnBalance().setValue(true);
            else
                wordMLReader.document.getHeader().getNoColumnBalance().setValue(!str.equals("off"));
        }
    }

    private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:val");
            if (str == null)
                wordMLReader.document.getHeader().getUseIndentAsNumberingTabStop().setValue(false);
            else
                wordMLReader.document.getHeader().getUseIndentAsNumberingTabStop().setValue(str.equals("off"));
        }
    }

    private static class docVarControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:name");
            if (str.startsWith("WR_TAGS")) {
                String val = attrs.getAttribute("w:val");
                int index = Integer.parseInt(str.substring(7));
                while (index >= wordMLReader.drawings.size())
                    wordMLReader.drawings.add("");
                wordMLReader.drawings.set(index, val);
                return;
            }
            if (!str.startsWith("WR_DATA"))
                return;
            if ((wordMLReader.depth & 0x01) == 0)
                return;

            String tag = attrs.getAttribute("w:val");
            if (tag.length() == 0) {
                // ignore empty entries.
                return;
            }

            if (str.equals("WR_DATA")) {
                wordMLReader.autoTagParts.add(tag);
            } else {
                int index = Integer.parseInt(str.substring(7));
                while (index >= wordMLReader.autoTagParts.size())
                    wordMLReader.autoTagParts.add("");
                wordMLReader.autoTagParts.set(index, tag);
            }
        }
    }


    /**
     * Reads a "clrSchemeMapping" and adds each mapping that differs as a theme override.
     */
    private static class clrSchemeMappingControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            for (int ind = 0; ind < attrs.getCount(); ind++) {
                String key = addThemeOverride(attrs.getName(ind));
                String val = addThemeOverride(attrs.getValue3(ind));
                if (!key.equals(val))
                    wordMLReader.document.getHeader().getTheme().addThemeOverride(key, val);
            }
        }

        /**
         * Add the "a:" to the key and value so they match the format they would be in the theme part.
         * @param name The key or value to remove/add namespace to.
         * @return the name with any namespace prefix replaced by "a:".
         */
        private static String addThemeOverride(String name) {
            int pos = name.indexOf(':');
            if (pos != -1)
                name = name.substring(pos + 1);
            return "a:" + name;
        }
    }


    private static class docVarsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.applyMap(wordMLReader.docVarsMap);
        }
    }

    private static class compatControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.applyMap(wordMLReader.compatMap);
        }
    }

    private static class doNotHyphenateCaps extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateNoCaps().setValue((val == null) || isTrue(val));
        }
    }

    private static class hyphenationZone extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateZone().setValue(Integer.parseInt(val));
        }
    }

    private static class consecutiveHyphenLimit extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateConsecutiveLines().setValue(Integer.parseInt(val));
        }
    }

    private static class autoHyphenation extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateAutomatic().setValue((val == null) || isTrue(val));
        }
    }

    private static class evenAndOddHeadersControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                wordMLReader.document.getHeader().setFacingPages(true);
            else
                wordMLReader.document.getHeader().setFacingPages(isTrue(val));
        }
    }

    private static class documentProtectionControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws WordMLException {
            try {
                wordMLReader.saxHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, wordMLReader.getPath(), wordMLReader.lineNumber);
            }
        }


        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                String mpp = wordMLReader.saxHandler.endFragment();
                wordMLReader.document.getHeader().getDocumentProtection().setValue(mpp);
            } catch (IOException e) {
                throw new WordMLException(e, 2, wordMLReader.getPath(), wordMLReader.lineNumber);
            }
        }

    }

    private static class defaultTabStopControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int tab = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.document.getHeader().setDefTab(tab);
        }
    }

    private static class trackRevisionsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.document.getHeader().setTrackRevisions(true);
        }
    }

    private static class mirrorMarginsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.document.getHeader().setMirrorMargins(isTrue(val));
            else
                wordMLReader.document.getHeader().setMirrorMargins(true);
        }
    }

    private static class displayBackgroundShapeControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.document.getHeader().getDisplayBackground().setValue(isTrue(val));
            else
                wordMLReader.document.getHeader().getDisplayBackground().setValue(true);
        }
    }

    private static class attachedTemplateControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if ((val != null) && (val.length() > 0)) {
                wordMLReader.document.getHeader().getMasterTemplate().setValue(val);
                return;
            }
            String relId = attrs.getAttribute("r:id");
            if ((relId == null) || (relId.length() == 0))
                return;
            String name = relsPathOf(wordMLReader.ooxmlPackage.getCurrentPartName());
            Relationship rel = wordMLReader.ooxmlPackage.loadRelationships(name).getRelationship(relId);
            if ((rel != null) && rel.isExternal())
                wordMLReader.document.getHeader().getMasterTemplate().setValue(rel.getTarget());
        }
    }

    private static class docPrControl extends WordMLControl {

        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.applyMap(wordMLReader.docPrMap);
            return;
        }

        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                wordMLReader.addSublist();
            } catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }


    private static class langControl extends WordMLControl {

        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getLang().getLatin().setValue(LanguageCodes.parse(val));
            val = attrs.getAttribute("w:fareast");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getLang().getEastAsia().setValue(LanguageCodes.parse(val));
            val = attrs.getAttribute("w:eastAsia");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getLang().getEastAsia().setValue(LanguageCodes.parse(val));
            val = attrs.getAttribute("w:bidi");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getLang().getBidi().setValue(LanguageCodes.parse(val));
        }
    }

    private static class csControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            DebugTrace.traceIf(val != null);
            if (val != null)
                wordMLReader.getParaStatus().runProps.getCs().setValue(isTrue(val));
            else
                wordMLReader.getParaStatus().runProps.getCs().setValue(true);
        }
    }

    private static class rtlControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getLtr().setValue(!(val.equals("off") || val.equals("0")));
            else
                wordMLReader.getParaStatus().runProps.getLtr().setValue(false);
        }
    }

    private static class vertAlignControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if ((val == null) || val.equals("baseline"))
                wordMLReader.getParaStatus().runProps.getVertAlign().setValue(0);
            else if (val.equals("superscript"))
                wordMLReader.getParaStatus().runProps.getVertAlign().setValue(1);
            else if (val.equals("subscript"))
                wordMLReader.getParaStatus().runProps.getVertAlign().setValue(2);
        }
    }

    private static class char_shdControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            // only used if no background color (highlight) is already set.
            if (wordMLReader.getParaStatus().runProps.getBackColor().isSet())
                return;

            String fill = attrs.getAttribute("w:fill");
            if (fill == null) {
                DebugTrace.trace();
                String val = attrs.getAttribute("w:val");
                if (val.equals("nil") || val.equals("clear")) {
                    wordMLReader.getParaStatus().runProps.getBackColor().setNull();
                    return;
                }
                DebugTrace.trace();
                wordMLReader.getParaStatus().runProps.getBackColor().setValue(new RgbColor(0, 0, 0));
            } else if (fill.equals("auto"))
                wordMLReader.getParaStatus().runProps.getBackColor().setAuto(RgbColor.WHITE);            // TODO: need to check foreground color
            else
                wordMLReader.getParaStatus().runProps.getBackColor().setValue(fill);

            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null) {
                DebugTrace.trace();
                wordMLReader.getParaStatus().runProps.getForeColor().getThemeColor().setValue(themeColor);
                String themeTint = attrs.getAttribute("w:themeTint");
                if (themeTint != null) {
                    DebugTrace.trace();
                    wordMLReader.getParaStatus().runProps.getForeColor().setDocxThemeTint(themeTint);
                }
                String themeShade = attrs.getAttribute("w:themeShade");
                if (themeShade != null) {
                    DebugTrace.trace();
                    wordMLReader.getParaStatus().runProps.getForeColor().setDocxThemeShade(themeShade);
                }
            }
            String themeFill = attrs.getAttribute("w:themeFill");
            if (themeFill != null) {
                wordMLReader.getParaStatus().runProps.getBackColor().getThemeColor().setValue(themeFill);
                String themeFillTint = attrs.getAttribute("w:themeFillTint");
                if (themeFillTint != null) {
                    DebugTrace.trace();
                    wordMLReader.getParaStatus().runProps.getBackColor().setDocxThemeTint(themeFillTint);
                }
                String themeFillShade = attrs.getAttribute("w:themeFillShade");
                if (themeFillShade != null)
                    wordMLReader.getParaStatus().runProps.getBackColor().setDocxThemeShade(themeFillShade);
            }
        }
    }

    private static class uControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null) {
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(0);
                return;
            }

            wordMLReader.getParaStatus().runProps.getUnderline().getVal().setValue(val);
            if (val.equals("none"))
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(0);
            else if (val.equals("double"))
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(2);
            else if (val.equals("words"))
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(3);
            else if (val.equals("thick"))
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(4);
            else
                wordMLReader.getParaStatus().runProps.getUnderline().getType().setValue(1);

            String color = attrs.getAttribute("w:color");
            if (color == null)
                return;
            wordMLReader.getParaStatus().runProps.getUnderline().getColor().setValue(color);
            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null)
                wordMLReader.getParaStatus().runProps.getUnderline().getColor().getThemeColor().setValue(themeColor);
            String themeShade = attrs.getAttribute("w:themeShade");
            if (themeShade != null)
                wordMLReader.getParaStatus().runProps.getUnderline().getColor().setDocxThemeShade(themeShade);
            String themeTint = attrs.getAttribute("w:themeTint");
            if (themeTint != null)
                wordMLReader.getParaStatus().runProps.getUnderline().getColor().setDocxThemeTint(themeTint);

            wordMLReader.getParaStatus().runProps.getUnderline().getColor().calculateColor(wordMLReader.document.getHeader().getTheme());

        }
    }

    private static class rPr_spacingControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.getParaStatus().runProps.getSpacing().setValue(Integer.parseInt(val));
        }
    }

    private static class kernControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.getParaStatus().runProps.getKern().setValue(Integer.parseInt(val));
        }
    }

    private static class fitTextControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            DebugTrace.trace();
            String val = attrs.getAttribute("w:id");
            if (val != null && val.length() > 0)
                wordMLReader.getParaStatus().runProps.getFitText().setId(val);
            val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.getParaStatus().runProps.getFitText().setVal(Integer.parseInt(val));
        }
    }

    private static class bdrControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            try {
                wordMLReader.saxHandler.beginFragment();
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                String mpp = wordMLReader.saxHandler.endFragment();
                wordMLReader.getParaStatus().runProps.getBdr().setValue(mpp);
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }

    private static class highlightControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.getParaStatus().runProps.getBackColor().setValue(val);
            else {
                DebugTrace.trace();
            }
        }
    }

    private static class szcsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            float fSize = Float.parseFloat(attrs.getAttribute("w:val"));
            wordMLReader.getParaStatus().runProps.getFontSizeByRegion(2).setValue((int) (fSize + 0.5));
        }
    }

    private static class szControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            float fSize = Float.parseFloat(attrs.getAttribute("w:val"));
            wordMLReader.getParaStatus().runProps.getFontSizeByRegion(0).setValue((int) (fSize + 0.5));
            wordMLReader.getParaStatus().runProps.getFontSizeByRegion(3).setValue((int) (fSize + 0.5));
        }
    }

    private static class positionControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int position = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.getParaStatus().runProps.getPosition().setValue(position);
        }
    }

    private static class wControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int width = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.getParaStatus().runProps.getScale().setValue(width);
        }
    }

    private static class colorControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.getParaStatus().runProps.getForeColor().getRgbProperty().setValue(val);

            String themeColor = attrs.getAttribute("w:themeColor");
            if ((themeColor != null) && (themeColor.length() > 0))
                wordMLReader.getParaStatus().runProps.getForeColor().getThemeColor().setValue(themeColor);

            String themeTint = attrs.getAttribute("w:themeTint");
            if ((themeTint != null) && (themeTint.length() > 0))
                wordMLReader.getParaStatus().runProps.getForeColor().setDocxThemeTint(themeTint);

            String themeShade = attrs.getAttribute("w:themeShade");
            if ((themeShade != null) && (themeShade.length() > 0))
                wordMLReader.getParaStatus().runProps.getForeColor().setDocxThemeShade(themeShade);
            wordMLReader.getParaStatus().runProps.getForeColor().calculateColor(wordMLReader.document.getHeader().getTheme());
        }
    }

}
