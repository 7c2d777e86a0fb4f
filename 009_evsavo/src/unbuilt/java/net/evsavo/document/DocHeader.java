/*
 * Holds the document-wide state that every element of a document shares: default character and
 * paragraph properties, the font table, the style map, numbered-list definitions and their
 * indexes, the color table, pictures, embeddings, binary parts, footnotes and descriptive
 * metadata. A header is built empty, copied from another header (fully, without footnotes, or
 * emptied through cloneEmpty), or rebuilt from a persisted DocHeaderState. The document type
 * decides which default fonts initDefaults seeds and which names applyDefaultFonts prefers, so
 * setDocType has to run before initDefaults. Colors are numbered from 1, with 0 meaning the
 * automatic color, while pictures, embeddings and binary files are numbered from 0.
 * getDefaultStyle caches some results, so clearHeadingStyleCache has to be called after the style
 * map changes.
 */
package net.evsavo.document;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.FootnoteProperties;
import net.evsavo.document.persist.DocHeaderState;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.drawingml.Picture;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.FormatPackage;
import net.evsavo.format.pptx.Presentation;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;
import net.evsavo.util.IoUtils;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/***********************************************************************
 * DocHeader is the HEADER of a document, with all the docs global stuff.
 */
public class DocHeader implements Serializable, IPropParent
{
    /**
     * Returns the current counter and then increments it, so a new header hands out 0, 1, 2 and so
     * on. copyFrom copies the counter, so a header and its copy carry on from the same value
     * independently.
     */
    public int nextId()
    {
        return idCounter++;
    }

    private int idCounter = 0;

    /**
     * Appends to blindCopyFiles, a list kept apart from the binaryFiles list that addBinaryFile
     * fills. Names are not checked for duplicates.
     */
    public void addBlindCopyFile(String name, byte[] data)
    {
        blindCopyFiles.add(new BlindCopyFile(name, data));
    }

    /**
     * Returns the live list, so changes made by callers change this header.
     */
    public List<BlindCopyFile> getBlindCopyFiles()
    {
        return blindCopyFiles;
    }

    /**
     * Sets every field to its start value. docType 0 matches none of the
     * isWord/isDocx/isExcel/isPptx tests, and getDocTypeName traps on it until setDocType is
     * called. ElementChar and ElementParaProps receive this header while the collections assigned
     * later in the constructor are still null.
     */
    public DocHeader()
    {
        creationDate = new Date();
        docType = 0;
        revision = 0;
        codePage = 1252;
        defaultTabStop = 720;               //default of 720 twips.
        fileRevision = 1;
        kerning = false;
        mirrorMargins = false;
        autoHyphenate = false;
        boldProperty = new BoolProperty(false);
        italicProperty = new BoolProperty(false);
        fontSizeProperty = new IntProperty(0);
        underlineProperty = new BoolProperty(false);
        positionProperty = new IntProperty(0);
        strikeProperty = new BoolProperty(false);
        spacingProperty = new IntProperty(0);
        landscape = false;
        compatMode = false;
        snapToGrid = true;
        charDefaults = new ElementChar(this);
        paraProps = new ElementParaProps(this);

        // Background stays null until a caller or the persisted-state constructor assigns it.
        background = null;
        flagProperty = new BoolProperty();
        bidiFlag = false;

        listIndexes = new HashMap<Integer, ParaListIndex>();
        lists = new HashMap<Integer, ParaList>();
        fonts = new ArrayList<FontAttributes>();
        // Font ids start at 1; appendFont raises this past every index already in the table.
        nextFontId = 1;
        styles = new HashMap<String, ParaStyle>();
        colors = new ArrayList<RgbColor>();
        pictures = new ArrayList<PictData>();
        binaryParts = new HashMap<String, byte[]>();
        binaryFiles = new ArrayList<BlindCopyFile>();
        externalLinks = new ArrayList<ExcelExternalLink>();
        charts = new ArrayList<ElementChartNative>();
        embeddings = new ArrayList<EmbedData>();

        // A theme has to exist because setDocType calls theme.setThemeIndex.
        theme = new Theme();

        pptxPart = null;

        // The main section starts as section 0; addWorksheet can later replace it with the first
        // worksheet.
        mainSection = new ElementSection(this);
        mainSection.setSectionNumber(0);
        
        listWrapper = new ListWrapper();
        
        // A workbook is created for every header, whatever the document type.
        workbook = new ElementWorkbook();

        wordSettings = new FootnoteProperties();
        
        // Metadata strings start empty rather than null, so callers can use them without a null
        // check.
        comments = "";
        keywords = "";
        subject = "";
        title = "";
        author = "";
        titleProperty = new StringProperty();
        descriptionProperty = new StringProperty();
        formatParts = new ArrayList<FormatPackage>();
        blindCopyFiles = new ArrayList<BlindCopyFile>();
        shapeTypes = new HashMap<String, Picture.ShapeType>();
        footnotes = new ListBody();
    }

    /**
     * Copies everything from the given header, including footnotes. The instance initializer has
     * already set headingStyleCache, and theme is still null, so copyFrom creates a fresh Theme
     * when the source has one.
     */
    public DocHeader(DocHeader doc)
    {
         copyFrom(doc, true);
    }

    /**
     * Used only by cloneEmpty, which copies without footnotes before clearing the data
     * collections.
     */
    private DocHeader(DocHeader doc, boolean copyFootnotes)
    {
         copyFrom(doc, copyFootnotes);
    }

    /**
     * empty out all the data that we shouldn't copy from one doc to another.
     */
    public void clearAll()
    {
        listIndexes.clear();
        lists.clear();
        fonts.clear();
        styles.clear();
        pictures.clear();
        binaryParts.clear();
        binaryFiles.clear();
        externalLinks.clear();
        formatParts.clear();
        embeddings.clear();
        shapeTypes.clear();
        footnotes.clear();
    }

    /**
     * Copy header information from another document.
     * @param headerDoc document to copy from
     * @param copyFootnotes true if the footnotes and endnotes should be copied.
     */
    public void copyFrom(DocHeader headerDoc, boolean copyFootnotes)
    {
        // Collection fields get new containers, but the elements are shared with the source:
        // fonts, lists, list indexes, pictures, embeddings and parts are the same objects in both
        // headers. Styles are the exception, each copied through copyStyleToHeader. The default
        // char and para props and the seven property objects are new copies, while background,
        // listWrapper and pptxPart are shared references.
        creationDate = headerDoc.creationDate;
        charDefaults = new ElementChar(headerDoc.charDefaults);
        charDefaults.setDocHeader(this);
        paraProps = new ElementParaProps(this, headerDoc.paraProps);
        background = headerDoc.background;
        flagProperty = new BoolProperty(headerDoc.flagProperty);
        bidiFlag = headerDoc.bidiFlag;
        docType = headerDoc.docType;
        formatVersion = headerDoc.formatVersion;
        revision = headerDoc.revision;

        codePage = headerDoc.codePage;
        defaultTabStop = headerDoc.defaultTabStop;
        fileRevision = headerDoc.fileRevision;
        autoHyphenate = headerDoc.autoHyphenate;
        mirrorMargins = headerDoc.mirrorMargins;
        landscape = headerDoc.landscape;
        compatMode = headerDoc.compatMode;
        snapToGrid = headerDoc.snapToGrid;
        kerning = headerDoc.kerning;

        boldProperty = new BoolProperty(headerDoc.boldProperty);
        italicProperty = new BoolProperty(headerDoc.italicProperty);
        fontSizeProperty = new IntProperty(headerDoc.fontSizeProperty);
        underlineProperty = new BoolProperty(headerDoc.underlineProperty);
        spacingProperty = new IntProperty(headerDoc.spacingProperty);
        strikeProperty = new BoolProperty(headerDoc.strikeProperty);
        positionProperty = new IntProperty(headerDoc.positionProperty);

        // Both headers continue numbering from the same counter value after the copy.
        idCounter = headerDoc.idCounter;
        author = headerDoc.author;
        title = headerDoc.title;
        subject = headerDoc.subject;
        keywords = headerDoc.keywords;
        comments = headerDoc.comments;
        titleProperty = new StringProperty(headerDoc.titleProperty);
        descriptionProperty = new StringProperty(headerDoc.descriptionProperty);

        // The ParaListIndex objects themselves are shared, so editing one here changes the source
        // header too; copyAllFrom replaces them with copies.
        listIndexes = new HashMap<Integer, ParaListIndex>();
        listIndexes.putAll(headerDoc.listIndexes);
        lists = new HashMap<Integer, ParaList>();
        lists.putAll(headerDoc.lists);
        fonts = new ArrayList<FontAttributes>();
        fonts.addAll(headerDoc.fonts);
        nextFontId = headerDoc.nextFontId;
        styles = new HashMap<String, ParaStyle>();
        // Each copied style is keyed by the display name of the copy, not by the source map key.
        for (ParaStyle paraStyle : headerDoc.styles.values())
        {
            ParaStyle newStyle = ParaStyle.copyStyleToHeader(this, paraStyle);
            styles.put(newStyle.getDisplayName(), newStyle);
        }
        colors = new ArrayList<RgbColor>();
        colors.addAll(headerDoc.colors);
        pictures = new ArrayList<PictData>();
        pictures.addAll(headerDoc.pictures);
        binaryParts = new HashMap<String, byte[]>();
        binaryParts.putAll(headerDoc.binaryParts);
        binaryFiles = new ArrayList<BlindCopyFile>();
        binaryFiles.addAll(headerDoc.binaryFiles);
        externalLinks = new ArrayList<ExcelExternalLink>();
        externalLinks.addAll(headerDoc.externalLinks);
        charts = new ArrayList<ElementChartNative>();
        charts.addAll(headerDoc.charts);
        embeddings = new ArrayList<EmbedData>();
        embeddings.addAll(headerDoc.embeddings);
        basePath = headerDoc.basePath;

        // A new section bound to this header is made first, so the copied content refers to this
        // header, not the source.
        mainSection = new ElementSection(this);
        mainSection.copyFrom(headerDoc.mainSection, copyFootnotes);

        // When the source has no workbook, the current one is kept, which is null when called from
        // a copy constructor.
        if (headerDoc.workbook != null)
            workbook = new ElementWorkbook(headerDoc.workbook);
        // A null source theme clears this one; otherwise the existing Theme object is reused and
        // overwritten, so anything already holding this header's theme sees the new values.
        if (headerDoc.theme == null)
            theme = null;
        else
        {
            if (theme == null)
                theme = new Theme();
            theme.copyFrom(headerDoc.theme);
        }

        // These three are shared by reference, not copied.
        listWrapper = headerDoc.listWrapper;
        pptxPart = headerDoc.pptxPart;
        pageOffset = headerDoc.pageOffset;

        wordSettings = new FootnoteProperties(headerDoc.wordSettings);
        formatParts = new ArrayList<FormatPackage>();
        formatParts.addAll(headerDoc.formatParts);
        blindCopyFiles = new ArrayList<BlindCopyFile>();
        blindCopyFiles.addAll(headerDoc.blindCopyFiles);
        // Shallow copy: the ShapeType values are the same objects.
        shapeTypes = new HashMap<String, Picture.ShapeType>(headerDoc.shapeTypes);
        // The footnote list is always a new ListBody and is filled only when copyFootnotes is
        // true, so cloneEmpty and copyAllFrom start without footnotes.
        footnotes = new ListBody();
        if (copyFootnotes)
        {
            footnotes.addAll(headerDoc.footnotes);
        }
    }

