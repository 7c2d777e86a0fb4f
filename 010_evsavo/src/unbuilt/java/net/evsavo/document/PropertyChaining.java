/*
 * Resolves one formatting property for a document object by visiting every level that can define
 * it, from document-wide defaults, through table and style chains, numbering and the object's own
 * properties, to optional bullet text. At each level processLevel reads the value through a
 * PropertyElement, skips nulls and hands the value to a ProcessProperty, which merges it into the
 * running result and reports whether it is done. That running result is passed along as defValue,
 * so the order of the steps fixes precedence: with a processor that replaces the result, the last
 * level that has a value wins. The outerIn flag picks how each style chain is walked: from the
 * named style out through its based-on styles, stopping once the processor is done, or from the
 * deepest base style inward.
 */
package net.evsavo.document;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Assertions;

public class PropertyChaining {

    /**
     * Merge step used at each level; the LEVEL and PART values are passed only as tags. The code
     * uses levels 0 (header default, or no header), 1 (table style), 2 (conditional table style
     * parts), 3 (numbering and bullet text), 5 (paragraph and character style chains), 6 (a
     * paragraph's own style), 7 (the object itself) and 8, 9, 10 (direct table, row and cell
     * properties).
     */
    public interface ProcessProperty {
        int LEVEL_0 = 0;
        int LEVEL_1 = 1;
        int LEVEL_2 = 2;
        int LEVEL_3 = 3;
        int LEVEL_4 = 4;
        int LEVEL_5 = 5;
        int LEVEL_6 = 6;
        int LEVEL_7 = 7;
        int LEVEL_8 = 8;
        int LEVEL_9 = 9;
        int LEVEL_10 = 10;

        /**
         * Parts tag the conditional table style sections: 0 whole table or unconditional, 1
         * band1Horz, 2 band1Vert, 3 band2Horz, 4 band2Vert, 5 firstCol, 6 firstRow, 7 lastCol, 8
         * lastRow, 9 neCell, 10 nwCell, 11 seCell, 12 swCell.
         */
        int PART_0 = 0;
        int PART_1 = 1;
        int PART_2 = 2;
        int PART_3 = 3;
        int PART_4 = 4;
        int PART_5 = 5;
        int PART_6 = 6;
        int PART_7 = 7;
        int PART_8 = 8;
        int PART_9 = 9;
        int PART_10 = 10;
        int PART_11 = 11;
        int PART_12 = 12;

        /**
         * Gets the result built up so far and the non-null value found at this level, and returns
         * the new result. Its done flag ends an outerIn style chain walk early, and for toggle
         * processors it routes a conditional table part's value into the separate XOR step.
         */
        ProcessStatus process(Object combinedResult, Object thisLevel, int level, int part);
    }

    /**
     * Mutable pair passed back from each level: the merged value, and whether resolution may stop
     * here.
     */
    public static class ProcessStatus {
        public Object result;
        public boolean done;

        public ProcessStatus(Object combinedResult, boolean allDone) {
            this.result = combinedResult;
            this.done = allDone;
        }
    }

    /**
     * Ignores the running result and returns this level's value as done. In an outerIn chain walk,
     * the first style that defines the value therefore wins. Elsewhere each later non-null level
     * overwrites it.
     */
    public static class ProcessObject implements ProcessProperty {
        private ProcessObject() {
        }

        @Override
        public ProcessStatus process(Object combinedResult, Object thisLevel, int level, int part) {
            return new ProcessStatus(thisLevel, true);
        }
    }

    /**
     * Shared stateless instance. The private constructor leaves this as the only way to get a
     * ProcessObject.
     */
    public static ProcessObject PASS_THROUGH = new ProcessObject();

    /**
     * Property type picks which section of the header and of each style is read (see
     * getHeaderParent and getStyleParent), and which table and numbering levels are visited.
     */
    public static final int PARA = 1;
    public static final int CHAR = 2;
    public static final int TABLE = 3;
    public static final int TABLE_ROW = 4;
    public static final int TABLE_CELL = 5;

