package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DequeList;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Reads RTF into a document; each control word is applied by an RtfControl.
 */

public class RtfReader implements TemplateLoader
{

    private static Map controlMap = null;

    /**
     * The document we are processing.
     */
    private Document document;

    public int dpi = 96;

    private ProcessReport report;
    private DequeList columnStack;
    private DequeList handlerStack;
    private ElementTable2 tokens;
    private ElementChar defaultChar;
    private ElementChar currentChar;
    private ElementSection section;
    private Border border;
    private int groupDepth;
    private int skipDepth;
    private int asciiCount = 0;
    private int basedOnLevel;
    private ArrayList pendingBidi;

    ArrayList items = new ArrayList();
    /**
     * Applies one control word to the reader. The implementations below keep no fields, so all
     * state they change lives on the RtfReader passed in, and rtfToken.value carries the numeric
     * parameter.
     */
    private interface RtfControl
    {
        void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException;
    }

    private static class RtfParaStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                paraStyle.setNum(rtfToken.value);
                return;
            }
            // When getItalicByRegion gives no style, a non-null getHeader means the number is
            // ignored.
            if (rtfReader.getHeader() != null) {
                return;
            }
            ElementPara elementPara = rtfReader.getLatin();
            ParaStyle paraStyle1 = rtfReader.getDocHeader().getStyle(rtfToken.value);
            // A style number missing from the document header is ignored. The paragraph stores the
            // style's name, not its number.
            if (elementPara != null && paraStyle1 != null) {
                elementPara.getProps().getStyle().setValue(paraStyle1.getName());
                rtfReader.getNumVertMerged(elementPara, paraStyle1);
            }
        }
    }

    private static class RtfParaTableStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                // Style type 3 is set here and 2 in RtfParaCharStyleControl; both then store the
                // number with setNum.
                paraStyle.setStyleType(3);
                paraStyle.setNum(rtfToken.value);
            }
        }
    }

    private static class RtfParaCharStyleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                paraStyle.setStyleType(2);
                paraStyle.setNum(rtfToken.value);
                return;
            }
            ParaStyle paraStyle1 = rtfReader.getDocHeader().getStyle(rtfToken.value);
            // Only a change of name is applied, both to defaultChar and to the char from getLevel
            // when there is one. Repeating the current style does nothing.
            if (paraStyle1 != null && !paraStyle1.getName().equals(rtfReader.defaultChar.getStyle().getValue())) {
                rtfReader.defaultChar.getStyle().setValue(paraStyle1.getName());
                ElementChar elementChar1 = rtfReader.getLevel();
                if (elementChar1 != null) {
                    elementChar1.getStyle().setValue(paraStyle1.getName());
                }
            }
        }
    }

    private static class RtfStyleLinkControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                // The link and based-on fields hold the style number as decimal text; for example,
                // value 15 becomes "15".
                paraStyle.getLinkStyle().setValue("" + rtfToken.value);
            }
        }
    }

    private static class RtfDefParaControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.initDefaults(true);
            // Peeking is forced off here, while RtfLevelTextControl turns it on only for its own
            // scan and restores the previous setting.
            rtfReader.tokens.setPeeking(false);
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                // The collapsed flag is carried across reset so that it survives it.
                boolean flag = elementPara.isCollapsed();
                elementPara.reset();
                elementPara.setCollapsed(flag);
            }
        }
    }

    private static class RtfColumnBreakControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // A column break is offered to addColumn first, then addBody. Only when both return
            // false is a break element added.
            if (rtfReader.addColumn()) {
                DebugTrace.trace();
                return;
            }
            if (rtfReader.addBody()) {
                DebugTrace.trace();
                return;
            } else {
                rtfReader.addElement(new ElementBreak(6));
                return;
            }
        }
    }

    private static class RtfPageBreakControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // This uses the same order as the column break; only the added element differs.
            if (rtfReader.addColumn()) {
                return;
            }
            if (rtfReader.addBody()) {
                DebugTrace.trace();
                return;
            } else {
                rtfReader.addElement(new ElementBreak(1));
                return;
            }
        }
    }

    private static class RtfParaOutlineLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                paraStyle.getPara().getOutlineLevel().setValue(rtfToken.value);
                return;
            }
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getOutlineLevel().setValue(rtfToken.value);
            }
        }
    }

    private static class RtfParaLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getListLevel().setValue(rtfToken.value);
            }
        }
    }

    private static class RtfListIndexControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                paraStyle.getPara().getListIndex().setValue(rtfToken.value);
                // A list index with no level set (-1) implies level 0. An explicit level is left
                // as it is.
                if (paraStyle.getPara().getListLevel().getValue() == -1) {
                    paraStyle.getPara().getListLevel().setValue(0);
                }
                return;
            }
            // Precedence is the style from getItalicByRegion, then the list index from
            // getFontSizeByRegion, then the paragraph from getLatin. Only the first one present is
            // changed.
            ParaListIndex paraListIndex = rtfReader.getFontSizeByRegion();
            if (paraListIndex != null) {
                paraListIndex.setIndex(rtfToken.value);
                return;
            }
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getListIndex().setValue(rtfToken.value);
                if (elementPara.getListLevel().getValue() == -1) {
                    elementPara.getListLevel().setValue(0);
                }
            }
        }
    }

    private static class RtfRightIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                // In bidi paragraphs the right indent is added onto the first-line value already
                // stored rather than recomputing it. The left indent control then leaves the
                // first-line value alone.
                if (elementPara.getProps().getBidi().getValue()) {
                    elementPara.getProps().getIndent().getFirst().setValue(elementPara.getProps().getIndent().getFirst().getValue() + rtfToken.value);
                }
                elementPara.getProps().getIndent().getRight().setValue(rtfToken.value);
            }
        }
    }

    private static class RtfLeftIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaSubList paraSubList = rtfReader.getHeader();
            if (paraSubList != null) {
                // For the sub-list from getHeader no raws are kept, and each left or first indent
                // value is added onto first. Example: from 0, \fi-360 then \li720 give first 360.
                paraSubList.getIndent().getFirst().setValue(paraSubList.getIndent().getFirst().getValue() + rtfToken.value);
                paraSubList.getIndent().getLeft().setValue(rtfToken.value);
                return;
            }
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.setRtfLeftIndent(rtfToken.value);
                // For left-to-right paragraphs the first-line value is absolute: raw first indent
                // plus raw left indent. It is recomputed from both stored raws, so \fi and \li may
                // arrive in either order. Example: \fi-360 and \li720 give first 360 and left 720.
                if (!elementPara.getProps().getBidi().getValue()) {
                    elementPara.getProps().getIndent().getFirst().setValue(elementPara.getRtfFirstIndent() + elementPara.getRtfLeftIndent());
                }
                elementPara.getProps().getIndent().getLeft().setValue(rtfToken.value);
            }
        }
    }

    private static class RtfFirstIndentControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaSubList paraSubList = rtfReader.getHeader();
            if (paraSubList != null) {
                paraSubList.getIndent().getFirst().setValue(paraSubList.getIndent().getFirst().getValue() + rtfToken.value);
                return;
            }
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                // The value is stored raw, then combined with the raw left indent. Bidi is not
                // checked here, unlike in the left indent control.
                elementPara.setRtfFirstIndent(rtfToken.value);
                elementPara.getProps().getIndent().getFirst().setValue(elementPara.getRtfFirstIndent() + elementPara.getRtfLeftIndent());
            }
        }
    }

    private static class RtfFlushRightControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('r');
            }
        }
    }

    private static class RtfFlushLeftControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('l');
            }
        }
    }

    private static class RtfFlushJustifyControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('j');
            }
        }
    }

    private static class RtfFlushCenterControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementPara elementPara = rtfReader.getLatin();
            if (elementPara != null) {
                elementPara.getProps().getAlignment().setValue('c');
            }
        }
    }

    private static class RtfFooterPosControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Precondition: section is non-null. The token value is stored unchanged as the footer
            // margin, as the header position control does for the header margin.
            rtfReader.section.getMarginFooter().setValue(rtfToken.value);
        }
    }

    private static class RtfFooterFControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(5);
            // Only the first group for a slot is kept; a later group for the same slot is skipped
            // whole. The other header and footer controls follow the same pattern with their own
            // slot.
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(5, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfFooterRControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Slot 4 is used, or slot 6 when the document has facing pages. Without facing pages
            // this control shares slot 4 with RtfFooterControl, and whichever group comes first is
            // kept.
            int headerType = 4;
            if (rtfReader.getDocHeader().isFacingPages()) {
                headerType = 6;
            }
            PageHeader pageHeader = rtfReader.section.getHeader(headerType);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(headerType, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfFooterLControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(7);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(7, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfFooterControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(4);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(4, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfHeaderPosControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.section.getMarginHeader().setValue(rtfToken.value);
        }
    }

    private static class RtfHeaderFControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(1);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(1, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfHeaderRControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Slot 0 is used, or slot 2 with facing pages. Without facing pages it shares slot 0
            // with RtfHeaderControl, and the first group wins.
            int headerType = 0;
            if (rtfReader.getDocHeader().isFacingPages()) {
                headerType = 2;
            }
            PageHeader pageHeader = rtfReader.section.getHeader(headerType);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(headerType, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfHeaderLControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(3);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(3, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfHeaderControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            PageHeader pageHeader = rtfReader.section.getHeader(0);
            if (pageHeader != null && pageHeader.exists()) {
                rtfReader.tokens.skipGroup();
                return;
            }
            rtfReader.initDefaults(true);
            HeaderBuilder headerBuilder = new HeaderBuilder(rtfReader);
            rtfReader.section.setHeader(0, headerBuilder.build());
            rtfReader.addHandler(headerBuilder);
        }
    }

    private static class RtfBookmarkEndControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new ScaleMath(rtfReader));
        }
    }

    private static class RtfBookmarkStartControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new BookmarkStartHandler(rtfReader));
        }
    }

    private static class RtfFootnoteControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // The prefix opens two braces, and one closing brace is appended to the captured text.
            ElementUnknown elementUnknown = rtfReader.getAscii("{\\chftn {\\footnote", rtfToken);
            elementUnknown.append('}');
            // Footnote text goes through addBody, while shape groups and info go through
            // addBodyFirst.
            rtfReader.document.addBody(elementUnknown);
        }
    }

    private static class RtfShpGrpControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementUnknown elementUnknown = rtfReader.getAscii("{\\shpgrp", rtfToken);
            rtfReader.document.addBodyFirst(elementUnknown);
        }
    }

    private static class RtfInfoControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ElementUnknown elementUnknown = rtfReader.getAscii("{\\info", rtfToken);
            rtfReader.document.addBodyFirst(elementUnknown);
        }
    }

    /**
     * Precondition: the handler on top of handlerStack must be an IndexEntryHandler, as
     * RtfXeControl pushes. Anything else fails the cast with a ClassCastException. The italic and
     * bold controls below share this rule.
     */
    private static class RtfXrefXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlerStack.peek()).handler).setXref(true);
        }
    }

    private static class RtfItalicXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlerStack.peek()).handler).setItalic(true);
        }
    }

    private static class RtfBoldXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((IndexEntryHandler) ((CmdHandlers) rtfReader.handlerStack.peek()).handler).setBold(true);
        }
    }

    private static class RtfXeControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // The element from getMarginLeft is made visible only when it is an ElementChar; other
            // element kinds are left as they are.
            Element element = rtfReader.getMarginLeft();
            if (element instanceof ElementChar) {
                ((ElementChar) element).getHidden().setValue(false);
            }
            rtfReader.addHandler(new IndexEntryHandler(rtfReader));
        }
    }

    /**
     * Precondition: a FieldHandler, as pushed by RtfFieldControl, is on top of handlerStack. This
     * control sets part 2, and RtfFieldInstControl sets part 1.
     */
    private static class RtfFieldRsltControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((FieldHandler) ((CmdHandlers) rtfReader.handlerStack.peek()).handler).setFieldPart(2);
        }
    }

    private static class RtfFieldInstControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ((FieldHandler) ((CmdHandlers) rtfReader.handlerStack.peek()).handler).setFieldPart(1);
        }
    }

    private static class RtfFieldControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new FieldHandler(rtfReader, rtfReader.defaultChar));
        }
    }

    private static class RtfColorTableControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Table mode stays on for the whole scan and is switched off before getColumns is
            // called.
            rtfReader.tokens.setTableMode(true);

            // This is the depth at entry. The outer loop keeps reading entries until the token
            // stream's depth drops below it.
            int i = rtfReader.tokens.getDepth();
            AssertException._assert(i > 0);
            RtfToken rtfToken1 = rtfReader.tokens.next();
            while (rtfReader.tokens.getDepth() >= i) {
                RgbColor rgbColor = new RgbColor(0, 0, 0);
                boolean flag = false;
                // One entry: components are collected until a type 6 token ends the entry or a
                // type 3 token ends the table. Only type 5 tokens named red, green or blue set a
                // component; other tokens are handed back with unread.
                for (; rtfToken1.type != 6 && rtfToken1.type != 3; rtfToken1 = rtfReader.tokens.next()) {

                    if (rtfToken1.type != 5) {
                        rtfReader.tokens.unread();
                        continue;
                    }
                    if (rtfToken1.text.equals("red")) {
                        rgbColor.setRed(rtfToken1.value);
                        flag = true;
                        continue;
                    }
                    if (rtfToken1.text.equals("green")) {
                        rgbColor.setGreen(rtfToken1.value);
                        flag = true;
                        continue;
                    }
                    if (rtfToken1.text.equals("blue")) {
                        rgbColor.setBlue(rtfToken1.value);
                        flag = true;
                        continue;
                    } else {
                        rtfReader.tokens.unread();
                    }
                }
                // A type 3 token ends the table before any further token is read.
                if (rtfToken1.type == 3) {
                    break;
                }
                rtfToken1 = rtfReader.tokens.next();
                // An entry that set none of the three components adds nothing to the header's
                // color list. Components left out of an entry stay 0.
                if (flag) {
                    rtfReader.document.getHeader().addColor(rgbColor);
                }
            }
            rtfReader.tokens.setTableMode(false);
            rtfReader.getColumns();
        }
    }

    private static class RtfParaStyleBasedOnControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaStyle paraStyle = rtfReader.getItalicByRegion();
            if (paraStyle != null) {
                paraStyle.getBasedOn().setValue("" + rtfToken.value);
                return;
            } else {
                return;
            }
        }
    }

    private static class RtfStyleTableControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new StyleTableHandler(rtfReader));
        }
    }

    private static class RtfListTemplateIdControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.getFontSizeCs().setTemplateId(rtfToken.value);
        }
    }

    private static class RtfListNameControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Only a type 4 token directly after the control supplies the name. The rest of the
            // group is skipped whether or not it did.
            RtfToken rtfToken1 = rtfReader.tokens.next();
            if (rtfToken1.type == 4) {
                rtfReader.getFontSizeCs().setName(rtfToken1.text);
            }
            rtfReader.tokens.skipGroup();
        }
    }

    private static class RtfListLevelControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.addHandler(new RtfHeaderHandler(rtfReader, rtfReader.getFontSizeCs()));
        }
    }

    private static class RtfListIdControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // An id goes to the list index from getFontSizeByRegion when there is one, and
            // otherwise to the list from getFontSizeCs.
            ParaListIndex paraListIndex = rtfReader.getFontSizeByRegion();
            if (paraListIndex != null) {
                paraListIndex.setId(rtfToken.value);
                return;
            } else {
                rtfReader.getFontSizeCs().setId(rtfToken.value);
                return;
            }
        }
    }

    private static class RtfListSimpleControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // setLegit is called before the type is set; RtfListControl calls it on its own.
            ParaList paraList = rtfReader.getFontSizeCs();
            paraList.setLegit();
            paraList.setListType(0);
        }
    }

    private static class RtfListHybridControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            ParaList paraList = rtfReader.getFontSizeCs();
            paraList.setLegit();
            paraList.setListType(2);
        }
    }

    private static class RtfListControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            rtfReader.getFontSizeCs().setLegit();
        }
    }

    private static class RtfLevelTextControl implements RtfControl
    {

        @Override
        public void apply(RtfReader rtfReader, RtfToken rtfToken) throws IOException, RtfException
        {
            // Peeking mode and the unicode skip count are saved here and restored at the end,
            // because a uc token inside the level text changes the skip count while this scan
            // runs.
            boolean flag = rtfReader.tokens.isPeeking();
            rtfReader.tokens.setPeeking(true);
            int i = rtfReader.tokens.getUnicodeSkip();
            RtfToken rtfToken1 = rtfReader.tokens.next();
            StringBuffer stringbuffer = new StringBuffer("");
            int j = 0;
            // The scan ends at a type 6 or type 3 token only while j is zero. A type 2 token
            // raises j and a type 3 token lowers it, so tokens inside nested groups never end it.
            // Only type 1 text is collected.
            for (; j > 0 || rtfToken1.type != 6 && rtfToken1.type != 3; rtfToken1 = rtfReader.tokens.next()) {
                if (rtfToken1.type == 5 && rtfToken1.text.equals("uc")) {
                    rtfReader.tokens.setUnicodeSkip(rtfToken1.value);
                }
                if (rtfToken1.type == 5 && rtfToken1.text.equals("leveltemplateid")) {
                    rtfReader.getHeader().setTemplateId(rtfToken1.value);
                }
                if (rtfToken1.type == 1) {
                    stringbuffer.append(rtfToken1.text);
                }
                if (rtfToken1.type == 2) {
                    j++;
                }
                if (rtfToken1.type == 3) {
                    j--;
                }
            }
            // getColumns runs only when the scan stopped on a type 3 token with j at zero. The
            // color table calls it after its loop as well.
            if (rtfToken1.type == 3) {
                rtfReader.getColumns();
            }
            // The first four collected characters are dropped before parsing. With fewer than
            // four, delete clamps to the length and the buffer ends up empty.
            stringbuffer.delete(0, 4);
            ParaSubList paraSubList = rtfReader.getHeader();
            if (paraSubList != null) {
                StringBuffer stringbuffer1 = new StringBuffer();
                ArrayList arraylist = new ArrayList();
                int k = 0;
                do {
                    if (k >= stringbuffer.length()) {
                        break;
                    }
                    // A backslash-quote pair followed by two digits is a level placeholder. The
                    // bound k <= length - 4 guarantees that both characters after the pair exist.
                    // Example: \'00.\'01. becomes 1.2. with placeholder positions [0, 2].
                    if (k <= stringbuffer.length() - 4 && stringbuffer.charAt(k) == '\\' && stringbuffer.charAt(k + 1) == '\'') {
                        k += 2;
                        // A non-digit after the pair is kept as the literal escape. Its two
                        // following characters are copied by later passes of this loop and then
                        // decoded as hex further down.
                        if (!Character.isDigit(stringbuffer.charAt(k))) {
                            stringbuffer1.append("\\'");
                        } else {
                            int l = Integer.parseInt(stringbuffer.substring(k, k + 2));
                            k += 2;
                            // Pads with -1 so that placeholder l can be stored at index l even
                            // when levels appear out of order or with gaps. Example: only \'02
                            // gives positions [-1, -1, p].
                            for (; arraylist.size() <= l; arraylist.add(new Integer(-1))) {
                            }
                            // Records where the written level number starts in the output. For l
                            // of 9 or more, the number written takes two characters.
                            arraylist.set(l, new Integer(stringbuffer1.length()));
                            stringbuffer1.append(Integer.toString(l + 1));
                        }
                    } else {
                        stringbuffer1.append(stringbuffer.charAt(k++));
                    }
                } while (true);
                int ai[] = new int[arraylist.size()];
                for (int i1 = 0; i1 < ai.length; i1++) {
                    ai[i1] = ((Integer) arraylist.get(i1)).intValue();
                }

                // The bound is re-evaluated on each pass because every decode shrinks the buffer
                // by three characters. Example: \'e9 becomes the single character with code 0xE9.
                for (int j1 = 0; j1 <= stringbuffer1.length() - 4; j1++) {
                    if (stringbuffer1.substring(j1).startsWith("\\'")) {
                        char c = (char) Integer.parseInt(stringbuffer1.substring(j1 + 2, j1 + 4), 16);
                        stringbuffer1.delete(j1, j1 + 4);
                        stringbuffer1.insert(j1, c);
                    }
                }

                paraSubList.setBullet(stringbuffer1.toString());
                paraSubList.setNumbers(ai);
            }
            rtfReader.tokens.setUnicodeSkip(i);
            rtfReader.tokens.setPeeking(flag);
        }
    }

    /**
     * An entry of handlerStack. The controls reach its handler with peek(), and only the second
     * constructor sets pos.
     */
    private static class CmdHandlers
    {

        int index;
        DocumentBuilder handler;
        TablePos pos;

        CmdHandlers(int i, DocumentBuilder documentbuilder)
        {
            index = i;
            handler = documentbuilder;
            pos = null;
        }

        /**
         * Creates its own RtfDefaultHandler with false instead of taking one from the caller.
         */
        CmdHandlers(RtfReader rtfreader, int i, TablePos tableposparm)
        {
            index = i;
            handler = new RtfDefaultHandler(rtfreader, false);
            pos = tableposparm;
        }
    }

}
