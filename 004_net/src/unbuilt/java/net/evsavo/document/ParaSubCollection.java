package net.evsavo.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.evsavo.env.DebugTrap;

/** The sub-list information for a paragraph.
    @internal
*/
public class ParaSubCollection implements Serializable
	{
	protected ArrayList sublist = new ArrayList();
    
    
	public ParaSubCollection()
		{
		}    

	/** Copies the sub-list of the given collection. */
	public ParaSubCollection(ParaSubCollection collection)
		{
		// Each collection then has its own list, so an addSublist on one does not show in the other.
		sublist = new ArrayList(collection.sublist);
		}

    public void addSublist(ListLevel level)
        {
        sublist.add(level);
        }
        
		/** Returns the sub-list at the given index, or null if the index is out of range. */
	public ListLevel getSublist(int iTag)
		{
        // A negative or too-large index gives null instead of throwing.
        if ((iTag < 0) || (sublist.size() <= iTag))
            return(null);
        return ((ListLevel) sublist.get(iTag));
		}	             
        
		/** How many sub-lists there are */
	public int getNumSublist()
		{
		return(sublist.size());
		}    
        
		/** Sub-list information for the paragraph. Guaranteed to be a List of ListLevels. */
    public Collection sublistValues()
		{
		// This is the internal list itself, so changes to it change this collection.
		return(sublist);
		}

	public String toString()
		{
		StringBuffer str = new StringBuffer();
        str.append("sub:[");
        for (Iterator i = sublist.iterator(); i.hasNext(); )
            {
            ListLevel level = (ListLevel) i.next();
            str.append("\r\n          ").append(level.toString());
            }
        str.append("]}");
        
        return(str.toString());
		}
	
    /** This finds if any of the sublists are numbered (as opposed to bulleted). */
    public boolean isNumbered()
        {
        for (Iterator i = sublist.iterator(); i.hasNext(); )
            {
            ListLevel ol = (ListLevel) i.next();
            // Stops at the first numbered level. An empty collection gives false.
            if (ol.hasNumPos())
                return(true);
            }
            
        // if none are numbered, still false
        DebugTrap.check();
        return(false);
        }
    
    
    /** Append copies of all sub-lists of a paragraph style.
        ps: the paragraph style we want to assign from
    */
    public void assignFromStyle(ParaSubCollection ps)
        {
        // Appends after any existing levels rather than replacing them. Each level is a new
        // ListLevel built from the style's level.
        for (int iType = 0; iType < ps.sublist.size(); iType++)
            {
            ListLevel level = (ListLevel) ps.sublist.get(iType);
            ListLevel copy = new ListLevel(level);
            sublist.add(copy);
            }
        }
    }
