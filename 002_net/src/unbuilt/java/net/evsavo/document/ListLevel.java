package net.evsavo.document;

import java.io.Serializable;

import net.evsavo.env.TraceException;
import net.evsavo.util.AssertException;

/**
 * Represents the formatting for a single list level.
 */
public class ListLevel implements Serializable {
  /**
   * Copies of the IntProperty fields are made below, so edits to this level's start, restart,
   * indents or tab never reach the copied level.
   */
  private static final long serialVersionUID = 1L;          // need to update if change any public class variables or remove Serializable

  private int             templateId  = -1;           // template id.
  private int             numType    = 255;           // none
  /**
   * Never null after construction or setNumPos, so loops over it need no null check; an empty
   * array means the label has no number positions.
   */
  private int[]           numPos = new int[0];        // positions (in bullet) of the numbers. If none, will be blank.
  private IntProperty     startAt    = new IntProperty(1);               // Starting number
  private IntProperty     lvlRestart = new IntProperty();                     // restart number
  private String          bullet     = "o";              // bullet string
  private boolean         used         = false;                  // true if ever look up label.
  private int             level;
  private char            align      = 'l';                    // alignment (l)eft, (c)enter, (r)ight or (j)ustified
  private int             follow     = 0;
  private IntProperty     firstIndent= new IntProperty();      // first line indent
  private IntProperty     leftIndent = new IntProperty();      // left (base) indent
  private IntProperty     tab        = new IntProperty(720);   // tab point
  private IntProperty     suffix     = new IntProperty(0);     // suffix after numeric
  private ElementChar     chr;                       // Character properties for list label.
  private String          style;                     // Style name to use for list format (instead of local) - may be null.

 /**
  * Constructor - create a blank list level not used by anything yet.
  * 
  * @param se settings to use
   * @param levl number
   */
  public ListLevel(final DocumentSettings se, final int levl) {
    chr = new ElementChar(se);
    level = levl;
    style = null;
  }

  /**
   * Copy constructor
   * 
   * @param org to copy
   */
  public ListLevel(final ListLevel org) {
    templateId = org.templateId;
    numType = org.numType;
    // numPos is copied rather than shared, so a later setNumPos on either level leaves the other
    // unchanged.
    numPos = new int[org.numPos.length];
    System.arraycopy(org.numPos, 0, numPos, 0, numPos.length);
    startAt = new IntProperty(org.startAt);
    lvlRestart = new IntProperty(org.lvlRestart);
    bullet = org.bullet; 
    used = org.used;
    level = org.level;
    align = org.align;
    follow = org.follow;
    firstIndent = new IntProperty(org.firstIndent);
    leftIndent = new IntProperty(org.leftIndent);
    tab = new IntProperty(org.tab);
    suffix = new IntProperty(org.suffix);
    chr = new ElementChar(org.chr); 
    style = org.style;
  }

  /**
   * Set the template ID.
   * 
   * @param id new ID
   */
  public void setTemplateId(final int id) {
    templateId = id;
  }

  /**
  * Get the template ID set in setTemplateId; -1 if it has not been set.
  * 
  * @return template ID
  */
  public int getTemplateId() {
    return templateId;
  }

  /**
   * Get the level.
   * 
   * @return level
   */
  public int getLevel() {
    return level;
  }
  
  /**
   * 
   * Set the numerical format for the list number.
   * 
   * @param val value; must match defined types.
   */
  public void setNumType(final int val) {
    numType = val;
  }
    
 /**
  * Get the number type.
  * 
  * @return number type
  */
 public int getNumType() {
   return numType;
 }
    
  /**
  * 
  * Set the numerical format for the list number.
   * @param val name of the number format
  */
  public void setNumFormat(final String val) {
    // The names map to the same codes that getNumFormat maps back. An unknown name is traced and
    // leaves numType unchanged. A null name throws NullPointerException.
    if (val.equals("decimal"))
      numType = 0;
    else if (val.equals("upperRoman"))
      numType = 1;
    else if (val.equals("lowerRoman"))
      numType = 2;
    else if (val.equals("upperLetter"))
      numType = 3;
    else if (val.equals("lowerLetter"))
      numType = 4;
    else if (val.equals("bullet"))
      numType = 23;
    else if (val.equals("ideographTraditional"))
      numType = 30;
    else if (val.equals("none"))
      numType = 255;
    else
      TraceException.trace();
  }
    
