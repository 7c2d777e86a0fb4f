package net.evsavo.format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.evsavo.document.element.ElementImportStart;
import net.evsavo.env.DebugTrace;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;

/**
 * The position where we are in the document (at the position of the current element being
 * output).
 */

public class DocumentPosition {

	// tags currently on
	private List tagStack = new ArrayList();
	// header on (-1 if body)
	private int headerNumber = -1;
	// section on
	private int sectionNumber = 0;
	// page on
	private int pageNumber = 0;
	// paragraph on
	private int paraNumber = 0;
	// line on
	private int lineNumber = 0;
	// table on
	private int tableNumber = 0;
	// import we are in
	private String importFilename;
	// original import locations (filenames)
	private List importStack = new ArrayList();
	// row and col on
	private List tableStack = new ArrayList();

	public DocumentPosition() {
	}

	/**
	 * Make copy.
	 */
	public DocumentPosition(DocumentPosition src) {
		// The lists are new. The TagPosition and ImportPosition objects are shared with the
		// source; each TablePosition is copied, so calling incrementRow on the copy does not move
		// the source's row.
		DebugTrace.trace();

		tagStack.addAll(src.tagStack);
		headerNumber = src.headerNumber;
		sectionNumber = src.sectionNumber;
		pageNumber = src.pageNumber;
		paraNumber = src.paraNumber;
		lineNumber = src.lineNumber;
		tableNumber = src.tableNumber;
		importFilename = src.importFilename;
		importStack.addAll(src.importStack);
		for (Iterator it = src.tableStack.iterator(); it.hasNext();) {
			TablePosition srcPos = (TablePosition) it.next();
			TablePosition pos = new TablePosition();
			pos.row = srcPos.row;
			pos.column = srcPos.column;
			tableStack.add(pos);
		}
		// paraStarted is copied as well, so a copy made mid-paragraph still counts as started.
		paraStarted = src.paraStarted;
	}


	/**
	 * A new tag has been added to the document.
	 */
	public void pushTagStack(BaseTag tag) {
		tagStack.add(new TagPosition(tag));
	}


	/**
	 * Tag is no longer being applied to the current document.
	 */
	public void popTagStack() {
		// Popping an empty stack fails the assertion and leaves the stack unchanged. The other two
		// stacks behave the same.
		if (tagStack.size() == 0) {
			AssertException._assert(false);
			return;
		}
		tagStack.remove(tagStack.size() - 1);
	}


	/**
	 * Return a snapshot of the current tag stack.
	 */
	public TagPosition[] getTagStack() {
		// The array is new, but its entries are the live TagPosition objects.
		TagPosition[] copy = new TagPosition[tagStack.size()];
		for (int i = 0; i < tagStack.size(); i++)
			copy[i] = (TagPosition) tagStack.get(i);
		return copy;
	}


	/**
	 * Return the current header number.
	 */
	public int getHeaderNumber() {
		return headerNumber;
	}


	/**
	 * Going to a new header. Restart all the header fields.
	 */
	public void restartHeader() {
		// headerNumber starts at -1 for the body, so the first header is 0. importFilename and
		// paraStarted are not reset here.
		++headerNumber;
		tableNumber = 0;
		lineNumber = 0;
		paraNumber = 0;
		pageNumber = 0;
		sectionNumber = 0;
		tagStack.clear();
		tableStack.clear();
		importStack.clear();
	}


	/**
	 * Return the current section number.
	 */
	public int getSectionNumber() {
		return sectionNumber;
	}


	/**
	 * Going to a new section.
	 */
	public void incrementSectionNumber() {
		++sectionNumber;
	}


	/**
	 * Return the current page number.
	 */
	public int getPageNumber() {
		return pageNumber;
	}


	/**
	 * Going to a new page.
	 */
	public void incrementPageNumber() {
		++pageNumber;
	}


	/**
	 * Return the paragraph number.
	 */
	public int getParaNumber() {
		return paraNumber;
	}


	/**
	 * Going to a new Para.
	 */
	public void incrementParaNumber() {
		// paraStarted is set on the first paragraph and never cleared by this class.
		paraStarted = true;
		++paraNumber;
	}


	/**
	 * Return the current LineNumber number.
	 */
	public int getLineNumber() {
		return lineNumber;
	}


	/**
	 * Going to a new Line.
	 */
	public void incrementLineNumber() {
		++lineNumber;
	}


	/**
	 * Return the current table number.
	 */
	public int getTableNumber() {
		return tableNumber;
	}


	/**
	 * Going to a new overall table.
	 */
	public void incrementTableNumber() {
		++tableNumber;
	}


	/**
	 * Going to a new table (possibly inner table).
	 */
	public void pushTableStack() {
		tableStack.add(new TablePosition());
	}


