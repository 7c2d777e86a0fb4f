/*
 * Resolves the effective value of one property for a document element by folding a series of
 * property layers, from least to most specific, into a running result. resolveProperty sets the
 * order: header defaults, the table style and its conditional sections, table, row and cell
 * properties, paragraph and character style chains, list numbering, the element's own properties,
 * and finally a run bullet. For each layer, processLevel reads the raw value with
 * PropertyElement.getValue and passes it to a caller-supplied ProcessProperty. That processor
 * returns a ProcessStatus holding the merged value and an allDone flag. Style chains follow
 * basedOn links, either from the named style upward and stopping at allDone (direct), or
 * recursively so that ancestors merge first.
 */
package net.evsavo.document;

import net.evsavo.document.fields.PropertyFields;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;

/** Handles all the property resolution chaining.

 Evsavo documents are a combination of the base document, styles, lists, and difference properties set at
 several levels in the hierarchy. For ease of use we want to access just the runtime actual properties in use for
 any given element so we have a property tree to manage the chaining. Each element keeps the element level
 properties set in it and merges in the parent properties as needed.

 This class handles all this merging so the document developers do not need to worry about it.
 */
public class PropertyChaining {

    /// paragraph properties
    public static final int PARAGRAPH = 1;
    /// character properties
    public static final int CHARACTER = 2;
    /// table properties
    public static final int TABLE = 3;
    /// row properties
    public static final int ROW = 4;
    /// cell properties
    public static final int CELL = 5;

    /// The status of a process operation to merge the current level into the total
    public static class ProcessStatus {
        /// The value as it is after the current level is merged in
        public Object value;
        /// if true, the merge is done and no further levels need to be merged in
        public boolean allDone;

        public ProcessStatus(Object value, boolean allDone) {
            this.value = value;
            this.allDone = allDone;
        }
    }

    /// an interface to encapsulate processing a parameter
    public interface ProcessProperty {
        /**
         * Level codes tell process which layer a value came from; resolveProperty and the style
         * helpers pass one alongside each value, and nothing in this class reads them back.
         */
        public static final int LEVEL_DIRECT = 0;
        public static final int LEVEL_PARENT = 1;
        public static final int LEVEL_GRANDPARENT = 2;
        public static final int LEVEL_NUMBERING = 3;
        public static final int LEVEL_TABLE_STYLE = 4;
        public static final int LEVEL_STYLE_LINK = 5;
        public static final int LEVEL_FIRST_ROW = 6;
        public static final int LEVEL_FIRST_COLUMN = 7;
        public static final int LEVEL_WHOLE_TABLE = 8;
        public static final int LEVEL_NE_CELL = 9;
        public static final int LEVEL_NW_CELL = 10;

        /**
         * Mode codes are passed with values read from table style conditional sections; style
         * chains and element-level properties always get MODE_DEFAULT.
         */
        public static final int MODE_DEFAULT = 0;
        public static final int MODE_BAND1 = 1;
        public static final int MODE_BAND2 = 2;
        public static final int MODE_NUMBERING = 3;
        public static final int MODE_STYLE = 4;
        public static final int MODE_LINK = 5;
        public static final int MODE_FIRST_ROW = 6;
        public static final int MODE_FIRST_COLUMN = 7;
        public static final int MODE_WHOLE_TABLE = 8;
        public static final int MODE_NE_CELL = 9;
        public static final int MODE_NW_CELL = 10;
        public static final int MODE_SE_CELL = 11;
        public static final int MODE_SW_CELL = 12;
        /** Merges the value from the current level into the total value up to this point.
         @param combinedResult the value up to this point
         @param thisLevel the value at the current level
         @param level the level this is at in the hierarchy
         @param mode the table style type of the current level
         @return the merged value and whether it is the final combined value */
        public ProcessStatus process(Object combinedResult, Object thisLevel, int level, int mode);
    }

