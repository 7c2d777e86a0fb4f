package net.evsavo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.excel.ElementWorkbook;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.macro.MacroEvaluator;

public class TableFormulaEvaluator implements MacroEvaluator.NameResolver {

    static private class FormulaCacheEntry {
        FormulaToken[] tokens;
        UniqueNameIterator names;

        private FormulaCacheEntry(FormulaToken[] tokens, UniqueNameIterator names) {
            this.tokens = FormulaToken.copyTokens(tokens);
            this.names = new UniqueNameIterator(names);
        }
    }

    static public class FormulaToken {
        public static final int TYPE_TEXT = 1;
        public static final int TYPE_REF = 2;
        public static final int TYPE_RANGE = 3;

        private int type;
        private String text;
        private boolean replaced;

        private FormulaToken(int type, String text) {
            this.type = type;
            this.text = text;
            replaced = false;
        }

        private FormulaToken(FormulaToken fs) {
            this.type = fs.type;
            this.replaced = fs.replaced;
            this.text = fs.text;
        }

        private static FormulaToken[] copyTokens(FormulaToken[] tokens) {
            FormulaToken[] sts = new FormulaToken[tokens.length];
            for (int ii = 0; ii < tokens.length; ++ii) {
                sts[ii] = new FormulaToken(tokens[ii]);
            }
            return sts;
        }

        public int getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public boolean isReplaced() {
            return replaced;
        }

        public void setText(String newText) {
            replaced = true;
            text = newText;
        }

        static private class ReferenceMatch {
            public int start; ///< position of start of reference in text that was passed in
            public int end; ///< position of end of reference

            private ReferenceMatch(int start, int end) {
                this.end = end;
                this.start = start;
            }
        }

        static public FormulaToken[] tokenize(String formula) {
            List<FormulaToken> tokens = new ArrayList<FormulaToken>();
            int tt = 0; // token start
            for (;;) {
                ReferenceMatch rm = findReference(formula, tt);
                if (rm == null) {
                    if (tt < formula.length()) tokens.add(new FormulaToken(TYPE_TEXT, formula.substring(tt)));
                    break;
                }

                // skip any whitespace after the reference
                int ww = rm.end;
                while ((ww < formula.length()) && (Character.isWhitespace(formula.charAt(ww)))) ++ww;

                // look for a colon
                if ((ww < formula.length()) && (formula.charAt(ww) == ':')) {
                    ++ww;
                    Diagnostics.trap(ww < formula.length() && (Character.isWhitespace(formula.charAt(ww))));

                    // skip past the whitespace
                    while ((ww < formula.length()) && (Character.isWhitespace(formula.charAt(ww)))) ++ww;

                    // find the next reference and expand the reference to a range
                    ReferenceMatch rm2 = findReference(formula, ww);
                    if ((rm2 != null) && (rm2.start == ww)) {
                        rm.end = rm2.end;
                    } else {
                        Diagnostics.trap();
                    }
                }

                if (tt < rm.start) tokens.add(new FormulaToken(TYPE_TEXT, formula.substring(tt, rm.start)));

                String t_ref = formula.substring(rm.start, rm.end).toUpperCase().trim();
                tokens.add(new FormulaToken(t_ref.indexOf(':') == -1 ? TYPE_REF : TYPE_RANGE, t_ref));
                tt = rm.end;
            }

            return (FormulaToken[]) tokens.toArray(new FormulaToken[tokens.size()]);
        }