    /**
     * The property type should be one of the static types listed above and determines which thread of properties to go up.
     * This checks for the property at each level - header defaults, table styles, direct table/row/cell properties,
     * paragraph and character styles, numbering and the object itself.
     *
     * @param startObj     the initial object to start at
     * @param propertyType type from the list above
     * @param propElement  the element that reads the property value at each level
     * @param defValue     the default to start the result with
     * @param processProp  the object to handle process each value in the tree
     * @param outerIn      true to walk each style chain from the style out to its based-on styles
     * @return return the final (combined) result
     */
    public static Object resolveProperty(IPropParent startObj, int propertyType, PropertyElement propElement,
                                         Object defValue, ProcessProperty processProp, boolean outerIn) {
        try {
            // Without a DocHeader no styles can be looked up, so only startObj's own value is
            // merged into defValue at level 0. Otherwise the next step seeds defValue with the
            // header default for this type.
            DocHeader docHeader = startObj.aE();
            if (docHeader == null) // if not in a header, just do straight properties (no style)
                return processLevel(startObj, propElement, defValue, processProp, 0, 0).result;

            // first find out if the default value before stylesheets/numerbing/etc (the value in the header object itself)
            defValue = processLevel(getHeaderParent(propertyType, docHeader), propElement, defValue, processProp,
                    0, 0).result;
            // For toggle processors, done results from conditional table parts are held back in
            // toggleResult and XOR-ed onto the value at the end instead of replacing it.
            boolean toggleProperty = (processProp instanceof net.evsavo.document.element.ElementChar.ProcessToggle);

            // Each of table, row and cell may be null. For example, text outside any table has et
            // null and skips every table level below.
            ElementTable et = startObj.aJ();
            ElementRow er = startObj.aK();
            ElementCell ec = startObj.aL();

            if (et != null) {
                boolean setValue = false;
                // A row whose er.e().m() is non-null has its style chain tried first at LEVEL_1.
                // For row and cell types that chain is read in its TABLE section.
                if ((er != null) && (er.e().m() != null)) {
                    ProcessStatus ds;
                    if ((propertyType == TABLE_ROW) || (propertyType == TABLE_CELL))
                        ds = resolveStyleChain(docHeader, er.e().m().aF(), TABLE, propElement, defValue, processProp, ProcessProperty.LEVEL_1, outerIn);
                    else
                        ds = resolveStyleChain(docHeader, er.e().m().aF(), propertyType, propElement, defValue, processProp, ProcessProperty.LEVEL_1, outerIn);
                    // Only a chain that reports done suppresses the table's own style and all of
                    // its conditional parts.
                    if (ds.done) {
                        setValue = true;
                        Assertions.trap();
                        defValue = ds.result;
                    }
                }

                if (!setValue) {
                    // For row and cell types, the table style's TABLE section is merged first and
                    // its row or cell section second, so row and cell values combine after
                    // table-wide ones.
                    if ((propertyType == TABLE_ROW) || (propertyType == TABLE_CELL))
                        defValue = resolveStyleChain(docHeader, et.d().aF(), TABLE, propElement, defValue, processProp, ProcessProperty.LEVEL_1, outerIn).result;

                    defValue = resolveStyleChain(docHeader, et.d().aF(), propertyType, propElement, defValue, processProp, ProcessProperty.LEVEL_1, outerIn).result;

                    // Conditional parts apply only when et.d().D() is non-null. Its flags enable
                    // each part separately.
                    if (et.d().D() != null) {
                        // ok, what style cells do we apply
                        TableStyleProps tsEnabled = et.d().D();
                        String styleName = et.d().aF();
                        // look up the table style itself by its name
                        ParaStyle st = docHeader.c(styleName);
                        if (st instanceof TableStyle) {
                            TableStyle ts = (TableStyle) st;
                            TableStyles tss = ts.w();
                            if (tss != null) {
                                // Position flags. firstRow needs er.k() == 0. lastRow also needs
                                // et.b() to be null. lastCol compares the cell's z() with the
                                // row's s() minus one: in a row whose s() is 4, the cell with z()
                                // 3 is lastCol. Without a row, lastCol stays false.
                                boolean firstRow = (er != null) && (er.k() == 0);
                                boolean lastRow = (er != null) && (et.b() == null) && (er.f() == (et.N() - 1));
                                boolean firstCol = (ec != null) && (ec.z() == 0);
                                boolean lastCol = (er != null) && (ec != null) && (ec.z() == (er.s() - 1));
                                Object toggleResult = null;

                                // wholeTable is applied only when docHeader.m() is true. Its
                                // result always replaces defValue, even for toggle processors, and
                                // its done flag is ignored.
                                if (docHeader.m()) {
                                    ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "wholeTable", propertyType,
                                            propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_0, outerIn);
                                    defValue = s.result;
                                }

                                // row banding, skipped for rows that get a first/last row style
                                if (er != null) {
                                    // A first or last row is excluded from banding only when that
                                    // part is both enabled and defined in tss.
                                    boolean rce1 = tsEnabled.b() && (tss.i() != null);
                                    boolean rce2 = tsEnabled.d() && (tss.k() != null);
                                    boolean firstlastRow = (firstRow && rce1) || (lastRow && rce2);

                                    if ((!firstlastRow) && (tss.q() > 0)) {
                                        // Rows are grouped into runs of tss.q(), and runs
                                        // alternate between band1Horz and band2Horz. When the
                                        // first-row part applies, counting starts at the second
                                        // row. Example with q() 1 and rce1 true: row 1 gives rn 0
                                        // (band1), row 2 gives rn 1 (band2). With q() 2 and rce1
                                        // false, rows 0 and 1 are band1 and rows 2 and 3 are
                                        // band2.
                                        int rn = rce1 ? (er.k() - 1) : er.k();
                                        if ((((rn / tss.q()) & 1) == 0)) {
                                            if (tsEnabled.e()) { // ok, odd
                                                ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "band1Horz", propertyType,
                                                        propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_1, outerIn);
                                                // A done result from a toggle processor is kept
                                                // aside for the final XOR. Otherwise this part's
                                                // result becomes the running value.
                                                if (toggleProperty && s.done)
                                                    toggleResult = s.result;
                                                else
                                                    defValue = s.result;
                                            }
                                        } else {
                                            if (tsEnabled.g()) { // ok, even
                                                ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "band2Horz", propertyType,
                                                        propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_3, outerIn);
                                                if (toggleProperty && s.done)
                                                    toggleResult = s.result;
                                                else
                                                    defValue = s.result;
                                            }
                                        }
                                    }
                                }

                                // column banding, skipped for columns that get a first/last column style
                                if (ec != null) {
                                    // Same exclusion test as for rows, using the first- and
                                    // last-column parts.
                                    boolean rce1 = tsEnabled.a() && (tss.h() != null);
                                    boolean rce2 = tsEnabled.c() && (tss.j() != null);
                                    boolean firstlastCol = (firstCol && rce1) || (lastCol && rce2);
                                    // just assume first/last property override the row/odd property
                                    if ((!firstlastCol) && (tss.r() > 0)) {
                                        // Columns band the same way with tss.r(). Example with r()
                                        // 1 and the first-column part applying: column 1 gives cn
                                        // 0 (band1Vert) and column 2 gives cn 1 (band2Vert).
                                        int cn = rce1 ? (ec.z() - 1) : ec.z();
                                        if (((cn / tss.r()) & 1) == 0) {
                                            if (tsEnabled.f()) { // ok, odd
                                                ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "band1Vert", propertyType,
                                                        propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_2, outerIn);
                                                if (toggleProperty && s.done)
                                                    toggleResult = s.result;
                                                else
                                                    defValue = s.result;
                                            }
                                        } else {
                                            if (tsEnabled.h()) { // ok, even
                                                ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "band2Vert", propertyType,
                                                        propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_4, outerIn);
                                                if (toggleProperty && s.done)
                                                    toggleResult = s.result;
                                                else
                                                    defValue = s.result;
                                            }
                                        }
                                    }
                                }

                                // first/last row do not override the corner cells, so do these first
                                // not the next, because if firstcol we know it's not lastcol and visa versa and
                                // firstrow/lastrow do not overwrite corner cases
                                if (ec != null) {
                                    // firstCol and lastCol exclude each other here. firstCol needs
                                    // only its enable flag, while lastCol also needs tss.j() to be
                                    // defined.
                                    if (firstCol && tsEnabled.a()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "firstCol", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_5, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    } else {
                                        if (lastCol && tsEnabled.c() && tss.j() != null) {
                                            ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "lastCol", propertyType,
                                                    propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_7, outerIn);
                                            if (toggleProperty && s.done)
                                                toggleResult = s.result;
                                            else
                                                defValue = s.result;
                                        }
                                    }
                                }

                                if (er != null) {
                                    // Row parts are merged after column parts and banding, so with
                                    // a replacing processor firstRow or lastRow overrides them.
                                    if (firstRow && tsEnabled.b()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "firstRow", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_6, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    } else if (lastRow && tsEnabled.d() && (tss.k() != null)) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "lastRow", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_8, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    }
                                }

