package net.evsavo.chart;

import java.util.ArrayList;

/**
 * Holds a style's name, description and image. The image array is stored as passed, not copied.
 */
public class ChartStyle
{
    /**
     * The name of the style.
     */
    private String name;
    /**
     * The description of the style.
     */
    private String description;

    /**
     * The image for the chart style.
     */
    private byte[] image;


    /**
     * Create a chart style.
     *
     * @param name The name of the style.
     * @param description The description of the style.
     * @param image The image for the chart style.
     */
    public ChartStyle(String name, String description, byte[] image)
    {
        this.name = name;
        this.description = description;
        this.image = image;
    }


    /**
     * A choice of charting styles.
     */
    public static class StyleThumbnailSet
    {
        /**
         * The thumbnails.
         */
        private ArrayList thumbnails;

        /**
         * The name of the style thumbnail set.
         */
        private String name;

        /**
         * The width we want for each thumbnail.
         */
        private int width;

        /**
         * The height we want for each thumbnail.
         */
        private int height;


        /**
         * See fields.
         *
         * @param name      The name of the style thumbnail set.
         * @param width      The width we want for each thumbnail.
         * @param height      The height we want for each thumbnail.
         */
        public StyleThumbnailSet(String name, int width, int height)
        {
            this.name = name;
            // The list starts empty. Callers fill it through getThumbnails.
            thumbnails = new ArrayList();
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the live list, so changes made through it alter this set.
         */
        public ArrayList getThumbnails()
        {
            return thumbnails;
        }
    }
}
