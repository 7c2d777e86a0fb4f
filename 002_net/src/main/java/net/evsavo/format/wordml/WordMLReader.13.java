package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.ListInstance;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.ElementSection;
import net.evsavo.document.FormatInfo;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.FontNames;
import net.evsavo.document.TableStyle;
import net.evsavo.env.Trace;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;
import net.evsavo.util.AssertException;

/**
 * Reads WordprocessingML markup into a document.
 */
public class WordMLReader implements OfficeDocument {

    private static int counter;
    private static Map cache;
    private Map values;
    private TableStyle tableStyle;
    private ElementSection elementSection;
    private int depth2;
    private static Map references;
    private static Map catalog;
    private static Map aliases;
    private static Map directory;
    public ArrayList items;

    private FontNames currentStyle;
    private FormatInfo cellWidths;
    private int currentIndex = -1;
    private String currentText;
    private ByteArrayOutputStream buffer;
    private List pendingItems = new ArrayList<>();
    private int bufferStart;

    protected ArrayList children;

    private PartParser xmlReader;
    private Map attributeMap = new HashMap();
    private static Map lookup;
    private static Map entries;
    private static Map table;
    private static Map mapping;
    private static Map registry;

    /**
     * Handles one element type: its start, its text and its end.
     */
    private static class WordMLControl {
        /**
         * Each callback does nothing by default, so a subclass overrides only the events its
         * element needs.
         */
        void endElement(WordMLReader mllocal, String name) throws TinyException, WordMLException {

        }

        void startElement(WordMLReader mllocal, String name, XmlAttributes atts) throws WordMLException {

        }

        void characters(WordMLReader mllocal, String name, String value) throws WordMLException {

        }
    }

