/*
 * Holds a document's header model and its ordered list of top-level elements. The constructors
 * make an empty body, a body with a copy of a given model, or a deep copy of another body through
 * copyElements. localize recalculates tables for alternate templates, and dispose releases both
 * parts.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;
import net.evsavo.util.FormulaCalculator;

/** The body of a DocumentModel
	@internal
    */
public class DocumentBody implements Serializable
	{ 
    private static final long serialVersionUID = 1;
	private DocumentModel header;     
	private LinkedList body;    // list of Element's        
	    
	    
	public DocumentBody()
		{
		header = new DocumentModel();
		body = new LinkedList();
		}
			
	public DocumentBody(DocumentModel model)
		{
		header = new DocumentModel();
		header.copyFrom(model, false);
		body = new LinkedList();
		}
		
	/** Perform a deep-copy of the supplied DocBody
    	*/
	public DocumentBody(DocumentBody m)
		{
		header = new DocumentModel(m.header);
		body = copyElements(m.body);
		}
		

    public void localize(Locale locale)
    	{
    	// Only alternate templates are recalculated; any other document is left untouched.
    	if (!getHeader().isAltTemplate())
    		return;

	    // calculate all tables, each with the most recent worksheet before it
        Worksheet w = null;
    	// w carries the latest worksheet seen, so each table is calculated against the worksheet
    	// that most recently precedes it, or null if none does.
    	for (Object o : getBody())
    		{
    		Element element = (Element) o;

            if (element instanceof Worksheet)
                {
                w = (Worksheet) element;
                continue;
                }

	        if (o instanceof ElementTable)
	        	{
	            FormulaCalculator fc = new FormulaCalculator(getHeader().getWorkbook(), w, (ElementTable) element);
	            fc.recalculate(locale);
	        	}
    		}
    	
    	}
    
	/** Make a copy of an element list.
    	*/
	static public LinkedList copyElements(LinkedList list)
		{
		// Maps each original first cell of a vertical merge to its copy, so later child cells can
		// be linked to the copied parent.
		Map copyParents = new HashMap();            // parents in vertically merged cells
		LinkedList newlist = new LinkedList();
		Element element, newelement;

        ListIterator i = list.listIterator(0);
		while (i.hasNext())
			{
			element = (Element) i.next();
			if (element instanceof ElementTable)
				{
				// Tables are copied through their own constructor and skip the cell and
				// nested-body handling below.
				newlist.addLast(new ElementTable((ElementTable) element, true));
				continue;
				}

			newelement = element.copy(true);
			if (newelement instanceof ElementCell)
				{
				DebugTrap.check();
				// Relies on list order: a merge parent must come before its children, and the
				// assertion below fails when the lookup finds no earlier parent.
				if (((ElementCell) newelement).isFirstVertMerged())
					copyParents.put(element, newelement);
				if (((ElementCell) newelement).isChildVertMerged())
					{
					DebugTrap.check();
					ElementCell parent = (ElementCell)copyParents.get(((ElementCell) newelement).getVertMergeParent());
					AssertException._assert(parent != null);      // should be added previously as it occurs before the child
					((ElementCell) newelement).setVertMergeParent(parent);
					}
				newlist.addLast(newelement);
				continue;
				}
			else if (newelement instanceof ElementBodyHolder)
				((ElementBodyHolder) newelement).getElementBody().addAll(copyElements(((ElementBodyHolder) element).getElementBody()));
				
			newlist.addLast(newelement);
			}

		return newlist;
		}





	/**
	 * Afterwards both fields are null, so later calls such as appendElement or getLastElement
	 * throw NullPointerException.
	 */
	public void dispose()
		{
		body.clear();
		body = null;
		header = null;
		}

		
		
	public DocumentModel getHeader()
		{
		return header;
		}    

	public LinkedList getBody()
		{
		return body;
		}    

	public void appendElement(Element e)
		{
		// Rejects two particular type codes through an assertion before appending.
		AssertException._assert(e.getTypeCode() != 16 && e.getTypeCode() != 2);
		body.addLast(e);
		}    

	public void appendElements(LinkedList list)
		{
		body.addAll(list);
		}    

	public void prependElement(Element e)
		{
		body.addFirst(e);
		}    

	public ListIterator elementIterator()
		{
		return body.listIterator();
		}    

	public Element getLastElement()
		{
		// An empty body gives null here, while removeLastElement throws NoSuchElementException
		// from LinkedList.
		if (body.size() == 0)
			return(null);

		return((Element) body.getLast());
		}    

	public Element removeLastElement()
		{
		return((Element) body.removeLast());
		}    
	}
