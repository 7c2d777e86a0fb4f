package net.evsavo.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.Diagnostics;
import net.evsavo.tags.BaseTag;

/** A document in a raw form. Not a nice, easily decoded form - this is purely
 * for debugging!
 *
 */
public class EvsavoDocument implements IHasBody {

	/**
	 * This is the top-level list. Nested elements go into the bodies of Paragraph, Cell and
	 * TextBox objects, not into this list.
	 */
	private List body = new ArrayList();

	/** Create an instance of the doucment, with it's body set to the list. This class is
	 * for debugging, and is meant to be sent many times, in a purely raw format.
	 * 
	 * @param doc document.
	 */
	public EvsavoDocument(Document doc) {
		// curContainer is the list that new elements are appended to. containerStack holds the
		// lists to return to, and each push must be matched by a pop when the nested body ends.
		ListWrapper containerStack = new ListWrapper();
		List curContainer = body;
		ListWrapper tableStack = new ListWrapper();
		//  Elements between a type 21 and its matching type 22 are skipped.
		int nestLevel = 0;

		// The first switch only tracks depth. The type 21 element itself is skipped. Its matching
		// type 22 brings the level back to 0 and is not skipped, but the later switches have no
		// case for it, so nothing is added.
		DocIterator it = new DocIterator(doc);
		while(it.hasNext()) {
			Element element = it.nextElement();
			switch(element.getType()) {
				case 21:
					nestLevel++;
					break;
				case 22:
						nestLevel--;
					break;
			}
			if(nestLevel > 0)
				continue;

			boolean okContainerChange;
			switch(element.getType()) {
				case 6:		// paragraph
				case 15:	// table
						// A new paragraph or table first closes the current body, but only if that
						// body is the body of the paragraph opened last.
						if(inParagraph(containerStack, curContainer))
							curContainer = (List) containerStack.pop();
					break;
				case 19:
					//  leave the container only if current is the body of a paragraph in the last cell.
					okContainerChange = false;
					// This assumes a table is on tableStack and its last row has at least one
					// cell.
					List rows = ((Table) tableStack.peek()).getBody();
					Row row = (Row) rows.get(rows.size() - 1);
					List cellList = row.getBody();
					Cell cell = (Cell) cellList.get(cellList.size() - 1);
					// This local hides the field body; within this case, body refers to the cell's
					// list.
					List body = cell.getBody();
					Iterator paraIt = body.iterator();
					while(paraIt.hasNext()){
						Object child = paraIt.next();
						if(child instanceof Paragraph && ((Paragraph) child).getBody() == curContainer) {
							okContainerChange = true;
							break;
						}
					}
					if(okContainerChange)
						curContainer = (List) containerStack.pop();
					break;
			}
			switch(element.getType()){
				// Cells go into the last row of the innermost open table, so a row element must
				// come before its cells.
				case 2: {	// cell
					Cell newCell = new Cell();
					List rows2 = ((Table) tableStack.peek()).getBody();
					Row row2 = (Row) rows2.get(rows2.size() - 1);
					row2.getBody().add(newCell);
					containerStack.add(curContainer);
					curContainer = newCell.getBody();
					break;
				}
				case 6: {	// paragraph
					Paragraph newPara = new Paragraph();
					curContainer.add(newPara);
					containerStack.add(curContainer);
					curContainer = newPara.getBody();
					break;
				}
				case 7:		// bitmap
					Diagnostics.checkpoint();
					Bitmap newBitmap = new Bitmap();
					curContainer.add(newBitmap);
					break;
				case 32:	// chart
					Chart newChart = new Chart();
					curContainer.add(newChart);
					break;
				case 16:	// row
					Row newRow = new Row();
					List rows3 = ((Table) tableStack.peek()).getBody();
					rows3.add(newRow);
					break;
				case 15:	// table
					// Rows are reached through tableStack, so curContainer is not switched to the
					// table. The container is still pushed so the table end can pop it.
					Table newTable = new Table();
					curContainer.add(newTable);
					tableStack.add(newTable);
					containerStack.add(curContainer);
					break;
				case 9:		// text
					Text newText = new Text(((ElementText) element).getText());
					curContainer.add(newText);
					break;
				case 29:	// text box
					TextBox newTextBox = new TextBox();
					curContainer.add(newTextBox);
					containerStack.add(curContainer);
					curContainer = newTextBox.getBody();
					break;
				// There is no break here: a table end also pops the container pushed at table
				// start. A type 19 element may pop twice, once above when current is still the body of a
				// paragraph in its last cell and once here.
				case 17:	// table end
					tableStack.pop();
				case 19:
					curContainer = (List) containerStack.pop();
					break;
				case 30:
					if(inParagraph(containerStack, curContainer))
						curContainer = (List) containerStack.pop();
					curContainer = (List) containerStack.pop();
					break;
				case 11:	// tag
					Tag newTag = new Tag((BaseTag) element);
					curContainer.add(newTag);
					break;
			}
		}
	}