        private static ReferenceMatch findReference(String formula, int tt) {
            boolean referenceOnly = false;
            boolean inQuotes = false;
            for (;;) {
                while ((tt < formula.length()) && (!Character.isLetter(formula.charAt(tt)))) {
                    if (formula.charAt(tt) == '"') inQuotes = !inQuotes;
                    ++tt;
                }
                // early out if done
                if (tt >= formula.length()) return null;
                if (inQuotes) while ((tt < formula.length()) && (formula.charAt(tt) != '"')) ++tt;

                // scan for the word
                int ll = tt;
                int vv = tt;
                if ((ll > 0) && (formula.charAt(ll - 1) == '$')) --ll; // include leading '$'
                while ((tt < formula.length()) && (Character.isLetter(formula.charAt(tt)))) ++tt;

                // early out if done
                if (tt >= formula.length()) return null;

                // ignore if this is a function (more than two letters, or two letters past column IV)
                char l1 = Character.toUpperCase(formula.charAt(vv));
                if ((tt - vv > 2) || ((tt - vv == 2) && ((l1 > 'I') || ((l1 == 'I') && (Character.toUpperCase(formula.charAt(vv + 1)) > 'V')))))
                {
                    Diagnostics.trap(ll != vv);
                    continue;
                }

                // find '!' for qualified range
                if (ll > 0 && (formula.charAt(ll - 1) == '!')) referenceOnly = true;

                // early out if part of a range
                if (referenceOnly && (ll > 0 && (formula.charAt(ll - 1 ) == ':'))) continue;

                // now check digits - a reference must have a row number (optionally with a '$') after the letters
                if (!Character.isDigit(formula.charAt(tt)) && (formula.charAt(tt) != '$')) continue;

                if (formula.charAt(tt) == '$') tt += 1;
                while ((tt < formula.length()) && (Character.isDigit(formula.charAt(tt)))) tt += 1;

                return new ReferenceMatch(ll, tt);
            }
        }

    }

    private static class UniqueNameIterator {
        private String[] names;
        private int index;

        public UniqueNameIterator(String formula) {
            collectNames(formula);
            index = 0;
        }

        private UniqueNameIterator(UniqueNameIterator uni) {
            names = uni.names; // the names are full text after calling collectNames so no need to copy
            index = 0;
        }

        public boolean hasNext() {
            return (index < names.length);
        }

        public String next() {
            return names[index++];
        }

        private void collectNames(String formula) {
            FormulaToken[] tokens = FormulaToken.tokenize(formula);
            List<String> nameStr = new ArrayList<String>();
            for (int ii = 0; ii < tokens.length; ++ii) {
                if (tokens[ii].getType() != FormulaToken.TYPE_TEXT && !nameStr.contains(tokens[ii].getText())) nameStr.add(tokens[ii].getText());
            }
            names = (String[]) nameStr.toArray(new String[nameStr.size()]);
            Arrays.sort(names);
        }
    }

