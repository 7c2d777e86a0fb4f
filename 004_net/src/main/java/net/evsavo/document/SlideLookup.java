/*
 * Finds shapes, slides, layouts and masters by linear scans. findShape searches a given shape list
 * by placeholder type and index; the other find methods scan the presentation's lists for an exact
 * filename match.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

/** Used to quickly return a slide, layout, or master page given the filename. */
public class SlideLookup implements Serializable
	{
	private static final long serialVersionUID = 1;
	/**
	 * Supplies the slide, layout and master lists that the find methods scan.
	 */
	ElementPresentation myPres;			// the parent
    
    public SlideLookup(ElementPresentation PptParent)
        {
        myPres = PptParent;
        }

	public boolean hasMatchingShape(LinkedList shapetree, String ph, String idx)
		{
		ShapeTreeElement ndx = findShape(shapetree, ph, idx);
		// False exactly when findShape finds neither a full nor a partial match.
		if (ndx == null)
			return false;
		else
			return true;
		}
		
	public ShapeTreeElement findShape(LinkedList shapetree, String ph, String idx)
		{
		ListIterator i = shapetree.listIterator();
		ShapeTreeElement ndx;
		ShapeTreeElement matchTypeOnly = null;
		Object objx = null;
		
		// With both keys null nothing can match; otherwise a missing key is replaced so that
		// equals can be called on it in the loop.
		if (ph == null && idx == null)
			return null;
		else if (ph == null)
			ph="";
		else if (idx == null)
			idx="";
		
		
		while (i.hasNext())
			{
			objx = i.next();
			// Shape-tree containers and graphic frames are skipped, so they are never returned.
			if (objx instanceof ElementShapeTree)
				continue;
			ndx = (ShapeTreeElement) objx;
			if (ndx instanceof GraphicFrame)
				continue;
			
			if(ndx instanceof pptElementPic)
				{
				String typ = ((pptElementPic)ndx).getPHtype();
				String indx = ((pptElementPic)ndx).getPHidx();
				}
			else if(ndx instanceof ElementShape)
				{
				String typ = ((ElementShape)ndx).getPHtype();
				String indx = ((ElementShape)ndx).getPHidx();
				}
			else if(ndx instanceof ElementCxnShape)
				{
				String typ = ((ElementCxnShape)ndx).getPHtype();
				String indx = ((ElementCxnShape)ndx).getPHidx();
				}
			
			String typ1 = ndx.getPHtype();
			String indx1 = ndx.getPHidx();
			
			// A shape matching both keys is returned at once. A shape matching only one key is
			// remembered, and a later partial match replaces it, so with no full match the last
			// partial match is returned.
			if (idx.equals(ndx.getPHidx()) || ph.equals(ndx.getPHtype()))
				{
				if (idx.equals(ndx.getPHidx()) && ph.equals(ndx.getPHtype()))
					return ndx;
				
				matchTypeOnly = ndx;
				}
			}
		return matchTypeOnly;        
		}
	
	public ElementSlide findSlide(String sFilename)
		{
		ListIterator i = myPres.getSlides().listIterator();
		ElementSlide ndx = null;
		ElementSlide retndx = null;
		while (i.hasNext())
			{
			ndx = (ElementSlide) i.next();
			// The first slide with an equal filename wins; the result is null if none matches.
			if (ndx.getFilename().equals(sFilename))
				{
				retndx = ndx;
				break;
				}
			}
		return retndx;
		}

	public ElementSlideLayout findLayout(String sFilename)
		{
		ListIterator i = myPres.getLayouts().listIterator();
		ElementSlideLayout ndx = null;
		ElementSlideLayout retndx = null;
		while (i.hasNext())
			{
			ndx = (ElementSlideLayout) i.next();
			if (ndx.getFilename().equals(sFilename))
				{
				retndx = ndx;
				break;
				}
			}
		return retndx;
		}

	public ElementSlideMaster findMaster(String sFilename)
		{
		ListIterator i = myPres.getMasters().listIterator();
		ElementSlideMaster ndx = null;
		ElementSlideMaster retndx = null;
		
		while (i.hasNext())
			{
			ndx = (ElementSlideMaster) i.next();
			if (ndx.getFilename().equals(sFilename))
				{
				retndx = ndx;
				break;
				}
			}
		return retndx;
		}
	}
