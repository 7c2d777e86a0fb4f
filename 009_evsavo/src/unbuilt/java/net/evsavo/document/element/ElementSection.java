/*
 * Describes one document section: margins, header and footer offsets, page size, column, gutter
 * and odd/even flags, border, background, and eight header/footer slots indexed by the HEADER_ and
 * FOOTER_ constants. Building from a DocHeader runs initialize, which sets defaults and creates
 * one empty PageHeader per slot; the copy constructor runs initialize and then copyFrom. Layout
 * code asks getHeaderType for a page type, then passes it to getPageHeaderIndex or the margin-for
 * methods, which pick a slot using the titlePage, gutter and mirror-margin settings and the
 * DocHeader. Border and background are overlaid or merged, and the resolved border is cached until
 * the next overlay.
 */
package net.evsavo.document.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IntProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.word.Columns;
import net.evsavo.document.element.word.FootnoteProperties;
import net.evsavo.document.model.TextProps;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.pptx.Slide;

/**
 * Represents the beginning of a section or other sectioning instruction.
 */
public class ElementSection extends Element implements IBorderProps {

    /**
     * Margins and the header/footer offsets are plain ints; the other page settings are property
     * objects that copyFrom assigns into.
     */
    private int marginLeft;

    private int marginTop;

    private int marginRight;

    private int marginBottom;

    /**
     * Offsets used by getMarginTopFor and getMarginBottomFor; both default to 720.
     */
    private int headerY;

    private int footerY;

    private IntProperty colCount;

    private IntProperty colSpacing;

    private BoolProperty landscape;

    private IntProperty pageWidth;

    private IntProperty pageHeight;

    private IntProperty gutter;

    private IntProperty gutterPos;

    private BoolProperty gutterAtTop;

    private BoolProperty titlePage;

    private BoolProperty diffOddEven;

    private BoolProperty diffEvenOdd;

    private net.evsavo.document.StringProperty paperName;

    private net.evsavo.document.StringProperty sectionName;

    /**
     * True if this is a bidi section.
     */
    public BoolProperty bidi;

    private net.evsavo.document.StringProperty sourceName;

    /**
     * The text direction of this section.
     */
    public TextDirection textDirection;

    /**
     * The border for the entire section.
     */
    public BorderProperty border;

    /**
     * Cached result of BorderProperty.withDefaults(border), built by getBorder and cleared by
     * overlay; copyFrom does not carry it over.
     */
    private BorderProperty borderProperty;

    /**
     * The background attributes for the entire section.
     */
    public Background background;

    private BoolProperty hasHeader;

    private int headerCount;

    /**
     * Eight slots, 0-3 for headers and 4-7 for footers, as named by the HEADER_ and FOOTER_
     * constants; every slot is null after clearHeaders or resetHeadersAndLinks.
     */
    private PageHeader headers[];

    private int breakType;

    private int sectionIndex;

    /**
     * Starts at 0 and is not copied by copyFrom.
     */
    private int columnIndex = 0;

    private Slide pptxInfo = null;

    // reference to the doc header
    private DocHeader docHeader;

    /**
     * Shared by reference in copyFrom and resetHeadersAndLinks rather than copied.
     */
    private Columns linkInfo;

    /**
     * Unlike linkInfo, copyFrom copies into this object with assignFrom.
     */
    private FootnoteProperties columnInfo;
    private boolean flag;
    /**
     * Defaults to 1.0; copyFrom does not copy it.
     */
    private double scale = 1.0;

    // section break types
    public static final int BREAK_NONE = 0;
    public static final int BREAK_PAGE = 1;
    public static final int BREAK_EVEN = 2;
    public static final int BREAK_ODD = 3;
    public static final int BREAK_COLUMN = 4;
    // indexes into the header/footer array
    public static final int HEADER_DEFAULT = 0;
    public static final int HEADER_FIRST = 1;
    public static final int HEADER_ODD = 2;
    /**
     * HEADER_RIGHT is the same slot as HEADER_ODD and HEADER_LEFT the same as HEADER_EVEN; the
     * footer names pair up the same way.
     */
    public static final int HEADER_RIGHT = 2;
    public static final int HEADER_EVEN = 3;
    public static final int HEADER_LEFT = 3;
    public static final int FOOTER_DEFAULT = 4;
    public static final int FOOTER_FIRST = 5;
    public static final int FOOTER_ODD = 6;
    public static final int FOOTER_RIGHT = 6;
    public static final int FOOTER_EVEN = 7;
    public static final int FOOTER_LEFT = 7;
    /**
     * Number of header and footer slots; the code itself sizes the arrays and loops with the
     * literal 8.
     */
    public static final int HEADER_COUNT = 8;