    /**
     * A processor that discards the total so far and keeps the current level's value, always
     * reporting allDone. In direct style chains the first style that sets the value therefore ends
     * the walk. Across resolveProperty's top-level layers, which only stop early for toggle
     * processors, a later layer that sets the value replaces earlier ones.
     */
    public static class ProcessObject implements ProcessProperty {
        /**
         * Private constructor; the shared OVERRIDE_PROCESSOR below is the instance this class
         * creates.
         */
        private ProcessObject() {
        }

        @Override
        public ProcessStatus process(Object combinedResult, Object thisLevel, int level, int mode) {
            return new ProcessStatus(thisLevel, true);
        }
    }

    /**
     * Shared instance; process keeps no fields, so one object serves every call.
     */
    public static ProcessObject OVERRIDE_PROCESSOR = new ProcessObject();

    /**
     * Keeps no state: the argument is ignored and all resolution goes through the static methods.
     */
    public PropertyChaining(PropertyFields elements) {
    }

    /** Resolves the value of a property by merging the document defaults, styles, numbering and element levels. */
    public static Object resolveProperty(final IPropParent base, final int tag, final PropertyElement elem, Object combinedResult, ProcessProperty processProp, boolean direct) {
        // Every layer read goes through processLevel, whose reflective getValue can throw; the
        // handlers below return whatever combinedResult held when the failure happened.
        try {
            DocHeader header = base.getHeader();
            //non-document element (like bullet or styles or document default)
            if (null == header) {
                // Without a header there are no styles or defaults to consult, so only the
                // element's own value is merged with the incoming result.
                ProcessStatus lvlStatus = processLevel(base, elem, combinedResult, processProp, ProcessProperty.LEVEL_DIRECT, ProcessProperty.MODE_DEFAULT);
                return lvlStatus.value;
            }

            //default document parameters
            IPropParent parent = getHeaderParent(tag, header);
            // Header defaults form the lowest layer. getHeaderParent returns null for TABLE, ROW
            // and CELL, so for those tags processLevel leaves combinedResult unchanged here.
            ProcessStatus lvlStatus = processLevel(parent, elem, combinedResult, processProp, ProcessProperty.LEVEL_DIRECT, ProcessProperty.MODE_DEFAULT);
            combinedResult = lvlStatus.value;

            // Only a ProcessToggle processor can stop the conditional table sections early; for
            // any other processor done stays false and every matching section is merged.
            boolean toggleProcessor = processProp instanceof ElementChar.ProcessToggle;

            // Any of table, row and cell may be null. With no table every table-style layer below
            // is skipped, and a null row or cell disables the position flags and sections that
            // need it.
            ElementTable t = base.getTable();
            ElementRow r = base.getRow();
            ElementCell c = base.getCell();

            //tabular styles
            if (null != t) {

            //row format properties
                if (null != r && null != r.getRowProps().getLinkedStyle()) {
                    // A row that has a linked style takes its style chain from that style instead
                    // of the table's, and the table-style conditional sections below are not
                    // applied at all for it.
                    String styleName = r.getRowProps().getLinkedStyle().getName2();
                    // Row and cell lookups read the linked style's TABLE property set here; other
                    // tags read the set that matches their own tag.
                    if (tag == ROW || tag == CELL) {
                        lvlStatus = resolveStyleChain(header, styleName, TABLE, elem, combinedResult, processProp, ProcessProperty.LEVEL_PARENT, direct);
                    } else {
                        lvlStatus = resolveStyleChain(header, styleName, tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_PARENT, direct);
                    }
                    combinedResult = lvlStatus.value;
                } else {
                    if (tag == ROW || tag == CELL) {
                        // For row and cell lookups the table style is consulted twice: first its
                        // TABLE property set, then in the next call its ROW or CELL set, so the
                        // more specific set overrides the table-level one.
                        lvlStatus = resolveStyleChain(header, t.getTableProps().getName2(), TABLE, elem, combinedResult, processProp, ProcessProperty.LEVEL_PARENT, direct);
                        combinedResult = lvlStatus.value;
                    }

                    //table style text properties for runs or paras inside table
                    lvlStatus = resolveStyleChain(header, t.getTableProps().getName2(), tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_PARENT, direct);
                    // For paragraphs and runs inside the table this reads the table style's
                    // paragraph or character set, placing it below the paragraph and character
                    // style chains merged later.
                    combinedResult = lvlStatus.value;


                    //table conditional formatting
                    if (t.getTableProps().getTableStyleProps() != null) {
                        // Conditional sections apply only when the table carries TableStyleProps
                        // flags and its named style resolves to a TableStyle; the flags in f
                        // decide which sections are enabled.
                        TableStyleProps f = t.getTableProps().getTableStyleProps();
                        boolean done = false;
                        String styleName = t.getTableProps().getName2();
                        ParaStyle pstyle = header.getStyleByName(styleName);
                        if (pstyle instanceof TableStyle) {
                            TableStyle s = (TableStyle) pstyle;
                            // firstRow uses the row index, while lastRow uses the row position and
                            // also requires no continuation. For example, with getRowCount 5 only
                            // position 4 counts as last, and only when getContinuation is null.
                            // lastColumn compares against the row's own cell count, so each row
                            // has its own last column.
                            boolean firstRow = (r != null && r.getRowIndex() == 0);
                            boolean lastRow = (r != null && t.getContinuation() == null && (r.getRowPosition() == t.getRowCount() - 1));
                            boolean firstColumn = (c != null && c.getColumnIndex() == 0);
                            boolean lastColumn = (r != null && c != null && (c.getColumnIndex() == r.getCellCount() - 1));

                            //whole table - for PowerPoint. Further overridden by the more specific styles
                            if (header.isPowerPointFormat() && s.getConditionalStyles() != null) {
                                // The wholeTable section is merged first, only for that header
                                // format and only when the style has conditional styles, so every
                                // later section can override it.
                                lvlStatus = resolveTableStyle(header, styleName, "wholeTable", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_DEFAULT, direct);
                                combinedResult = lvlStatus.value;
                            }

                            //row banding
                            if (r != null && ((firstRow && f.isFirstRow()) || (lastRow && f.isLastRow())))
                                ;  //special row bands (first/last)
                            else if (!done) {
                                // Reached only when the row is not an enabled first or last row,
                                // so those rows get their own sections below instead of a band.
                                if (r != null) {
                                    // Missing conditional styles or a band size of zero or less
                                    // disables row banding.
                                    if (s.getConditionalStyles() != null && s.getConditionalStyles().getRowBandSize() > 0) {
                                        // Worked example with band size 1 and the first-row flag
                                        // set: row index 3 gives row 2, 2/1 is 2, bit 0 is clear,
                                        // so odd is true and band1Horz applies; index 2 gives row
                                        // 1 and band2Horz. With band size 2 and no first-row flag,
                                        // indexes 0 and 1 fall in band1, and 2 and 3 in band2.
                                        int row = (f.isFirstRow() ? (r.getRowIndex() - 1) : r.getRowIndex());        //special band1 starts after first
                                        boolean odd = (((row / s.getConditionalStyles().getRowBandSize()) & 1) == 0);  //0=odd
                                        if (odd && f.isBand1Horz()) {
                                            lvlStatus = resolveTableStyle(header, styleName, "band1Horz", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_BAND1, direct);
                                            combinedResult = lvlStatus.value;
                                            // done becomes true only for a toggle processor that
                                            // reports allDone, which skips the column, first/last
                                            // and corner sections.
                                            done = toggleProcessor && lvlStatus.allDone;
                                        } else if (!odd && f.isBand2Horz()) {
                                            lvlStatus = resolveTableStyle(header, styleName, "band2Horz", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_NUMBERING, direct);
                                            combinedResult = lvlStatus.value;
                                            done = toggleProcessor && lvlStatus.allDone;
                                        }
                                    }//if
                                }//if
                            }

                            //column banding
                            if (!done) {
                                // Column banding skips the enabled first and last columns, which
                                // get their own sections below, and needs a positive column band
                                // size.
                                if (c != null)
                                    if (firstColumn && f.isFirstColumn())
                                        ;    //special band with first column
                                    else if (lastColumn && f.isLastColumn())
                                        ;    //special band with last column
                                    else if (s.getConditionalStyles() != null && s.getConditionalStyles().getColumnBandSize() > 0) {
                                        // Same arithmetic as rows: with band size 1 and the
                                        // first-column flag, column index 1 gives col 0, so odd is
                                        // true and band1Vert applies; index 2 gives col 1 and
                                        // band2Vert.
                                        int col = f.isFirstColumn() ? (c.getColumnIndex() - 1) : c.getColumnIndex();  //special band1 starts after first
                                        boolean odd = (((col / s.getConditionalStyles().getColumnBandSize()) & 1) == 0);  //0=odd
                                        if (odd && f.isBand1Vert()) {
                                            lvlStatus = resolveTableStyle(header, styleName, "band1Vert", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_BAND2, direct);
                                            combinedResult = lvlStatus.value;
                                            done = toggleProcessor && lvlStatus.allDone;
                                        } else if (!odd && f.isBand2Vert()) {
                                            lvlStatus = resolveTableStyle(header, styleName, "band2Vert", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_STYLE, direct);
                                            combinedResult = lvlStatus.value;
                                            done = toggleProcessor && lvlStatus.allDone;
                                        }
                                    }
                            }

                            //first/last columns
                            if (!done && c != null)
                                if (firstColumn && f.isFirstColumn()) {
                                    // First and last column sections come after banding so they
                                    // can replace a band value; at most one of them applies.
                                    lvlStatus = resolveTableStyle(header, styleName, "firstCol", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_LINK, direct);
                                    combinedResult = lvlStatus.value;
                                    done = toggleProcessor && lvlStatus.allDone;
                                } else if (lastColumn && f.isLastColumn()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "lastCol", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_FIRST_COLUMN, direct);
                                    combinedResult = lvlStatus.value;
                                    done = toggleProcessor && lvlStatus.allDone;
                                }

                            //first/last rows
                            if (!done && r != null)
                                if (firstRow && f.isFirstRow()) {
                                    // First and last row sections come after the column sections,
                                    // so for an overriding processor a row section wins over a
                                    // column section on the same cell.
                                    lvlStatus = resolveTableStyle(header, styleName, "firstRow", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_FIRST_ROW, direct);
                                    combinedResult = lvlStatus.value;
                                    done = toggleProcessor && lvlStatus.allDone;
                                } else if (lastRow && f.isLastRow()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "lastRow", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_WHOLE_TABLE, direct);
                                    combinedResult = lvlStatus.value;
                                    done = toggleProcessor && lvlStatus.allDone;
                                }

                            //corner cells (NW, NE, SW, SE)
                            if (!done && r != null && c != null) {
                                // Corner sections are the most specific and come last. Only the
                                // first matching corner is merged, and they do not update done,
                                // which nothing after them checks.
                                if (firstRow && firstColumn && f.isNwCell()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "nwCell", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_NW_CELL, direct);
                                    combinedResult = lvlStatus.value;
                                } else if (firstRow && lastColumn && f.isNeCell()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "neCell", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_NE_CELL, direct);
                                    combinedResult = lvlStatus.value;
                                } else if (lastRow && firstColumn && f.isSwCell()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "swCell", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_SW_CELL, direct);
                                    combinedResult = lvlStatus.value;
                                } else if (lastRow && lastColumn && f.isSeCell()) {
                                    lvlStatus = resolveTableStyle(header, styleName, "seCell", tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_GRANDPARENT, ProcessProperty.MODE_SE_CELL, direct);
                                    combinedResult = lvlStatus.value;
                                }
                            }//if

                        }//if
                    }//if
                }//if
            }//if

            //table, row and cell level properties for everything but paragraphs and runs
            if (tag != PARAGRAPH && tag != CHARACTER) {
                // Table, row and cell properties are merged in that order, so the cell's own
                // setting overrides the row's, which overrides the table's; paragraph and run
                // lookups never read these sets.
                if (null != t) {
                    lvlStatus = processLevel(t.getTableProps(), elem, combinedResult, processProp, ProcessProperty.LEVEL_WHOLE_TABLE, ProcessProperty.MODE_DEFAULT);
                    combinedResult = lvlStatus.value;
                }
                if (null != r) {
                    lvlStatus = processLevel(r.getRowProps(), elem, combinedResult, processProp, ProcessProperty.LEVEL_NE_CELL, ProcessProperty.MODE_DEFAULT);
                    combinedResult = lvlStatus.value;
                }
                if (null != c) {
                    lvlStatus = processLevel(c.getCellProps(), elem, combinedResult, processProp, ProcessProperty.LEVEL_NW_CELL, ProcessProperty.MODE_DEFAULT);
                    combinedResult = lvlStatus.value;
                }
            }//if


            // numbering is true only for run lookups whose paragraph style's character properties
            // report numbering; it decides the order of the sub-list and style-chain layers below.
            boolean numbering = false;
            if (tag == CHARACTER) {
                ElementPara para = base.getParagraph();
                if (null != para) {
                    ParaStyle paraStyle = header.getStyleByName(para.getParaProps().getName2());
                    if (null != paraStyle)
                        numbering = paraStyle.getCharProps().hasNumbering();
                }
            }
            boolean bullet = false;
            // bullet is set only for an inline ElementChar with a bullet, when the lookup is for a
            // paragraph or run property and elem is not itself a numbering property.
            // resolveSubList repeats the same guard and skips its layer when bullet is set.
            if ((tag == PARAGRAPH || tag == CHARACTER) && !elem.isNumbering() && base.isInline()) //idx numbering, not already doing direct numbering
            {
                //the run level numbering is added as a final element below
                if (base instanceof ElementChar && ((ElementChar) base).hasBullet())
                    bullet = true;
            }//if


            //the paragraph style can list numbering directly or the character style can list it indirectly.
            //We handle both by choosing whether the style levels are processed before or after the indirect numbering.
            if (numbering) {
                // With style numbering the sub-list layer goes in first, so the paragraph and
                // character style chains merged after it can override it.
                combinedResult = resolveSubList(tag, base, combinedResult, elem, processProp, bullet);
                combinedResult = resolveParentLevels(header, tag, base, combinedResult, elem, processProp, direct);
            } else {
                // Otherwise the style chains go first and the sub-list layer overrides them.
                combinedResult = resolveParentLevels(header, tag, base, combinedResult, elem, processProp, direct);
                combinedResult = resolveSubList(tag, base, combinedResult, elem, processProp, bullet);
            }


            //the element's own properties
            lvlStatus = processLevel(base, elem, combinedResult, processProp, ProcessProperty.LEVEL_FIRST_COLUMN, ProcessProperty.MODE_DEFAULT);
            // The element's own properties are merged after every style and numbering layer, so a
            // direct setting overrides them; only a run bullet is merged later.
            combinedResult = lvlStatus.value;

            //run level numbering belongs to the char but is output as though it is part of the paragraph, so is done last.
            if (bullet) {
                // The bullet's sub-list is merged last of all, reading its paragraph set for
                // paragraph lookups and its character set for run lookups, so it overrides even
                // the run's own properties.
                ParaSubList numbering2 = base.getParaSubList();
                lvlStatus = processLevel((tag == PARAGRAPH ? numbering2.getParaProps() : numbering2.getCharProps()),
                        elem, combinedResult, processProp, ProcessProperty.LEVEL_NUMBERING, ProcessProperty.MODE_DEFAULT);
                combinedResult = lvlStatus.value;
            }

            return combinedResult;

        } catch (NoSuchFieldException e) {
            // Reflection failures from getValue end resolution here; control falls through to the
            // final return with the layers merged before the failure.
            Diagnostics.trap();
        } catch (IllegalAccessException e) {
            Diagnostics.trap();
        }

        return combinedResult;
    }

    //goes up the parent levels (paragraph, then char)
    private static Object resolveParentLevels(DocHeader header, int tag, IPropParent base, Object combinedResult,
                                              final PropertyElement elem, final ProcessProperty processProp, boolean direct) throws NoSuchFieldException, IllegalAccessException {
        ProcessStatus lvlStatus;

        // Only paragraph and run lookups consult style chains here; other tags return
        // combinedResult unchanged.
        if (tag == PARAGRAPH || tag == CHARACTER) {
            ElementPara para = base.getParagraph();
            // The containing paragraph's style chain is merged first, then the style named by base
            // itself, so base's own style overrides the paragraph style. A base with no paragraph
            // skips the first chain.
            if (null != para) {
                String paraStyleName = para.getParaProps().getName2();
                lvlStatus = resolveStyleChain(header, paraStyleName, tag, elem, combinedResult, processProp, ProcessProperty.LEVEL_STYLE_LINK, direct);
                combinedResult = lvlStatus.value;
            }

            String charStyleName = base.getName2();
            // Paragraph lookups pass LEVEL_FIRST_ROW for this second chain and run lookups pass
            // LEVEL_STYLE_LINK, so run lookups report both chains with the same level.
            lvlStatus = resolveStyleChain(header, charStyleName, tag, elem, combinedResult, processProp, (tag == PARAGRAPH ? ProcessProperty.LEVEL_FIRST_ROW : ProcessProperty.LEVEL_STYLE_LINK), direct);
            combinedResult = lvlStatus.value;
        }//if
        return combinedResult;
    }

        //run level indirect numbering (if present)
    private static Object resolveSubList(int tag, IPropParent base, Object combinedResult,
                                              final PropertyElement elem, final ProcessProperty processProp, boolean bullet) throws NoSuchFieldException, IllegalAccessException {
        ProcessStatus lvlStatus;
        // Uses the same guard as the bullet flag in resolveProperty; when bullet is set this layer
        // is left for resolveProperty to merge after the element's own properties.
        if ((tag == PARAGRAPH || tag == CHARACTER) && !elem.isNumbering() && base.isInline()) //idx numbering, not already doing direct numbering
        {
            //the run level numbering is added as a final element below
            if (bullet)
                ;
            else {
                ParaSubList numbering2 = base.getParaSubList();
                // A missing sub-list leaves the result unchanged.
                if (null != numbering2) {
                    lvlStatus = processLevel((tag == PARAGRAPH ? numbering2.getParaProps() : numbering2.getCharProps()),
                            elem, combinedResult, processProp, ProcessProperty.LEVEL_NUMBERING, ProcessProperty.MODE_DEFAULT);
                    combinedResult = lvlStatus.value;
                }
            }
        }//if

        return combinedResult;
    }


    //Get the style from the doc header, and recurse down through the basedOn products
    private static ProcessStatus resolveStyleChain(DocHeader defaultHeader, String styleName, int tag, final PropertyElement elem, Object combinedResult, final ProcessProperty processProp, int level, boolean direct) throws NoSuchFieldException, IllegalAccessException {
        ProcessStatus lvlStatus;

        // Direct mode walks from the named style through its basedOn links, merging the most
        // specific style first and returning as soon as a level reports allDone. Otherwise
        // recursion merges the base style first and this style last, so derived styles override
        // ancestors.
        if (direct) {
            // In direct mode the starting name is looked up as given, even a default-style name;
            // only basedOn links pass through getBasedOnName, which ends the walk at a default
            // name. An unknown name also ends the walk.
            for (ParaStyle nextHdr = null; styleName != null; ) {
                nextHdr = defaultHeader.getStyleByName(styleName);
                if (nextHdr == null)
                    break;
                IPropParent parent = getStyleParent(tag, nextHdr);
                lvlStatus = processLevel(parent, elem, combinedResult, processProp, level, ProcessProperty.MODE_DEFAULT);
                combinedResult = lvlStatus.value;
                if (lvlStatus.allDone)
                    return lvlStatus;

                styleName = getBasedOnName(nextHdr);
            }//for
            // Reaching the end of the chain reports allDone false, even if values were merged.
            return new ProcessStatus(combinedResult, false);
        }

        // In non-direct mode a default-style name or an unknown style contributes nothing and
        // returns the incoming result.
        if (isDefaultStyle(styleName)) {
            return new ProcessStatus(combinedResult, false);
        }

        ParaStyle paraStyle = defaultHeader.getStyleByName(styleName);
        if (null == paraStyle)
            return new ProcessStatus(combinedResult, false);

        //get parent style first
        styleName = getBasedOnName(paraStyle);
        if (null != styleName) {
            lvlStatus = resolveStyleChain(defaultHeader, styleName, tag, elem, combinedResult, processProp, level, false);
            // If an ancestor already reports allDone, Diagnostics.trap is called and the
            // ancestor's status is returned without merging this style.
            if (lvlStatus.allDone) {
                Diagnostics.trap();
                return lvlStatus;
            }
            combinedResult = lvlStatus.value;
        }


        //then this property
        IPropParent parent = getStyleParent(tag, paraStyle);
        // This style's own level is merged last, and its status, including allDone, goes back to
        // the caller.
        lvlStatus = processLevel(parent, elem, combinedResult, processProp, level, ProcessProperty.MODE_DEFAULT);
        return lvlStatus;
    }

    /**
     * Returns the basedOn name, or null when it is one of the default names, which ends every
     * chain walk.
     */
    private static String getBasedOnName(ParaStyle paraStyle) {
        String parentStyleName = paraStyle.getBasedOn();

        if (isDefaultStyle(parentStyleName))
            return null; //no parent style
        else
            return parentStyleName;
    }

    /**
     * Exact, case-sensitive match on three names; null or any other name is not a default.
     */
    private static boolean isDefaultStyle(String parentStyleName) {
        if ("NoList".equals(parentStyleName) || "DefaultParagraphFont".equals(parentStyleName) || "TableNormal".equals(parentStyleName))
            return true;
        else
            return false;
    }

    /**
     * Same two traversal orders as resolveStyleChain, but each step reads only the conditional
     * section named by tableType.
     */
    private static ProcessStatus resolveTableStyle(DocHeader defaultHeader, String styleName, String tableType, int tag, final PropertyElement elem, Object combinedResult, final ProcessProperty processProp, int level, int mode, boolean direct) throws NoSuchFieldException, IllegalAccessException {
        ProcessStatus lvlStatus = null;

        // In direct mode a style without conditional styles or without that section is passed over
        // and the walk continues to its basedOn style; a name that does not resolve to a
        // TableStyle ends the walk.
        if (direct) {
            for (TableStyle nextHdr = null; styleName != null; ) {
                ParaStyle pstyle = defaultHeader.getStyleByName(styleName);
                if (!(pstyle instanceof TableStyle))
                    break;
                TableStyle s = (TableStyle) pstyle;
                if (s.getConditionalStyles() == null) {
                    styleName = getBasedOnName(pstyle);
                    continue;
                }
                // The section comes back as a TableStyle, so getStyleParent can read its table,
                // row or cell set as well as its paragraph and character sets.
                nextHdr = s.getConditionalStyles().getStyle(tableType);
                if (nextHdr == null) {
                    styleName = getBasedOnName(pstyle);
                    continue;
                }

                IPropParent parent = getStyleParent(tag, nextHdr);
                lvlStatus = processLevel(parent, elem, combinedResult, processProp, level, mode);
                combinedResult = lvlStatus.value;
                if (lvlStatus.allDone)
                    return lvlStatus;
                styleName = getBasedOnName(pstyle);
            }//for
            return new ProcessStatus(combinedResult, false);
        }

        if (isDefaultStyle(styleName)) {
            return new ProcessStatus(combinedResult, false);
        }

        ParaStyle pstyle = defaultHeader.getStyleByName(styleName);
        if (!(pstyle instanceof TableStyle))
            return new ProcessStatus(combinedResult, false);
        TableStyle s = (TableStyle) pstyle;

        // Non-direct mode recurses to the base table style first, so its section is merged before
        // this style's section.
        if (getBasedOnName(pstyle) != null) {
            lvlStatus = resolveTableStyle(defaultHeader, getBasedOnName(pstyle), tableType, tag, elem, combinedResult, processProp, level, mode, false);
            if (lvlStatus.allDone) {
                Diagnostics.trap();
                return lvlStatus;
            }
            combinedResult = lvlStatus.value;
        }

        // The base style's contribution is kept even when this style has no conditional styles or
        // lacks the section.
        if (s.getConditionalStyles() == null) {
            return new ProcessStatus(combinedResult, false);
        }
        TableStyle ts = s.getConditionalStyles().getStyle(tableType);
        if (ts == null) {
            return new ProcessStatus(combinedResult, false);
        }

        IPropParent parent = getStyleParent(tag, ts);
        lvlStatus = processLevel(parent, elem, combinedResult, processProp, level, mode);
        return lvlStatus;
    }

    /**
     * Header defaults exist only for paragraph and character properties; any other tag yields
     * null, which processLevel treats as an empty layer.
     */
    private static IPropParent getHeaderParent(int tag, DocHeader defaultHeader) {
        switch (tag) {
            case PARAGRAPH:
                return defaultHeader.getParaProps();
            case CHARACTER:
                return defaultHeader.getChrProps();
            default:
                return null;
        }
    }

    /**
     * Maps a property tag to the matching property set of a style. CELL, TABLE and ROW cast to
     * TableStyle, so callers must pass a table style for those tags; an unknown tag throws
     * IllegalArgumentException.
     */
    private static IPropParent getStyleParent(int tag, ParaStyle pstyle) {
        IPropParent parent = null;
        switch (tag) {
            case PARAGRAPH:
                parent = pstyle.getParaProps();
                break;
            case CHARACTER:
                parent = pstyle.getCharProps();
                break;
            case CELL:
                parent = ((TableStyle) pstyle).getCellProps();
                break;
            case TABLE:
                parent = ((TableStyle) pstyle).getTableProps();
                break;
            case ROW:
                parent = ((TableStyle) pstyle).getRowProps();
                break;
            default:
                throw new IllegalArgumentException("unknown type " + tag);
        }
        return parent;
    }

    /**
     * Merges one layer. A null property set or a null value from getValue means the layer does not
     * set this property, so the result passes through with allDone false. Only a non-null value
     * reaches processProp, which decides both the merged value and allDone.
     */
    private static ProcessStatus processLevel(IPropParent parent, final PropertyElement elem, Object combinedResult, final ProcessProperty processProp, int level, int mode) throws NoSuchFieldException, IllegalAccessException {
        if (parent == null)
            return new ProcessStatus(combinedResult, false);
        //now add this entry into the overall one
        Object thisResult = elem.getValue(parent);
        if (thisResult != null) {
            return processProp.process(combinedResult, thisResult, level, mode);
        } else {
            return new ProcessStatus(combinedResult, false);
        }
    }
}