                                if ((er != null) && (ec != null)) {
                                    // Corner parts come last and take precedence over row, column
                                    // and band parts. The checks run in the order nw, ne, sw, se,
                                    // and only the first match is applied.
                                    if (firstRow && firstCol && tsEnabled.j()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "nwCell", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_10, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    } else if (firstRow && lastCol && tsEnabled.i()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "neCell", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_9, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    } else if (lastRow && firstCol && tsEnabled.l()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "swCell", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_12, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    } else if (lastRow && lastCol && tsEnabled.k()) {
                                        ProcessStatus s = resolveTableStyleChain(docHeader, styleName, "seCell", propertyType,
                                                propElement, defValue, processProp, ProcessProperty.LEVEL_2, ProcessProperty.PART_11, outerIn);
                                        if (toggleProperty && s.done)
                                            toggleResult = s.result;
                                        else
                                            defValue = s.result;
                                    }
                                }

                                // Only the last toggle part that reported done is kept, because
                                // each one overwrites toggleResult. Example: a style gives true
                                // and nwCell toggles with true, so the value becomes false.
                                if (toggleResult != null) {
                                    // With no earlier value, the toggle result is used as is.
                                    // Otherwise both values must be Booleans for the XOR casts.
                                    if (defValue == null) {
                                        Assertions.trap();
                                        defValue = toggleResult;
                                    } else {
                                        // now change this value by the result
                                        defValue = ((Boolean) defValue) ^ ((Boolean) toggleResult);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // direct table, row and cell properties
            if ((propertyType != PARA) && (propertyType != CHAR)) {
                // Direct properties are merged table, then row, then cell, so with a replacing
                // processor the cell's own setting wins. Paragraph and character types skip this
                // step.
                if (et != null)
                    defValue = processLevel(et.d(), propElement, defValue, processProp, ProcessProperty.LEVEL_8, ProcessProperty.PART_0).result;
                if (er != null)
                    defValue = processLevel(er.e(), propElement, defValue, processProp, ProcessProperty.LEVEL_9, ProcessProperty.PART_0).result;
                if (ec != null)
                    defValue = processLevel(ec.k(), propElement, defValue, processProp, ProcessProperty.LEVEL_10, ProcessProperty.PART_0).result;
            }

            // For a character inside a paragraph, that paragraph's style decides the order used
            // below. If its j() reports J() true or a non-null s(), numbering is merged before the
            // style chains, so style values override it.
            boolean processNumberingStyle = false;
            if (propertyType == CHAR) {
                ElementPara ep = startObj.aI();
                if (ep != null) {
                    ParaStyle ps = docHeader.c(ep.v().aF());
                    if (ps != null)
                        processNumberingStyle = (ps.j().J() || (ps.j().s() != null));
                }
            }

            boolean processBulletText = false;
            if ((propertyType == PARA) || (propertyType == CHAR)) {
                // Bullet text is handled only when propElement.a() is false, startObj.aG() is
                // true, and startObj is an ElementChar whose b() is true. In that case numbering
                // is skipped in resolveNumberingProperty and merged after the object's own
                // properties instead, so it takes precedence over them.
                if ((!propElement.a()) && (startObj.aG())) {
                    if (startObj instanceof ElementChar)
                        processBulletText = (((ElementChar) startObj).b());
                }
            }

            // Whichever step runs later overrides the earlier one when the processor replaces
            // values.
            if (processNumberingStyle) {
                defValue = resolveNumberingProperty(propertyType, startObj, defValue, propElement,
                        processProp, processBulletText);
                defValue = resolveHeaderProperty(docHeader, propertyType, startObj, defValue, propElement, processProp, outerIn);
            } else {
                defValue = resolveHeaderProperty(docHeader, propertyType, startObj, defValue, propElement, processProp, outerIn);
                defValue = resolveNumberingProperty(propertyType, startObj, defValue, propElement,
                        processProp, processBulletText);
            }

            // the object's own properties
            defValue = processLevel(startObj, propElement, defValue, processProp, ProcessProperty.LEVEL_7,
                    ProcessProperty.PART_0).result;

            // ok, only process this level if asked!
            if (processBulletText)
                defValue = processLevel((propertyType == PARA) ? startObj.aH().l() : startObj.aH().m(),
                        propElement, defValue, processProp, ProcessProperty.LEVEL_3, ProcessProperty.PART_0).result;

            // Order so far: header default, table style levels, direct table properties, styles
            // and numbering, the object, then bullet text.
            return defValue;
        }

        catch (NoSuchFieldException ex) {
            // Reflection failures reading a property end resolution early. The value merged up to
            // that point is returned, not the caller's original default.
            Assertions.trap();
            return defValue;
        }
        catch (IllegalAccessException ex) {
            Assertions.trap();
            return defValue;
        }
    }