	public List getBody()  {
		return body;
	}

	private static boolean inParagraph(ListWrapper containerStack, List curContainer) {
		if(containerStack.size() == 0)
			return false;
		List parent = (List) containerStack.peek();
		return parent.size() > 0 && (parent.get(parent.size() - 1) instanceof Paragraph)
				&& ((Paragraph) parent.get(parent.size() - 1)).getBody() == curContainer;
	}

	/** A tag in this doc.
	 *
	 */
	public static class Tag extends DocElement {
		int xmlType;
		Map attributes;
		long guid;

		public Tag(BaseTag tag) {
			xmlType = tag.getXmlType();
			// The tag's attributes are copied into a new map, so later changes to the tag do not
			// show in this snapshot.
			attributes = new HashMap();
			attributes.putAll(tag.getAttributes());
			guid = tag.getGuid();
		}

		/**
		 * xmlType of the tag.
		 *
		 * @return the xmlType of the tag.
		 */
		public int getXmlType() {
			return xmlType;
		}

		/**
		 * A list of attributes on the tag.
		 *
		 * @return attributes on the tag.
		 */
		public Map getAttributes() {
			return attributes;
		}

		/**
		 * guid of the tag (provides link to the template source).
		 *
		 * @return guid of the tag.
		 */
		public long getGuid() {
			return guid;
		}

		public String toString() {
			// This prints the tag type name followed by the attribute map.
			return DataSourceTags.EnumToType(xmlType) + ' ' + attributes.toString();
		}
	}

	/** A bitmap in this doc.
	 *
	 */
	public class Bitmap extends DocElement {
		public String toString() {
			return "bitmap";
		}

	}

	/** A chart in this doc.
	 *
	 */
	public class Chart extends DocElement {

		public String toString() {
			return "chart";
		}

	}

	/** An element that holds a body of child elements.
	 *
	 */
	public abstract class BodyElement extends DocElement implements IHasBody {
		/**
		 * Element bodies use ListWrapper, while the document root uses ArrayList.
		 */
		private List body = new ListWrapper();

		public List getBody()  {
			return body;
		}
	}

	/** A paragraph in this doc.
	 *
	 */
	public class Paragraph extends BodyElement {

		public String toString() {
			return "paragraph";
		}

	}

	/** A table in this doc.
	 *
	 */
	public class Table extends BodyElement {

		public String toString() {
			return "table";
		}

	}

	/** A row in a table.
	 *
	 */
	public class Row extends BodyElement {

		public String toString() {
			return "row";
		}

	}

	/** A cell in a row.
	 *
	 */
	public class Cell extends BodyElement {

		public String toString() {
			return "cell";
		}

	}

	/** A text-box (frame/image is area on the page).
	 *
	 */
	public class TextBox extends BodyElement {

		public String toString() {
			return "text box";
		}

	}

	/** A string of text. Only the text itself is kept.
	 *
	 */
	public class Text extends DocElement {

		String text;

		public Text(String text) {
			this.text = text;
		}

		/**
		 * Return the text of this string.
		 *
		 * @return text.
		 */
		public String getText() {
			return text;
		}

		public String toString() {
			return text;
		}
	}

	/** Base class of the elements in this doc.
	 *
	 */
	public static class DocElement {
	}
}
