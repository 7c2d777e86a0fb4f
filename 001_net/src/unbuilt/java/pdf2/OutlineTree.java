/*
 * Builds the document outline under a head item and serializes it into an object stream.
 * prepareChildren numbers the head and then each item in preorder. writeOutlines visits the items
 * in the same preorder: it writes each item's object number and byte offset into the stream header
 * and its body into a buffer, and records which stream and which index hold each object. The
 * static helpers derive outline keys from the tree: descendant counts and the object numbers of
 * first, last and next items.
 */
package pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OutlineTree extends ContentList {
	
	static final PdfName
	/** Number of items in the outline tree.*/
	COUNT_KEY=new PdfName("Count"),
	/** Reference to the first outline item.*/
	FIRST_KEY=new PdfName("First"),
	/**Reference to the last outline item.*/
	LAST_KEY=new PdfName("Last"),
	FILE_KEY=new PdfName("F"),
	/** Color of outline text rendered as an RGB array.*/
	COLOR_KEY=new PdfName("C");
	
	int offset,index;
	
	OutlineTree(PdfDocument doc)
	{
		if(head==null)
		{
			head=new OutlineItem();
			head.children=new ArrayList();
		}
		owner=doc;
		offset=0;
	}
	
	/**
	 * Counts all descendants but not the node itself; a head with two children, the first of which
	 * has three, gives 5.
	 */
	static int count(PdfPageNode child)
	{
		if(child==null) return 0;
		int size=0, n=0;
		if(child.children!=null)
		{
			size=child.getChildren().size();
			n+=size;
		}
		for(int i=0; i<size; i++)
			n+=count(child.getChild(i));
		return n;
	}
	
	/**
	 * Returns -1 when the item has no child list; a list that is present must not be empty.
	 */
	static int firstChildIndex(PdfPageNode item)
	{
		List list=item.getChildren();
		if(list!=null)
		{
			PdfPageNode obj=(PdfPageNode)list.get(0);
			if(obj!=null) return obj.getDictionary().getObjectNumber();
		}
		return -1;
	}

	static int lastChildIndex(PdfPageNode item)
	{
		List list=item.getChildren();
		if(list!=null)
		{
			PdfPageNode obj=(PdfPageNode) list.get(list.size()-1);
			if(obj!=null) return obj.getDictionary().getObjectNumber();
		}
		return -1;
	}
	
	/**
	 * Returns -1 for the last sibling; the item must have a parent.
	 */
	static int nextSiblingIndex(PdfPageNode item)
	{
		List list=item.getParent().getChildren();
		int position=list.indexOf(item);
		if(position==list.size()-1) return -1;
		return ((PdfPageNode)list.get(position+1)).getDictionary().getObjectNumber();
	}
	
	void prepareChildren(PdfPageNode item)
	{
		if(item==null) return;
		if(item==head)
			item.dictionary.setObjectNumber(owner.nextObjectNumber++);
		PdfPageNode child;
		int size=0;
		if(item.children!=null)
			size=item.getChildren().size();
		for(int i=0; i<size; i++)
			if((child=item.getChild(i))!=null)
			{
				((OutlineItem)child).prepare(owner);
				prepareChildren(child);
			}
	}
	
	void writeOutlines(OutlineContext ot) throws IOException
	{
		if(head==null) return;
		Map entries=head.getDictionary().getEntries();
		entries.put(new PdfName("Type"), new PdfName("Outlines"));
		int objectNumber=((PdfPageNode)head.getChild(0)).dictionary.getObjectNumber();
		entries.put(FIRST_KEY, new PdfReference(objectNumber,0));
		// The head must have at least one child here.
		objectNumber=((PdfPageNode)head.getChild(head.getChildren().size()-1)).dictionary.getObjectNumber();
		entries.put(LAST_KEY, new PdfReference(objectNumber,0));
		objectNumber=count(head);
		entries.put(COUNT_KEY, new PdfNumber(objectNumber));
		objectNumber=head.getDictionary().getObjectNumber();
		// Maps the object number to the number of the containing stream and, through imageRefs, to
		// its index within that stream.
		owner.indirectOffsets.put(new PdfNumber(objectNumber), new PdfNumber(ot.object.getObjectNumber()));
		owner.imageRefs.put(new PdfNumber(objectNumber), new PdfNumber(index++));
		ot.out.write((Integer.toString(objectNumber)+' ').getBytes());
		ot.out.write((Integer.toString(offset)+' ').getBytes());
		ByteArrayOutputStream stream=new ByteArrayOutputStream();
		PdfStreamWriter dos=PdfStreamWriter.wrapBytes(stream);
		offset+=dos.writeBody(head.dictionary);
		writeOutlineChildren(head,ot,dos);
		// Objects in the stream: every descendant plus the head.
		ot.length=count(head)+1;
		ot.setContent(stream);
	}
	
	void writeOutlineChildren(PdfPageNode item, OutlineContext ot, PdfStreamWriter dos) throws IOException
	{
		if(item==null) return;
		PdfPageNode child; int objectNumber;
		int size=0;
		if(item.children!=null)
			size=item.getChildren().size();
		for(int i=0; i<size; i++)
			if((child=item.getChild(i))!=null)
			{
				objectNumber=child.dictionary.getObjectNumber();
				owner.indirectOffsets.put(new PdfNumber(objectNumber), new PdfNumber(ot.object.getObjectNumber()));
				owner.imageRefs.put(new PdfNumber(objectNumber), new PdfNumber(index++));
				ot.out.write((Integer.toString(objectNumber)+' ').getBytes());
				ot.out.write((Integer.toString(offset)+' ').getBytes());
				offset+=((OutlineItem)child).writeObject(owner, dos);
				writeOutlineChildren(child, ot, dos);
			}
	}

	/**
	 * Insert and delete do nothing on this tree.
	 */
	@Override
	void insert(PdfPageNode e) {}

	@Override
	void insert(int os, PdfPageNode e) {}
	
	@Override
	void delete(int os) {}
}
