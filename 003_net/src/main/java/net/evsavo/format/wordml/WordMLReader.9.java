package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;

public class WordMLReader extends OfficeXmlUtil {

    private static int instanceCount;

    // element name to handler maps, one per parent element context
    private static Map rootControls;
    private static Map documentControls;
    private static Map pPrControls;
    private static Map rPrControls;
    private static Map footnoteControls;
    private static Map bodyControls;
    private static Map sdtControls;
    private static Map sdtPrControls;
    private static Map sdtContentControls;
    private static Map paraControls;
    private static Map runControls;
    private static Map tblControls;
    private static Map tblPrControls;
    private static Map trControls;
    private static Map drawingControls;
    private static Map inlineControls;
    private static Map tcControls;
    private static Map tcPrControls;
    private static Map sectPrControls;
    private static Map hdrControls;
    private static Map ftrControls;
    private static Map stylesControls;
    private static Map styleControls;
    private static Map numberingControls;
    private static Map settingsControls;
    private static Map fontsControls;
    private static Map footnotesControls;

    protected Document document;

    public ArrayList blockItems;

    /**
     * block is the generic view of the item; for a drawing it starts as the same object as pict.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
    }

    static private class ptabControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ensureTextRun(tg);
            ElementTab elTab = new ElementTab();
            elTab.setAbsolute(true);
            TabAttributes tab = new TabAttributes();
            // The leader and alignment pass through the docx parsers of TabAttributes before being
            // copied onto the tab element.
            String str = attsAll.getAttribute("w:leader");
            if (str != null) {
                tab.setDocxLeader(str);
                elTab.setLeader(tab.getLeader());
            }
            str = attsAll.getAttribute("w:alignment");
            if (str != null) {
                tab.setDocxTabStop(str);
                elTab.setAlignment(tab.getTabStop());
            }
            str = attsAll.getAttribute("w:relativeTo");
            // margin maps to 'm' and indent to 'i'; other values leave the reference unset.
            if (str.equals("margin")) {
                elTab.setRelativeTo('m');
            } else if (str.equals("indent")) {
                elTab.setRelativeTo('i');
            }
            tg.paraStatus().elements.addLinked(elTab);
        }
    }

    private int partType;

    private List sdtPrXml = new ArrayList();

    private List sdtEndPrXml = new ArrayList();

    private int nestLevel = 0;

    protected int depth;

    private ElementAlternateContent alternateContent;

    private BaseTag sdtTag;

    private LinkedList elementStack;

    private LinkedList controlStack;

    private Map tagMap;

    private String chartTag;

    private int lineNumber;

    private XmlSaxHandler xmlCapture;

    private ByteArrayOutputStream byteBuffer;

    private boolean collapseParagraphs;

    private FootnoteProperty footnoteProperty;

    protected ArrayList autoTagParts;

    protected ArrayList drawings;

    private boolean active;

    private String pendingText;

    private TableStyle tableStyle;

    private static String[] tagStrings;

    /**
     * start runs on the opening tag, applyValue on text content and end2 on the closing tag. Each
     * is a no-op unless a subclass overrides it.
     */
    private static abstract class WordMLControl {

        void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws TinyException, WordMLException {
        }