    /**
     * Only paragraph and character types have style chains here. The enclosing paragraph's style
     * is merged at LEVEL_5, then startObj's own style name: LEVEL_6 for paragraphs, LEVEL_5 for
     * characters. The done flags are dropped and only the values are kept.
     */
    private static Object resolveHeaderProperty(DocHeader docHeader, int propertyType, IPropParent startObj, Object defValue,
                                                PropertyElement propElement, ProcessProperty processProp, boolean outerIn)
            throws NoSuchFieldException, IllegalAccessException {
        if ((propertyType == PARA) || (propertyType == CHAR)) {
            ElementPara ep = startObj.aI();
            if (ep != null)
                defValue = resolveStyleChain(docHeader, ep.v().aF(), propertyType, propElement, defValue, processProp, ProcessProperty.LEVEL_5, outerIn).result;

            defValue = resolveStyleChain(docHeader, startObj.aF(), propertyType, propElement, defValue, processProp, (propertyType == PARA) ? ProcessProperty.LEVEL_6 : ProcessProperty.LEVEL_5, outerIn).result;
        }
        return defValue;
    }

    /**
     * Reads numbering from startObj.aH(): l() for paragraphs, m() for characters, at LEVEL_3. It
     * is skipped when that is null, when propElement.a() is true, when startObj.aG() is false, or
     * when bullet text will apply the same level later.
     */
    private static Object resolveNumberingProperty(int propertyType, IPropParent startObj, Object defValue,
                                                   PropertyElement propElement, ProcessProperty processProp, boolean processBulletText)
            throws NoSuchFieldException, IllegalAccessException {
        if ((propertyType == PARA) || (propertyType == CHAR)) {
            if ((!propElement.a()) && (startObj.aG()) && (!processBulletText)) {
                ParaSubList psl = startObj.aH();
                if (psl != null)
                    defValue = processLevel((propertyType == PARA) ? psl.l() : psl.m(), propElement, defValue,
                            processProp, ProcessProperty.LEVEL_3, ProcessProperty.PART_0).result;
            }
        }
        return defValue;
    }