    /**
     * Merge the contents of a header into the current document. This copies the header and then replaces the
     * styles and list indexes with copies of the other doc's.
     * @param headerDoc The document to be copied content from.
     */
    public void copyAllFrom(DocHeader headerDoc)
    {
        // Footnotes are not copied here.
        copyFrom(headerDoc, false);
        // Each style is replaced by a new ParaStyle built for this header, keyed by the source map
        // key. Where that key differs from the copy's display name, the entry that copyFrom added
        // stays next to it.
        for (Map.Entry<String, ParaStyle> style : headerDoc.styles.entrySet())
        {
            ParaStyle newStyle = new ParaStyle(this, style.getValue());
            styles.put(style.getKey(), newStyle);
        }
        // Replaces the list indexes that copyFrom shared with independent copies, so later list
        // edits do not reach the source header.
        for (Map.Entry<Integer, ParaListIndex> index : headerDoc.listIndexes.entrySet())
        {
            listIndexes.put(index.getKey(), new ParaListIndex(index.getValue()));
        }
    }

    /**
     * Add basic defaults - fonts and styles - as needed, merge similar fonts and set the default fonts.
     * @param initStyles true if we should initialize the fonts and styles.
     */
    public void initDefaults(boolean initStyles)
    {
        // Fonts and styles are seeded only when their collections are empty, so a header that
        // already has fonts or styles keeps them. isDocx is read here, so the doc type has to be
        // set first.
        if (initStyles)
        {
            // Times New Roman (index 0) and MS Mincho (index 3) are always added; Calibri (1) and
            // Arial (2) only for docx, so other types get indices 0 and 3 with a gap between them.
            if (fonts.size() == 0)
            {
                FontAttributes fontAtr = new FontAttributes();
                fontAtr.setName("Times New Roman");
                fontAtr.setIndex(0);
                fontAtr.setFamily(6); //roman
                fontAtr.setCharset(0); //ANSI_CHARSET
                fonts.add(fontAtr);

                if (isDocx())
                {
                    fontAtr = new FontAttributes();
                    fontAtr.setName("Calibri");
                    fontAtr.setIndex(1);
                    fontAtr.setFamily(4);
                    fontAtr.setCharset(0); //ANSI_CHARSET
                    fonts.add(fontAtr);

                    fontAtr = new FontAttributes();
                    fontAtr.setName("Arial");
                    fontAtr.setIndex(2);
                    fontAtr.setFamily(4);
                    fontAtr.setCharset(0); //ANSI_CHARSET
                    fonts.add(fontAtr);
                }

                fontAtr = new FontAttributes();
                fontAtr.setName("MS Mincho");
                fontAtr.setIndex(3);
                fontAtr.setFamily(6);
                fontAtr.setCharset(0x80); //SHIFT_JIS_CHARSET
                fonts.add(fontAtr);
            }

            // The seeded Normal style is type 1, order 0 and user-defined, so getDefaultStyle(1)
            // picks it and caches it. Its sizes come from defaultFontSize, which the static block
            // sets.
            if (styles.size() == 0)
            {
                ParaStyle style = ParaStyle.createStyleForHeader(this, 1);
                style.setName("Normal");
                style.setOrder(0);
                style.setUserDefined(true);
                style.getParaProps().setStyleName(style.getDisplayName());
                style.getCharProps().setFontSize(defaultFontSize);
                style.getCharProps().setFontSizeComplex(defaultFontSize);
                addStyle(style);
            }
        }

        // use existing fonts with similar character names instead of adding duplicates.
        for (Iterator<FontAttributes> it = fonts.iterator(); it.hasNext(); )
        {
            FontAttributes font = it.next();
            FontAttributes f2 = findSimilarFont(font);
            if (f2 != null)
            {
                if (font.getIndex() < f2.getIndex())
                    f2.setIndex(font.getIndex());
                it.remove();
            }
        }

        // Runs after the merge, so the font slots resolve against the final table.
        applyDefaultFonts(charDefaults);
    }

    /**
     * create a clone of this doc, empty of data. This is used for creating sub-streams from this doc - they clearly will
     * share the same colors, fonts, etc., but not the data.
     */
    public DocHeader cloneEmpty()
    {
        // Uses the private constructor so footnotes are skipped before clearAll empties the data
        // collections.
        DocHeader newDoc = new DocHeader(this, false);

        newDoc.clearAll();
        return newDoc;
    }

    /**
     * Fills font slots 0 to 3 of the element, each falling back to the named default. docx headers
     * prefer Calibri, with MS Mincho for slot 3 and Arial for slot 2; other headers prefer Times
     * New Roman with MS Mincho for slot 3.
     */
    private void applyDefaultFonts(ElementChar charEl)
    {
        if (isDocx())
        {
            applyFontSlot(charEl, 0, "Calibri");
            applyFontSlot(charEl, 3, "MS Mincho");
            applyFontSlot(charEl, 2, "Arial");
            applyFontSlot(charEl, 1, "Calibri");
        }
        else
        {
            applyFontSlot(charEl, 0, "Times New Roman");
            applyFontSlot(charEl, 3, "MS Mincho");
            applyFontSlot(charEl, 2, "Times New Roman");
            applyFontSlot(charEl, 1, "Times New Roman");
        }
    }

    private void applyFontSlot(ElementChar charEl, int slotIndex, String ooxmlDefault)
    {
        // A slot whose current name is already in the font table is left as it is; a null or empty
        // name never matches.
        final String current = charEl.getFontName(slotIndex);
        if (findFontByName(current) != null)
            return;
        // Next choice is the suggested default, if the table has it. FontProperty is created
        // lazily, and the result of withIndex is stored back into the element.
        if (findFontByName(ooxmlDefault) != null)
        {
            if (charEl.getFontProperty() == null)
                charEl.setFontProperty(new FontProperty());
            charEl.setFontProperty(charEl.getFontProperty().withIndex(slotIndex, ooxmlDefault));
            return;
        }

        // Otherwise the table's default font is used. With an empty table the current name stays,
        // and a null name falls back to ooxmlDefault. Example: a docx header with no fonts and a
        // null slot 0 ends with Calibri in slot 0.
        String resolved = current;
        if (getFontCount() > 0)
        {
            FontAttributes defaultFont = getDefaultFont();
            if (defaultFont != null)
                resolved = defaultFont.getResolvedName();
            else
                Diagnostics.trap();
        }
        if (charEl.getFontProperty() == null)
            charEl.setFontProperty(new FontProperty());
        charEl.setFontProperty(charEl.getFontProperty().withIndex(slotIndex, resolved == null ? ooxmlDefault : resolved));
    }

    public Theme getTheme()
    {
        return theme;
    }

    public void setTheme(Theme theme)
    {
        this.theme = theme;
    }

    public void setListWrapper(ListWrapper wrap)
    {
        listWrapper = wrap;
    }

    public void setPptxPart(Presentation part)
    {
        pptxPart = part;
    }

    public Presentation getPptxPart()
    {
        return pptxPart;
    }

