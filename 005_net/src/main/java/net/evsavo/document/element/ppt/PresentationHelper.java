/*
 * Finds a slide, layout or master by file name, scanning the presentation's matching list in
 * order. Each lookup returns the first entry whose filename equals the argument, or null if none
 * does. Every entry must have a non-null filename, since equals is called on it, and a null
 * argument matches nothing.
 */
package net.evsavo.document.element.ppt;

import java.io.Serializable;
import java.util.ListIterator;

/**
 * Looks up slides, layouts and masters of a presentation by file name.
 */

public class PresentationHelper implements Serializable
{
    ElementPresentation myPres;
    public PresentationHelper(ElementPresentation ep)
    {
        myPres = ep;
    }

    public ElementSlide getSlide(String filename){
    	ElementSlideLayout la = null;
    	ElementSlideMaster ma = null;
    	// Every element of getSlides must be an ElementSlide, or the cast fails.
    	ListIterator i = myPres.getSlides().listIterator();
    	while(i.hasNext()){
    		ElementSlide s = (ElementSlide)i.next();
    		if (s.getFilename().equals(filename))
    			return s;
    	}
    	return null;
    }

    public ElementSlideLayout getLayout(String filename){
		ElementSlideLayout la = null;

    	ListIterator i = myPres.getLayouts().listIterator();
    	while(i.hasNext()){
    		ElementSlideLayout found = (ElementSlideLayout)i.next();
    		if (found.getFilename().equals(filename))
    			return found;
    	}
    	return la;
    }

    public ElementSlideMaster getMaster(String filename){
    	ElementSlideMaster ma = null;
    	ListIterator i = myPres.getMasters().listIterator();
    	while(i.hasNext()){
    		ElementSlideMaster found = (ElementSlideMaster)i.next();
    		if (found.getFilename().equals(filename))
    			return found;
    	}
    	return ma;
    }

}