    /**
     * outerIn starts at styleName and follows based-on names until a name is null, a style is
     * unknown, or the processor is done. For example, Heading1 based on Normal, based on
     * DefaultParagraphFont, visits Heading1 then Normal. The other mode recurses to the deepest
     * base first and merges the named style last, so derived values combine after inherited ones.
     * Built-in and unknown names contribute nothing.
     */
    private static ProcessStatus resolveStyleChain(DocHeader hdr,
                                                   String styleName,
                                                   int propertyType, PropertyElement propElement,
                                                   Object combinedResult, ProcessProperty processProp, int level, boolean outerIn)
            throws NoSuchFieldException, IllegalAccessException {
        if (outerIn) {
            ParaStyle ps;
            for (; styleName != null; styleName = getBasedOnStyleName(ps)) {
                ps = hdr.c(styleName);
                if (ps == null)
                    break;
                ProcessStatus ds = processLevel(getStyleParent(propertyType, ps), propElement, combinedResult, processProp, level, ProcessProperty.PART_0);
                combinedResult = ds.result;
                if (ds.done)
                    return ds;
            }

            return new ProcessStatus(combinedResult, false);
        } else {
            if (isBuiltInStyle(styleName))
                return new ProcessStatus(combinedResult, false);

            ParaStyle ps = hdr.c(styleName);
            if (ps == null)
                return new ProcessStatus(combinedResult, false);

            styleName = getBasedOnStyleName(ps);
            if (styleName != null) {
                ProcessStatus ds = resolveStyleChain(hdr, styleName, propertyType, propElement, combinedResult, processProp, level, false);
                // In inner-out mode, a base style that is already done is returned without merging
                // the derived style.
                if (ds.done) {
                    Assertions.trap();
                    return ds;
                }
                combinedResult = ds.result;
            }

            return processLevel(getStyleParent(propertyType, ps), propElement, combinedResult, processProp, level, ProcessProperty.PART_0);
        }
    }

    /**
     * The style's g() is followed as its based-on name. A built-in name maps to null so the walk
     * ends there.
     */
    private static String getBasedOnStyleName(ParaStyle ps) {
        String styleName = ps.g();
        return (isBuiltInStyle(styleName)) ? null : styleName;
    }

