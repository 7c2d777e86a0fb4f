package net.evsavo.document;

import java.io.Serializable;
import java.util.Random;

/**
 * A list definition with id, template id, name, type, outline flag and style names; its sublists
 * are held in ParaSubCollection.
 */
public class ParaList extends ParaSubCollection implements Serializable, Comparable
{
   /** Single level list. */
   public static final int SINGLE_LEVEL = 0;
   /** Multiple levels. */
   public static final int MULTI_LEVEL = 1;
   /** Hybrid multiple level list. */
   public static final int HYBRID_MULTI_LEVEL = 2;

   /** Internal id, -1 if not set. */
   private int id;
   /** Template id, -1 if not set. A copy gets a random one. */
   private int templateId;
   /** Name of the list. */
   private String name;
   /** List type - SINGLE_LEVEL, MULTI_LEVEL or HYBRID_MULTI_LEVEL. */
   private int listType;
   /** True if marked as a real list entry. */
   private boolean legit;
   /** True if any part of the list is used. */
   private boolean used = false;
   /** True if list is an outline list. */
   private boolean outline;
   /** List style name. */
   private StringProperty listStyle;
   /** Style link name. */
   private StringProperty styleLink;

   /** Random number generator for template ids of copies. */
   private static Random random = new Random();

   /**
    * Public constructor.
    */
   public ParaList()
   {
      super();
      templateId = -1;
      id = -1;
      name = "";
      // New lists default to MULTI_LEVEL, with id and template id -1.
      listType = MULTI_LEVEL;
      legit = false;
      outline = false;
      listStyle = new StringProperty();
      styleLink = new StringProperty();
   }

   /**
    * Copy constructor. The copy gets a new random template id.
    */
   public ParaList(ParaList list)
   {
      super(list);
      id = list.id;
      // A copy keeps the id but gets a new random template id, which may be negative.
      templateId = random.nextInt();
      name = list.name;
      listType = list.listType;
      legit = list.legit;
      outline = list.outline;
      listStyle = new StringProperty(list.listStyle);
      styleLink = new StringProperty(list.styleLink);
   }

   /**
    * Sets the internal id.
    */
   public void setId(int id)
   {
      this.id = id;
   }

   /**
    * Returns the internal id.
    */
   public int getId()
   {
      return id;
   }

   /** Set the template id. */
   public void setTemplateId(int templateId)
   {
      this.templateId = templateId;
   }

   /** Get the template id. */
   public int getTemplateId()
   {
      return templateId;
   }

   /** The template id in hex, padded with zeros to 8 digits. */
   public String getTemplateIdAsString()
   {
      String ret = Integer.toHexString(templateId);
      // Worked: 255 gives "ff", padded to "000000ff". Negative values already give 8 hex digits,
      // e.g. -1 gives "ffffffff", so the loop does not run for them.
      while (ret.length() < 8)
      {
         if ((ret.length() > 0) && (ret.charAt(0) == -1))
            ret = "-0" + ret.substring(1);
         else
            ret = '0' + ret;
      }
      return ret;
   }

   /** Name of the list. */
   public void setName(String name)
   {
      this.name = name;
   }

   /** Name of the list. */
   public String getName()
   {
      return name;
   }

   /** List type - SINGLE_LEVEL or MULTI_LEVEL (or HYBRID). */
   public void setListType(int listType)
   {
      this.listType = listType;
   }

   /** List type - SINGLE_LEVEL or MULTI_LEVEL (or HYBRID). */
   public int getListType()
   {
      return listType;
   }

   /** True if list is an outline list. */
   public boolean getOutline()
   {
      return outline;
   }

   /** True if list is an outline list. */
   public void setOutline(boolean outline)
   {
      this.outline = outline;
   }

   /** The list style name. */
   public StringProperty getListStyle()
   {
      return listStyle;
   }

   /** The style link name. */
   public StringProperty getStyleLink()
   {
      return styleLink;
   }

   /** Marks this item as a real list entry. */
   public void setLegit()
   {
      legit = true;
   }

   /** True if this is marked as a real list entry. */
   public boolean isLegit()
   {
      return legit;
   }

   /** Sets a flag that is true if this list is used. */
   public void setUsed(boolean used)
   {
      this.used = used;
   }

   /** True if this list is used. */
   public boolean isUsed()
   {
      return used;
   }

   /** Description of the list. */
   public String toString()
   {
      StringBuffer value = new StringBuffer("list{id:" + id + ",tempId:" + templateId + (name != null ? ",name:" + name : "") + ", ");
      value.append(super.toString());
      return value.toString();
   }

   /** Compare based on id, if equal compare name. */
   public int compareTo(Object p)
   {
      ParaList list2 = (ParaList)p;
      // Ids are compared by subtraction. The name breaks ties only when both names are non-null;
      // otherwise the lists compare as equal.
      int ret = id - list2.id;
      if (ret != 0)
         return ret;
      if ((name != null) && (list2.name != null))
         return name.compareTo(list2.name);
      return 0;
   }

   public boolean equals(Object p)
   {
      // p must be a ParaList. Only outline, type, list style, style link and the inherited
      // sublists count; id, template id, name, legit and used do not.
      ParaList list2 = (ParaList)p;

      if (list2.outline != outline)
         return false;
      if (list2.listType != listType)
         return false;
      if (!listStyle.equals(list2.listStyle))
         return false;
      if (!styleLink.equals(list2.styleLink))
         return false;

      return super.equals(p);
   }
}