    public ElementSection(DocHeader docHeader) {
        initialize(docHeader);
    }

    private void initialize(DocHeader docHeader) {
        this.docHeader = docHeader;

        // Defaults for a new section: with these values getTextWidth gives 12240 - 1800 - 1800 =
        // 8640, and getTextHeight gives 15840 - 1440 - 1440 = 12960.
        marginLeft = 1800;
        marginTop = 1440;
        marginRight = 1800;
        marginBottom = 1440;
        headerY = 720;
        footerY = 720;
        landscape = new BoolProperty();
        pageWidth = new IntProperty(12240);
        pageHeight = new IntProperty(15840);
        colCount = new IntProperty(1);
        colSpacing = new IntProperty(1);
        gutter = new IntProperty(0);
        gutterPos = new IntProperty(1);
        gutterAtTop = new BoolProperty();
        titlePage = new BoolProperty();
        diffOddEven = new BoolProperty();
        diffEvenOdd = new BoolProperty();
        paperName = new StringProperty();
        sectionName = new StringProperty();
        bidi = new BoolProperty();
        sourceName = new StringProperty();
        textDirection = new TextDirection();
        hasHeader = new BoolProperty(false);
        breakType = 1; // 1 = BREAK_PAGE
        sectionIndex = 0;

        // Each slot gets its own empty PageHeader owned by this section, so the header getters and
        // mergeHeaders can use every slot without null checks.
        headerCount = 1;
        headers = new PageHeader[8];
        for (int cnt = 0; cnt < headers.length; cnt++)
            headers[cnt] = new PageHeader(this);

        linkInfo = new Columns();
        columnInfo = new FootnoteProperties();
    }

    public ElementSection(ElementSection foo, boolean includeHeaders) {
        super(foo);
        // initialize must run first so that the property objects exist for copyFrom to assign
        // into, and so that the header slots are filled when includeHeaders is false.
        initialize(foo.docHeader);

        copyFrom(foo, includeHeaders);
    }

    /**
     * Property objects are assigned in place, while border, background, textDirection, pptxInfo
     * and linkInfo are shared by reference; columnIndex, flag, scale, borderProperty and docHeader
     * are left unchanged.
     */
    public void copyFrom(ElementSection foo, boolean includeHeaders) {
        marginLeft = foo.marginLeft;
        marginTop = foo.marginTop;
        marginRight = foo.marginRight;
        marginBottom = foo.marginBottom;

        headerY = foo.headerY;
        footerY = foo.footerY;

        landscape.assign(foo.landscape, 47);
        pageWidth.assign(foo.pageWidth, 47);
        pageHeight.assign(foo.pageHeight, 47);
        colCount.assign(foo.colCount, 47);
        colSpacing.assign(foo.colSpacing, 47);
        gutter.assign(foo.gutter, 47);
        gutterPos.assign(foo.gutterPos, 47);
        gutterAtTop.assign(foo.gutterAtTop, 47);
        titlePage.assign(foo.titlePage, 47);
        diffOddEven.assign(foo.diffOddEven, 47);
        diffEvenOdd.assign(foo.diffEvenOdd, 47);
        paperName.assign(foo.paperName, 47);
        sectionName.assign(foo.sectionName, 47);

        hasHeader.assign(foo.hasHeader, 47);
        breakType = foo.breakType;

        sectionIndex = foo.sectionIndex;

        headerCount = foo.headerCount;

        pptxInfo = foo.pptxInfo;

        border = foo.border;
        background = foo.background;
        bidi.assign(foo.bidi, 47);
        sourceName.assign(foo.sourceName, 47);
        textDirection = foo.textDirection;

        // Headers are copied into new PageHeaders owned by this section; when includeHeaders is
        // false, the current slots stay as they are.
        if (includeHeaders) {
            headers = new PageHeader[8];
            for (int cnt = 0; cnt < headers.length; cnt++)
                headers[cnt] = new PageHeader(this);

            for (int cnt = 0; cnt < headers.length; cnt++)
                headers[cnt].copyFrom(foo.headers[cnt]);
        }

        linkInfo = foo.linkInfo;
        columnInfo.assignFrom(foo.columnInfo, 47);
    }

