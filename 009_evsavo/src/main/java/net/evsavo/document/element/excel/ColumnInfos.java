/*
 * Keeps a list of column ranges for a worksheet and writes them out as a cols element with one col
 * entry per range. Each range has a width, a 1-based first and last column, flag bits and an
 * optional style. addColumn appends ranges in call order, and findColumn looks one up by a 0-based
 * column. When writeColumns runs, each stored width is turned into a value measured against the
 * given digit width.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.IntProperty;
import net.evsavo.document.model.ColumnInfosProps;
import net.evsavo.env.xml.TinyException;
import net.evsavo.util.xml.XmlWriter;

public class ColumnInfos implements Serializable
{
    private List<ColumnRange> columns = new ArrayList<ColumnRange>();

    public ColumnInfos()
    {
    }

    /**
     * Shares the source's list instead of copying it, so columns added through either instance
     * appear in both.
     */
    public ColumnInfos(ColumnInfos source)
    {
        this.columns = source.columns;
    }

    public ColumnRange addColumn(int flags, int cx, int colStart, int colEnd)
    {
        ColumnRange ci = new ColumnRange(flags, cx, colStart, colEnd);
        columns.add(ci);
        return ci;
    }

    public ColumnRange findColumn(int col)
    {
        for (ColumnRange info : columns)
        {
            // Stored columns are 1-based while col is 0-based, so a range 3..5 matches col 2, 3
            // and 4. Ranges are scanned in insertion order and the first match wins. The result is
            // null when no range covers col.
            if (col >= info.getFirstColumn() - 1 && col <= info.getLastColumn() - 1)
                return info;
        }
        return null;
    }

    public int count()
    {
        return columns.size();
    }

    public void writeColumns(XmlWriter writer, float digitWidth) throws TinyException
    {
        // With no ranges, no cols element is written at all.
        if (columns.size() == 0)
            return;
        XmlWriter colsWriter = writer.text("cols");
        for (ColumnRange info : columns)
        {
            // converts the width in points to character-width units, rounded as stored in the sheet
            float cx =  info.getWidthPoints();
            // Example with width 1440 and digitWidth 7: the points value is 96, and minus 5 gives
            // 91. 91/7 = 13, which stays 13 when rounded to two decimals. Back in points that is
            // 13*7+5 = 96, and 96/7 truncated to steps of 1/256 gives 13.7109375.
            cx -= 5;
            cx = (float)Math.floor((cx / digitWidth) * 100 + 0.5f) / 100;
            cx = cx * digitWidth + 5;
            cx = (float)Math.floor((cx / digitWidth) * 256) / 256;

            XmlWriter colWriter = colsWriter.text("col");
            colWriter.writeNamespace2("min", "" + info.getFirstColumn());
            colWriter.writeNamespace2("max", "" + info.getLastColumn());
            colWriter.writeNamespace2("width", Float.toString(cx));
            // Flag bit 1 adds bestFit, bit 2 adds customWidth and bit 4 adds hidden. Any other
            // bits are ignored here.
            if ((info.getFlags() & 1) != 0)
                colWriter.writeNamespace2("bestFit", "1");
            if ((info.getFlags() & 2) != 0)
                colWriter.writeNamespace2("customWidth", "1");
            if ((info.getFlags() & 4) != 0)
                colWriter.writeNamespace2("hidden", "1");

            if (info.getStyle().isSet())
                colWriter.writeNamespace2("style", Integer.toString(info.getStyle().getValue()));
        }
    }

    public ColumnInfos(ColumnInfosProps bin)
    {
        if (bin.columns != null)
            this.columns = bin.columns;
    }

    public static class ColumnRange implements Serializable
    {
        private final int width;
        private final int firstColumn;
        private final int lastColumn;
        private final int flags;

        private final IntProperty style = new IntProperty();

        ColumnRange(int flags, int cx, int colStart, int colEnd)
        {
            this.flags = flags;
            this.width = cx;
            this.firstColumn = colStart;
            this.lastColumn = colEnd;
        }

        public int getWidth()
        {
            return width;
        }

        float getWidthPoints()
        {
            return (float) width * 96 / 1440;
        }

        public int getFirstColumn()
        {
            return firstColumn;
        }

        public int getLastColumn()
        {
            return lastColumn;
        }

        public int getFlags()
        {
            return flags;
        }

        public IntProperty getStyle()
        {
            return style;
        }
    }
}
