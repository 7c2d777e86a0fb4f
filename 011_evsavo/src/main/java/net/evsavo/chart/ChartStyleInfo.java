/*
 * Holds descriptive data for a chart style: its style string, tooltip text and thumbnail bytes,
 * all fixed at construction and returned as stored. The nested ChartImage pairs a command string
 * with a width and height, and carries a list that starts empty.
 */
package net.evsavo.chart;

import java.util.ArrayList;

public class ChartStyleInfo {
    private String style;
    private String tooltip;
    private byte[] thumbnail;

    public ChartStyleInfo(String style, String tooltip, byte[] thumbnail) {
        this.style = style;
        this.tooltip = tooltip;
        this.thumbnail = thumbnail;
    }

    public String getStyle() {
        return style;
    }

    public String getTooltip() {
        return tooltip;
    }

    public byte[] getThumbnail() {
        return thumbnail;
    }

    public static class ChartImage {
        private String command;
        private ArrayList list;
        private int width;
        private int height;

        public ChartImage(String command, int width, int height) {
            this.command = command;
            list = new ArrayList();

            this.width = width;
            this.height = height;
        }

        public String getCommand() {
            return command;
        }

        /**
         * Returns the live list rather than a copy, so callers fill it by adding to the returned
         * object.
         */
        public ArrayList getList() {
            return list;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