    public int getDocType()
    {
        return docType;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    /**
     * Maps the known type codes 3 and 6 to 13 to short format names; any other code, including the
     * constructor's 0, traps and returns "?".
     */
    public String getDocTypeName()
    {
        switch (docType)
        {
            case 3:
                return "html";
            case 6:
                return "spreadsheetml";
            case 7:
                return "wordml";
            case 8:
                return "docx";
            case 9:
                return "xlsx";
            case 10:
                return "pptx";
            case 11:
                return "xlsm";
            case 12:
                return "docm";
            case 13:
                return "pptm";
            default:
                Diagnostics.trap();
                return "?";
        }
    }

    /**
     * Type 7 counts as Word here but not as docx, so isOoxml is false for it.
     */
    public boolean isWord()
    {
        return docType == 8 || docType == 12 || docType == 7;
    }

    public boolean isDocx()
    {
        return docType == 8 || docType == 12;
    }

    public boolean isExcel()
    {
        return docType == 9 || docType == 11;
    }

    public boolean isPptx()
    {
        return docType == 10 || docType == 13;
    }

    public boolean isOoxml()
    {
        return isDocx() || isPptx() || isExcel();
    }

    /**
     * theme must be non-null here, which is not the case after copying from a header with a null
     * theme, after setTheme(null), or after restoring a state without a theme.
     */
    public void setDocType(int type)
    {
        docType = type;
        theme.setThemeIndex(type);
    }

    public int getFormatVersion()
    {
        return formatVersion;
    }

    public void setFormatVersion(int versionNo)
    {
        formatVersion = versionNo;
    }

    public void setRevision(int revisionNo)
    {
        revision = revisionNo;
    }

    public int getRevision()
    {
        return revision;
    }

    public void setCodePage(int codePage)
    {
        this.codePage = codePage;
    }

    public int getCodePage()
    {
        return codePage;
    }

    public ElementChar getCharProps()
    {
        return charDefaults;
    }

    public ElementParaProps getParaProps()
    {
        return paraProps;
    }

    public Background getBackground()
    {
        return background;
    }

    public BoolProperty getFlagProperty()
    {
        return flagProperty;
    }

    public boolean isBidiFlag()
    {
        return bidiFlag;
    }

    public void setBidiFlag(boolean flag)
    {
        bidiFlag = flag;
    }

    /**
     * True for code pages 1255 and 1256, and also whenever the default paragraph properties report
     * isKeepWithPrevious. The null check covers a header whose paraProps has not been set.
     */
    public boolean isRightToLeft()
    {
        if (paraProps == null)
            return codePage == 1255 || codePage == 1256; // Hebrew or Arabic
        return paraProps.isKeepWithPrevious() || codePage == 1255 || codePage == 1256; // Hebrew or Arabic
    }

    public void setDefaultTabStop(int dxaTab)
    {
        this.defaultTabStop = dxaTab;
    }

    public int getDefaultTabStop()
    {
        return defaultTabStop;
    }

    public int getFileRevision()
    {
        return fileRevision;
    }

    public void setFileRevision(int revisionNo)
    {
        fileRevision = revisionNo;
    }

    public void setAutoHyphenate(boolean auto)
    {
        autoHyphenate = auto;
    }

    public boolean isAutoHyphenate()
    {
        return autoHyphenate;
    }

    public void setMirrorMargins(boolean mirror)
    {
        mirrorMargins = mirror;
    }

    public boolean isMirrorMargins()
    {
        return mirrorMargins;
    }

    public void setLandscape(boolean landscape)
    {
        this.landscape = landscape;
    }

    public boolean isLandscape()
    {
        return landscape;
    }

    public boolean isCompatMode()
    {
        return compatMode;
    }

    public void setCompatMode(boolean compatMode)
    {
        this.compatMode = compatMode;
    }

    public boolean isSnapToGrid()
    {
        return snapToGrid;
    }

    public void setSnapToGrid(boolean snapToGrid)
    {
        this.snapToGrid = snapToGrid;
    }

    public boolean isKerning()
    {
        return kerning;
    }

    public void setKerning(boolean kerning)
    {
        this.kerning = kerning;
    }

    public BoolProperty getBoldProperty()
    {
        return boldProperty;
    }

    public BoolProperty getItalicProperty()
    {
        return italicProperty;
    }

    public IntProperty getFontSizeProperty()
    {
        return fontSizeProperty;
    }

    public BoolProperty getUnderlineProperty()
    {
        return underlineProperty;
    }

    public BoolProperty getStrikeProperty()
    {
        return strikeProperty;
    }

    public IntProperty getSpacingProperty()
    {
        return spacingProperty;
    }

    public IntProperty getPositionProperty()
    {
        return positionProperty;
    }
    
    public ElementSection getMainSection()
    {
        return mainSection;
    }

    public ElementWorkbook getWorkbook()
    {
        return workbook;
    }

    public FootnoteProperties getWordSettings()
    {
        return wordSettings;
    }

    /**
     * Keyed by the index's position; an existing index at that position is replaced.
     */
    public void putListIndex(ParaListIndex index)
    {
        listIndexes.put(index.getPosition(), index);
    }

    /**
     * Copy the given ListIndex, but with its own list. The purpose of this is if we are modifying one list without
     * impacting others which are using it.
     * @param listIndex index to copy
     * @return The new index to use.
     */
    public int duplicateListIndex(int listIndex)
    {
        // The new list id and position are one more than the highest found across all list
        // indexes, at least 1. Example: indexes at positions 1 and 2 with list ids 3 and 5 give
        // list id 6 and position 3.
        ParaListIndex sourceIndex = getListIndex(listIndex);
        int newListId = 1;
        int newIndexId = 1;
        for (ParaListIndex index : listIndexes.values())
        {
            newListId = Math.max(newListId, index.getListId() + 1);
            newIndexId = Math.max(newIndexId, index.getPosition() + 1);
        }
        // Both the index and its list are copied, so edits to the duplicate leave the original
        // untouched. The new list id comes from the indexes only, so a list already stored under
        // that id would be replaced.
        final ParaListIndex newIndex = new ParaListIndex(sourceIndex);
        newIndex.setListId(newListId);
        newIndex.setPosition(newIndexId);
        listIndexes.put(newIndex.getPosition(), newIndex);

        ParaList sourceList = getListForIndex(listIndex);
        final ParaList newList = new ParaList(this, sourceList);
        newList.setId(newListId);
        lists.put(newList.getId(), newList);
        return newIndexId;
    }

    /**
     * This will get an index matching this one we already have (if allowed) or add it to the list and generate the
     * index to use to access it.
     * @param index The listIndex being added. If found matching, the position of that will be returned instead.
     * @param checkForMatching If false, we always add it to the list without looking for a matching one.
     * @return The index number we are putting it under.
     */
    public int findOrAddListIndex(ParaListIndex index, boolean checkForMatching)
    {
        // A match needs the same list id and the same position, and the existing position is
        // returned without adding anything.
        if (checkForMatching)
        {
            for (Map.Entry<Integer, ParaListIndex> mapEntry : listIndexes.entrySet())
            {
                ParaListIndex testIndex = mapEntry.getValue();
                if (testIndex.getListId() == index.getListId() && testIndex.getPosition() == index.getPosition())
                    return testIndex.getPosition();
            }
        }
        // Takes the lowest free key from 1 to 499. Example: keys {1, 2, 4} give position 3. If all
        // 499 are taken, the index keeps its own position and replaces whatever is stored there.
        for (int i = 1; i < 500; i++)
        {
            if (!listIndexes.containsKey(i))
            {
                index.setPosition(i);
                break;
            }
        }
        listIndexes.put(index.getPosition(), index);
        return index.getPosition();
    }

    /**
     * Null when nothing is registered at that position.
     */
    public ParaListIndex getListIndex(int index)
    {
        return listIndexes.get(index);
    }

    /**
     * A sorted copy, using ParaListIndex's natural order; the header's map is not reordered.
     */
    public Collection<ParaListIndex> getSortedListIndexes()
    {
        ArrayList<ParaListIndex> list = new ArrayList<ParaListIndex>(listIndexes.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Live view of the map values.
     */
    public Collection<ParaListIndex> getListIndexValues()
    {
        return listIndexes.values();
    }

    /**
     * After some processing, remap the old list position/index ids to the new ones.
     * @param remap Mapping of old position/number values to new.
     */
    public void remapListIds(Map<Integer, Integer> remap)
    {
        // Entries with a remap entry move to their new key and have their position updated; others
        // keep their key. If a new key equals an unmapped key, whichever comes later in HashMap
        // iteration wins.
        Map<Integer, ParaListIndex> newList = new HashMap<Integer, ParaListIndex>();
        for (Map.Entry<Integer, ParaListIndex> entry : listIndexes.entrySet())
        {
            Integer newIndex = remap.get(entry.getKey());
            if (newIndex == null)
                newList.put(entry.getKey(), entry.getValue());
            else
            {
                entry.getValue().setPosition(newIndex);
                newList.put(newIndex, entry.getValue());
            }
        }
        listIndexes = newList;
        // Type 4 styles that carry a list index are pointed at the remapped number. Example: remap
        // {3 to 1} moves index 3 to key 1, and a type 4 style that referred to 3 now gets a
        // ListIndexProperty of 1.
        for (ParaStyle style : styles.values())
        {
            if (style.getType() == 4 && style.getParaProps().getListIndexValue() != null)
            {
                Integer newListIndex = remap.get(style.getParaProps().getListIndexValue().getIndex());
                if (newListIndex != null)
                    style.getParaProps().setListIndex(new ListIndexProperty(newListIndex));
            }
        }
    }

    // imports the list index and its list with the given id from another document.
    public void importListIndex(Document doc, Integer id)
    {
        // In debug mode, asserts that neither the index nor its list is present here yet.
        if (Diagnostics.isDebugMode())
        {
            AssertException._assert(getListIndex(id) == null);
            AssertException._assert(getListForIndex(id) == null);
        }
        ParaListIndex listIndex = doc.getHeader().getListIndex(id);
        // The index is copied, but the list object is shared with the other document and stored
        // under its own id, replacing any list here with that id. The source must have an index
        // and list for id.
        listIndexes.put(id, new ParaListIndex(listIndex));
        ParaList list = doc.getHeader().getListForIndex(id);
        lists.put(list.getId(), list);
    }

    public void putList(ParaList list)
    {
        lists.put(list.getId(), list);
    }

    /**
     * This will get a list matching this one we already have (if allowed) or add it to the list and generate the
     * index to use to access it.
     * @param list The list being added. If found matching, the id of that will be returned instead.
     * @param checkForMatching If false, we always add it to the list without looking for a matching one.
     * @return The list id we are putting it under.
     */
    public int addList(ParaList list, boolean checkForMatching)
    {
        // Matching uses ParaList.equals; a match returns the existing id and nothing is added.
        int listId = -1;
        if (checkForMatching)
        {
            for (Map.Entry<Integer, ParaList> mapEntry : lists.entrySet())
            {
                ParaList testList = mapEntry.getValue();
                if (testList.equals(list))
                    return testList.getId();
            }
        }
        // A copy bound to this header is stored under the lowest free id from 1 to 4999. When none
        // is free the warning is logged, the copy is not stored, and the id it already carries is
        // returned.
        final ParaList copiedList = new ParaList(this, list);
        boolean error = true;
        for (int i = 1; i < 5000; i++)
        {
            if (!lists.containsKey(i))
            {
                listId = i;
                copiedList.setId(listId);
                error = false;
                break;
            }
        }
        if (!error)
            lists.put(listId, copiedList);
        else
            log.warn("Over 5000 numbering styles. Will duplicate an existing numbering style");
        return copiedList.getId();
    }

    public ParaList getList(int listId)
    {
        return lists.get(listId);
    }

    public void removeList(int listId)
    {
        lists.remove(listId);
    }

    /**
     * Resolves in two steps, position to index and index to list id; null if the index is missing.
     */
    public ParaList getListForIndex(int listIndexId)
    {
        ParaListIndex index = getListIndex(listIndexId);
        if (index == null)
            return null;
        return getList(index.getListId());
    }

    /**
     * Find the numbering style for the given level.
     * @param listIndexId The list index id.
     * @param level The level in the list.
     * @return The numbering style for that list, or null if the list isn't valid.
     */
    public ParaSubList getSubListAt(int listIndexId, int level)
    {
        // An override sub-list on the index itself wins for that level. Otherwise the level is
        // read from the index's list.
        ParaListIndex listIndex = getListIndex(listIndexId);
        if (listIndex == null)
        {
            Diagnostics.trap();
            return null;
        }
        if (listIndex.getSubListCount() > level)
        {
            ParaSubList subList = listIndex.getSubList(level);
            if (subList != null)
                return subList;
        }
        ParaList list = getList(listIndex.getListId());
        if (list == null)
        {
            Diagnostics.trap();
            return null;
        }
        // Follows the list's prefix: a list whose suffix equals the prefix ends the walk;
        // otherwise the prefix is taken as a style name, and that style's list index leads to the
        // next list. Each prefix must name one or the other.
        while (list.getPrefix() != null)
        {
            ParaList list2 = findListByName(list.getPrefix());
            if (list2 != null)
            {
                list = list2;
                break;
            }

            ParaStyle style = getStyleByName(list.getPrefix());
            list = getList(getListIndex(style.getParaProps().getListIndexValue().getIndex()).getListId());
        }
        return list.getSubList(level);
    }

    /**
     * Matches the name against each list's suffix, not its id; null or empty names never match.
     */
    private ParaList findListByName(String name)
    {
        if (name == null || name.length() == 0)
            return null;
        for (Map.Entry<Integer, ParaList> mapEntry : lists.entrySet())
        {
            ParaList testList = mapEntry.getValue();
            if (name.equals(testList.getSuffix()))
                return testList;
        }
        return null;
    }

    /**
     * Sorted copy, using ParaList's natural order.
     */
    public Collection<ParaList> getSortedLists()
    {
        ArrayList<ParaList> list = new ArrayList<ParaList>(lists.values());
        Collections.sort(list);
        return list;
    }

    public Collection<ParaList> getListValues()
    {
        return lists.values();
    }

    public void addFont(FontAttributes font)
    {
        // Skips the font only when an entry has the same index, the same trimmed, case-insensitive
        // name and the same charset. Anything else is appended as the given object, not a copy, so
        // the same name under another index is kept until initDefaults merges it.
        String font1 = font.getResolvedName().trim().toLowerCase();

        for (FontAttributes f2 : fonts)
        {
            if (f2.getIndex() == font.getIndex())
            {
                String font2 = f2.getResolvedName().trim().toLowerCase();
                if (font2.equals(font1) && f2.getCharset() == font.getCharset())
                    return;
            }
        }

        fonts.add(font);
    }

    /**
     * look for a font with the same name and charset but a different index
     * @param font font to search for
     * @return font found (NULL if not found)
     */
    private FontAttributes findSimilarFont(FontAttributes font)
    {
        // Compares trimmed, lower-cased resolved names and charsets, and deliberately skips
        // entries with the same index, so a font never matches itself.
        String font1 = font.getResolvedName().trim().toLowerCase();

        for (FontAttributes f2 : fonts)
        {
            if (f2.getIndex() != font.getIndex())
            {
                String font2 = f2.getResolvedName().trim().toLowerCase();
                if (font2.equals(font1) && f2.getCharset() == font.getCharset())
                    return f2;
            }
        }

        return null;
    }

    /**
     * add the font to the list of fonts, unless a similar font is already IN the list.
     *
     * @param font the font to add
     * @return the added copy OR the font in the list we want to map to
     */
    public FontAttributes getOrAddFont(FontAttributes font)
    {
        // A similar font is returned only when its index differs. An identical font with the same
        // index is not found, so appendFont adds a copy under a new index.
        FontAttributes f2 = findSimilarFont(font);
        if (f2 != null)
            return f2;

        return appendFont(font);
    }

    /**
     * add a copy of the font to the list of fonts, without checking for already existing fonts.
     *
     * @param font the font to add
     * @return the copy of the font, which is now in the list
     */
    public FontAttributes appendFont(FontAttributes font)
    {
        // The copy gets the larger of one past the highest existing index and its own nonzero
        // index. Example: indices {0, 1, 3} and a requested index of 2 give 4; indices {0} and a
        // requested index of 7 give 7, and nextFontId becomes 8.
        FontAttributes copy = new FontAttributes(font);
        for (FontAttributes fa : fonts)
            nextFontId = Math.max(nextFontId, fa.getIndex() + 1);
        if (copy.getIndex() != 0)
            nextFontId = Math.max(nextFontId, copy.getIndex());
        copy.setIndex(nextFontId++);
        fonts.add(copy);
        return copy;
    }

    public FontAttributes getFontById(int fontId)
    {
        // -1 is read as font 0.
        if (fontId == -1)
            fontId = 0;

        for (FontAttributes font : fonts)
        {
            if (font.getIndex() == fontId)
                return font;
        }

        // no font with that id - fall back to a common font.
        if (fonts.size() == 0)
            return null;
        FontAttributes f2 = findFontByName("Arial");
        if (f2 != null)
            return f2;
        f2 = findFontByName("Times New Roman");
        if (f2 != null)
            return f2;
        return fonts.get(0);
    }

    public FontAttributes findFontByName(String name)
    {
        // Null or empty names return null without searching.
        if (name == null || name.equals(""))
            return null;

        // look for exact match
        for (FontAttributes font : fonts)
        {
            // Resolved names are tried first, case-insensitively, across the whole table before
            // any family name is considered.
            if (name.compareToIgnoreCase(font.getResolvedName()) == 0)
                return font;
        }

        // check for family name
        for (FontAttributes font : fonts)
        {
            if (name.compareToIgnoreCase(font.getFamilyName()) == 0)
                return font;
        }

        return null;
    }

    public FontAttributes getDefaultFont()
    {
        // The ascii font of the default character properties wins if it is in the table.
        if (charDefaults.getFontProperty() != null)
        {
            FontAttributes f2 = findFontByName(charDefaults.getFontProperty().getAscii());
            if (f2 != null)
                return f2;
        }

        // Next comes the font with index 0; the lowest index seen is kept in case the named
        // fallbacks below are missing. With an empty table the result is null.
        FontAttributes lowest = null;
        for (FontAttributes font : fonts)
        {
            if (font.getIndex() == 0)
                return font;

            if (lowest == null || font.getIndex() < lowest.getIndex())
                lowest = font;
        }

        FontAttributes f2 = findFontByName("Calibri");
        if (f2 != null)
            return f2;
        f2 = findFontByName("Arial");
        if (f2 != null)
            return f2;
        f2 = findFontByName("Times New Roman");
        if (f2 != null)
            return f2;

        return lowest;
    }

    public int getFontCount()
    {
        return fonts.size();
    }

    public int getStyleCount()
    {
        return styles.size();
    }

    public Collection<FontAttributes> getSortedFonts()
    {
        List<FontAttributes> list = new ArrayList<FontAttributes>();
        list.addAll(fonts);
        Collections.sort(list);
        return list;
    }

    public Collection<FontAttributes> getFonts()
    {
        return fonts;
    }

    public void addStyle(ParaStyle style)
    {
        // Keyed by display name, so a style with the same display name is replaced. The heading
        // style cache is not cleared here.
        style.setDocHeader(this);
        styles.put(style.getDisplayName(), style);
    }

    public String addStyleCopy(ParaStyle propStyle)
    {
        // The copy gets the lowest unused order number from 1 upward, found by scanning all styles
        // for each candidate. Example: orders {0, 1, 2, 4} give 3. The returned display name is
        // the map key.
        final ParaStyle copiedStyle = ParaStyle.copyStyleToHeader(this, propStyle);
        for (int i = 1; i < Integer.MAX_VALUE - 5; i++)
        {
            if (findStyleById(i) == null)
            {
                copiedStyle.setOrder(i);
                break;
            }
        }
        addStyle(copiedStyle);
        return copiedStyle.getDisplayName();
    }

    /**
     * Matches on the order number; null when no style has it.
     */
    public ParaStyle findStyleById(int id)
    {
        for (ParaStyle style : styles.values())
        {
            if (style.getOrder() == id)
                return style;
        }
        return null;
    }

    /**
     * Get a style by its display name. If no name passed in (or if passed in and not found) then return the default
     * style for the type - which is based on styles marked as default/Normal, will create a "Normal" if they do not exist.
     * @param name display name of style wanted. May be null.
     * @param type type of style wanted.
     * @return The style or its default.
     */
    public ParaStyle getStyleOrDefault(String name, int type)
    {
        // A null name or an unknown name both fall through to the type's default.
        if (name != null)
        {
            ParaStyle style = getStyleByName(name);
            if (style != null)
                return style;
        }
        return getDefaultStyle(type);
    }

    /**
     * get a style by its display name. Null if not found.
     * @param name display name of style wanted
     * @return The style or null if not found.
     */
    public ParaStyle getStyleByName(String name)
    {
        // Exact, case-sensitive map lookup by display name.
        return styles.get(name);
    }

    /**
     * If passed in TOC style exists as a style or an alt-name return it, otherwise if the level is one above the
     * highest numbered TOC style create a TOC style based on that style, else return the highest numbered one.
     * @return TOC style.
     */
    public ParaStyle getTocStyle(int level)
    {
        // Both spellings, "tocN" and "toc N", are accepted against the display name and the given
        // name, case-insensitively; the first match is returned at once.
        String name1 = "toc" + level;
        String name2 = "toc " + level;
        ParaStyle bestStyle = null;
        int maxTocNo = 0;

        for (ParaStyle style : styles.values())
        {
            String lcDisplayName = style.getDisplayName().toLowerCase();
            String lcName = style.getName().toLowerCase();
            if (lcDisplayName.equals(name1) || lcDisplayName.equals(name2) || lcName.equals(name1) || lcName.equals(name2))
                return style;

            // Only names of at most five characters that end in a digit count, and only that last
            // digit is read, so "toc12" counts as 2.
            if (lcDisplayName.startsWith("toc") && lcDisplayName.length() <= 5 && Character.isDigit(lcDisplayName.charAt(lcDisplayName.length() - 1)))
            {
                int tocNo = Integer.parseInt(lcDisplayName.substring(lcDisplayName.length() - 1));
                if (tocNo > maxTocNo)
                {
                    maxTocNo = tocNo;
                    bestStyle = style;
                }
            }

            if (lcName.startsWith("toc") && lcName.length() <= 5 && Character.isDigit(lcName.charAt(lcName.length() - 1)))
            {
                int tocNo = Integer.parseInt(lcName.substring(lcName.length() - 1));
                if (tocNo > maxTocNo)
                {
                    maxTocNo = tocNo;
                    bestStyle = style;
                }
            }
        }

        // A level one above the highest found creates the next style from the best one, indenting
        // its left edge by 220 more and adding it to the map. Example: TOC1 and TOC2 exist; level
        // 3 yields a new TOC3, while level 5 returns TOC2.
        if (level == maxTocNo + 1)
        {
            IndentProperty prop = bestStyle.getParaProps().getIndent();

            ParaStyle style = new ParaStyle(this, bestStyle);
            style.getParaProps().setIndentValues(prop.getLeft() + 220, prop.getRight(), prop.getFirstLine(), prop.getHanging());
            style.setName("toc " + level);
            style.setDisplayName("TOC" + level);
            styles.put(style.getDisplayName(), style);

            return style;
        }

        return bestStyle;
    }

    /**
     * If passed in INDEX style exists as a style return it, otherwise return the highest numbered INDEX style,
     * or the default para style if there is none.
     * @return INDEX style.
     */
    public ParaStyle getIndexStyle(int level)
    {
        // Same search as getTocStyle but on display names only, names of at most seven characters,
        // and no style is created.
        String name1 = "index" + level;
        String name2 = "index " + level;
        ParaStyle bestStyle = null;
        int maxTocNo = 0;

        for (ParaStyle style : styles.values())
        {
            String lcDisplayName = style.getDisplayName().toLowerCase();
            if (lcDisplayName.equals(name1) || lcDisplayName.equals(name2))
                return style;

            if (lcDisplayName.startsWith("index") && lcDisplayName.length() <= 7 && Character.isDigit(lcDisplayName.charAt(lcDisplayName.length() - 1)))
            {
                int tocNo = Integer.parseInt(lcDisplayName.substring(lcDisplayName.length() - 1));
                if (tocNo > maxTocNo)
                {
                    maxTocNo = tocNo;
                    bestStyle = style;
                }
            }
        }

        // With no numbered index style, the type 1 default is used.
        if (bestStyle == null)
            bestStyle = getDefaultStyle(1);
        return bestStyle;
    }

    /**
     * If any style is the index heading style, return it.
     * @return INDEX HEADING style - note if there is none we just return the default para style.
     */
    public ParaStyle getIndexHeadingStyle()
    {
        ParaStyle bestStyle = null;
        for (ParaStyle style : styles.values())
        {
            // Accepts "indexheading" or "index heading" as the display name, case-insensitively.
            String lcDisplayName = style.getDisplayName().toLowerCase();
            if (lcDisplayName.equals("indexheading") || lcDisplayName.equals("index heading"))
                return style;
        }
        return getDefaultStyle(1);
    }

    /**
     * Get the Normal style for the given style type.  It is based on locating marked default or status==normal for
     * a character style, and forcing it to be at least "Normal" for a paragraph. If there is no match in the list
     * it will create "Normal".
     * @param type Style type
     * @return The style
     */
    private HashMap<Integer, ParaStyle> headingStyleCache = new HashMap<Integer, ParaStyle>();

    /**
     * The first user-defined style of the type is cached and returned. Otherwise the choice
     * depends on HashMap order: the first style of the type, replaced by any style named Normal
     * (of any type), or by an order 0 style unless Normal was already picked. Fallback results are
     * not cached, and a created Normal style is returned without being added to the map.
     */
    public ParaStyle getDefaultStyle(int type)
    {
        AssertException._assert(1 <= type && type <= 4);

        ParaStyle cachedStyle = headingStyleCache.get(type);
        if (cachedStyle != null)
            return cachedStyle;

        ParaStyle pstyle = null;
        for (ParaStyle style : styles.values())
        {
            if (style.isUserDefined() && style.getType() == type)
            {
                headingStyleCache.put(type, style);
                return style;
            }
            if (pstyle == null && style.getType() == type)
                pstyle = style;
            else if (style.getName().equals("Normal"))              // given name (NOT the display name)
                pstyle = style;
            else if (style.getOrder() == 0 && (pstyle == null || !pstyle.getName().equals("Normal")))
                pstyle = style;
        }

        if (pstyle != null)
        {
            return pstyle;
        }

        // no match - create a "Normal" style.
        if (type == 3)
            pstyle = new TableStyle(this);
        else
            pstyle = new ParaStyle(this, type);
        pstyle.setUserDefined(true);
        pstyle.setName("Normal");

        return pstyle;
    }

    /**
     * Set a flag indicating whether table para styles should be ignored.
     * @param ignore true - ignore table para styles on all styles
     */
    public void setTableStyleFlag(boolean ignore)
    {
        // Only TableStyle instances carry this flag; other styles are left alone.
        for (ParaStyle style : styles.values())
        {
            if (style instanceof TableStyle)
                ((TableStyle)style).setIgnoreTableStyles(ignore);
        }
    }

    /**
     * Sorted copy, using ParaStyle's natural order.
     */
    public Collection<ParaStyle> getSortedStyles()
    {
        ArrayList<ParaStyle> list = new ArrayList<ParaStyle>(styles.values());
        Collections.sort(list);
        return list;
    }

    public Collection<ParaStyle> getStyles()
    {
        return styles.values();
    }

    /**
     * No duplicate check; returns the new color's 1-based number, which is the list size.
     */
    public int addColor(RgbColor color)
    {
        colors.add(color);
        return colors.size();
    }

    /**
     * Clear out any existing colors and add the keys of the given map, sorted.
     *
     * @param newColors Colors to add.
     */
    public void replaceColors(Map<RgbColor, Integer> newColors)
    {
        // color table is kept in increasing order.
        RgbColor[] colorList = newColors.keySet().toArray(new RgbColor[newColors.keySet().size()]);
        Arrays.sort(colorList);
        colors.clear();
        colors.addAll(Arrays.asList(colorList));
    }

    //look for this exact color in the list, if not found, add it.
    public int findOrAddColor(RgbColor color)
    {
        // Returns position plus 1, so the first color is number 1; appends and returns the new
        // size when not found.
        for (int i = 0; i < colors.size(); i++)
        {
            if (color.equals(colors.get(i)))
                return i + 1;
        }

        colors.add(color);
        return colors.size();
    }

    //get the color associated with the id #. id 0 returns the auto color if asked for, otherwise the default one.
    public RgbColor getColor(int index, boolean auto)
    {
        // Number 0 is never stored: it means black when auto is asked for and white otherwise.
        if (index == 0)
        {
            if (auto)
                return RgbColor.BLACK_ALIAS;
            else
                return RgbColor.WHITE_ALIAS;
        }

        // Example: number 3 reads colors.get(2); a number past the table size throws from the
        // list.
        return colors.get(index - 1);
    }

    //get a color's index #. 0 if not found, otherwise index+1
    public int findColorIndex(RgbColor color)
    {
        // 0 means not found, which matches the reserved number for the automatic color.
        for (int i = 0; i < colors.size(); i++)
        {
            if (colors.get(i).equals(color))
                return i + 1;
        }
        return 0;
    }

    public Collection<RgbColor> getColors()
    {
        return colors;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getKeywords()
    {
        return keywords;
    }

    public void setKeywords(String keywords)
    {
        this.keywords = keywords;
    }

    public String getComments()
    {
        return comments;
    }

    public void setComments(String comments)
    {
        this.comments = comments;
    }

    public StringProperty getTitleProperty()
    {
        return titleProperty;
    }

    public StringProperty getDescriptionProperty()
    {
        return descriptionProperty;
    }

    public void addWorksheet(ElementWorksheet sheet)
    {
        // Only the first worksheet becomes the main section; later sheets are ignored here and the
        // sheet is not stored anywhere else by this method.
        if (!(mainSection instanceof ElementWorksheet))
            mainSection = sheet;
    }

    public void setPageOffset(int offset)
    {
        pageOffset = offset;
    }

    /**
     * Adjust a length for its type.
     * @param length the length
     * @param rel true if relative references
     * @param type the type of the length
     * @return the adjusted length
     */
    public long adjustLength(long length, boolean rel, int type)
    {
        // Type 1 is returned as is. Type 7 subtracts pageOffset only when relative. Example:
        // length 25, pageOffset 10 gives 15.
        if (type == 1)
            return length;
        if (type == 7)
            return rel ? length - pageOffset : length;
        // For every other type, a length below -1 traps. Type 8 becomes (length + 1) * 1024, so 3
        // gives 4096.
        Diagnostics.trap(length < -1);
        if (type == 8)
            return (length + 1) * 1024;
        return length;
    }

    public String getBasePath()
    {
        return basePath;
    }

    public void setBasePath(String basePath)
    {
        this.basePath = basePath;
    }

    /**
     * Equality and hash use name and format only, not the bytes, and both need a non-null name.
     */
    public static class PictData implements Serializable
    {
        private String name;
        private int format;
        private byte[] data;

        public PictData(String name, int format, byte[] data)
        {
            // Format 0 means unknown, so it is read from the image bytes; an IOException leaves it
            // at 0.
            if (format == 0)
            {
                try
                {
                    format = ImageHandler.readBitmapHeader(data, 0, 72, 72).getFormat();
                } catch (IOException ex)
                {
                    //just default to unknown type
                }
            }
            this.format = format;
            this.data = data;
            // Only the file name part is kept; any directory part of the path is dropped.
            this.name = (name == null) ? null : new File(name).getName();
        }

        /**
         * Shares the same byte array with the source.
         */
        public PictData(PictData other)
        {
            this.name = other.name;
            this.format = other.format;
            this.data = other.data;
        }

        public String getName()
        {
            return name;
        }

        /**
         * With format 0, the name's extension is used; a name without a dot returns 0, and a null
         * name cannot be handled.
         */
        public int getFormat()
        {
            if (format != 0)
                return format;
            int pos = name.lastIndexOf('.');
            if (pos == -1)
                return format;
            // unknown format - guess it from the file extension.
            Diagnostics.trap();
            return HtmlImage.stringToTypeNoError(name.substring(pos+1));
        }

        public byte[] getData()
        {
            return data;
        }

        public void setData(byte[] data)
        {
            this.data = data;
        }

        @Override
        public String toString()
        {
            return "PictureData: " + name;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PictData that = (PictData) o;

            if (format != that.format) return false;
            if (!name.equals(that.name)) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return 31 * name.hashCode() + format;
        }
    }

    /**
     * Add a picture. If a picture with the same name already exists, the new one is added without a name.
     * @param name name of file
     * @param format format of the picture. If passed in as unknown (0) it is read from the picture data.
     * @param data data of the picture.
     * @return index of the picture in the list
     */
    public int addPicture(String name, int format, byte[] data)
    {
        // A name already used by another picture is dropped, so the new picture is stored unnamed,
        // and uniquePictureNames later names it.
        if (name != null)
        {
            for (PictData picture : pictures)
            {
                if (picture.getName() != null && picture.getName().equals(name))
                {
                    name = null;
                    break;
                }
            }
        }
        pictures.add(new PictData(name, format, data));

        // Picture numbers are 0-based, unlike color numbers.
        return pictures.size() - 1;
    }

    public int addPictureData(PictData data)
    {
        // Goes through addPicture, so a new PictData is stored and the duplicate-name rule
        // applies.
        return addPicture(data.getName(), data.getFormat(), data.getData());
    }

    public Iterator<PictData> getPictureIterator()
    {
        return pictures.iterator();
    }

    public PictData getPicture(int index)
    {
        return pictures.get(index);
    }

    public PictData findPicture(String name)
    {
        // Linear search by exact name; a miss traps and returns null.
        for (PictData pic : pictures)
        {
            if (pic.getName() != null && pic.getName().equals(name))
                return pic;
        }
        Diagnostics.trap();
        return null;
    }

    public int getPictureCount()
    {
        return pictures.size();
    }

    public void clearBinaryData()
    {
        // Fonts, styles, colors, lists and blindCopyFiles are left in place.
        pictures.clear();
        binaryParts.clear();
        binaryFiles.clear();
        externalLinks.clear();
        charts.clear();
        embeddings.clear();
    }

    /**
     * Shared by all headers; it only picks replacement names.
     */
    private static final Random random = new Random();

    // gives every picture a name with an extension, unique ignoring case.
    public void uniquePictureNames()
    {
        // Uniqueness is checked on the lower-cased name before its last dot, so "logo.png" and
        // "Logo.gif" collide.
        Map<String, PictData> map = new HashMap<String, PictData>();
        for (int i = 0; i < pictures.size(); i++)
        {
            PictData pict = pictures.get(i);
            // Null or blank names become "Image_" plus the list position; other names lose any
            // directory part.
            if (pict.name == null)
                pict.name = "Image_" + i;
            else
            {
                pict.name = new File(pict.name).getName().trim();
                if (pict.name.length() == 0)
                    pict.name = "Image_" + i;
            }

            // A name without a dot gets an extension derived from the picture format.
            if (pict.name.indexOf('.') == -1)
                pict.name += '.' + HtmlImage.typeToStr(pict.getFormat());
            // A colliding name is replaced by "Image_" plus a random int, which may be negative,
            // and the picture format's extension, retried until free. Example: [unnamed png,
            // "Logo.PNG", "logo.gif"] gives "Image_0.png", "Logo.PNG" and a random name for the
            // third.
            while (map.containsKey(pict.name.substring(0, pict.name.lastIndexOf('.')).toLowerCase()))
                pict.name = "Image_" + random.nextInt() + '.' + HtmlImage.typeToStr(pict.getFormat());
            map.put(pict.name.substring(0, pict.name.lastIndexOf('.')).toLowerCase(), pict);
        }
    }

    /**
     * define a binary file - these are added to the saved file WITHOUT being included in the document,
     * so unused ones are not removed. They are counted based on the order added.
     * @param fileData file to add
     * @return index of the file (0+)
     */
    public int addBinaryFile(byte[] fileData)
    {
        // Stored without a name; the returned number is 0-based and matches getBinaryFile.
        binaryFiles.add(new BlindCopyFile(null, fileData));
        return binaryFiles.size() - 1;
    }

    public int getBinaryFileCount()
    {
        return binaryFiles.size();
    }

    public BlindCopyFile getBinaryFile(int index)
    {
        return binaryFiles.get(index);
    }

    public Iterator<BlindCopyFile> getBinaryFileIterator()
    {
        return binaryFiles.iterator();
    }

    /**
     * define an embedded file - this is created by embedding one file in another.
     * @param fileName name of the file. If already used, only its extension is kept.
     * @param data the embedded data.
     * @param type the relationship of the embedding.
     * @return the index (0-based) assigned to the item.
     */
    public int addEmbedding(String fileName, byte[] data, Relationship type)
    {
        // A duplicate name keeps only its extension with the leading dot, so "book.xlsx" becomes
        // ".xlsx", and a duplicate without a dot becomes null; uniqueEmbeddingNames turns both
        // into "OleObject_" names.
        if (fileName != null)
        {
            for (EmbedData embed : embeddings)
            {
                if (embed.getFileName() != null && embed.getFileName().equals(fileName))
                {
                    int idx = fileName.lastIndexOf('.');
                    if (idx != -1)
                        fileName = fileName.substring(idx);
                    else
                        fileName = null;
                    break;
                }
            }
        }

        embeddings.add(new EmbedData(fileName, data, type));

        return embeddings.size() - 1;
    }

    public int addEmbeddingData(EmbedData data)
    {
        // Re-adds through addEmbedding, so the duplicate-name rule applies again.
        return addEmbedding(data.getFileName(), data.getData(), data.getType());
    }

    public EmbedData getEmbedding(int index)
    {
        return embeddings.get(index);
    }

    public int getEmbeddingCount()
    {
        return embeddings.size();
    }

    public Iterator<EmbedData> getEmbeddingIterator()
    {
        return embeddings.iterator();
    }

    // gives every embedding without a ':' in its name a name unique ignoring case.
    public void uniqueEmbeddingNames()
    {
        // Names containing ':' are left as they are and never enter the map, so they take no part
        // in the uniqueness check.
        Map<String, EmbedData> map = new HashMap<String, EmbedData>();
        for (int i = 0; i < embeddings.size(); i++)
        {
            EmbedData embed = embeddings.get(i);
            if (embed.fileName != null && embed.fileName.indexOf(':') != -1) // has had full file name in it
                continue;
            String extension = "";
            // A name that starts with '.' carries only an extension, which is kept for the
            // generated name.
            if (embed.fileName != null && embed.fileName.charAt(0) == '.')
            {
                extension = embed.fileName;
                embed.fileName = null;
            }
            // Null names become "OleObject_" plus position plus the extension; others lose their
            // directory part, and blank results get the generated name.
            if (embed.fileName == null)
                embed.fileName = "OleObject_" + i + extension;
            else
            {
                embed.fileName = new File(embed.fileName).getName().trim();
                if (embed.fileName.length() == 0)
                    embed.fileName = "OleObject_" + i + extension;
            }
            if (extension.length() == 0 && embed.fileName.lastIndexOf('.') != -1)
                extension = embed.fileName.substring(embed.fileName.lastIndexOf('.'));

            // Uniqueness is checked on the whole lower-cased name, extension included. A collision
            // becomes "OleObject_" plus a random number from 0 to 998 and the extension. Example:
            // [".xlsx", "Book.xlsx", "book.XLSX"] gives "OleObject_0.xlsx", "Book.xlsx" and a
            // random name for the third.
            while (map.containsKey(embed.fileName.toLowerCase()))
                embed.fileName = "OleObject_" + random.nextInt(999) + extension;
            map.put(embed.fileName.toLowerCase(), embed);
        }
    }

    public void addChartPart(String path, byte[] data)
    {
        // The path is normalized with IoUtils.toBackslashes, and getChartPart applies the same
        // step so that keys match.
        path = uniqueChartPath(IoUtils.toBackslashes(path));
        binaryParts.put(path, data);
    }

    private String uniqueChartPath(String path)
    {
        // If the path is taken, the method tries word\charts\_rels\chartN.xml.rels for N = 1
        // upward, whatever the original path was. A key mapped to null counts as free.
        int i = 1;
        while (binaryParts.get(path) != null)
            path = String.format("word\\charts\\_rels\\chart%d.xml.rels", i++);
        return path;
    }

    public byte[] getChartPart(String path)
    {
        path = IoUtils.toBackslashes(path);
        return binaryParts.get(path);
    }

    public Map<String, byte[]> getBinaryParts()
    {
        return binaryParts;
    }

    /**
     * Replaces the map reference; later chart parts go into the caller's map.
     */
    public void setBinaryParts(Map<String, byte[]> parts)
    {
        binaryParts = parts;
    }

    public void addExternalLink(byte[] linkData, byte[] targetData)
    {
        // The first argument is stored as the book data and the second as the link data; the
        // target starts null.
        externalLinks.add(new ExcelExternalLink(linkData, targetData));
    }

    public List<ExcelExternalLink> getExternalLinks()
    {
        return externalLinks;
    }

    public void addChart(ElementChartNative chartNative)
    {
        charts.add(chartNative);
    }

    public List<ElementChartNative> getCharts()
    {
        return charts;
    }

    public void addFormatPart(FormatPackage part)
    {
        formatParts.add(part);
    }

    public List<FormatPackage> getFormatParts()
    {
        return formatParts;
    }

    public void addFootnote(ElementFootnote footnote)
    {
        footnotes.addLinked(footnote);
    }

    public ElementFootnote findFootnoteById(int id)
    {
        // Linear search by footnote id, assuming every element is an ElementFootnote. A missing id
        // throws IllegalArgumentException, unlike the null returns elsewhere in this class.
        for (ElementFootnote footnote : (Iterable<ElementFootnote>) (Iterable) footnotes)
        {
            if (footnote.getId() == id)
                return footnote;
        }
        throw new IllegalArgumentException("No footnote with id=" + id);
    }

    public ElementFootnote getFootnote(int num)
    {
        // Looks up by position in the list, not by footnote id.
        return (ElementFootnote)footnotes.get(num);
    }

    public void removeFootnote(int index)
    {
        footnotes.removeAt(index);
    }

    public int getFootnoteCount()
    {
        return footnotes.size();
    }

    public ListBody getFootnotes()
    {
        return footnotes;
    }

    public boolean hasFootnotes()
    {
        return footnotes.size() > 0;
    }

    /**
     * Utility for calling back to the DocHeader in recursive proc
     *
     * @return This header.
     */
    @Override
    public DocHeader getHeader()
    {
        // The header is the root of the property-parent chain, so this returns itself and the
        // remaining IPropParent methods return null or false.
        return this;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public boolean isInline()
    {
        return false;
    }

    @Override
    public ParaSubList getParaSubList()
    {
        return null;
    }

    @Override
    public ElementPara getPara()
    {
        return null;
    }

    @Override
    public ElementTable getTable()
    {
        return null;
    }

    @Override
    public ElementRow getRow()
    {
        return null;
    }

    @Override
    public ElementCell getCell()
    {
        return null;
    }

    public void clearHeadingStyleCache()
    {
        // Needed after adding, removing or renaming styles, since getDefaultStyle does not check
        // whether a cached style is still in the map.
        headingStyleCache.clear();
    }

    /**
     * dump the doc for Diagnostics, etc.
     */
    @Override
    public String toString()
    {
        StringBuffer string = new StringBuffer();

        // Line ends are CRLF; the output lists the locale and direction, every font, every style
        // and the list count with each list.
        string.append("locale:" + charDefaults.getLocale() + (charDefaults.leftToRight == true ? "LTR" : "RTL") + "\r\n");

        if (!fonts.isEmpty())
        {
            string.append("   fonts:\r\n");
            for (FontAttributes fa : fonts)
            {
                string.append("     ").append(fa.toString()).append("\r\n");
            }
        }

        if (!styles.isEmpty())
        {
            string.append("styles:\r\n   ");
            for (ParaStyle style : styles.values())
            {
                string.append("     ").append(style.toString()).append("\r\n");
            }
        }

        if (!lists.isEmpty())
        {
            string.append("lists: ").append(lists.size()).append(" [");
            for (ParaList list : lists.values())
            {
                string.append("\r\n     ").append(list.toString());
            }
            string.append("]\r\n");
        }
        return string.toString();
    }

    public Map<String, Picture.ShapeType> getShapeTypes()
    {
        return shapeTypes;
    }

    public Map<String, ParaStyle> getStyleMap()
    {
        return styles;
    }

    public DocHeader(DocHeaderState evsavoDocument)
    {
        // Default char and para props are built first, from the state when present, so they are
        // bound to this header.
        paraProps = (evsavoDocument.paraProps != null) ? new ElementParaProps(this, evsavoDocument.paraProps) : new ElementParaProps(this);
        charDefaults = (evsavoDocument.charDefaults != null) ? new ElementChar(this, evsavoDocument.charDefaults) : new ElementChar(this);

        // The main section is copied with its footnotes; without a stored section it becomes a new
        // section 0.
        mainSection = new ElementSection(this);
        if (evsavoDocument.mainSection != null)
            mainSection.copyFrom(evsavoDocument.mainSection, true);
        else
            mainSection.setSectionNumber(0);

        // These collections are copied into new containers.
        blindCopyFiles = new ArrayList<BlindCopyFile>();
        if (evsavoDocument.blindCopyFiles != null)
            blindCopyFiles.addAll(evsavoDocument.blindCopyFiles);

        // Missing flags and numbers get the same values as the default constructor for snapToGrid,
        // revision, code page, compatMode, bidiFlag, workbook and pptxPart.
        if (evsavoDocument.snapToGrid != null)
            snapToGrid = evsavoDocument.snapToGrid;
        else
            snapToGrid = true;

        if (evsavoDocument.revision != null)
            revision = evsavoDocument.revision;
        else
            revision = 0;

        binaryFiles = new ArrayList<BlindCopyFile>();
        if (evsavoDocument.binaryFiles != null)
            binaryFiles.addAll(evsavoDocument.binaryFiles);

        binaryParts = new HashMap<String, byte[]>();
        if (evsavoDocument.binaryParts != null)
            binaryParts.putAll(evsavoDocument.binaryParts);

        if (evsavoDocument.codePage != null)
            codePage = evsavoDocument.codePage;
        else
            codePage = 1252;

        colors = new ArrayList<RgbColor>();
        if (evsavoDocument.colors != null)
            colors.addAll(evsavoDocument.colors);

        embeddings = new ArrayList<EmbedData>();
        if (evsavoDocument.embeddings != null)
            embeddings.addAll(evsavoDocument.embeddings);

        externalLinks = new ArrayList<ExcelExternalLink>();
        if (evsavoDocument.externalLinks != null)
            externalLinks.addAll(evsavoDocument.externalLinks);

        if (evsavoDocument.compatMode != null)
            compatMode = evsavoDocument.compatMode;
        else
            compatMode = false;

        formatParts = new ArrayList<FormatPackage>();
        if (evsavoDocument.formatParts != null)
            formatParts.addAll(evsavoDocument.formatParts);

        if (evsavoDocument.pptxPart != null)
            pptxPart = evsavoDocument.pptxPart;
        else
            pptxPart = null;

        shapeTypes = new HashMap<String, Picture.ShapeType>();
        if (evsavoDocument.shapeTypes != null)
            shapeTypes.putAll(evsavoDocument.shapeTypes);

        if (evsavoDocument.bidiFlag != null)
            bidiFlag = evsavoDocument.bidiFlag;
        else
            bidiFlag = false;

        if (evsavoDocument.workbook != null)
            workbook = evsavoDocument.workbook;
        else
            workbook = new ElementWorkbook();

        charts = new ArrayList<ElementChartNative>();
        if (evsavoDocument.charts != null)
            charts.addAll(evsavoDocument.charts);

        // Fields restored only when present keep Java defaults otherwise: 0 for numbers, and null
        // for creationDate, theme, styles, fonts, lists and the metadata strings. Without a stored
        // theme, setDocType cannot be called.
        if (evsavoDocument.docType != null)
            docType = evsavoDocument.docType;

        if (evsavoDocument.formatVersion != null)
            formatVersion = evsavoDocument.formatVersion;

        if (evsavoDocument.defaultTabStop != null)
            defaultTabStop = evsavoDocument.defaultTabStop;

        if (evsavoDocument.fileRevision != null)
            fileRevision = evsavoDocument.fileRevision;

        if (evsavoDocument.autoHyphenate != null)
            autoHyphenate = evsavoDocument.autoHyphenate;

        if (evsavoDocument.mirrorMargins != null)
            mirrorMargins = evsavoDocument.mirrorMargins;

        if (evsavoDocument.landscape != null)
            landscape = evsavoDocument.landscape;

        if (evsavoDocument.kerning != null)
            kerning = evsavoDocument.kerning;

        if (evsavoDocument.boldProperty != null)
            boldProperty = evsavoDocument.boldProperty;

        if (evsavoDocument.italicProperty != null)
            italicProperty = evsavoDocument.italicProperty;

        if (evsavoDocument.fontSizeProperty != null)
            fontSizeProperty = evsavoDocument.fontSizeProperty;

        // Unlike the collections above, these maps and lists are taken by reference, so the state
        // and the header share them.
        if (evsavoDocument.listIndexes != null)
            listIndexes = evsavoDocument.listIndexes;

        if (evsavoDocument.lists != null)
            lists = evsavoDocument.lists;

        if (evsavoDocument.styles != null)
            styles = evsavoDocument.styles;

        if (evsavoDocument.underlineProperty != null)
            underlineProperty = evsavoDocument.underlineProperty;

        if (evsavoDocument.strikeProperty != null)
            strikeProperty = evsavoDocument.strikeProperty;

        if (evsavoDocument.spacingProperty != null)
            spacingProperty = evsavoDocument.spacingProperty;

        if (evsavoDocument.positionProperty != null)
            positionProperty = evsavoDocument.positionProperty;

        if (evsavoDocument.pictures != null)
            pictures = evsavoDocument.pictures;

        if (evsavoDocument.author != null)
            author = evsavoDocument.author;

        if (evsavoDocument.title != null)
            title = evsavoDocument.title;

        if (evsavoDocument.subject != null)
            subject = evsavoDocument.subject;

        if (evsavoDocument.keywords != null)
            keywords = evsavoDocument.keywords;

        if (evsavoDocument.comments != null)
            comments = evsavoDocument.comments;

        if (evsavoDocument.titleProperty != null)
            titleProperty = evsavoDocument.titleProperty;

        if (evsavoDocument.basePath != null)
            basePath = evsavoDocument.basePath;

        if (evsavoDocument.descriptionProperty != null)
            descriptionProperty = evsavoDocument.descriptionProperty;

        if (evsavoDocument.background != null)
            background = evsavoDocument.background;

        if (evsavoDocument.flagProperty != null)
            flagProperty = evsavoDocument.flagProperty;

        if (evsavoDocument.fonts != null)
            fonts = evsavoDocument.fonts;

        if (evsavoDocument.nextFontId != null)
            nextFontId = evsavoDocument.nextFontId;

        if (evsavoDocument.theme != null)
            theme = evsavoDocument.theme;

        if (evsavoDocument.listWrapper != null)
            listWrapper = evsavoDocument.listWrapper;

        if (evsavoDocument.wordSettings != null)
            wordSettings = evsavoDocument.wordSettings;

        if (evsavoDocument.idCounter != null)
            idCounter = evsavoDocument.idCounter;

        if (evsavoDocument.pageOffset != null)
            pageOffset = evsavoDocument.pageOffset;

        if (evsavoDocument.footnotes != null)
            footnotes = evsavoDocument.footnotes;
    }

    /**
     * Used by addList when no list id is free.
     */
    private static Logger log = Logger.getLogger(DocHeader.class);

    /**
     * Set to the construction time, or copied; the persisted-state constructor leaves it null.
     */
    private Date creationDate;
    private String basePath;
    /**
     * Type code read by isWord, isDocx, isExcel, isPptx and getDocTypeName.
     */
    private int docType;
    private int formatVersion;
    private int revision;
    private int codePage;
    private ElementSection mainSection;
    private ElementWorkbook workbook;
    private BoolProperty boldProperty;
    private BoolProperty italicProperty;
    private IntProperty fontSizeProperty;
    private BoolProperty underlineProperty;
    private BoolProperty strikeProperty;
    private IntProperty spacingProperty;
    private IntProperty positionProperty;
    /**
     * Keyed by the index's position; values carry the id of the list they use.
     */
    private Map<Integer, ParaListIndex> listIndexes;
    /**
     * Keyed by list id, found by addList, duplicateListIndex or the list's own id.
     */
    private Map<Integer, ParaList> lists;
    private ElementChar charDefaults;  //default character properties.
    private ElementParaProps paraProps; //default paragraph properties.

    /**
     * Public and shared by reference when headers are copied.
     */
    public Background background;
    private BoolProperty flagProperty;
    private boolean bidiFlag;
    private List<FontAttributes> fonts;
    /**
     * Next index appendFont will consider; raised past existing indices on each call.
     */
    private int nextFontId;
    /**
     * Keyed by display name; addStyle, addStyleCopy and getTocStyle all use that key.
     */
    private Map<String, ParaStyle> styles;
    /**
     * Stored 0-based; the public numbering adds 1 so that 0 can mean the automatic color.
     */
    private List<RgbColor> colors;
    private List<PictData> pictures;
    private Map<String, byte[]> binaryParts;       // part path -> file data
    /**
     * Files added by addBinaryFile with null names, numbered by order added; blindCopyFiles is a
     * separate list.
     */
    private List<BlindCopyFile> binaryFiles;
    private List<ExcelExternalLink> externalLinks;
    private List<ElementChartNative> charts;
    private List<EmbedData> embeddings;
    private Theme theme;
    private Presentation pptxPart;
    /**
     * Subtracted by adjustLength from relative type 7 lengths.
     */
    private int pageOffset;
    private Map<String, Picture.ShapeType> shapeTypes;
    private int defaultTabStop;
    private int fileRevision;
    private boolean autoHyphenate;
    private boolean mirrorMargins;
    private boolean landscape;
    private boolean compatMode;
    private boolean snapToGrid;
    private boolean kerning;

    private String author;
    private String title;
    private String subject;
    private String keywords;
    private String comments;
    private StringProperty titleProperty;
    private StringProperty descriptionProperty;

    /**
     * Public and shared by reference on copy.
     */
    public ListWrapper listWrapper;

    // settings for footnotes and endnotes.
    private FootnoteProperties wordSettings;
    /**
     * Appended to by addFormatPart; copies share the FormatPackage objects.
     */
    private List<FormatPackage> formatParts;
    /**
     * Named files added by addBlindCopyFile and restored from persisted state.
     */
    private List<BlindCopyFile> blindCopyFiles;

    private ListBody footnotes;

    /**
     * Read once when the class loads from the word.version report property: 2000, 2002 or 2003
     * give 24, 2007 or 2010 give 20, and anything else, including a missing value, gives 22. Only
     * initDefaults uses it, for the seeded Normal style.
     */
    private static int defaultFontSize;
    static
    {
        String wordVersion = EvsavoReports.getProperty("word.version");
        if (wordVersion != null && (wordVersion.equals("2000") || wordVersion.equals("2002") || wordVersion.equals("2003")))
            defaultFontSize = 24;
        else if (wordVersion != null && (wordVersion.equals("2007") || wordVersion.equals("2010")))
            defaultFontSize = 20;
        else
            defaultFontSize = 22;
    }

    /**
     * Holds two raw byte arrays as given, plus a target that is set separately and stays null
     * until then.
     */
    public static class ExcelExternalLink implements Serializable
    {
        private byte[] bookData;
        private byte[] linkData;
        private String target;

        public ExcelExternalLink(byte[] bookData, byte[] linkData)
        {
            this.bookData = bookData;
            this.linkData = linkData;
        }

        public byte[] getBookData()
        {
            return bookData;
        }

        public byte[] getLinkData()
        {
            return linkData;
        }

        public String getTarget()
        {
            return target;
        }

        public void setTarget(String target)
        {
            this.target = target;
        }
    }

    /**
     * uniqueEmbeddingNames rewrites fileName directly; the copy constructor shares the data array
     * and relationship.
     */
    public static class EmbedData implements Serializable
    {
        private String fileName;
        private byte[] data;
        private Relationship type;

        public EmbedData(String fileName, byte[] data, Relationship type)
        {
            this.fileName = fileName;
            this.data = data;
            this.type = type;
        }

        public EmbedData(EmbedData other)
        {
            this.fileName = other.fileName;
            this.data = other.data;
            this.type = other.type;
        }

        public String getFileName()
        {
            return fileName;
        }

        public byte[] getData()
        {
            return data;
        }

        public Relationship getType()
        {
            return type;
        }

        @Override
        public String toString()
        {
            return "EmbedData: " + fileName;
        }
    }

    /**
     * Address and text of a hyperlink.
     */
    public static class HyperlinkData implements Serializable
    {
        /**
         * The text is fixed at construction, while the address can be changed afterwards.
         */
        private String address;
        private String text;

        public HyperlinkData(String address, String text)
        {
            this.address = address;
            this.text = text;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getText()
        {
            return text;
        }
    }

    /**
     * Public fields; the name is null for files added through addBinaryFile.
     */
    public static class BlindCopyFile implements Serializable
    {
        public String name;
        public byte[] data;

        public BlindCopyFile(String name, byte[] data)
        {
            this.name = name;
            this.data = data;
        }
    }
}