        void applyValue(WordMLReader tg, String xmlName, String text) throws WordMLException {
        }

        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
        }
    }

    static private class brControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("w:type");
            // A missing w:type, and both spellings of text wrapping, give a line break. For
            // w:clear, all maps to 1, none to 0, left to 2 and right to 3; any other value keeps
            // the default.
            if (str == null || str.equals("textWrapping") || str.equals("text-wrapping")) {
                ElementEoln eoln = new ElementEoln(1);
                str = attsAll.getAttribute("w:clear");
                if (str != null) {
                    if (str.equals("all"))
                        eoln.setClear(1);
                    else if (str.equals("none"))
                        eoln.setClear(0);
                    else if (str.equals("left"))
                        eoln.setClear(2);
                    else if (str.equals("right"))
                        eoln.setClear(3);
                }
                tg.paraStatus().elements.addLinked(eoln);
            } else if (str.equals("page")) {
                // A page break is kept only at top level and outside any block item; elsewhere it
                // is dropped. Unknown break types are dropped as well.
                if ((tg.nestLevel > 0) || (tg.currentBlockItem() != null))
                    DebugTrace.traceIf(tg.nestLevel == 0);
                else
                    tg.paraStatus().elements.addLinked(new ElementBreak(1));
            } else if (str.equals("column"))
                tg.paraStatus().elements.addLinked(new ElementBreak(6));
            else
                DebugTrace.trace();
        }
    }

    static private class r_tabControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ensureTextRun(tg);
            tg.paraStatus().elements.addLinked(new ElementTab());
        }
    }

    static private class softHyphenControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.paraStatus().elements.addLinked(new ElementSymbol(1));
        }
    }

    static private class noBreakHyphenControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.paraStatus().elements.addLinked(new ElementSymbol(2));
        }
    }

    static private class continuationSeparatorControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.paraStatus().elements.addLinked(new ElementSymbol(4));
        }
    }

    static private class separatorControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.paraStatus().elements.addLinked(new ElementSymbol(3));
        }
    }

    static private class symControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            // The symbol gets its own character format copied from the current one. Text direction
            // is read before the copy and written back onto it.
            boolean ltr = tg.paraStatus().curChar.getLtr().getValue();
            tg.paraStatus().curChar = new ElementChar(tg.paraStatus().curChar);
            tg.paraStatus().curChar.getLtr().setValue(ltr);
            tg.paraStatus().symbolRun = true;
            String str = attsAll.getAttribute("w:font");
            // A font named only in the symbol is created, so the name lookup below has a font to
            // read.
            FontAttributes font = tg.document.getHeader().getFont(str);
            if (font == null)
                font = createFont(tg, str);
            tg.paraStatus().curChar.getFont().gethAnsi().setValue(font.getName());
            tg.applyRunFont(false);
            // w:char holds a hexadecimal code unit, for example "F0B7" gives char 0xF0B7. The cast
            // keeps only the low 16 bits, and a missing or non-hex value throws
            // NumberFormatException.
            str = String.valueOf((char) Integer.parseInt(attsAll.getAttribute("w:char"), 16));
            tg.paraStatus().elements.addLinked(new ElementText(str));
            tg.paraStatus().curChar.setCharset(findFontIndex(str, tg.paraStatus().curChar));
        }
    }

    static private class tControl extends WordMLControl {
        @Override
        void applyValue(WordMLReader tg, String xmlName, String text) {
            ensureTextRun(tg);
            Element top = tg.lastElement();
            ElementChar chr = tg.paraStatus().curChar;
            int fontIndex = findFontIndex(text, chr);
            // An element of type 9 is treated as ElementText. New text joins it only while the
            // charset index is unchanged. A different charset inserts a duplicated character
            // format, which becomes both the run and the current format, ahead of a new text
            // element.
            if ((top != null) && (top.getType() == 9)) {
                if (fontIndex == chr.getCharset())
                    ((ElementText) top).append(text);
                else {
                    chr = chr.duplicate(1, 1);
                    chr.setCharset(fontIndex);
                    tg.paraStatus().elements.addLinked(chr);
                    tg.paraStatus().runChar = chr;
                    tg.paraStatus().curChar = chr;
                    tg.paraStatus().elements.addLinked(new ElementText(text));
                }
            } else {
                // After any non-text element the text starts a new element, and the current format
                // takes the charset of this text.
                tg.paraStatus().elements.addLinked(new ElementText(text));
                chr.setCharset(fontIndex);
            }
        }
    }

    static private class rControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // The paragraph style is applied lazily at the first run, after the paragraph
            // properties have been read. pControl.end2 applies it when the paragraph has no run.
            if (!tg.paraStatus().paraFormat.isStyleApplied())
                tg.assignFromStyle();
            tg.beginRun();
            tg.pushControls(WordMLReader.runControls);
            tg.paraStatus().symbolRun = false;
            tg.paraStatus().hasRun = true;
        }
    }

    static private class footnoteControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // Block items are saved before clearing so the surrounding list is restored in end2.
            // Fresh sdt and paragraph statuses make the footnote content go into the footnote body
            // rather than the enclosing paragraph.
            tg.saveBlockItems();
            tg.pushNewSdtStatus();
            tg.pushNewParaStatus();
            tg.blockItems.clear();
            // A missing or non-numeric w:id throws NumberFormatException.
            ElementFootnote elm = new ElementFootnote(Integer.parseInt(attsAll.getAttribute("w:id")));
            elm.setDocxType(attsAll.getAttribute("w:type"));
            tg.document.getHeader().addFootnote(elm);
            tg.paraStatus().elements = elm.getElementBody();
            tg.paraStatus().bodyType = 4;
            tg.pushControls(WordMLReader.footnoteControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            // These calls undo the three pushes made in start.
            tg.restoreBlockItems();
            tg.popSdtStatus();
            tg.popParaStatus();
        }
    }

    static private class footnoteReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ElementFootnoteReference fn = new ElementFootnoteReference(Integer.parseInt(attsAll.getAttribute("w:id")));
            String str = attsAll.getAttribute("w:customMarkFollows");
            // An empty customMarkFollows is treated like a missing one.
            if ((str != null) && (str.length() > 0)) {
                fn.getCustomMarkFollow().setValue(WordMLReader.parseOnOff(str));
            }
            tg.paraStatus().elements.addLinked(fn);
        }
    }

    static private class footnoteRefControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // This refers to the most recently added footnote, which is the one whose body is
            // being read. It therefore relies on footnoteControl having added it.
            ElementFootnote fn = tg.document.getHeader().getFootnoteByIndex(tg.document.getHeader().getNumFootnotes() - 1);
            tg.paraStatus().elements.addLinked(new ElementFootnoteRef(fn.getId()));
        }
    }

    static private class inlineControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("distL");
            // The dist values are EMUs converted to twips, at 635 EMU per twip, so distL="114300"
            // gives 180. A block item must be open, as pushed by the enclosing drawing.
            if (str != null)
                tg.currentBlockItem().block.getPadding().getLeft().setValue(parseEmuToTwips(str));
            str = attsAll.getAttribute("distR");
            if (str != null)
                tg.currentBlockItem().block.getPadding().getRight().setValue(parseEmuToTwips(str));
            str = attsAll.getAttribute("distT");
            if (str != null)
                tg.currentBlockItem().block.getPadding().getTop().setValue(parseEmuToTwips(str));
            str = attsAll.getAttribute("distB");
            if (str != null)
                tg.currentBlockItem().block.getPadding().getBottom().setValue(parseEmuToTwips(str));
            tg.pushControls(WordMLReader.inlineControls);
        }
    }

    static private class drawingControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            // The raw XML of the whole drawing is captured from here, so end2 can store it
            // verbatim. The block item starts with a placeholder picture that child handlers may
            // replace with a chart or drawing.
            try {
                tg.xmlCapture.beginFragment();
                BlockItem item = tg.pushBlockItem();
                item.block = item.pict = new ElementPict();
                tg.pushControls(WordMLReader.drawingControls);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws WordMLException, TinyException {
            try {
                // Every branch either ends or discards the fragment, which keeps the capture
                // balanced with beginFragment in start.
                if (tg.currentBlockItem().chart != null) {
                    String xml = tg.xmlCapture.endFragment();
                    BaseTag tag = BaseTag.factory(tg.chartTag, 0, true);
                    // If no tag can be built from chartTag, the fragment is still consumed but no
                    // chart is added.
                    if (tag != null) {
                        XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
                        XmlElement2 drawingElem = (XmlElement2) xmlDoc.selectSingleNode("w",
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (drawingElem != null) {
                            // mark the declared Word 2010 prefixes as ignorable
                            String prefixes = "";
                            if (drawingElem.hasAttribute("xmlns:w14"))
                                prefixes = prefixes + "w14 ";
                            if (drawingElem.hasAttribute("xmlns:wp14"))
                                prefixes = prefixes + "wp14 ";
                            String ignorable = prefixes.trim();
                            if (ignorable.length() > 0) {
                                drawingElem.setAttribute("mc:Ignorable",
                                        "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorable);
                                xml = xmlDoc.toXml();
                            }
                        }
                        tg.currentBlockItem().chart.setDocxDrawingElement(xml);
                        // The chart size is copied onto the tag as decimal strings.
                        tag.getAttributes().put("width", Integer.toString(tg.currentBlockItem().chart.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(tg.currentBlockItem().chart.getHeight().getValue()));
                        tg.currentBlockItem().chart.setTag(tag);
                        tg.paraStatus().elements.addLinked(tg.currentBlockItem().chart);
                    }
                } else if (tg.currentBlockItem().chartNative != null) {
                    ElementChartNative chartNative = tg.currentBlockItem().chartNative;
                    String xml = tg.xmlCapture.endFragment();
                    XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
                    XmlElement2 drawingElem = (XmlElement2) xmlDoc.selectSingleNode("w",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                    if (drawingElem != null) {
                        String prefixes = "";
                        if (drawingElem.hasAttribute("xmlns:w14"))
                            prefixes = prefixes + "w14 ";
                        if (drawingElem.hasAttribute("xmlns:wp14"))
                            prefixes = prefixes + "wp14 ";
                        String ignorable = prefixes.trim();
                        if (ignorable.length() > 0) {
                            drawingElem.setAttribute("mc:Ignorable",
                                    "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorable);
                            xml = xmlDoc.toXml();
                        }
                    }
                    chartNative.setDocxDrawingElement(xml);
                    tg.paraStatus().elements.addLinked(tg.currentBlockItem().chartNative);
                } else if (tg.currentBlockItem().drawing != null) {
                    String xml = tg.xmlCapture.endFragment();
                    tg.currentBlockItem().drawing.setXmlDrawing(xml);
                    tg.paraStatus().elements.addLinked(tg.currentBlockItem().drawing);
                } else {
                    tg.xmlCapture.discardFragment();
                    // Without a chart or drawing, the placeholder picture is kept only when
                    // isLegit accepts it.
                    if (tg.currentBlockItem().pict.isLegit())
                        tg.paraStatus().elements.addLinked(tg.currentBlockItem().block);
                }
                tg.popBlockItem();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            } catch (TagException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }
    }

    static private class sdtControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            tg.pushControls(WordMLReader.sdtControls);
            // Every open sdt adds one null slot to sdtPrXml and one to sdtEndPrXml. The sdtPr and
            // sdtEndPr handlers overwrite the last slot, and end2 removes it, so both lists stay
            // in step with the sdt nesting depth. An sdt without those children keeps null in its
            // slot.
            tg.sdtPrXml.add(null);
            tg.sdtEndPrXml.add(null);
            // The current sdt and paragraph status are pushed as copies, and then a fresh element
            // list collects the sdt content. Type is 2 when no paragraph format is open and 1
            // inside a paragraph.
            tg.pushSdtStatus(tg.sdtStatus());
            tg.pushParaStatus(tg.paraStatus());
            tg.paraStatus().elements = new ElementList();
            tg.sdtStatus().type = tg.paraStatus().paraFormat == null ? 2 : 1;
            tg.paraStatus().bodyType = 3;
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            ElementContentControlBase sdt;
            int type = 2;
            // The content control becomes type 3 as soon as any paragraph appears in its content;
            // otherwise it stays type 2.
            for (Element elm : (Iterable<Element>) tg.paraStatus().elements) {
                if (elm instanceof ElementPara) {
                    type = 3;
                    break;
                }
            }
            // Each branch removes the last slot from both capture lists, so the slots pushed in
            // start are always consumed here.
            if (tg.sdtTag != null) {
                sdt = new ElementContentControlTag(type, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1),
                                                (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1));
                ((ElementContentControlTag) sdt).setTag(tg.sdtTag);
            } else
                sdt = ElementContentControl.factory(type, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1),
                                                  (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1),
                                                  tg.paraStatus().elements);

            // The type and row must be read before the pops below, because popping discards this
            // sdt status.
            int prevType = tg.sdtStatus().type;
            ElementRow row = (tg.sdtStatus().type == 3) ? tg.paraStatus().row : null;

            tg.popParaStatus();
            tg.popSdtStatus();
            ElementPara para = null;
            switch (prevType) {
            case 2:
                if (para == null)
                    tg.paraStatus().elements.addLinked(sdt);
                else {
                    DebugTrace.trace();
                    tg.paraStatus().elements.addLinked(para);
                    para.getElementBody().addLinked(sdt);
                }
                break;
            case 3:
                if (para == null) {
                    DebugTrace.trace();
                    // The row is taken from the paragraph status as it was inside the sdt, and the
                    // control is added to the row's last cell.
                    row.getLastCell().addBody(sdt);
                } else {
                    DebugTrace.trace();
                    row.getLastCell().getBody().addLinked(para);
                    para.getElementBody().addLinked(sdt);
                }
                break;
            default:
                tg.paraStatus().elements.addLinked(sdt);
                break;
            }
            // The tag is cleared so it does not attach to the next content control.
            tg.sdtTag = null;
            tg.endContent();
        }
    }

    static private class tagControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            String str = attsAll.getAttribute("w:val");
            if (str == null)
                return;
            str = str.trim();

            str = (String) tg.tagMap.get(str);
            // Only mapped values shaped like an opening or closing wr tag become a tag, for
            // example "<wr:out select='x'/>". A missing w:val, an unmapped value, or any other
            // text is ignored.
            if ((str != null) && (str.startsWith("<wr:") || str.startsWith("</wr:")) && str.endsWith(">")) {
                try {
                    tg.sdtTag = BaseTag.factory(str, 0, false);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
                }
            }
        }
    }

    static private class sdtPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            try {
                tg.xmlCapture.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
            tg.pushControls(WordMLReader.sdtPrControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            try {
                tg.sdtPrXml.set(tg.sdtPrXml.size() - 1, tg.xmlCapture.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }
    }

    static private class sdtEndPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            try {
                tg.xmlCapture.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            try {
                tg.sdtEndPrXml.set(tg.sdtEndPrXml.size() - 1, tg.xmlCapture.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.lineNumber);
            }
        }
    }

    static private class sdtContentControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.pushControls(WordMLReader.sdtContentControls);
        }
    }

    static private class pControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.beginPara();
            tg.paraStatus().hasRun = false;
            tg.pushControls(WordMLReader.paraControls);
            // beginPara must leave a paragraph format in place, because its properties are loaded
            // immediately.
            tg.paraStatus().paraProps.load(tg.paraStatus().paraFormat.getProps());
        }

        @Override
        void end2(WordMLReader tg, String xmlName) {
            if (!tg.paraStatus().paraFormat.isStyleApplied())
                tg.assignFromStyle();
            if (tg.collapseParagraphs && (tg.paraStatus().paraFormat != null))
                tg.paraStatus().paraFormat.setCollapsed(true);
            // In a paragraph without runs, a leading character format takes the run properties of
            // the paragraph.
            if (!tg.paraStatus().hasRun) {
                if ((tg.paraStatus().elements.size() >= 1) && (tg.paraStatus().elements.getFirstElement() instanceof ElementChar)) {
                    ((ElementChar) tg.paraStatus().elements.getFirstElement()).assign(tg.paraStatus().paraFormat.getProps().getrPr(), 47);
                }
            }
            // Inside a table context the paragraph status stays on the stack; only outside one are
            // the properties applied and the status popped.
            if (tg.paraStatus().tableContext == null) {
                tg.paraStatus().paraProps.apply();
                tg.popParaStatus();
            }

            tg.endContent();

            // The formats are cleared so the next paragraph starts from its own properties.
            tg.paraStatus().paraFormat = null;
            tg.paraStatus().paraChar = tg.paraStatus().runChar = tg.paraStatus().curChar = null;
        }
    }

    static private class bodyControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // For part type 7, body state is reset before reading.
            if (tg.partType == 7)
                tg.resetBodyState();
            tg.pushControls(WordMLReader.bodyControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) {
            // Theme images are loaded once the body has been read.
            tg.loadThemeImages(tg.document.getHeader().getTheme());
        }
    }

    static private class backgroundControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("w:color");
            // An empty w:color is ignored.
            if ((str != null) && (str.length() > 0))
                tg.getDocument().getHeader().getBackground().getColorBackground().setValue(str);
            str = attsAll.getAttribute("w:themeColor");
            // Shade and tint are read only with a theme color, and the background is then
            // recalculated against the document theme.
            if (str != null) {
                tg.getDocument().getHeader().getBackground().getColorBackground().getThemeColor().setValue(str);
                str = attsAll.getAttribute("w:themeShade");
                if (str != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeShade(str);
                str = attsAll.getAttribute("w:themeTint");
                if (str != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeTint(str);
                tg.getDocument().getHeader().getBackground().calculateColor(tg.document.getHeader().getTheme());
            }
        }
    }
}