  /**
  * Get the numerical format for the list number.
  * 
  * @return number format
  */
  public String getNumFormat() {
    final String n;
    // This must stay the inverse of setNumFormat; a name added there needs its case here too.
    switch (numType) {
      case 0:
        n = "decimal";
        break;
      case 1:
        n = "upperRoman";
        break;
      case 2:
        n = "lowerRoman";
        break;
      case 3:
        n = "upperLetter";
        break;
      case 4:
        n = "lowerLetter";
        break;
      case 23:
        n = "bullet";
        break;
      case 30:
        n = "ideographTraditional";
        break;
      case 255:
        n = "none";
        break;
      // An unknown code is traced and reported as "bullet", so getNumFormat never returns null.
      default:
        TraceException.trace();
        n = "bullet";
        break;
    }
    return n;
  }

  /**
   *  Get the suffix property.
   * 
   * @return property of suffix after numeric.
   */
  public IntProperty getSuffix() {
    return suffix;
  }
   
  /**
  * 
  * Set the alignment to use with the number (or bullet);
  * 'l', 'c', 'r' or 'j'
  * 
  * @param val setting
  */
  public void setAlign(final char val) {
    // Only these four letters are accepted; the assert rejects anything else before it is stored.
    AssertException._assert(val == 'c' || val == 'l' || val == 'r' || val == 'j');
    align = val;
  }
   
  /**
   * Get the alignment for the label.
   * 
   * @return 'l', 'c', 'r' or 'j'
   */
  public char getAlign() {
    return align;
  }
   
  /**
   * Get the starting number for the list.
   * 
   * @return start number
   */
  public IntProperty getStartAt() {
    return startAt;
  }

  /**
   * Get the restart setting for this level.
   * 
   * @return restart property
   */
  public IntProperty getLvlRestart() {
    return lvlRestart;
  }

  /**
   * Get the first line indent.
   * 
   * @return first line indent
   */
  public IntProperty getFirstIndent() {
    return firstIndent;
  }

  /**
   * Get the left indent.
   * 
   * @return left indent
   */
  public IntProperty getLeftIndent() {
    return leftIndent;
  }

  /**
   * Get the tab point.
   * 
   * @return tab point
   */
  public IntProperty getTab() {
    return tab;
  }

  /**
   * The character properties of the label (number or bullet).
   * 
   * @return char properties
   */
  public ElementChar getChar() {
    return chr;
  }

  /**
   * Get the style name to use for list format (instead of local); may be null.
   * 
   * @return style name
   */
  public String getStyle() {
    return style;
  }

  /**
   * Set the style name to use for list format (instead of local); may be null.
   * 
   * @param newStyle new style
   */
  public void setStyle(final String newStyle) {
    style = newStyle;
  }

  /**
   * Create the label's chracter properties (from this and specified character properties).
   * 
   * @param parentLabel existing label character properties or null
   * @return merged label properties
   */
  public ElementChar resolveChar(final ElementChar parentLabel) {
    // The result is always a new object. It starts from the parent label if there is one,
    // otherwise from this level's own properties.
    final ElementChar resolved = parentLabel != null ? new ElementChar(parentLabel) : new ElementChar(chr);
    // This level's properties are laid over the copy for the parts selected by the mask 0x0017;
    // other parts keep the parent's values.
    resolved.assign(chr, 0x0017);
    return resolved;
  }

  /**
   * true if set.
   * @return true if set
   */
  public boolean hasNumPos() {
    return numPos != null && numPos.length > 0;
  }

  /**
  * 
  * Set the bullet to use.
  * 
  * @param val unicode bullet
  */
  public void setBullet(final String val) {
    bullet = val;
  }
    
  /**
   * Set the positions of numbers in the bullet string.
   * 
   * @param val integer array per units in bullet String
   */
  public void setNumPos(final int[] val) {
    // A null array is stored as an empty one, which keeps numPos non-null.
    if (val == null) {
      numPos = new int[0];
      return;
    }
    // The caller's array is copied, so changing it afterwards does not move the number positions.
    numPos = new int[val.length];
    System.arraycopy(val, 0, numPos, 0, val.length);
  }
   
  /**
   * Get the positions of the numbers in the bullet string.
   * 
   * @return number positions
   */
  public int[] getNumPos() {
    // Returns the stored array itself, so writing into it changes this level.
    return numPos;
  }
  
