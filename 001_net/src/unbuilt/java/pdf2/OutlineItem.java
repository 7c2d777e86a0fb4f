/*
 * Represents one PDF outline entry together with the action dictionaries it triggers, and writes
 * both. Actions are kept in children2 and chained by linkChildren: the first is referenced by this
 * item's A entry, and each later one by the Next entry of the one before. For in-document
 * destinations, linkChildren puts a target page reference at the front of the D array and the page
 * node at its end. writeChildren writes each action without that trailing node, and
 * removeChildHead then drops the front reference, so each write pass leaves D as it was before
 * prepare. The item's Parent, Next, First, Last and Count entries are derived from its position in
 * the tree at write time.
 */
package pdf2;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OutlineItem extends PdfPageNode {

	static final PdfName TITLE_KEY = new PdfName("Title"),
	/** Reference to the parent outline item.*/
			PARENT_KEY = new PdfName("Parent"),
	/** Reference to the next outline item.*/
			NEXT_KEY = new PdfName("Next"),
	/** Key of the outline item's action.*/
			A_KEY = new PdfName("A"),
	/** Key of the outline item's destination.*/
			DEST_KEY = new PdfName("Dest");
	/** The title of this outline item.*/
	String title;

	/**
	 * level holds the destination page number, 1-based as set by setDestination; 0 means no page
	 * unless group supplies the target.
	 */
	int level, flags;

	/**
	 * Action dictionaries, in the order they are chained.
	 */
	ArrayList children2 = new ArrayList();

	Color color;

	protected PdfString2 value;

	public ElementGroup group;

	protected OutlineItem() {
	}

	protected OutlineItem(PdfString2 pdfString) {
		value = pdfString;
	}

	/**Create a standard outline item.
	 */
	protected OutlineItem(String title, int level) {
		this.title = title;
		this.level = level;
	}

	protected synchronized void addChild(PdfDictionary action) {
		if (action == null)
			return;
		if (children2 == null)
			children2 = new ArrayList();
		children2.add(action);
	}

	/**
	 * Must run before either write method: it numbers the actions first and then this item, so the
	 * item's object number is greater than those of its actions.
	 */
	protected void prepare(PdfDocument doc) {
		if (color != null) {
			ArrayList array = new ArrayList();
			array.add(new PdfReal(color.getRed() / 255f));
			array.add(new PdfReal(color.getGreen() / 255f));
			array.add(new PdfReal(color.getBlue() / 255f));
			dictionary.getEntries().put(new PdfName("C"), new PdfArray(array));
		}
		if (flags != 0)
			dictionary.getEntries().put(new PdfName("F"), new PdfNumber(flags));
		linkChildren(doc);
		dictionary.setObjectNumber(doc.nextObjectNumber++);
	}

	protected void linkChildren(PdfDocument doc) {
		if (children2 == null)
			return;
		int size = children2.size();
		PdfDictionary action;
		for (int i = 0; i < size; i++) {
			action = (PdfDictionary) children2.get(i);
			PdfArray array = (PdfArray) action.getValue(new PdfName("D"));
			PdfName subtype = (PdfName) action.getValue(new PdfName("S"));
			// GoToR actions point into another file, so their destinations are left untouched.
			if (array != null && (subtype == null || !subtype.getValue().equals("GoToR"))) {
				List add = array.getAdd();
				PdfPageNode page;
				int index;
				if (level > 0) {
					// level is 1-based, so page 1 is child 0 of the page tree.
					page = doc.pages.getChild(level - 1);
					index = page.getDictionary().getObjectNumber();
					// The front gets an indirect reference to the target page; the node itself is
					// appended so writeChildren can strip it off again.
					add.add(0, new PdfReference(index, 0));
					add.add(page);
				} else if (group != null) {
					page = group;
					index = page.getDictionary().getObjectNumber();
					add.add(0, new PdfReference(index, 0));
					add.add(page);
				}
			}
			// Each action takes the next object number. A later action is linked from its
			// predecessor's Next entry, and the first from this item's A entry.
			action.setObjectNumber(doc.nextObjectNumber++);
			if (i != 0)
				((PdfDictionary) children2.get(i - 1)).getEntries()
						.put(new PdfName("Next"), new PdfReference(doc.nextObjectNumber - 1, 0));
			else
				dictionary.getEntries().put(new PdfName("A"), new PdfReference(action.getObjectNumber(), 0));
		}
	}

	/**
	 * Writes the dictionary body without obj/endobj framing into the given stream, as used inside
	 * an object stream, and returns the byte count; the actions are written straight to the
	 * document beforehand.
	 */
	protected int writeObject(PdfDocument doc, PdfStreamWriter stream) throws IOException {
		Map entries = getDictionary().getEntries();
		int objectNumber = getParent().getDictionary().getObjectNumber();
		if (objectNumber > 0)
			entries.put(PARENT_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.nextSiblingIndex(this);
		if (objectNumber > 0)
			entries.put(NEXT_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.firstChildIndex(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.FIRST_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.lastChildIndex(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.LAST_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.count(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.COUNT_KEY, new PdfNumber(-objectNumber));
		if (title != null)
			entries.put(TITLE_KEY, new PdfString2(title, true));
		writeChildren(doc);
		int write = stream.writeBody(dictionary);
		removeChildHead();
		return write;
	}

	/**
	 * Writes each action as an indirect object at the document's current offset, recording that
	 * offset in objectOffsets.
	 */
	protected void writeChildren(PdfDocument doc) throws IOException {
		PdfName destinationKey = new PdfName("D");
		int size = children2.size();
		for (int i = 0; i < size; i++) {
			PdfDictionary action = (PdfDictionary) children2.get(i);
			PdfArray dest = (PdfArray) action.getValue(destinationKey);
			PdfName subtype = (PdfName) action.getValue(new PdfName("S"));
			if (dest != null && (subtype == null || !subtype.getValue().equals("GoToR"))) {
				List add = dest.getAdd();
				if (level > 0 || group != null) {
					// The written D array leaves out the trailing page node; the original array
					// object is put back after writing.
					List copy = copyWithoutLast(add);
					action.entries.put(destinationKey, new PdfArray(copy));
				}
			}
			int objectNumber = action.getObjectNumber();
			doc.objectOffsets[objectNumber] = doc.offset;
			doc.offset += doc.writer.writeObject(action);
			action.entries.put(destinationKey, dest);
		}
	}

	/**
	 * Expects the last member to be a PdfPage and removes it from the passed list itself before
	 * copying, so the caller's list is shortened as well.
	 */
	List copyWithoutLast(List members) {
		PdfPage result = (PdfPage) members.get(members.size() - 1);
		members.remove(members.size() - 1);
		List copy = new ArrayList(members);

		PdfObject f = (PdfObject) members.get(1);
		if (f instanceof PdfName) {
		}
		return copy;
	}

	/**
	 * Drops the page reference that linkChildren put at the front of each D array, under the same
	 * level and group condition.
	 */
	void removeChildHead() {
		if (children2 == null)
			return;
		PdfArray array;
		int size = children2.size();
		for (int i = 0; i < size; i++) {
			array = (PdfArray) ((PdfDictionary) children2.get(i)).getValue(new PdfName("D"));
			if (array != null && (level != 0 || group != null))
				array.getAdd().remove(0);
		}
	}

	/**
	 * Removes the first action whose S is GoTo, ignoring case, and reports whether one was found;
	 * every action in children2 must carry an S name.
	 */
	private boolean removeGoTo() {
		int offset = -1;
		boolean test = false;
		Iterator iterator = children2.iterator();
		PdfDictionary a;
		PdfName s = new PdfName("S");
		while (iterator.hasNext()) {
			a = (PdfDictionary) iterator.next();
			offset++;
			PdfName subtype = (PdfName) a.getEntries().get(s);
			if (!subtype.getValue().equalsIgnoreCase("GoTo"))
				continue;
			test = true;
			break;

		}
		if (test)
			children2.remove(offset);
		return test;
	}

	private boolean removeLaunch() {
		int offset = -1;
		boolean test = false;
		Iterator iterator = children2.iterator();
		PdfDictionary a;
		PdfName s = new PdfName("S");
		while (iterator.hasNext()) {
			a = (PdfDictionary) iterator.next();
			offset++;
			if (!((PdfName) a.getEntries().get(s)).getValue().equalsIgnoreCase("Launch"))
				continue;
			test = true;
			break;

		}
		if (test)
			children2.remove(offset);
		return test;
	}

	private boolean removeUri() {
		int offset = -1;
		boolean test = false;
		Iterator iterator = children2.iterator();
		PdfDictionary a;
		PdfName s = new PdfName("S");
		while (iterator.hasNext()) {
			a = (PdfDictionary) iterator.next();
			offset++;
			if (!((PdfName) a.getEntries().get(s)).getValue().equalsIgnoreCase("URI"))
				continue;
			test = true;
			break;

		}
		if (test)
			children2.remove(offset);
		return test;
	}

	private boolean removeJavaScript() {
		int offset = -1;
		boolean test = false;
		Iterator iterator = children2.iterator();
		PdfDictionary a;
		PdfName s = new PdfName("S");
		while (iterator.hasNext()) {
			a = (PdfDictionary) iterator.next();
			offset++;
			if (((PdfName) a.getEntries().get(s)).getValue().equalsIgnoreCase("JavaScript")) {
				test = true;
				break;
			}
		}
		if (test)
			children2.remove(offset);
		return test;
	}

	private boolean removeGoToR() {
		int offset = -1;
		boolean test = false;
		Iterator iterator = children2.iterator();
		PdfDictionary a;
		PdfName s = new PdfName("S");
		while (iterator.hasNext()) {
			a = (PdfDictionary) iterator.next();
			offset++;
			if (!((PdfName) a.getEntries().get(s)).getValue().equalsIgnoreCase("GoToR"))
				continue;
			test = true;
			break;
		}
		if (test)
			children2.remove(offset);
		return test;
	}

	/**
	 * Removes all actions of the specified type: 0 Launch, 1 GoTo, 2 GoToR,
	 * 3 URI, 4 JavaScript. Other values remove nothing.
	 * 
	 * @param action
	 *            the type of action to remove
	 */
	public synchronized void removeActions(int action) {
		// Each helper removes one match per call, so looping until it returns false removes all of
		// them.
		switch (action) {
		case 0:
			while (removeLaunch());
			break;
		case 1:
			while (removeGoTo());
			break;
		case 2:
			while (removeGoToR());
			break;
		case 3:
			while (removeUri());
			break;
		case 4:
			while (removeJavaScript());
		}
	}

	/**Adds a URI action that opens the specified URI.
	 @param uri the URI to be opened. */
	public synchronized void addUriAction(String uri) {
		Map entries = new HashMap();
		entries.put(new PdfName("Type"), new PdfName("Action"));
		entries.put(new PdfName("S"), new PdfName("URI"));
		entries.put(new PdfName("URI"), new PdfString2(uri, true));
		addChild(new PdfDictionary(entries));
	}

	/**Sets the destination inside a PDF file that an outline item represents,
	 replacing any existing GoTo actions.
	 @param pageNumber the page number of the destination
	 @param left the left coordinate
	 @param top the top coordinate
	 @param zoom a value which when divided by 100 renders the zoom factor
	 */
	public synchronized void setDestination(int pageNumber, double left, double top, double zoom) {
		// Earlier GoTo actions are removed so only this destination remains; other action types
		// stay.
		removeActions(1);
		level = pageNumber;
		ArrayList array = new ArrayList();
		array.add(new PdfName("XYZ"));
		array.add(new PdfReal((float) left));
		array.add(new PdfReal((float) top));
		// A null zoom keeps the viewer's current zoom; otherwise the value is divided by 100, so
		// 150 becomes 1.5.
		if (zoom <= 0)
			array.add(new PdfNull());
		else
			array.add(new PdfReal((float) (zoom / 100)));

		Map entries = new HashMap();
		entries.put(new PdfName("Type"), new PdfName("Action"));
		entries.put(new PdfName("S"), new PdfName("GoTo"));
		entries.put(new PdfName("D"), new PdfArray(array));
		addChild(new PdfDictionary(entries));
	}

	@Override
	protected void write(PdfDocument doc) throws IOException {
		Map entries = getDictionary().getEntries();
		int objectNumber = getParent().getDictionary().getObjectNumber();
		if (objectNumber > 0)
			entries.put(PARENT_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.nextSiblingIndex(this);
		if (objectNumber > 0)
			entries.put(NEXT_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.firstChildIndex(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.FIRST_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.lastChildIndex(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.LAST_KEY, new PdfReference(objectNumber, 0));
		objectNumber = OutlineTree.count(this);
		if (objectNumber > 0)
			entries.put(OutlineTree.COUNT_KEY, new PdfNumber(-objectNumber));
		if (title != null)
			entries.put(TITLE_KEY, new PdfTextString(title, true));
		int id = getDictionary().getObjectNumber();
		doc.objectOffsets[id] = doc.offset;
		doc.offset += doc.writer.writeObject(getDictionary());
		writeChildren(doc);
		removeChildHead();
	}

	public synchronized void setFlags(int bitFlag) {
		flags = bitFlag;
	}

	public synchronized void setColor(Color c) {
		color = c;
	}

	public static class RemoteGoTo {

		int level = 1, offset = -1;
	}
}