    private static class listControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // currentList is cleared on end. An abstractNumId outside a list would then fail on
            // the null currentList.
            mllocal.currentList = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listControls);
            mllocal.currentList = new ListInstance();
            // A missing or non-numeric ilfo throws NumberFormatException before any list is added.
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":ilfo"));
            mllocal.currentList.setId(index);
            int listIndex = mllocal.document.getStyleSheet().addListInstance(mllocal.currentList, false);
            // The map turns the id written in the file into the position the style sheet gave the
            // list. Later references by file id must go through listIndexes, not use the id as a
            // position.
            mllocal.listIndexes.put(new Integer(index), new Integer(listIndex));
        }
    }

    private static class listDefControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // complete is called before the reference is dropped, once every child of the
            // definition has been read.
            mllocal.currentListDef.complete();
            mllocal.currentListDef = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listDefControls);
            mllocal.currentListDef = new ListDefinition();
            // The id comes from listDefId. abstractNumControl does the same work with the
            // abstractNumId attribute.
            int style = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":listDefId"));
            mllocal.currentListDef.setId(style);
            int index = mllocal.document.getStyleSheet().addListDefinition(mllocal.currentListDef, false);
            // listDefIndexes turns the file's listDefId into the style sheet position.
            // abstractNumIdControl reads this map.
            mllocal.listDefIndexes.put(new Integer(style), new Integer(index));
            // currentListDef is taken back from the style sheet at the returned index. The child
            // controls then fill in the object the style sheet holds at that position, not the
            // local instance built above.
            mllocal.currentListDef = mllocal.document.getStyleSheet().getListDefinition(index);
        }
    }

    private static class listPicBulletControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listPicBulletControls);
        }
    }

    private static class listsControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) throws TinyException,
                WordMLException {
            // buildingCollection is true only between the start and end of the lists element.
            mllocal.buildingCollection = false;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.buildingCollection = true;
            mllocal.setChildControls(WordMLReader.listsControls);
        }
    }

    private static class abstractNumIdControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":val"));
            // The abstractNum with this id must already have been read, since its index comes from
            // listDefIndexes; if no entry exists, get returns null and intValue throws a
            // NullPointerException.
            int value = ((Integer)mllocal.listDefIndexes.get(new Integer(index))).intValue();
            mllocal.currentList.setDefinitionIndex(value);
            // The definition index is set first so that applyDefinition works from the definition
            // just looked up.
            mllocal.currentList.applyDefinition();
        }
    }

    private static class numControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            mllocal.currentList = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listControls);
            mllocal.currentList = new ListInstance();
            // Same steps as listControl, but the file id comes from the numId attribute.
            int index = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":numId"));
            mllocal.currentList.setId(index);
            int listIndex = mllocal.document.getStyleSheet().addListInstance(mllocal.currentList, false);

            // The map turns the numId written in the file into the position the style sheet gave
            // the list, for later lookups by file id.
            mllocal.listIndexes.put(new Integer(index), new Integer(listIndex));
            // numControls is set after listControls, so it is the last child set handed over for
            // this element.
            mllocal.setChildControls(WordMLReader.numControls);
        }
    }

    private static class abstractNumControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.listDefControls);
            mllocal.currentListDef = new ListDefinition();
            // Same steps as listDefControl, but the file id comes from the abstractNumId
            // attribute.
            int style = Integer.parseInt(atts.getValue(mllocal.namespacePrefix + ":abstractNumId"));
            mllocal.currentListDef.setId(style);
            int index = mllocal.document.getStyleSheet().addListDefinition(mllocal.currentListDef, false);
            // listDefIndexes turns the file's abstractNumId into the style sheet position.
            // abstractNumIdControl reads this map to link a num to its definition.
            mllocal.listDefIndexes.put(new Integer(style), new Integer(index));
            // currentListDef is taken back from the style sheet at the returned index. The child
            // controls then fill in the object the style sheet holds at that position.
            mllocal.currentListDef = mllocal.document.getStyleSheet().getListDefinition(index);
        }
    }

    private static class pitchControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String value = atts.getValue(mllocal.namespacePrefix + ":val");
            // fixed maps to 1, variable to 2 and default to 0. Other values fail the assertion,
            // and a missing val throws a NullPointerException from equals.
            if(value.equals("fixed"))
                mllocal.currentStyle.setPitch(1);
            else if(value.equals("variable"))
                mllocal.currentStyle.setPitch(2);
            else if(value.equals("default"))
                mllocal.currentStyle.setPitch(0);
            else AssertException._assert(false);
        }
    }

    private static class familyControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The value is lower-cased, so "Swiss" and "swiss" both map to 4. An unknown family
            // fails the assertion.
            String value = atts.getValue(mllocal.namespacePrefix + ":val").toLowerCase();
            if(value.equals("decorative"))
                mllocal.currentStyle.setFamily(2);
            else if(value.equals("modern"))
                mllocal.currentStyle.setFamily(3);
            else if(value.equals("roman"))
                mllocal.currentStyle.setFamily(6);
            else if(value.equals("script"))
                mllocal.currentStyle.setFamily(5);
            else if(value.equals("swiss"))
                mllocal.currentStyle.setFamily(4);
            else if(value.equals("nil"))
                mllocal.currentStyle.setFamily(7);
            else if(value.equals("auto"))
                mllocal.currentStyle.setFamily(8);
            else AssertException._assert(false);
        }
    }

    private static class charsetControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The charset value is parsed as hexadecimal, so "80" gives 128 and "CC" gives 204. A
            // missing or non-hex value throws NumberFormatException.
            mllocal.currentStyle.setCharset(Integer.parseInt(atts.getValue(mllocal.qualifiedName("val")), 16));
        }
    }

    private static class panoseControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The panose string is stored as given, without parsing.
            mllocal.currentStyle.setPanose(atts.getValue(mllocal.namespacePrefix + ":val"));
        }
    }

    private static class altNameControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.currentStyle.setAltName(atts.getValue(mllocal.namespacePrefix + ":val"));
        }
    }

    private static class fontControl extends WordMLControl {
        void endElement(WordMLReader mllocal, String name) {
            // currentStyle is cleared when the font ends. A font child element met outside a font
            // therefore fails with a NullPointerException.
            mllocal.currentStyle = null;
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            FontNames fontNames = new FontNames();
            // The font name comes from the name attribute, and the entry is added to the style
            // sheet before any child sets its details.
            fontNames.setName(atts.getValue(mllocal.namespacePrefix + ":name"));
            // addFont returns an index, and currentStyle is the font stored at that index. The
            // pitch, family, charset, panose and altName children then write into the style
            // sheet's entry.
            mllocal.currentStyle = mllocal.document.getStyleSheet().getFontAt(mllocal.document.getStyleSheet().addFont(fontNames));
            mllocal.setChildControls(WordMLReader.fontControls);
        }
    }

    private static class defaultFontsControl extends WordMLControl {
        private void setDefaultFont(WordMLReader mllocal, String fontName, int base) {
            // A missing or empty name leaves the default font slot unchanged.
            if(fontName == null || fontName.length() == 0) return;
            // a font the style sheet does not know yet is registered before it is used
            if(mllocal.document.getStyleSheet().findFont(fontName) != null)
                mllocal.document.getStyleSheet().getDefaultFonts().getFont(base).setValue(fontName);
            else {
                // The font is registered first, so the default slot names a font the style sheet
                // now holds.
                mllocal.registerFont(fontName);
                mllocal.document.getStyleSheet().getDefaultFonts().getFont(base).setValue(fontName);
            }
        }

        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // Every attribute must be one of the names below. Keys are matched with a literal "w:"
            // prefix, not namespacePrefix, and any other key fails the assertion.
            for(int p = 0; p < atts.getLength(); p++) {
                String key = mllocal.attributeName(atts, p);
                String value = atts.getValueAt(p);
                if(key.equals("w:ascii")) {
                    // The ascii font fills slot 0 and slot 3. hAnsi fills 4, eastAsia fills 2 and
                    // cs fills 1, the same slots the theme latin, ea and cs fonts use.
                    setDefaultFont(mllocal, value, 0);
                    setDefaultFont(mllocal, value, 3);
                } else if(key.equals("w:h-ansi") || key.equals("w:hAnsi"))
                    setDefaultFont(mllocal, value, 4);
                else if(key.equals("w:fareast") || key.equals("w:eastAsia"))
                    setDefaultFont(mllocal, value, 2);
                else if(key.equals("w:cs"))
                    setDefaultFont(mllocal, value, 1);
                else if(key.equals("w:hint")) {
                    Trace.hit();
                    String value2 = atts.getValueAt(p);
                    // The hint maps ansi to 0, eastAsia to 2 and cs to 1. Any other value fails
                    // the assertion.
                    if(value2.equals("ansi")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(0);
                    else if(value2.equals("eastAsia")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(2);
                    else if(value2.equals("cs")) mllocal.document.getStyleSheet().getDefaultFonts().getFontHint().setValue(1);
                    else AssertException._assert(false);
                }
                else AssertException._assert(false);
            }
        }
    }

    private static class fontsControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.fontsControls);
        }
    }

    private static class minorFont_csControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // typeface is read without a namespace prefix. A missing or empty value leaves the
            // earlier minor font in place.
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMinorFont(1, latin);
        }
    }

    private static class minorFont_eaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMinorFont(2, latin);
        }
    }

    private static class minorFont_latinControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            // The latin typeface fills slots 0, 3 and 4; ea uses 2 and cs uses 1.
            mllocal.document.getStyleSheet().setMinorFont(0, latin);
            mllocal.document.getStyleSheet().setMinorFont(3, latin);
            mllocal.document.getStyleSheet().setMinorFont(4, latin);
        }
    }

    private static class minorFontControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.minorFontControls);
        }
    }

    private static class majorFont_csControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMajorFont(1, latin);
        }
    }

    private static class majorFont_eaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            mllocal.document.getStyleSheet().setMajorFont(2, latin);
        }
    }

    private static class majorFont_latinControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // typeface is read without a namespace prefix. A missing or empty value leaves the
            // earlier major font in place.
            String latin = atts.getValue("typeface");
            if (latin == null || latin.length() <= 0)
                return;
            // The latin typeface fills slots 0, 3 and 4; ea uses 2 and cs uses 1.
            mllocal.document.getStyleSheet().setMajorFont(0, latin);
            mllocal.document.getStyleSheet().setMajorFont(3, latin);
            mllocal.document.getStyleSheet().setMajorFont(4, latin);
        }
    }

    private static class majorFontControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            mllocal.setChildControls(WordMLReader.majorFontControls);
        }
    }


    private static class tintControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            // The cast happens before the accepts check. A currentProperty of another type throws
            // ClassCastException even when the tag would not be accepted. Only accepted tags are
            // added to parentProperty.
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class shadeControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class satOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class satModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class satControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class redOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class redModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class redControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class lumOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class lumModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            Trace.hit();
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class lumControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class invGammaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class invControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class hueOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class hueModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class hueControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class greenOffControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class greenModControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class greenControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class grayControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

    private static class gammaControl extends WordMLControl {
        public void startElement(WordMLReader mllocal, String name, XmlAttributes atts) {
            PptxAttrProperty attr = (PptxAttrProperty) mllocal.currentProperty;
            if(mllocal.accepts(mllocal.tagNameAt(mllocal)))
                mllocal.parentProperty.add(attr);
        }
    }

}