    /**
     * These three names are never looked up as based-on styles.
     */
    private static boolean isBuiltInStyle(String styleName) {
        return ("NoList".equals(styleName) || "DefaultParagraphFont".equals(styleName) || "TableNormal".equals(styleName));
    }

    /**
     * Walks the based-on chain like resolveStyleChain, but at each TableStyle it reads only the
     * conditional section named by overrideType (for example "firstRow") through ts.w().a(). The
     * walk stops at the first style that is not a TableStyle.
     */
    private static ProcessStatus resolveTableStyleChain(DocHeader docHeader,
                                                         String styleName, String overrideType,
                                                         int propertyType, PropertyElement propElement,
                                                         Object combinedResult, ProcessProperty processProp, int level, int part, boolean outerIn)
            throws NoSuchFieldException, IllegalAccessException {
        if (outerIn) {
            ParaStyle ps;
            TableStyle ts;

            // A continue below still runs the for-update, so a style without this section moves on
            // to its based-on style rather than ending the walk.
            for (; styleName != null; styleName = getBasedOnStyleName(ps)) {
                ps = docHeader.c(styleName);
                if (!(ps instanceof TableStyle))
                    break;
                ts = (TableStyle) ps;
                if (ts.w() == null)
                    continue;
                ts = ts.w().a(overrideType);
                if (ts == null)
                    continue;

                ProcessStatus ds = processLevel(getStyleParent(propertyType, ts), propElement, combinedResult, processProp, level, part);
                combinedResult = ds.result;
                if (ds.done)
                    return ds;
            }

            return new ProcessStatus(combinedResult, false);
        } else {
            if (isBuiltInStyle(styleName))
                return new ProcessStatus(combinedResult, false);

            ParaStyle ps = docHeader.c(styleName);
            if (!(ps instanceof TableStyle))
                return new ProcessStatus(combinedResult, false);
            TableStyle ts = (TableStyle) ps;

            // Inner-out mode merges the base styles' section first, then this style's own section,
            // when present.
            if (getBasedOnStyleName(ps) != null) {
                ProcessStatus ds = resolveTableStyleChain(docHeader, getBasedOnStyleName(ps), overrideType, propertyType,
                        propElement, combinedResult, processProp, level, part, false);
                if (ds.done) {
                    Assertions.trap();
                    return ds;
                }
                combinedResult = ds.result;
            }

            if (ts.w() == null)
                return new ProcessStatus(combinedResult, false);
            ts = ts.w().a(overrideType);
            if (ts == null)
                return new ProcessStatus(combinedResult, false);

            return processLevel(getStyleParent(propertyType, ts), propElement, combinedResult, processProp, level, part);
        }
    }

    /**
     * Only paragraph and character types have header defaults: r() and s(). The table types and
     * unknown types return null, which processLevel treats as no value.
     */
    private static IPropParent getHeaderParent(int propertyType, DocHeader docHeader) {
        switch (propertyType) {
            case PARA:
                return docHeader.r();
            case CHAR:
                return docHeader.s();
            case TABLE:
            case TABLE_ROW:
            case TABLE_CELL:
                return null;
        }
        return null;
    }

    /**
     * For the table types, the style must be a TableStyle, or the cast throws ClassCastException,
     * which the catch blocks in resolveProperty do not handle. t(), u() and v() serve table, row
     * and cell.
     */
    private static IPropParent getStyleParent(int propertyType, ParaStyle parent) {
        switch (propertyType) {
            case PARA:
                return parent.i();
            case CHAR:
                return parent.j();
            case TABLE:
                return ((TableStyle) parent).t();
            case TABLE_ROW:
                return ((TableStyle) parent).u();
            case TABLE_CELL:
                return ((TableStyle) parent).v();
        }

        throw new IllegalArgumentException("unknown type " + propertyType);
    }

    /**
     * A null parent or a null value leaves the result unchanged with done false, so levels without
     * a setting never stop a chain walk. Reflection exceptions from propElement.a() propagate to
     * resolveProperty.
     */
    private static ProcessStatus processLevel(IPropParent parent,
                                              PropertyElement propElement, Object combinedResult,
                                              ProcessProperty processProp, int level, int part)
            throws NoSuchFieldException, IllegalAccessException {
        if (parent == null)
            return new ProcessStatus(combinedResult, false);

        Object thisLevel = propElement.a(parent);
        if (thisLevel == null)
            return new ProcessStatus(combinedResult, false);
        return processProp.process(combinedResult, thisLevel, level, part);
    }
}
