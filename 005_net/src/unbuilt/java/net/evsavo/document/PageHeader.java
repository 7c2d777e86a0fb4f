package net.evsavo.document;

import java.io.Serializable;
import java.util.Iterator;
import java.util.ListIterator;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.env.Checks;

/** A single page header. */
public class PageHeader implements Serializable
{
   /** The body of the header. */
   private ElementList body;

   /** The suggested height of the text in the header. */
   private int height = 0;
   /** If true this header is for the first page only. */
   private boolean first = false;

   /** The ID used for referencing the header data. */
   private String id = "";

   /** Creates a header holding one paragraph with one character. */
   public PageHeader(Document doc)
   {
      // A header made this way is never empty: it holds one paragraph with one character, so
      // exists() is true.
      body = new ElementList();
      ElementPara spare = new ElementPara(doc);
      body.addLinked(spare);
      ElementChar parent = new ElementChar(spare);
      spare.getElementBody().addLinked(parent);
   }

   /** Creates a header with an empty body. */
   public PageHeader()
   {
      body = new ElementList();
   }

   /** Copy constructor. Shares the body of p. */
   public PageHeader(PageHeader p)
   {
      // The body is shared, so elements added through either header appear in both.
      body = p.body;
      height = p.height;
      first = p.first;
      id = p.id;
   }

   /** Sets us to equal the parm - "set" all the values of p to us, with a copy of its body. */
   public void assign(PageHeader p)
   {
      id = p.id;
      height = p.height;
      first = p.first;
      body = p.body.copyElements();
   }

   /** Sets us, absent the body, to equal the parm - "set" the metadata of p to us (first, height). */
   public void assignMeta(PageHeader p)
   {
      height = p.height;
      first = p.first;
   }

   /** Copies the header. copyBody 0 gives an empty body, 1 a copy of the body list and 3 a body of duplicated
    * elements. */
   public PageHeader duplicate(int copyBody)
   {
      PageHeader hdr = new PageHeader(this);
      // Only 0, 1 and 3 are accepted; anything else, including 2, throws IllegalArgumentException.
      switch (copyBody)
      {
         case 0:
            // empty body
            hdr.body = new ElementList();
            break;
         case 1:
            Checks.verify();
            hdr.body = new ElementList(hdr.body);
            break;
         case 3:
            // create a new body and copy each element to that body
            Checks.verify();
            ElementList body = hdr.body;
            hdr.body = new ElementList();
            // Each element is duplicated and linked into the new body in the same order.
            for (Element ele : (Iterable<Element>) body)
               hdr.body.addLinked(ele.duplicate(3, 3));
            break;
         default:
            throw new IllegalArgumentException("Illegal copyBody " + copyBody);
      }
      return hdr;
   }

   /** Check to see if this header exists (i.e. has a body). */
   public boolean exists()
   {
      return body.size() > 0;
   }

   /** If true for first page in section only. */
   public boolean isFirst()
   {
      return first;
   }

   /** If true for first page in section only. */
   public void setFirst(boolean first2)
   {
      first = first2;
   }

   public void addBody(Element obj)
   {
      // Walks back from the end, so obj goes into the last paragraph of the body.
      ListIterator it = body.listIterator(body.size());

      while (it.hasPrevious())
      {
         Element obj2 = (Element)it.previous();
         if ((obj2 instanceof ElementPara))
         {
            ((ElementPara)obj2).getElementBody().addLinked(obj);
            return;
         }
      }
      // if there were no paras, add to the body itself
      Checks.verify(body.size() != 0);
      // With no paragraph at all, obj is appended to the body directly.
      body.addLinked(obj);
   }

   public ListIterator bodyListIterator()
   {
      return body.listIterator();
   }

   public ElementList getBody()
   {
      return body;
   }

   /** The suggested height of the text in the header. */
   public int getHeight()
   {
      return height;
   }

   /** The suggested height of the text in the header. */
   public void setHeight(int height2)
   {
      height = height2;
   }

   /** The ID used for referencing the header data. */
   public String getId()
   {
      return id;
   }

   /** The ID used for referencing the header data. */
   public void setId(String id2)
   {
      id = id2;
   }

   public String toString()
   {
      if (!this.exists())
         return "hdr:{none}";
      final StringBuffer out = new StringBuffer((isFirst() ? "hdr:" : "hdr_copy:") + height + "{");
      Iterator it = body.iterator();
      while (it.hasNext())
         out.append("\n      ").append(it.next());
      out.append('}');
      return out.toString();
   }

   public boolean equals(Object p)
   {
      if (!(p instanceof PageHeader))
         return false;
      PageHeader hdr = (PageHeader)p;
      // id is left out of equals() and hashCode(), so headers that differ only in id are equal.
      if (!body.equals(hdr.body))
         return false;
      if (height != hdr.height)
         return false;
      if (first != hdr.first)
         return false;
      return true;
   }

   public int hashCode()
   {
      // Uses only fields that equals() also checks, so equal headers get equal hashes.
      return body.hashCode() ^ new Integer(height).hashCode() ^ new Boolean(first).hashCode();
   }
}
