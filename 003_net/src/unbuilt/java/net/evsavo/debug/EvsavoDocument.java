package net.evsavo.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DequeList;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.DebugTrace;
import net.evsavo.tags.BaseTag;

/**

 The idea is that this is a normalized version of the document.
 */
public class EvsavoDocument implements IHasBody
{
	/**
	 * Top-level items in document order; nested items live in the body of their Paragraph,
	 * TextBox, Cell, Row or Table.
	 */
	private List body = new ArrayList();

	/**
	 * Rebuilds the flat element stream as a tree. parents holds the list to return to for each
	 * open container and cur is where the next item goes, so every push onto parents must be
	 * matched by exactly one pop or later items land in the wrong list.
	 */
	public EvsavoDocument(Document doc)
	{
		DequeList parents = new DequeList(); // list of all the parents we are under (one for each containing element)
		List cur = body; // current place we are appending items to
		DequeList tables = new DequeList(); // when in a table, the table we are in is on this stack (ensuring we know what object to add rows and cells to as we move through)
		int inReference = 0; // greater than 0 while inside a reference
		DocumentElementIterator iter = new DocumentElementIterator(doc);
		while (iter.hasNext())
		{
			Element el = iter.next();
			// Everything between a reference start and its end is dropped, nested references
			// included. The counter runs before the other switches, so the start element itself is
			// skipped too.
			switch (el.getType())
			{
				case 21: inReference++; break; // reference start
				case 22:	inReference--; break; // reference end
			}
			if (inReference > 0)
				continue;

			// Closing runs before opening. There is no paragraph end element, so a paragraph stays
			// open until the next paragraph start, table start, cell end or text box end.
			switch (el.getType())
			{
				case 6: // paragraph start
				case 15: // table start
					// Pops only when the current list is the body of an open paragraph, even an
					// empty one.
					if (inParagraph(parents, cur))
					{
						cur = (List)parents.pop(); // back out of tag
					}
					break;
				case 19: // cell end
				{
					// back out of the paragraph when one is open in the last cell of the last row
					List rows = ((Table)tables.peek()).getBody();
					List cells = ((Row)rows.get(rows.size() - 1)).getBody();
					Iterator it = ((Cell)cells.get(cells.size() - 1)).getBody().iterator();
					while (it.hasNext())
					{
						Object item = it.next();
						if ((item instanceof Paragraph) && (((Paragraph)item).getBody() == cur))
						{
							cur = (List)parents.pop();
							break;
						}
					}
					break;
				}
			}
			switch (el.getType())
			{
				case 6: // paragraph start
					Paragraph par = new Paragraph();
					cur.add(par);
					parents.add(cur);
					cur = par.getBody();
					break;
				case 11: // tag
					cur.add(new Tag((BaseTag)el));
					break;
				case 9: // text
					cur.add(new Text(((ElementText)el).getText()));
					break;
				case 29: // text box start
					DebugTrace.trace();
					TextBox tb = new TextBox();
					cur.add(tb);
					parents.add(cur);
					cur = tb.getBody();
					break;
				case 30: // text box end
					DebugTrace.trace();
					if (inParagraph(parents, cur))
						cur = (List)parents.pop(); // back out of paragraph
					cur = (List)parents.pop(); // back out of text box
					break;
				case 7: // bitmap
					DebugTrace.trace();
					cur.add(new Bitmap());
					break;

				case 15: // table start
					// A table has no list for cur. cur is saved so table end can restore it, and
					// rows and cells reach the table through the tables stack instead.
					Table tbl = new Table();
					cur.add(tbl);
					tables.add(tbl);
					parents.add(cur);
					break;
				case 16: // row start
					tbl = (Table)tables.peek();
					tbl.getBody().add(new Row());
					break;
				case 19: // cell end
					cur = (List)parents.pop(); // back out of cell
					break;
				case 17: // table end
					tables.pop();
					cur = (List)parents.pop(); // back out of table
					break;

				case 2: // cell start
					Cell cl = new Cell();
					// just add to the last item (which is a row in this case).
					((Row)(((Table)tables.peek()).getBody().get(((Table)tables.peek()).getBody().size() - 1))).getBody().add(cl);
					parents.add(cur);
					cur = cl.getBody();
					break;

				case 32: // chart
					cur.add(new Chart());
					break;
				default:
			}
		}
	}

	/** True when cur is the body of the paragraph most recently added to the list on top of parents. **/
	private boolean inParagraph(DequeList parents, List cur)
	{
		if (parents.size() == 0)
			return false;
		List parent = (List)parents.peek();
		Object last = parent.isEmpty() ? null : parent.get(parent.size() - 1);
		return (last instanceof Paragraph) && (((Paragraph)last).getBody() == cur);
	}

	/** Elements in the document body that can have children. **/
	public abstract class BodyElement extends DocElement implements IHasBody
	{
		/**
		 * Every container body here is a DequeList, while the top-level body is an ArrayList.
		 */
		private List body = new DequeList();

		public List getBody()
		{
			return body;
		}
	}

	public class Chart extends DocElement
	{
		public String toString()
		{
			return "chart";
		}
	}

	public class Bitmap extends DocElement
	{
		public String toString()
		{
			return "bitmap";
		}
	}

	public class Cell extends BodyElement
	{
		public String toString()
		{
			return "cell";
		}
	}

	public class Row extends BodyElement
	{
		public String toString()
		{
			return "row";
		}
	}

	public class Table extends BodyElement
	{
		public String toString()
		{
			return "table";
		}
	}

	public class TextBox extends BodyElement
	{
		public String toString()
		{
			return "text box";
		}
	}

	public class Paragraph extends BodyElement
	{
		public String toString()
		{
			return "paragraph";
		}
	}


	public static class DocElement
	{
	}

	/* The following classes are elements in the document body that cannot have children. */

	public class Text extends DocElement
	{
		String text;

		public Text(String tx)
		{
			text = tx;
		}

		public String getText()
		{
			return text;
		}

		public String toString()
		{
			return text;
		}
	}


	static public class Tag extends DocElement
	{
		int xmlType;
		Map attributes;
		long guid;

		public Tag(BaseTag bt)
		{
			xmlType = bt.getXmlType();
			// Attributes go into a new map, so adding or removing entries in the tag's map later
			// does not change this one.
			attributes = new HashMap();
			attributes.putAll(bt.getAttributes());
			guid = bt.getGuid();
		}

		public int getXmlType()
		{
			return xmlType;
		}

		public Map getAttributes()
		{
			return attributes;
		}

		public long getGuid()
		{
			return guid;
		}

		public String toString()
		{
			return DataSourceTags.EnumToType(xmlType) + " " + attributes.toString();
		}
	}

	public List getBody()
	{
		return body;
	}
}
