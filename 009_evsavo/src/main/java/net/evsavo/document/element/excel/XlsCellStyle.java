/*
 * Holds a cell style's name and two integer identifiers, id and builtInId, fixed at construction;
 * the class offers no setters, so they are not reassigned after creation.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

public class XlsCellStyle implements Serializable {
   private String name;
   private int id;
   private int builtInId;

   public XlsCellStyle(String name, int id, int builtInId) {
      this.name = name;
      this.id = id;
      this.builtInId = builtInId;
   }

   public String getName() {
      return name;
   }

   public int getId() {
      return id;
   }

   public int getBuiltInId() {
      return builtInId;
   }
}
