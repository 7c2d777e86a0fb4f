package net.evsavo.document;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.model.EmptyMarkerC;
import net.evsavo.env.Diagnostics;
import net.evsavo.xmlreport.ProcessReportAPI;

/**
 * This walks the property hierarchy (document defaults, styles, table styles,
 * list levels and the object itself) to resolve a property for an object.
 */
public class PropertyChaining
{
    /**
     * Combines the value found so far with the value found at the next place in the hierarchy.
     */
    public static interface ProcessProperty
    {
        /**
         * Document default settings.
         */
        final static int STAGE_0 = 0;
        /**
         * Table or row style.
         */
        final static int STAGE_1 = 1;
        /**
         * Table conditional styles.
         */
        final static int STAGE_2 = 2;
        /**
         * List level properties.
         */
        final static int STAGE_3 = 3;
        final static int STAGE_4 = 4;

        /**
         * Paragraph style.
         */
        final static int STAGE_5 = 5;
        /**
         * Character style.
         */
        final static int STAGE_6 = 6;
        /**
         * Local properties of the object.
         */
        final static int STAGE_7 = 7;
        /**
         * Table properties.
         */
        final static int STAGE_8 = 8;
        /**
         * Row properties.
         */
        final static int STAGE_9 = 9;
        /**
         * Cell properties.
         */
        final static int STAGE_10 = 10;

        // steps identify the table conditional style being applied
        final static int STEP_0 = 0;
        /**
         * Step values are identifiers passed to the selector, not the order of application:
         * band1Vert is STEP_2 but is applied after band2Horz, which is STEP_3.
         */
        final static int STEP_1 = 1;
        final static int STEP_2 = 2;
        final static int STEP_3 = 3;
        final static int STEP_4 = 4;
        final static int STEP_5 = 5;
        final static int STEP_6 = 6;
        final static int STEP_7 = 7;
        final static int STEP_8 = 8;
        final static int STEP_9 = 9;
        final static int STEP_10 = 10;
        final static int STEP_11 = 11;
        final static int STEP_12 = 12;

        /**
         * Combine the value calculated so far with the next value found.
         *
         * @param ret  the current value calculated for the property
         * @param item the value found at this place in the hierarchy, never null
         * @return the new value and whether to stop.
         */
        ProcessStatus process(Object ret, Object item, int stage, int step);
    }

    /**
     * Passes back the new item and a flag that is set to stop processing.
     */
    public static class ProcessStatus
    {
        public Object value;
        /**
         * True means the selector took the item. This stops a style's based-on walk; the later
         * stages of resolveProperty still run.
         */
        public boolean changed;

        public ProcessStatus(Object item, boolean changed)
        {
            this.value = item;
            this.changed = changed;
        }
    }

    /**
     * Uses the object found.
     */
    public static class ProcessObject implements ProcessProperty
    {
        /**
         * Only the shared defaultProcessor instance exists.
         */
        private ProcessObject()
        {
        }

        @Override
        public ProcessStatus process(Object ret, Object item, int stage, int step)
        {
            // Always reports changed. With this selector and allLvls, each style walk stops at the
            // most specific style holding the property, and the last stage with a value wins.
            return new ProcessStatus(item, true);
        }
    }

    /**
     * CHAR and PARA levels read document defaults and style char or para props. TABLE, ROW and
     * CELL levels read only TableStyle parts, with no header defaults.
     */
    public final static int CHAR_LEVEL = 1;
    public final static int PARA_LEVEL = 2;
    public final static int TABLE_LEVEL = 3;
    public final static int ROW_LEVEL = 4;
    public final static int CELL_LEVEL = 5;

    public static ProcessObject defaultProcessor = new ProcessObject();

