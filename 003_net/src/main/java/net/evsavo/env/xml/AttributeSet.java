/*
 * Read-only view over a SAX attribute list; each index or name lookup goes straight to the wrapped
 * Attributes object.
 */
package net.evsavo.env.xml;

import org.xml.sax.Attributes;

/**
 * Description of a set of XML attributes.
 *
 */
public class AttributeSet
{
   private Attributes attributes;

   AttributeSet(Attributes attrs)
   {
      attributes = attrs;
   }

   public int getLength()
   {
      return attributes.getLength();
   }

   public String getValueAt(int index)
   {
      return attributes.getValue(index);
   }

   public String getValueByName(String name)
   {
      return attributes.getValue(name);
   }

   public String getLocalNameAt(int index)
   {
      return attributes.getLocalName(index);
   }

   public String getQNameAt(int index)
   {
      return attributes.getQName(index);
   }

   /**
    * getIndex gives -1 for an unknown name, and SAX's getURI returns null for an out-of-range
    * index, so an unknown name yields null.
    */
   public String getUriOf(String name)
   {
      int index = attributes.getIndex(name);
      return attributes.getURI(index);
   }
}
