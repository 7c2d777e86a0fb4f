package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * A pivot table part held as raw bytes, with its relationship id, file name and cache target. The
 * content is set only in the constructor.
 */
public class PivotTable implements Serializable {
   private String rId;
   private byte[] content;
   private String filename;
   private String cacheTarget;

   /** Constructor.  */
   public PivotTable(String rId, byte[] content) {
      this.rId = rId;
      this.content = content;
   }

   /** Sets the pivot cache filename corresponding to this pivot table.  */
   public void setCacheTarget(String target) {
      cacheTarget = target;
   }

   /** Returns the pivot cache filename corresponding to this pivot table.  */
   public String getCacheTarget() {
      return cacheTarget;
   }

   /** Sets the corresponding relationship id.  */
   public void setRId(String rId) {
      this.rId = rId;
   }

   /** Returns the corresponding relationship id.  */
   public String getRId() {
      return rId;
   }

   /** Returns the pivot table content.  */
   public byte[] getContent() {
      return content;
   }

   /** Sets the pivot table filename.  */
   public void setFilename(String filename) {
      this.filename = filename;
   }

   /** Returns the pivot table filename.  */
   public String getFilename() {
      return filename;
   }
}