    /**
     * Returns the resolved value of the property.
     *
     * @param selector combines the values found along the hierarchy.
     */
    public static Object resolveProperty(IPropParent node, int level, PropertyElement prop, Object initialVal, ProcessProperty selector, boolean allLvls)
    {
        // Holds the value resolved so far; it is returned as is if a property read fails.
        ProcessStatus ret = new ProcessStatus(initialVal, false);
        try
        {
            DocHeader hdr = node.getHeader();
            // Without a header only the object's own value is read, tagged as stage 0.
            if (hdr == null)
            {
                /* Without a header only the object itself is read. */
                ret = processParent(node, prop, initialVal, selector, ProcessProperty.STAGE_0, ProcessProperty.STEP_0);
                return ret.value;
            }

            /* Document default properties. */
            ret = processParent(getHeaderParent(level, hdr), prop, initialVal, selector, ProcessProperty.STAGE_0, ProcessProperty.STEP_0);

            // for later use in tablestyle processing
            boolean handleProps = selector instanceof ElementChar.ProcessToggle;

            /* Table/row stuff */
            ElementTable table = node.getTable();
            ElementRow row = node.getRow();
            ElementCell cell = node.getCell();

            /* Style name. */
            if (table != null)
            {
                // A row style takes the place of the table style here. For row and cell levels it
                // is read at TABLE_LEVEL only.
                // The row keeps its style as the style's number; processStyle looks styles up by id.
                if (row != null && row.getProps().getRowStyle().isSet())
                {
                    if (level != ROW_LEVEL && level != CELL_LEVEL)
                        ret = processStyle(hdr, hdr.getStyle(row.getProps().getRowStyle().getValue()).getId(), level, prop, ret.value, selector, ProcessProperty.STAGE_1, allLvls);
                    else
                        ret = processStyle(hdr, hdr.getStyle(row.getProps().getRowStyle().getValue()).getId(), TABLE_LEVEL, prop, ret.value, selector, ProcessProperty.STAGE_1, allLvls);
                }
                else
                {
                    // Row and cell levels first take the table part of the table style, then their
                    // own part of it.
                    if (level == ROW_LEVEL || level == CELL_LEVEL)
                        ret = processStyle(hdr, table.getProps().getStyle().getValue(), TABLE_LEVEL, prop, ret.value, selector, ProcessProperty.STAGE_1, allLvls);
                    ret = processStyle(hdr, table.getProps().getStyle().getValue(), level, prop, ret.value, selector, ProcessProperty.STAGE_1, allLvls);
                    // If there were properties from the table style, we process them here.
                    if (table.getProps().getTblStyleProps() != null)
                    {
                        TableStyleProps tblProps = table.getProps().getTblStyleProps();

                        // With a ProcessToggle selector, the first conditional style that changes
                        // the value sets this, and the remaining ones are skipped. For other
                        // selectors it stays false, and every matching conditional style is
                        // applied in turn.
                        boolean styleHandled = false;

                        String tableStyleName = table.getProps().getStyle().getValue();
                        ParaStyle tableStyle = hdr.getStyle(tableStyleName);
                        if (isTableStyle(tableStyle))
                        {
                            ParaStyle tableStyleObj = tableStyle;

                            // lastRow also requires that no next table follows. firstCol and
                            // lastCol compare the cell's index in its row with 0 and with the
                            // row's last cell index.
                            boolean firstRow = row != null && rowIndex(table, row) == 0;
                            boolean lastRow = row != null && table.getNextPage() == null && rowIndex(table, row) == table.getNumRows() - 1;
                            boolean firstCol = cell != null && row.cellToInd(cell) == 0;
                            boolean lastCol = row != null && cell != null && row.cellToInd(cell) == row.getNumCells() - 1;
                            // the whole table conditional style is only applied for pptx
                            if (hdr.isPowerPointTemplate() && tableStyleObj.getTblStyles() != null)
                            {
                                ret = processTableStyle(hdr, tableStyleName, "wholeTable", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_0, allLvls);
                            }

                            // A first or last row that has its own conditional formatting takes no
                            // row band.
                            boolean skipRowBands = row != null && ((firstRow && tblProps.firstRow) || (lastRow && tblProps.lastRow));

                            // only do bands if not first or last row
                            if (!styleHandled && row != null && !skipRowBands
                                    && tableStyleObj.getTblStyles() != null
                                    && tableStyleObj.getTblStyles().horzBandSize > 0)
                            {
                                // the first row does not count toward the bands when it has its own formatting
                                int band = (tblProps.firstRow ? (rowIndex(table, row) - 1) : rowIndex(table, row)) / tableStyleObj.getTblStyles().horzBandSize;
                                // Even band numbers use band1Horz and odd ones band2Horz; the band
                                // size check above keeps the division from being by zero. E.g.
                                // band size 1 with its own first row: row 1 is band 0 and row 2 is
                                // band 1.
                                boolean tblRowLine1 = ((band & 0x01) == 0);
                                if (tblRowLine1 && tblProps.band1Horz)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "band1Horz", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_1, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                                else if (!tblRowLine1 && tblProps.band2Horz)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "band2Horz", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_3, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                            }

                            // The same rule applies to columns; the column band size check guards
                            // the division.
                            boolean skipColumnBands = cell != null && ((firstCol && tblProps.firstCol) || (lastCol && tblProps.lastCol));

                            // only do bands if not first or last column
                            if (!styleHandled && cell != null && !skipColumnBands
                                    && tableStyleObj.getTblStyles() != null
                                    && tableStyleObj.getTblStyles().vertBandSize > 0)
                            {
                                // the first column does not count toward the bands when it has its own formatting
                                int band = (tblProps.firstCol ? (row.cellToInd(cell) - 1) : row.cellToInd(cell)) / tableStyleObj.getTblStyles().vertBandSize;
                                // E.g. band size 2 without first-column formatting: column 3 is
                                // band 1, so band2Vert.
                                boolean tblVertLine1 = ((band & 0x01) == 0);
                                if (tblVertLine1 && tblProps.band1Vert)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "band1Vert", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_2, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                                else if (!tblVertLine1 && tblProps.band2Vert)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "band2Vert", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_4, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                            }

                            // Edge columns come before edge rows, so for a toggle selector a first
                            // or last column style can keep the row style from being applied.
                            if (!styleHandled && cell != null)
                            {
                                if (firstCol && tblProps.firstCol)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "firstCol", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_5, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                                else if (lastCol && tblProps.lastCol)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "lastCol", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_7, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                            }

                            if (!styleHandled && row != null)
                            {
                                if (firstRow && tblProps.firstRow)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "firstRow", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_6, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                                else if (lastRow && tblProps.lastRow)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "lastRow", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_8, allLvls);
                                    styleHandled = handleProps && ret.changed;
                                }
                            }

                            if (!styleHandled && row != null && cell != null)
                            {
                                // At most one corner style applies, and only if no earlier
                                // conditional style handled a toggle. Corner styles do not set
                                // styleHandled.
                                if (firstRow && firstCol && tblProps.nwCell)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "nwCell", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_10, allLvls);
                                }
                                else if (firstRow && lastCol && tblProps.neCell)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "neCell", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_9, allLvls);
                                }
                                else if (lastRow && firstCol && tblProps.swCell)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "swCell", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_12, allLvls);
                                }
                                else if (lastRow && lastCol && tblProps.seCell)
                                {
                                    ret = processTableStyle(hdr, tableStyleName, "seCell", level, prop, ret.value, selector, ProcessProperty.STAGE_2, ProcessProperty.STEP_11, allLvls);
                                }
                            }
                        }
                    }
                }
            }

            // For table, row and cell levels, the objects' own props follow the styles in table,
            // row, cell order, so the cell's value is applied last.
            if (level != CHAR_LEVEL && level != PARA_LEVEL)
            {
                // do all property on the table objects.
                if (table != null)
                {
                    ret = processParent(table.getProps(), prop, ret.value, selector, ProcessProperty.STAGE_8, ProcessProperty.STEP_0);
                }
                if (row != null)
                {
                    ret = processParent(row.getProps(), prop, ret.value, selector, ProcessProperty.STAGE_9, ProcessProperty.STEP_0);
                }
                if (cell != null)
                {
                    ret = processParent(cell.getProps(), prop, ret.value, selector, ProcessProperty.STAGE_10, ProcessProperty.STEP_0);
                }
            }

            /*
             * Paragraph style first, then the object's own style.
             */
            if (level == CHAR_LEVEL || level == PARA_LEVEL)
            {
                ElementPara para = node.getPara();
                if (para != null)
                {
                    ret = processStyle(hdr, para.getProps().getStyle().getValue(), level, prop, ret.value, selector, ProcessProperty.STAGE_5, allLvls);
                }
                // A character node's own style is tagged STAGE_6 and a paragraph's STAGE_5.
                ret = processStyle(hdr, node.getName2(), level, prop, ret.value, selector, level == CHAR_LEVEL ? ProcessProperty.STAGE_6 : ProcessProperty.STAGE_5, allLvls);
            }

            boolean isRtf = false;
            if (level == CHAR_LEVEL || level == PARA_LEVEL)
            {
                // List level values are used only for inline objects and for properties not marked
                // local. A ParaSubList is never inline, so it never reads a list level for itself.
                if (!prop.isLocal() && node.isInline())
                {
                    // For RTF character objects the list level is applied after the local value
                    // instead, so it takes precedence over it.
                    isRtf = node instanceof ElementChar &&  hdr.getTemplateFormat() == ProcessReportAPI.TYP_RTF;
                    if (!isRtf)
                    {
                        // list level properties come before the local ones; the sub-list itself
                        // holds the level's paragraph properties (indent, tabs, justification).
                        ParaSubList subList = node.getParaSubList();
                        if (subList != null)
                            ret = processParent(level == CHAR_LEVEL ? subList.getChar() : subList, prop, ret.value, selector, ProcessProperty.STAGE_3, ProcessProperty.STEP_0);
                    }
                }
            }

            /*
             * The local property comes last, except for RTF where the list level comes after it.
             */
            ret = processParent(node, prop, ret.value, selector, ProcessProperty.STAGE_7, ProcessProperty.STEP_0);
            if (isRtf)
            {
                ParaSubList subList = node.getParaSubList();
                if (subList != null)
                    ret = processParent(level == CHAR_LEVEL ? subList.getChar() : subList, prop, ret.value, selector, ProcessProperty.STAGE_3, ProcessProperty.STEP_0);
            }

            return ret.value;
        }
        catch (NoSuchFieldException e)
        {
            // A failed property read returns whatever was resolved before the failure.
            Diagnostics.throwIfDebug();
            return ret.value;
        }
        catch (IllegalAccessException e)
        {
            Diagnostics.throwIfDebug();
            return ret.value;
        }
    }

    /**
     * Applies a style and the styles it is based on.
     */
    private static ProcessStatus processStyle(DocHeader hdr, String tableStyleName, int level, PropertyElement prop, Object item, ProcessProperty selector, int stage, boolean allLvls)
            throws NoSuchFieldException, IllegalAccessException
    {
        // With allLvls the named style is applied first and its bases after it, stopping at the
        // first style whose value the selector takes. Without allLvls the bases are applied first,
        // recursively, and this style last.
        if (allLvls)
        {
            // Walk from the named style up through the styles it is based on.
            String styleName = tableStyleName;
            ParaStyle style;

            // The first name is looked up even if it is a default style name; only based-on names
            // are filtered by getBasedOnName.
            for (; styleName != null; styleName = getBasedOnName(style))
            {
                style = hdr.getStyle(styleName);
                // An unknown name ends the walk with the value so far.
                if (style == null)
                    break;
                ProcessStatus ret = processParent(getStyleParent(level, style), prop, item, selector, stage, ProcessProperty.STEP_0);
                if (ret.changed)
                    return ret;

                item = ret.value;
            }

            return new ProcessStatus(item, false);
        }

        // Default style names contribute nothing.
        if (isDefaultStyle(tableStyleName))
            return new ProcessStatus(item, false);

        ParaStyle style = hdr.getStyle(tableStyleName);
        if (style == null)
            return new ProcessStatus(item, false);

        String basedOn = getBasedOnName(style);
        if (basedOn != null)
        {
            ProcessStatus ret = processStyle(hdr, basedOn, level, prop, item, selector, stage, false);
            // If a base reports changed, that result is returned and this style is not applied.
            if (ret.changed)
            {
                Diagnostics.throwIfDebug();
                return ret;
            }
            item = ret.value;
        }

        return processParent(getStyleParent(level, style), prop, item, selector, stage, ProcessProperty.STEP_0);
    }

    /** The style this one is based on, or null for none or a default style. */
    private static String getBasedOnName(ParaStyle style)
    {
        // A default style name ends the walk.
        String basedOn = style.getBasedOn().getValue();
        return isDefaultStyle(basedOn) ? null : basedOn;
    }

    /**
     * <p>isDefaultStyle.</p>
     *
     * @param styleName a {@link java.lang.String} object.
     * @return true if the name is NoList, DefaultParagraphFont or TableNormal.
     */
    private static boolean isDefaultStyle(String styleName)
    {
        // These names are treated as no style at all.
        return ("NoList".equals(styleName) || "DefaultParagraphFont".equals(styleName) || "TableNormal".equals(styleName));
    }

    /**
     * Applies a table conditional style and the ones of the styles it is based on.
     */
    private static ProcessStatus processTableStyle(DocHeader hdr, String name, String conditionType, int level, PropertyElement prop, Object item, ProcessProperty selector, int stage, int step,
                                            boolean allLvls) throws NoSuchFieldException, IllegalAccessException
    {
        // Uses the same two orders as processStyle. Styles with no conditional styles, or with
        // none named conditionType, are passed over, and the walk goes on to their base.
        if (allLvls)
        {
            while (name != null)
            {
                ParaStyle style = hdr.getStyle(name);
                // The walk ends at a missing style or at one that is not a TableStyle.
                if (!isTableStyle(style))
                    break;
                ParaStyle tableStyle = style;

                if (tableStyle.getTblStyles() == null)
	            {
		            name = getBasedOnName(style);
	                continue;
	            }

                TableStyle tableStyleType = null;
                tableStyleType = (TableStyle) tableStyle.getTblStyles().getStyleElements().get(conditionType);

                if (tableStyleType == null)
	            {
		            name = getBasedOnName(style);
	                continue;
	            }

                ProcessStatus ret = processParent(getStyleParent(level, tableStyleType), prop, item, selector, stage, step);
                if (ret.changed)
                    return ret;
                item = ret.value;

                name = getBasedOnName(style);
            }
            return new ProcessStatus(item, false);
        }

        if (isDefaultStyle(name))
            return new ProcessStatus(item, false);

        ParaStyle style = hdr.getStyle(name);
        // A missing or non-table style contributes nothing, and its bases are not visited.
        if (!isTableStyle(style))
            return new ProcessStatus(item, false);
        ParaStyle styleObj = style;

        String basedOn = getBasedOnName(style);
        if (basedOn != null)
        {
            ProcessStatus ret = processTableStyle(hdr, getBasedOnName(style), conditionType, level, prop, item, selector, stage, step, false);
            if (ret.changed)
            {
                Diagnostics.throwIfDebug();
                return ret;
            }
            item = ret.value;
        }

        if (styleObj.getTblStyles() == null)
            return new ProcessStatus(item, false);

        TableStyle tableStyleType = null;
        tableStyleType = (TableStyle) styleObj.getTblStyles().getStyleElements().get(conditionType);

        if (tableStyleType == null)
            return new ProcessStatus(item, false);

        return processParent(getStyleParent(level, tableStyleType), prop, item, selector, stage, step);
    }

    /**
     * Only character and paragraph levels have document defaults. Other levels get null, which
     * processParent treats as nothing found.
     */
    private static Object getHeaderParent(int level, DocHeader hdr)
    {
        switch (level)
        {
            case CHAR_LEVEL:
                return hdr.getCharProps();
            case PARA_LEVEL:
                return hdr.getParaProps();
        }

        return null;
    }

    private static Object getStyleParent(int level, ParaStyle style)
    {
        switch (level)
        {
            case CHAR_LEVEL:
                return style.getChar();
            case PARA_LEVEL:
                return style.getPara().getProps();
            // TABLE, ROW and CELL levels read the table parts of the style.
            case TABLE_LEVEL:
                return style.getTableProps();
            case ROW_LEVEL:
                return style.getRowProps();
            case CELL_LEVEL:
                return style.getCellProps();
        }

        throw new IllegalArgumentException("unknown type " + level);
    }

    /**
     * The same for a table conditional style (such as firstRow), which holds the parts of a
     * table style.
     */
    private static Object getStyleParent(int level, TableStyle style)
    {
        switch (level)
        {
            case CHAR_LEVEL:
                return style.getRunProps();
            case PARA_LEVEL:
                return style.getParaProps();
            case TABLE_LEVEL:
                return style.getTableProps();
            case ROW_LEVEL:
                return style.getRowProps();
            case CELL_LEVEL:
                return style.getCellProps();
        }

        throw new IllegalArgumentException("unknown type " + level);
    }

    /** A table style is a style of the table type (its conditional styles are in getTblStyles). */
    private static boolean isTableStyle(ParaStyle style)
    {
        return style != null && style.getStyleType() == ParaStyle.TABLE;
    }

    /** The index of the row in its table, or -1 when the table does not hold it. */
    private static int rowIndex(ElementTable table, ElementRow row)
    {
        for (int i = 0; i < table.getNumRows(); i++)
            if (table.getRow(i) == row)
                return i;
        return -1;
    }

    private static ProcessStatus processParent(Object node, PropertyElement prop, Object value, ProcessProperty selector, int stage, int step)
            throws NoSuchFieldException, IllegalAccessException
    {
        // A missing node or a null property value leaves the value and reports not changed, so the
        // selector never sees null.
        if (node == null)
            return new ProcessStatus(value, false);

        Object item = prop.readFrom(node);
        if (item != null)
            return selector.process(value, item, stage, step);

        return new ProcessStatus(value, false);
    }

    public PropertyChaining(EmptyMarkerC marker)
    {
    }
}
