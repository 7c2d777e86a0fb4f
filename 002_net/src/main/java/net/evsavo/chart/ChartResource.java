package net.evsavo.chart;

 /**
  * A sample image or sytle for use in the editors.
  */
 public class ChartResource
 {
     /**
      * Resource ID of this resource. This is for gauges and charts.
      */
     private String name;

     /**
      * The type of resource in this, MIME. So a chart thumbnail would be image/png; a gauge thumbnail image/png, etc.
      */
     private String type;

     /**
      * The data itself, as a byte array.
      */
     private byte[] data;

     /**
      * The byte array is stored as given, not copied, so later changes by the caller show through.
      */
     public ChartResource(String name, String type, byte[] data)
     {
         this.name = name;
         this.type = type;
         this.data = data;
     }

     /**
      * Holds the information returned from chart thumbnail requests.
      */
     public static class StyleThumbnailSet
     {
         /**
          * The style name for this type.
          */
         private String styleName;
         /**
          * List of the ChartResource objects. Will always exist, though it may be empty.
          */
         private java.util.ArrayList thumbnails;

         /**
          * The width of the images, in pixels.
          */
         private int width;

         /**
          * The height of the images, in pixels.
          */
         private int height;

         public StyleThumbnailSet(String styleName, int width, int height)
         {
             this.styleName = styleName;
             // The list is created here, so getThumbnails never returns null. Callers fill it
             // through the returned list.
             thumbnails = new java.util.ArrayList();
             this.width = width;
             this.height = height;
         }

          /**
           * Returns the live list, not a copy.
           */
          public java.util.ArrayList getThumbnails() {
              return thumbnails;
          }
      }
}