  /**
   * Get the bullet character.
   * 
   * @param symbolFont true if the label font is the symbol font
   * @return bullet
   */
  public String getBullet(boolean symbolFont) {
    // Only with the symbol font, characters whose top four bits are all set (0xF000-0xFFFF) are
    // masked to their low 12 bits. For example 0xF0A7 becomes 0x0A7; other characters pass
    // through.
    if (!symbolFont)
      return bullet; 
    
    // covert to symbol font
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bullet.length(); i++) {
      if ((bullet.charAt(i) & 0xf000) == 0xf000)
        sb.append((char)(bullet.charAt(i) & 0xfff));
      else
        sb.append(bullet.charAt(i));
    }
    return sb.toString();
  }
  
  /**
   * Format the label for the supplied parent levels.
   * 
   * @param parent values of 0 to level - 1
   * @param symbolFont true if the label font is the symbol font
   * @return label
   */
  public String formatLabel(final int[] parent, boolean symbolFont) {
    // Each character position of the bullet listed in numPos is replaced by a formatted level
    // number. Positions are checked against the symbol-converted bullet, and a position past its
    // end is never reached.
    final String bul = getBullet(symbolFont); 
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bul.length(); i++) {
      // -1 marks a position that is not a number; any number found, including 0, is at least 0.
      int val = -1;
      for (int j = 0; j < numPos.length; j++) {
        if (i != numPos[j])
          continue;
        // Positions map onto the last levels, ending with this one. Example: level 2 with numPos
        // {0,2} takes parent[1] at character 0 and parent[2] at character 2.
        int src = j + level + 1 - numPos.length;
        // A missing parent array, or a level index outside it, formats as 0 instead of failing.
        if (parent == null || src < 0 || src >= parent.length)
          val = 0;
        else
          val = parent[src];
        break;
      }
      // If a position is listed twice, the first entry in numPos decides the value.
      if (val != -1)
        sb.append(ElementFieldNumber.formatNumber(numType, val));
      else
        sb.append(bul.charAt(i));
    }
    return sb.toString();
  }
   
 public void setUsed(boolean u) {
   used = u;
 }
 
 /**
  * The bullet is also written as hex codes, so non-printing or symbol-font characters can be told
  * apart.
  */
 public String toString() {
   final StringBuffer sb = new StringBuffer("subList{");
   sb.append("id:").append(templateId);
   sb.append(",bul:").append(bullet).append("(");
   for (int k = 0; k < bullet.length(); k++)
     sb.append("x").append(Integer.toHexString(bullet.charAt(k)));
   sb.append("),num:");
   sb.append(numType).append(",algn:").append(align).append(",follow:").append(follow).append(",start:");
   sb.append(startAt.getValue()).append(",").append(chr);
   sb.append(",firstInd:").append(firstIndent.getValue()).append(",leftInd:").append(leftIndent.getValue()).append(",tab:").append(tab.getValue());
   if (numPos != null) {
     sb.append(",pos[");
     for (int i = 0; i < numPos.length; i++) {
       if (i == numPos.length - 1)
          sb.append("").append(numPos[i]);
       else
         sb.append("").append(numPos[i]).append(",");
     }
     sb.append("]");
   }
   sb.append("}");
   return sb.toString();
 }
 
 /**
  * Only the formatting fields are compared; templateId, used, numPos and suffix take no part.
  */
 public boolean equals(Object o) {
   ListLevel l = (ListLevel)o;
   if (numType != l.numType)
     return false;
   if (level != l.level)
     return false;
   if (follow != l.follow)
     return false;
   if (align != l.align)
     return false;
   if (!startAt.equals(l.startAt))
     return false;
   if (!lvlRestart.equals(l.lvlRestart))
     return false;
   if (!firstIndent.equals(l.firstIndent))
     return false;
   if (!leftIndent.equals(l.leftIndent))
     return false;
   if (!tab.equals(l.tab))
     return false;
   if (!equalStrings(bullet, l.bullet))
     return false;
   if (!equalStrings(style, l.style))
     return false;
   if (!chr.equals(l.chr))
     return false;
   return true;
 }
 
 /**
  * Two nulls are equal; a null and a non-null string are not.
  */
 private static boolean equalStrings(String s1, String s2) {
   if (s1 == null && s2 == null)
     return true;
   if (s1 == null || s2 == null)
     return false;
   return s1.equals(s2);
 }
}