    private static Map<String, FormulaCacheEntry> s_formulaCache = new LinkedHashMap<String, FormulaCacheEntry>(101, 0.75f, true) {
        @Override
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 100;
        }
    };

    private DocHeader header;
    private ElementWorkbook workbook;
    private ElementWorksheet worksheet;
    private ElementTable table;

    /**
     * Creates a new instance of TableFormulaEvaluator
     */
    public TableFormulaEvaluator(DocHeader head, ElementWorkbook workbook, ElementWorksheet worksheet, ElementTable table) {
        this.header = head;
        this.workbook = workbook;
        this.worksheet = worksheet;
        this.table = table;
    }


    /**
     * Calculates the formulas in this table. Uses SimpleEvaluator for execution. Note that one
     * of the first things it does is clear the content of any cells marked for calculation (so
     * formulas are always calculated). It does not make any attempt to be smart enough to first
     * check if any of the underlying cells changes, so formulas can be calculated twice because
     * the underlying values change.
     *
     * @param loc      Locale (for formatting numbers and dates in formulas).
     * @param noCalc true to skip writing the formatted results into the cells.
     */
    public void calculate(Locale loc, boolean noCalc) {
        for (int rr = 0; rr < table.getRowCount(); ++rr) {
            ElementRow row = table.getRow(rr);
            for (int cc = 0; cc < row.getCellCount(); ++cc) {
                ElementCell cell = row.getCell(cc);
                if ((cell.getState() != 1) && (cell.getState() != 6)) {
                    cell.setValue(null); // clear all these no matter what
                }
            }
        }

        // set the types of all cells
        for (int rr = 0; rr < table.getRowCount(); ++rr) {
            ElementRow row = table.getRow(rr);
            for (int cc = 0; cc < row.getCellCount(); ++cc) {
                ElementCell cell = row.getCell(cc);
                if ((cell.hasMergeTarget()) || (cell.getState() == 1) ||
                        (cell.getState() == 6)) continue;
                if ((cell.getState() == 0) && ((cell.isBlank(true)))) {
                    cell.setState((cell.getStringValue() != null) ?
                            (byte) 2 : (byte) 5);
                } else if (cell.isPageBreakPara() && (cell.getValue6() == null)) {
                    Number newValue = StringUtils2.parseNumber(((ElementText)((ElementPara)cell.getBody().first()).getContents().last()).getText(), loc);
                    if (newValue instanceof Number)
                        cell.setValue(newValue);
                    else if ((newValue == null) && (cell.getState() == 1))
                        cell.setState((byte) 0);
                }
            }
        }

        // convert all the relative references to A1 style.
        for (int rr = 0; rr < table.getRowCount(); ++rr) {
            ElementRow row = table.getRow(rr);
            for (int cc = 0; cc < row.getCellCount(); ++cc) {
                ElementCell cell = row.getCell(cc);

                if ((cell.getState() == 2) && (cell.getPoint() != null)) {
                    String formula = cell.getStringValue();
                    if (formula != null) {
                        int xOffset = row.getColumnOf(cc) - cell.getPoint().getX();
                        int yOffset = rr - cell.getPoint().getY();
                        FormulaToken[] tokens = resolveReferences(rr, cc, formula, xOffset, yOffset, cell.getPoint().getY());
                        StringBuilder newFormula = new StringBuilder();
                        for (FormulaToken ft : tokens) newFormula.append(ft.getText());
                        cell.setStringValue(newFormula.toString());

                        if (cell.getCellFormat() != null) {
                            // if there is a cell assignment, then we also have to convert that reference.
                            String refFormat = cell.getCellFormat().getRangeText();
                            StringBuilder newRef = buildRangeString(rr, cc, xOffset, yOffset, refFormat, cell.getPoint().getY());
                            cell.setValue(new CellRanges.CellRange(newRef.toString()));
                        }
                    }
                }
            }
        }

        // resolve any references in charts that point to this worksheet
        for (ElementChartNative chart : header.getCharts()) {
            ElementChartNative.ChartFormulaUpdater chartUpdater = new ElementChartNative.ChartFormulaUpdater(chart.getChartXml());
            for (ElementChartNative.NativeChartFormula formula : (ArrayList<ElementChartNative.NativeChartFormula>) chartUpdater.getFormulas()) {
                String formulaString = formula.getFormula();
                int sheetMarker = formulaString.indexOf('!');
                if (sheetMarker == -1) continue;

                String sheetName = formulaString.substring(0, sheetMarker);
                if (!worksheet.getName().equals(sheetName.replaceAll("^'(.*)'$", "$1"))) continue;

                // normally there will just be one cell reference, as in "'Sheet1'!B1". Occasionally
                // there will be a range like "'Sheet1'!$A$1:B2". Get the first part now (before
                // start and end refs), then put back before resolving the references.
                CellRanges.CellRef[] refStarts = parseRange(formulaString);
                CellRanges.CellRef start = refStarts[0];
                CellRanges.CellRef end = refStarts[1];

                String refStr;
                if (start.equals(end)) {
                    refStr = start.toRefString();
                } else {
                    refStr = CellRanges.CellRange.formatRange(start, end);
                }

                int xOffset = 0;
                int yOffset = 0;
                refStr = buildRangeString(-1, -1, xOffset, yOffset, refStr, -1).toString();

                CellRanges.CellRef startRef;
                CellRanges.CellRef endRef;
                if (refStr.indexOf(':') == -1)
                    endRef = startRef = new CellRanges.CellRef(refStr);
                else {
                    CellRanges.CellRange newRange = new CellRanges.CellRange(refStr);
                    startRef = newRange.getStart();
                    endRef = newRange.getEnd();
                }
                formula.setFormula(CellRanges.toQualifiedRange(startRef, endRef, sheetName));
            }

            // set the new formulas back.
            chart.setChartXml(chartUpdater.toXmlString());
        }

        // now loop thru and actually execute the formulas.
        for (int rr = 0; rr < table.getRowCount(); ++rr) {
            ElementRow row = table.getRow(rr);
            for (int cc = 0; cc < row.getCellCount(); ++cc) {
                ElementCell cell = row.getCell(cc);
                if (cell.hasMergeTarget()) continue;

                if ((cell.getState() == 2) && (cell.getValue6() == null)) evaluateCell(cell);

                String strFmt = workbook.getNumberFormat(cell.getProps().getNumberFormatIndex());

                if ((((cell.getState() == 2) ||
                        (cell.getState() == 1) ||
                        (cell.getState() == 6)) && (cell.getValue6() != null)) ||
                        (strFmt.indexOf('@') == -1)) {

                    if ((!noCalc) && (cell.getValue6() != null) && (cell.getFormattedValue().length() > 0)) {

                        if ((cell.getBody().size() == 1) && (cell.isBlank(true)) && (cell.getLastElement() instanceof ElementPara)) {

                            String formattedValue = cell.getFormattedValue();
                            ElementPara pp = (ElementPara) cell.getLastElement();

                            if ((strFmt != null) && (strFmt.length() > 0)) {
                                ExcelNumberFormat.FormattedValue fmtVal = ExcelNumberFormat.formatValue(strFmt, cell.getValue6(), loc);
                                formattedValue = fmtVal.getText();

                                // change the cell color to the format-specified color
                                if ((fmtVal.getColor() != null) && (cell.getBody().size() > 0)) {
                                    Element run = pp.getContents().first();
                                    if (run instanceof ElementChar) {
                                        ElementChar cr = (ElementChar) run;
                                        if (cr.getCharProps().resolve(header.getTheme(), null).getColor() !=
                                                fmtVal.getColor().getColor())
                                            cr.setProperty(new ColorProperty(fmtVal.getColor()));
                                    }
                                }
                            }

                            int tab = formattedValue.lastIndexOf('\u0009');
                            if (tab == -1) pp.getContents().add(new ElementText(formattedValue));
                            else {
                                char leader = (tab > 0 ? formattedValue.charAt(tab - 1) : 0);
                                if (leader == 0) {
                                    Diagnostics.trap(); // tab with no leader
                                    pp.getContents().add(new ElementText(formattedValue));
                                }
                                else {
                                    TabAttributes tabAttr = new TabAttributes(0, 'r', leader); // to the right (always)
                                    ElementTab tabEle = new ElementTab(tabAttr);
                                    tabEle.setFlag(true);
                                    String bef = formattedValue.substring(0, tab - 1);
                                    String aft = formattedValue.substring(tab + 1);
                                    pp.getContents().add(new ElementText(bef));
                                    pp.getContents().add(tabEle);
                                    pp.getContents().add(new ElementText(aft));
                                }
                            }
                        }

                        // if "general" alignment, numbers and dates are right justified, everything else left
                        if ((cell.getProps().getHorzAlign().getValue() == '*') && (cell.getBody().size() > 0) && (cell.getBody().first() instanceof ElementPara)) {
                            ElementPara pp = (ElementPara) cell.getBody().first();
                            if ((cell.getValue6() instanceof Number) || (cell.getValue6() instanceof Date)) {
                                if (pp.getParaProps().getHorzAlign().getValue() != 'r') pp.getParaProps().setProperty(new HorzAlignProperty('r'));
                            } else {
                                if (pp.getParaProps().getHorzAlign().getValue() != 'l') pp.getParaProps().setProperty(new HorzAlignProperty('l'));
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Returns a set of FormulaToken that have the references changed to A1 style.
     *
     * @param rr row of the cell holding the formula
     * @param cc index of the cell holding the formula in its row
     * @param formula the formula to resolve
     * @param xOffset x offset from 'this' cell to use for relative references
     * @param yOffset y offset from 'this' cell to use for relative references
     * @param extentTop top point of the table
     *
     * @return the tokens of the formula with the references replaced
     */
    private FormulaToken[] resolveReferences(int rr, int cc, String formula, int xOffset, int yOffset, int extentTop) {
        FormulaToken[] tokens;
        UniqueNameIterator names;

        // use cache for this if available
        FormulaCacheEntry cache = s_formulaCache.get(formula);        
        if (cache != null) {
            tokens = FormulaToken.copyTokens(cache.tokens);
            names = new UniqueNameIterator(cache.names);
        } else {
            // First thing, we need a list of all the different cells/cell ranges.
            tokens = FormulaToken.tokenize(formula);
            names = new UniqueNameIterator(formula);

            // before messing with it, add to cache
            FormulaCacheEntry newEntry = new FormulaCacheEntry(tokens, names);
            s_formulaCache.put(formula, newEntry);
        }

        // now go thru the tokens and make any replacements
        for (; names.hasNext();) {
            String name = names.next();
            StringBuilder nameRef = buildRangeString(rr, cc, xOffset, yOffset, name, extentTop);

            // replace all instances of this reference to the new value
            for (int ii = 0; ii < tokens.length; ++ii) {
                if (!tokens[ii].isReplaced() && tokens[ii].getType() != FormulaToken.TYPE_TEXT) {
                    if (tokens[ii].getText().equals(name)) tokens[ii].setText(nameRef.toString());
                }
            }
        }

        return tokens;
    }

    /**
     * Converts the named range/reference <code>refFormat</code> to proper A1 format.
     *
     * @param ra    row of the formula (used if need to replace).
     * @param ca    column of the formula (used if need to replace).
     * @param refFormat the reference or range to convert
     * @param yTop  top row of the formula's cell, or -1
     * @return the converted reference(s), comma separated
     */
    private StringBuilder buildRangeString(int ra, int ca, int xOffset, int yOffset, String refFormat, int yTop) {

        CellRanges.CellRef[] refs;
        // the ref string can be full range (from name reference), or cell assignment reference
        if (refFormat.indexOf(':') == -1) {
            refs = new CellRanges.CellRef[2];
            refs[0] = new CellRanges.CellRef(refFormat);
            refs[1] = new CellRanges.CellRef(refs[0]);
        } else {
            refs = CellRanges.parseRanges(refFormat);
        }

        StringBuilder stringBuilderRef = new StringBuilder();
        boolean selfReference = false;
        CellRanges.CellRef prevCellBeg = null;
        CellRanges.CellRef prevCellEnd = null;

        // the name is relative to where this cell range it, so we have to get ranges relative to there
        ElementWorksheet.CellRange range = worksheet.findCellRange(ra, ca);
        if (range == null) {
            // the cell has no range, so build one for the entire worksheet
            range = new ElementWorksheet.CellRange(0, 0);
            range.setEnd(table.getRowCount() - 1, Integer.MAX_VALUE);
        }

        int rowEnd = Math.min(range.getEnd().getY(), table.getRowCount() - 1);
        for (int rr = range.getStart().getY(); rr <= rowEnd; ++rr) {
            ElementRow row = table.getRow(rr);
            int cbeg = -1;
            int cend = -1;
            int rend = (rr < range.getEnd().getY() ? row.getCellCount() - 1 : Math.min(row.getCellCount() - 1, range.getEnd().getX()));
            int rowBeg = row.getColumnOf(rend);

            int startCol = 0;
            if (rr == range.getStart().getY())
                startCol = range.getStart().getX();
            // first loop thru and find the point and end points of the row
            for (int cc = startCol; cc <= rend; ++cc) {
                ElementCell cell = row.getCell(cc);

                // cells without a point are skipped
                if (cell.getPoint() == null) continue;

                boolean inRef = (refs[0].getColumn().getIndex() <= cell.getPoint().getX() && cell.getPoint().getX() <= refs[1].getColumn().getIndex()) &&
                        (refs[0].getRow().getIndex() <= cell.getPoint().getY() && cell.getPoint().getY() <= refs[1].getRow().getIndex());

                // if we start a run, save the point
                if (inRef && cbeg == -1) cbeg = row.getColumnOf(cc);
                    // if we end a run, add to our reference end
                else if (!inRef && (cbeg != -1)) {
                    // we were in the range, so figure out our range and create/expand a reference string
                    cend = row.getColumnOf(cc - 1);
                    ElementCell cellBeg = row.getCell(cc - 1);
                    if (cellBeg.getWidth() != 1) cend += (refs[1].getColumn().getIndex() - cellBeg.getPoint().getX());

                    if (prevCellBeg == null) {
                        // this is the first run found
                        prevCellBeg = refs[0].offset(cbeg, rr);
                        prevCellEnd = refs[1].offset(cend, rr);
                    } else if ((cbeg == prevCellBeg.getColumn().getIndex()) && (cend == prevCellEnd.getColumn().getIndex())) {
                        // we start where our previous ends and end our range. expand our range
                        prevCellEnd.getRow().setIndex(rr);
                    } else {
                        // if a different row or the row ends, we are starting a new part of the list
                        if (stringBuilderRef.length() > 0) stringBuilderRef.append(',');

                        if (prevCellBeg.equals(prevCellEnd)) stringBuilderRef.append(prevCellBeg.toRefString());
                        else stringBuilderRef.append(CellRanges.CellRange.formatRange(prevCellBeg, prevCellEnd));

                        prevCellBeg = refs[0].offset(cbeg, rr);
                        prevCellEnd = refs[1].offset(cend, rr);
                    }
                    cbeg = -1;
                    selfReference = false;
                }
            }

            // if no range and previous end is on a different row, then the list is ended
            if (cbeg == -1 && prevCellBeg != null && prevCellEnd.getRow().getIndex() != rr) {
                if (stringBuilderRef.length() > 0) stringBuilderRef.append(',');

                if (prevCellBeg.equals(prevCellEnd)) stringBuilderRef.append(prevCellBeg.toRefString());
                else stringBuilderRef.append(CellRanges.CellRange.formatRange(prevCellBeg, prevCellEnd));

                prevCellEnd = prevCellBeg = null;
            } else if (cbeg != -1) {
                if (prevCellBeg == null) {
                    // this is the first run found
                    prevCellBeg = refs[0].offset(cbeg, rr);
                    prevCellEnd = refs[1].offset(rowBeg, rr);
                    selfReference = true;
                }
                // if we can continue with our previous x then we are good
                else if ((cbeg == prevCellBeg.getColumn().getIndex()) &&
                        (selfReference || (rowBeg == prevCellEnd.getColumn().getIndex()))) {
                    // we start where our previous ends and end our range. expand our range
                    prevCellEnd.getColumn().setIndex((selfReference ? Math.max(prevCellEnd.getColumn().getIndex(), row.getColumnOf(row.getCellCount() - 1)) : prevCellEnd.getColumn().getIndex()));
                    prevCellEnd.getRow().setIndex(rr);
                } else {
                    // if a different row or the row ends, we are starting a new part of the list
                    if (stringBuilderRef.length() > 0) stringBuilderRef.append(',');

                    if (prevCellBeg.equals(prevCellEnd)) stringBuilderRef.append(prevCellBeg.toRefString());
                    else stringBuilderRef.append(CellRanges.CellRange.formatRange(prevCellBeg, prevCellEnd));

                    prevCellBeg = refs[0].offset(cbeg, rr);
                    prevCellEnd = refs[1].offset(rowBeg, rr);
                    selfReference = true;
                }
            }
        }

        if (prevCellBeg != null) {
            if (stringBuilderRef.length() > 0) stringBuilderRef.append(',');

            if (prevCellBeg.equals(prevCellEnd)) stringBuilderRef.append(prevCellBeg.toRefString());
            else stringBuilderRef.append(CellRanges.CellRange.formatRange(prevCellBeg, prevCellEnd));
        }

        // if no replacements and this looks like a cell assignment, then find the cells and just use it
        if (stringBuilderRef.length() == 0) {
            // if we did not find them, then we apply the offsets to the references.
            boolean found1 = false, found2 = false;
            for (int rr = 0; rr < table.getRowCount(); ++rr) {
                ElementRow row = table.getRow(rr);

                for (int cc = 0; cc < row.getCellCount(); ++cc) {
                    ElementCell cell = row.getCell(cc);
                    if (cell.getPoint() == null) continue;

                    if (!found1 && cell.getPoint().equals(refs[0].toPoint())) {
                        found1 = true;

                        // if this cell is in a cell range, move the row relative to the formula's top
                        int rowFinal = (yTop == -1 || worksheet.findCellRange(rr, cc) == null ? rr : rr+yOffset - yTop + 1);
                        refs[0].setPosition(cc, rowFinal);
                    }
                    if (!found2 && cell.getPoint().equals(refs[1].toPoint())) {
                        found2 = true;
                        int rowFinal = (yTop == -1 || worksheet.findCellRange(rr, cc) == null ? rr : rr+yOffset - yTop + 1);
                        refs[1].setPosition(cc, rowFinal);
                    }

                    if (found1 && found2) break;
                }
                if (found1 && found2) break;
            }

            if (!found1) {
                refs[0].getColumn().addOffset(xOffset);
                refs[0].getRow().addOffset(yOffset);
            }
            if (!found2) {
                refs[1].getColumn().addOffset(xOffset);
                refs[1].getRow().addOffset(yOffset);
            }
            if (refs[0].equals(refs[1])) stringBuilderRef.append(refs[0].toRefString());
            else stringBuilderRef.append(CellRanges.CellRange.formatRange(refs[0], refs[1]));
        }

        return stringBuilderRef;
    }

    /**
     *
     * @param refFormat a reference range of cells in A1 format. May or many not be fully qualified (ex: "if(ORANGE <= 5, ORANGE2:ORANGE4), then ORANGE3")
     *
     * @return Array of values in the cells cooresponding to range (1-dim even if range), or null if error. If one cell get cell as a convenience.
     */
    @Override
    public Object[] lookup(String refFormat) {
        String refStr = refFormat.toLowerCase();

        // we are already loaded by our caller onto our local cells and table
        if (refStr.indexOf(':') == -1) {

            CellRanges.CellRef ref = CellRanges.CellRef.parse(refStr);
            if (ref == null)
                return null;
            if (ref.getRow().getIndex() < 0 || table.getRowCount() <= ref.getRow().getIndex())
                return new Object[]{"#NAME?"};
            ElementRow row = table.getRow(ref.getRow().getIndex());
            if (ref.getColumn().getIndex() < 0 || row.getColumnCount() <= ref.getColumn().getIndex())
                return new Object[]{"#NAME?"};
            ElementCell cell = row.getCellAtColumn(ref.getColumn().getIndex());
            if (cell.getState() != 2) {
                // a cell that is not a formula is not recalculated
                if (cell.getState() != 0)
                    return new Object[]{cell.getValue6()};
                else
                    return new Object[]{cell.getPlainText()};
            } else {
                evaluateCell(cell);
                if (cell.getFormattedValue().startsWith("#N/A")) return new Object[]{"#N/A"};
                else return new Object[]{cell.getValue6()};
            }
        }

        // process into list of string cell refs
        CellRanges.CellRef[] addresses = CellRanges.parseRanges(refStr);
        if (addresses == null) {
            return null;
        }

        int big = Math.max(addresses[0].getColumn().getIndex(), addresses[1].getColumn().getIndex());
        addresses[0].getColumn().setIndex(Math.min(addresses[0].getColumn().getIndex(), addresses[1].getColumn().getIndex()));
        addresses[1].getColumn().setIndex(big);
        big = Math.max(addresses[0].getRow().getIndex(), addresses[1].getRow().getIndex());
        addresses[0].getRow().setIndex(Math.min(addresses[0].getRow().getIndex(), addresses[1].getRow().getIndex()));
        addresses[1].getRow().setIndex(big);

        if (addresses[1].getRow().getIndex() >= table.getRowCount()) return new Object[]{"#NUM!"};

        List<Object> values = new ArrayList<Object>();
        for (int ii = addresses[0].getRow().getIndex(); ii <= addresses[1].getRow().getIndex(); ++ii) {
            ElementRow row = table.getRow(ii);

            // skip to the actual point of cooresponding to col for starters because last base cell
            // might be spanning many cols.
            int beg = row.getCellIndexAtColumn(addresses[0].getColumn().getIndex());
            if (row.getColumnOf(beg) != addresses[0].getColumn().getIndex()) ++beg;

            for (int kk = beg; kk <= row.getCellIndexAtColumn(addresses[1].getColumn().getIndex()); ++kk) {
                if (kk >= row.getCellCount()) {
                    values.add(null);
                } else {
                    ElementCell cell = row.getCell(kk);

                    // evaluate formula cells that have no value yet
                    if (cell.getState() == 2 && (cell.getValue6() == null))
                        evaluateCell(cell);

                    if (cell.getValue6() == null)
                        values.add(null);
                    else
                        values.add(cell.getValue6());
                }
            }
        }
        return values.toArray();
    }

    /**
     * It takes the string given (which must be a number to be OK) and convert it or return #NUM!.
     * Can be negative numbers. Will be either a Long or Double.
     *
     * @param arg String to parse.
     * @return
     * <ul>
     * <li>Long or Double</li>
     * <li>"#NUM!" for all others.</li>
     * </ul>
     */
    static public Object parseNumber(String arg) {
        // check for double.
        // NOTE: can be negative and have decimal places!
        boolean done = true, makeInt = true, validNum = true;

        int kk = 0;

        // a leading '-' is allowed
        if (arg.length() > 0 && (arg.charAt(kk) == '-')) ++kk;

        // only one '.', no other trash.
        for (; kk < arg.length(); ++kk) {
            if (arg.charAt(kk) == '.') {
                if (!makeInt) {
                    done = validNum = false;
                    break;
                }
                makeInt = false;
            } else if (!Character.isDigit(arg.charAt(kk))) {
                done = validNum = makeInt = false;
                break;
            }
        }

        if (makeInt) {
            try {
                return Long.valueOf(arg);
            } catch (NumberFormatException e) {
                // do nothing - will fall thru to the Double parse
            }
        }

        if (done && validNum) {
            try {
                return Double.valueOf(arg);
            } catch (NumberFormatException e) {
                // do nothing - will fall thru
            }
        }

        return "#NUM!";
    }

    /**
     * Evaluates the formula of a cell that is marked for calculation and has no value yet, and
     * stores the result (or an error string) as the value of the cell or of its assigned cells.
     *
     * @param cell the cell to evaluate
     */
    private void evaluateCell(ElementCell cell) {
        if ((cell.getState() != 2) || (cell.getValue6() != null)) return;
        try {
            // run-on formulas might get us into loop, so we mark in cache as error and see if we re-enter
            cell.setValue("#CIRCULAR!");
            String formula = cell.getStringValue();
            // leading "=" should be dropped, but just in case ..
            if (formula != null && formula.startsWith("="))
                formula = formula.substring(1);
            Object value = SimpleEvaluator.evaluate(formula, this);

            if (cell.getCellFormat() == null) {
                Diagnostics.trap(value == null);
                if (value == null)
                    cell.setValue("#N/A");
                else
                    cell.setValue(value);
            } else {
                // if there is a cell assignment, the result is set into all the assigned cells
                CellRanges.CellRef beg = cell.getCellFormat().getStart();
                CellRanges.CellRef end = cell.getCellFormat().getEnd();
                for (int rr = beg.getRow().getIndex(); rr <= end.getRow().getIndex(); ++rr) {
                    ElementRow cellRow = table.getRow(rr);
                    for (int cc = beg.getColumn().getIndex(); cc <= end.getColumn().getIndex(); ++cc) {
                        ElementCell newCell = cellRow.getCellAtColumn(cc);
                        if (value == null)
                            newCell.setValue("#N/A");
                        else
                            newCell.setValue(value);
                    }
                }
            }
        } catch (ArithmeticException e) {
            cell.setValue("#DIV/0!");
        } catch (IllegalArgumentException e) {
            cell.setValue("#NAME?");
        } catch (Exception e) {
            cell.setValue("#VALUE!");
        }
    }

    /**
     * Parses the ref string and returns the first and last cell reference. This handles inserting
     * a second cell ref if only one present ("B3" handled as "B3:B3"). If a valid range (such as
     * "B3:D4"), we return B3 and D4.
     *
     * @param refStr the reference or range to parse
     */
    static public CellRanges.CellRef[] parseRange(String refStr) {
        CellRanges.CellRef[] refs = CellRanges.parseRanges(refStr);
        if (refs.length >= 2) return refs;
        return new CellRanges.CellRef[]{refs[0], refs[0]};
    }

}
