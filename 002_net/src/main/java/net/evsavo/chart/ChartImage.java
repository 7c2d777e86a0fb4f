package net.evsavo.chart;

import java.util.ArrayList;

/**
 * Class to hold the name and data for an image.
 */
public class ChartImage {

    /**
     * The name of this image
     */
    private String name;

    /**
     * The title of this image.
     */
    private String title;

    /**
     * The data for this image
     */
    private byte[] data;

    /**
     * Create a new image item.
     *
     * @param name  the name of this image.
     * @param title the title of this image.
     * @param data  the data for this image.
     */
    public ChartImage(String name, String title, byte[] data) {
        // Stores the array itself, not a copy, so later changes made by the caller show through.
        this.name = name;
        this.title = title;
        this.data = data;
    }

    /**
     * A named set of thumbnails that all have the same size.
     */
    public static class StyleThumbnailSet {
        /**
         * The style name of this set.
         */
        private String name;

        /**
         * The width of all the thumbnails.
         */
        private int width;

        /**
         * The height of all the thumbnails.
         */
        private int height;

        /**
         * The list of thumbnails for this name.
         */
        private ArrayList thumbnails;

        /**
         * Create an empty set for a specific style name.
         *
         * @param name
         */
        public StyleThumbnailSet(String name, int width, int height) {
            this.name = name;
            // Starts empty; it is filled through getThumbnails, which hands back this same list.
            thumbnails = new ArrayList();
            this.width = width;
            this.height = height;
        }

        /**
         * Get the list of thumbnails.
         */
        public ArrayList getThumbnails() {
            // Returns the live list, not a copy, so adding to it changes this set.
            return thumbnails;
        }
    }

}