    public StringProperty getPaperName() {
        return paperName;
    }

    public ElementSection copy(int offset, int length) {
        // Any non-zero length copies the section and takes the headers only when length is 3;
        // length 1, for example, gives empty headers from initialize. offset is ignored.
        if (length != 0)
            return new ElementSection(this, length == 3);

        // For length 0 the copy's slots are replaced by eight new empty PageHeaders owned by the
        // copy.
        ElementSection c = new ElementSection(this, false);
        c.headers = new PageHeader[8];
        for (int cnt = 0; cnt < headers.length; cnt++)
            c.headers[cnt] = new PageHeader(c);
        return c;
    }

    public StringProperty getSectionName() {
        return sectionName;
    }

    @Override
    public int getType() {
        return 20;
    }

    /**
     * @return the breakType constant.
     */
    public int getBreakType() {
        return breakType;
    }

    public void setBreakType(int value) {
        breakType = value;
    }

    /**
     * gets the type of header to use based on dynamic layout.
     */
    public int getHeaderType(int page, ElementSection prevSection) {
        // if there is a break supplied, use it.
        if (breakType == 1) // BREAK_PAGE
            return 1;
        // Even and odd breaks depend on page parity: with breakType 2, page 4 gives 4 & 1 = 0 and
        // so returns 2, while page 5 returns 1; breakType 3 does the reverse.
        if (breakType == 2) // BREAK_EVEN
            return (page & 0x01) == 0 ? 2 : 1;
        if (breakType == 3) // BREAK_ODD
            return (page & 0x01) == 1 ? 2 : 1;

        // breakType 0, 4 or any other value falls through to a comparison with the previous
        // section; with no previous section the result is no break.
        if (prevSection == null)
            return 0; // BREAK_NONE

        // if our page size differs from the last one, give the next page header type
        if ((prevSection.getPageWidth().getValue() != getPageWidth().getValue()) ||
                (prevSection.getPageHeight().getValue() != getPageHeight().getValue())) {
            return 1;
        }
        return 0; // BREAK_NONE
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public void setSectionIndex(int value) {
        sectionIndex = value;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int value) {
        columnIndex = value;
    }

    public Slide getPptxInfo() {
        return pptxInfo;
    }

    public void setPptxInfo(Slide value) {
        pptxInfo = value;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    /**
     * given the type of header we are shooting for on the page, return the bottom margin to use.
     */
    public int getMarginBottomFor(int headerType) {
        // headerType 1 is treated as the first page when the footer slot is picked; the chosen
        // slot must be non-null.
        PageHeader header = headers[getPageHeaderIndex(headerType, false, headerType == 1)];
        // A footer index of 0 keeps the plain margin; otherwise the margin grows to fit the
        // footer: footerY 720 with index 900 gives max(1620, 1440) = 1620.
        if (header.getIndex() == 0)
            return marginBottom;
        else
            return Math.max(footerY + header.getIndex(), marginBottom);
    }

    public void setMarginBottom(int value) {
        marginBottom = value;
    }

    public int getMarginTop() {
        return marginTop;
    }

    /**
     * given the type of header we are shooting for on the page, return the top margin to use.
     */
    public int getMarginTopFor(int headerType) {
        // Same choice for the header slot: headerY 720 with index 900 against marginTop 1440 gives
        // 1620.
        PageHeader header = headers[getPageHeaderIndex(headerType, true, headerType == 1)];
        if (header.getIndex() == 0)
            return marginTop;
        else
            return Math.max(headerY + header.getIndex(), marginTop);
    }

    public void setMarginTop(int value) {
        marginTop = value;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * given the type of header we are shooting for on the page, return the left margin to use.
     */
    public int getMarginLeftFor(int headerType) {
        // Without mirror margins the left margin is fixed; with them, odd header types use
        // marginLeft and even ones use marginRight, so type 2 returns marginRight.
        if (!getDocHeader().isMirrorMargins())
            return marginLeft;
        return (headerType & 0x01) == 1 ? marginLeft : marginRight;
    }

    public void setMarginLeft(int value) {
        marginLeft = value;
    }

    public int getMarginRight() {
        return marginRight;
    }

    /**
     * given the type of header we are shooting for on the page, return the right margin to use.
     */
    public int getMarginRightFor(int headerType) {
        // Mirror image of getMarginLeftFor: odd types keep marginRight and even types take
        // marginLeft.
        if (!getDocHeader().isMirrorMargins())
            return marginRight;
        return (headerType & 0x01) == 1 ? marginRight : marginLeft;
    }

    public void setMarginRight(int value) {
        marginRight = value;
    }

    public int getTextWidth() {
        return pageWidth.getValue() - marginLeft - marginRight;
    }

    public int getTextHeight() {
        return pageHeight.getValue() - marginTop - marginBottom;
    }

    public IntProperty getPageWidth() {
        return pageWidth;
    }

    public IntProperty getPageHeight() {
        return pageHeight;
    }

    public IntProperty getGutter() {
        return gutter;
    }

    public IntProperty getGutterPos() {
        return gutterPos;
    }

    public BoolProperty getGutterAtTop() {
        return gutterAtTop;
    }

    public int getHeaderY() {
        return headerY;
    }

    public void setHeaderY(int value) {
        headerY = value;
    }

    public int getFooterY() {
        return footerY;
    }

    public void setFooterY(int value) {
        footerY = value;
    }

    public IntProperty getColCount() {
        return colCount;
    }

    public IntProperty getColSpacing() {
        return colSpacing;
    }

    public BoolProperty getDiffOddEven() {
        // Returns the titlePage flag, which getPageHeaderIndex uses to choose the first-page
        // slots.
        return titlePage;
    }

    public BoolProperty getDiffEvenOdd() {
        // Returns the diffOddEven field.
        return diffOddEven;
    }

    public BoolProperty getNoFooterOnFirst() {
        // Returns the diffEvenOdd field.
        return diffEvenOdd;
    }

    public BoolProperty getLandscapeFlag() {
        return landscape;
    }

    public String getOrientation() {
        return landscape.getValue() ? "landscape" : "portrait";
    }

    /**
     * @return true if this section is a bidi section.
     */
    public boolean isBidi() {
        return bidi.getValue();
    }

    public StringProperty getSourceName() {
        return sourceName;
    }

    public TextDirection getTextDirection() {
        // A null textDirection, possible after the props constructor or after copying a null,
        // falls back to TextDirection.DEFAULT.
        if (textDirection != null)
            return textDirection;
        return TextDirection.DEFAULT;
    }

    public BoolProperty getHasHeader() {
        return hasHeader;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public DocHeader getDocHeader() {
        return docHeader;
    }

    public void setHeaderCount(int value) {
        headerCount = value;
    }

    public void setHeader(int index, PageHeader header) {
        // index must be one of the slots 0-7; any other value throws
        // ArrayIndexOutOfBoundsException.
        headers[index] = header;
    }

    /**
     * gets the requested header. will be null if one doesn't exist.
     */
    public PageHeader getHeader(int index) {
        // Returns the slot itself, which is null after clearHeaders or resetHeadersAndLinks.
        return headers[index];
    }

    /**
     * gets the list of headers.
     */
    public List<PageHeader> getHeaders() {
        // The list is a new snapshot of all eight slots, nulls included, so changing the list does
        // not change the section.
        ArrayList<PageHeader> result = new ArrayList<PageHeader>();
        Collections.addAll(result, headers);
        return result;
    }

    /**
     * merges the headers of this section with another. If this section needs a header but has none, it is copied from
     * the other section.
     */
    public void mergeHeaders(ElementSection sectionMaster) {
        for (int cnt = 0; cnt < 8; cnt++) {
            PageHeader pageHeader = getHeader(cnt);
            // A slot with its own elements is marked original. An empty slot takes a copy of the
            // master's slot when that slot has elements, and the copy is marked not original.
            // Every slot of this section must be non-null.
            if (pageHeader.hasElements())
                pageHeader.setOriginal(true);
            else if ((sectionMaster != null) && (sectionMaster.getHeader(cnt).hasElements())) {
                headers[cnt] = new PageHeader(this);
                headers[cnt].copyFrom(sectionMaster.getHeader(cnt));
                headers[cnt].setOriginal(false);
            }
        }
    }

    /**
     * return the 0-7 index of the header or footer that applies to the page type.
     */
    public int getPageHeaderIndex(int pageType, boolean header, boolean isFirstPage) {
        // With the titlePage flag set, the first page always uses slot 1 for the header and slot 5
        // for the footer.
        if (isFirstPage && getDiffOddEven().getValue()) {
            return header ? 1 : 5;
        }

        // With gutterAtTop, the page type is shifted by gutterPos + 1: the default gutterPos of 1
        // adds 2 and keeps parity, while gutterPos 0 adds 1 and flips it.
        if (gutterAtTop.getValue())
            pageType += gutterPos.getValue() + 1;

        // When the DocHeader's isAutoHyphenate is true, odd types pick slots 2/6 and even types
        // pick 3/7, so pageType 1 for a header gives 2. Otherwise the default slots 0/4 are used.
        if (docHeader.isAutoHyphenate()) {
            return (pageType & 0x01) == 1 ? (header ? 2 : 6) : (header ? 3 : 7);
        }

        return header ? 0 : 4;
    }

    /**
     * Tests if the break type provided is valid.
     *
     * @return true if the breakType falls in the range 0-3, false otherwise.
     */
    public boolean isValidBreakType(int breakType) {
        // BREAK_COLUMN (4) lies outside this range and so reports false.
        return 0 <= breakType && breakType <= 3;
    }

    public Columns getLinkInfo() {
        return linkInfo;
    }

    public void setLinkInfo(Columns linksInfo) {
        linkInfo = linksInfo;
    }

    /**
     * clears all headers. Also sets break type and section index to zero.
     */
    public void clearHeaders() {
        // All eight slots become null, so new headers must be set before getHeader results,
        // mergeHeaders, toString or the margin-for methods are used.
        headers = new PageHeader[8];
        breakType = 0;
        sectionIndex = 0;
    }

    public FootnoteProperties getColumnInfo() {
        return columnInfo;
    }

    /**
     * clears all headers, resets the diagnostics and sets the linkInfo to the one in the original section.
     */
    public void resetHeadersAndLinks(ElementSection original) {
        headers = new PageHeader[8];
        breakType = 0;
        sectionIndex = 0;
        // Besides the same resets done by clearHeaders, this calls Diagnostics.reset(); linkInfo
        // becomes the original's object, shared.
        Diagnostics.reset();
        linkInfo = original.linkInfo;
    }

    @Override
    public BorderProperty getBorder() {
        // The resolved border is built once from border and reused until overlay clears it.
        if (borderProperty == null)
            borderProperty = BorderProperty.withDefaults(border);
        return borderProperty;
    }

    /**
     * This overlays the elements border with the additional border info.
     */
    @Override
    public void overlay(Border top, Border left, Border bottom, Border right, Border vert,
                        Border horz, Border between) {
        if (border == null)
            border = new BorderProperty(top, left, bottom, right, vert, horz, between);
        else
            border = border.overlay(top, left, bottom, right, vert, horz, between);
        // Dropping the cache makes the next getBorder rebuild from the overlaid border.
        borderProperty = null;
    }

    /**
     * @return the background of the element if any.
     */
    @Override
    public Background getBackground() {
        return background;
    }

    public void mergeWith(ColorProperty pat, ColorProperty fg, String bg, Integer angle,
                          Integer click, Integer backClick) {
        // A section without a background gets a new one built from these values; otherwise the
        // background is replaced by the result of mergeWith.
        if (background == null)
            background = new Background(pat, fg, bg, angle, click, backClick);
        else
            background = background.mergeWith(pat, fg, bg, angle, click, backClick);
    }

    /**
     * Returns a string of this section with only some of the data in it.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("section{margins: left:" + marginLeft +
                ",top:" + marginTop + ",right:" + marginRight +
                ",bottom:" + marginBottom +
                ", hdrY:" + headerY + ",ftrY:" + footerY +
                ",paper:" + pageWidth.getValue() + "x" + pageHeight.getValue() +
                (titlePage.getValue() ? " \\titlepg" : " "));
        // Break types other than 0-3, such as BREAK_COLUMN, add no label.
        switch (breakType) {
            case 0:
                buf.append("BREAK_NONE ");
                break;
            case 1:
                buf.append("BREAK_PAGE ");
                break;
            case 2:
                buf.append("BREAK_EVEN ");
                break;
            case 3:
                buf.append("BREAK_ODD ");
                break;
        }

        buf.append("header[");
        // Each slot is printed as true or false from hasElements, which requires every slot to be
        // non-null.
        for (int cnt = 0; cnt < headers.length; cnt++)
            buf.append(headers[cnt].hasElements()).append(',');
        return buf.toString() + "]}";
    }

    @Override
    public String queryableName() {
        return "sections";
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean f) {
        flag = f;
    }


    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    public ElementSection(TextProps props) {
        // initialize is not run here, so any field whose prop is null keeps its Java default (0,
        // false or null), apart from columnIndex at 0 and scale at 1.0; headers stay null unless
        // props supplies them.
        super(props);
        if (props.marginLeft != null)
            this.marginLeft = props.marginLeft;
        if (props.marginTop != null)
            this.marginTop = props.marginTop;
        if (props.marginRight != null)
            this.marginRight = props.marginRight;
        if (props.marginBottom != null)
            this.marginBottom = props.marginBottom;
        if (props.headerY != null)
            this.headerY = props.headerY;
        if (props.footerY != null)
            this.footerY = props.footerY;
        if (props.colCount != null)
            this.colCount = props.colCount;
        if (props.colSpacing != null)
            this.colSpacing = props.colSpacing;
        if (props.landscape != null)
            this.landscape = props.landscape;
        if (props.pageWidth != null)
            this.pageWidth = props.pageWidth;
        if (props.pageHeight != null)
            this.pageHeight = props.pageHeight;
        if (props.gutter != null)
            this.gutter = props.gutter;
        if (props.gutterPos != null)
            this.gutterPos = props.gutterPos;
        if (props.gutterAtTop != null)
            this.gutterAtTop = props.gutterAtTop;
        if (props.titlePage != null)
            this.titlePage = props.titlePage;
        if (props.diffOddEven != null)
            this.diffOddEven = props.diffOddEven;
        if (props.diffEvenOdd != null)
            this.diffEvenOdd = props.diffEvenOdd;
        if (props.paperName != null)
            this.paperName = props.paperName;
        if (props.sectionName != null)
            this.sectionName = props.sectionName;
        if (props.bidi != null)
            this.bidi = props.bidi;
        if (props.sourceName != null)
            this.sourceName = props.sourceName;
        if (props.textDirection != null)
            this.textDirection = props.textDirection;
        if (props.border != null)
            this.border = props.border;
        if (props.background != null)
            this.background = props.background;
        if (props.hasHeader != null)
            this.hasHeader = props.hasHeader;
        if (props.headerCount != null)
            this.headerCount = props.headerCount;
        if (props.headers != null)
            this.headers = props.headers;
        if (props.breakType != null)
            this.breakType = props.breakType;
        if (props.sectionIndex != null)
            this.sectionIndex = props.sectionIndex;
        if (props.columnIndex != null)
            this.columnIndex = props.columnIndex;
        if (props.pptxInfo != null)
            this.pptxInfo = props.pptxInfo;
        if (props.docHeader != null)
            this.docHeader = props.docHeader;
        if (props.linkInfo != null)
            this.linkInfo = props.linkInfo;
        if (props.columnInfo != null)
            this.columnInfo = props.columnInfo;
        if (props.flag != null)
            this.flag = props.flag;
        if (props.scale != null)
            this.scale = props.scale;
    }

    @Override
    public Element duplicate(int offset, int length) {
        return copy(offset, length);
    }
}