	/**
	 * Moved out of a current table (possibly inner table).
	 */
	public void popTableStack() {
		if (tableStack.size() == 0) {
			AssertException._assert(false);
			return;
		}
		tableStack.remove(tableStack.size() - 1);
	}


	/**
	 * Return the "depth" of tables (0 = not in a table).
	 */
	public int getTableDepth() {
		return tableStack.size();
	}


	/**
	 * Return the current table we are on.
	 */
	public TablePosition getTableOn() {
		// With no table open this throws IndexOutOfBoundsException, so check getTableDepth first.
		return (TablePosition) tableStack.get(tableStack.size() - 1);
	}


	/**
	 * Return a snapshot of the current table stack.
	 */
	public TablePosition[] getTableStack() {
		TablePosition[] copy = new TablePosition[tableStack.size()];
		for (int i = 0; i < tableStack.size(); i++)
			copy[i] = (TablePosition) tableStack.get(i);
		return copy;
	}


	/**
	 * Return the full original name of the import file we are parsing.
	 */
	public String getImportFilename() {
		return importFilename;
	}


	public void setImportFilename(String filename) {
		importFilename = filename;
	}


	/**
	 * Going to a new import document.
	 */
	public void pushImportStack(ElementImportStart eleImport) {
		importStack.add(new ImportPosition(eleImport.getFilename()));
	}


	/**
	 * Moved out of a current import doc.
	 */
	public void popImportStack() {
		if (importStack.size() == 0) {
			AssertException._assert(false);
			return;
		}
		importStack.remove(importStack.size() - 1);
	}


	/**
	 * Return a snapshot of the current import stack.
	 */
	public ImportPosition[] getImportStack() {
		ImportPosition[] copy = new ImportPosition[importStack.size()];
		for (int i = 0; i < importStack.size(); i++)
			copy[i] = (ImportPosition) importStack.get(i);
		return copy;
	}

	/**
	 * Print string with full position.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();

		if (tagStack.size() > 0) {
			buf.append("tag stack {");
			try {
				for (Iterator iterator = tagStack.iterator(); iterator.hasNext();) {
					buf.append(((TagPosition) iterator.next()).getTag().toText());
					buf.append(", ");
				}
				// Drops the trailing ", " after the last tag. The size check above ensures at
				// least one tag was appended.
				buf.delete(buf.length() - 2, buf.length());
			} catch (TagException noCare) {
				buf.append(noCare.getMessage());
			}
			buf.append("}; ");
		}

		// Counters are zero-based and printed one-based, so sectionNumber 0 shows as "section: 1".
		// A headerNumber of -1 means the body, and the section is shown in that case.
		if (headerNumber == -1)
			buf.append("section: " + (sectionNumber + 1));
		else
			buf.append("header: " + (headerNumber + 1));

		buf.append("; page: " + (pageNumber + 1) + "; paragraph: " + (paraNumber + 1) + "; table: "
				+ (tableNumber + 1) + "; ");

		if (tableStack.size() > 0) {
			buf.append("table stack {");
			for (Iterator iterator = tableStack.iterator(); iterator.hasNext();) {
				TablePosition tp = (TablePosition) iterator.next();
				buf.append("row: " + (tp.row + 1) + ", col: " + (tp.column + 1) + "; ");
			}
			// Removes the trailing "; " from the last row/col entry before the stack is closed.
			buf.delete(buf.length() - 2, buf.length());
			buf.append("}; ");
		}

		if (importFilename != null && importFilename.length() > 0)
			buf.append("import: " + importFilename + "; ");

		if (importStack.size() > 0) {
			buf.append("import stack {");
			for (Iterator iterator = importStack.iterator(); iterator.hasNext();) {
				ImportPosition tp = (ImportPosition) iterator.next();
				buf.append(tp.getFilename() + ", ");
			}
			buf.delete(buf.length() - 2, buf.length());
			buf.append("}; ");
		}

		return buf.toString();
	}

	// true once a paragraph has been started
	private boolean paraStarted;


	/**
	 * Document position for a parent tag.
	 */
	public class TagPosition {

		private BaseTag tag;

		private TagPosition(BaseTag t) {
			tag = t;
		}

		public BaseTag getTag() {
			return tag;
		}

	}

	/**
	 * Document position for an import document.
	 */
	public class ImportPosition {

		// original name
		private String filename;

		private ImportPosition(String name) {
			filename = name;
		}


		public String getFilename() {
			return filename;
		}
	}

	/**
	 * Document position for a parent (or grandparent) table.
	 */
	public class TablePosition {

		/**
		 * Zero-based; toString prints both plus one.
		 */
		private int row;
		private int column;

		/**
		 * Going on to new row in current table.
		 */
		public void incrementRow() {
			// A new row starts again at the first column.
			++row;
			column = 0;
		}

		/**
		 * Going on to new cell in current row.
		 */
		public void incrementColumn() {
			++column;
		}
	}

}
