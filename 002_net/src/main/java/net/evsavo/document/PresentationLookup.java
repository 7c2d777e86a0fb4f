package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class PresentationLookup implements Serializable{
    private static final long serialVersionUID = 1L;

    ElementPresentation myPres;

    public PresentationLookup(ElementPresentation presentation) {
        this.myPres=presentation;
    }

    /**
     * True for a full match and also for a shape matching only type or only index.
     */
    public boolean containsShape(LinkedList ll, String phType, String phIdx){

        ShapeTreeElement o=findShape(ll, phType, phIdx);
        if (o==null) return false;

        else 	return true;
    }

    /**
     * Find the shape matching both placeholder type and index. If none matches both, the last shape matching either
     * one is returned.
     */
    public ShapeTreeElement findShape(LinkedList ll, String phType, String phIdx){
        ListIterator li=ll.listIterator();
        ShapeTreeElement found=null;
        Object o=null;

        // When exactly one key is null, it becomes "" so that equals() is never called on null.
        if (phType==null && phIdx==null) {
            return null;
        }

        else if (phType==null) phType="";
        else if (phIdx==null) phIdx="";
        int count=0;
        while(li.hasNext()) {
            Object next=li.next();
            // Shape-tree and graphic-frame entries are skipped. Every other entry must be a
            // ShapeTreeElement or the cast throws.
            if (next instanceof ElementShapeTree) continue;

            ShapeTreeElement temp=(ShapeTreeElement)next;
            if(temp instanceof GraphicFrame) continue;


            else if (temp instanceof pptElementPic) {
                ((pptElementPic) temp).getPHtype();
                ((pptElementPic) temp).getPHidx();
            } else if (temp instanceof ElementShape) {
                ((ElementShape) temp).getPHtype();
                ((ElementShape) temp).getPHidx();
            } else if (temp instanceof ElementCxnShape) {
                ((ElementCxnShape) temp).getPHtype();
                ((ElementCxnShape) temp).getPHidx();
            }

            temp.getPHtype();
            temp.getPHidx();

            if(phIdx.equals(temp.getPHidx()) || phType.equals(temp.getPHtype())) {
                // A full match ends the search at once. A partial match is kept, and a later
                // partial match replaces it.
                if(phIdx.equals(temp.getPHidx()) && phType.equals(temp.getPHtype())) return temp;
                else found=temp;
            }
        }
        return found;
    }

    /**
     * Find the slide with the supplied filename. Return null if the slide is not found.
     *
     * @param filename Name of file to find.
     * @return Slide found or null.
     */
    public ElementSlide findSlide(String filename) {
        Object o=null;
        ListIterator li;
        LinkedList ll;
        ElementSlide temp=null;
        ll=myPres.getSlides();
        li=ll.listIterator();
        // Returns the first slide whose filename matches.
        while (li.hasNext()) {
            temp=(ElementSlide)li.next();
            if (temp.getFilename().equals(filename)) return temp;
        }
        return null;
    }

    /**
     * Find the layout with the supplied filename. Return null if the layout is not found.
     *
     * @param filename Name of file to find.
     * @return Layout found or null.
     */
    public ElementSlideLayout findLayout(String filename) {
        ElementSlideLayout temp = null;
        Object o = null;
        ListIterator li;
        LinkedList ll = myPres.getLayouts();
        li = ll.listIterator();
        // Returns the first layout whose filename matches.
        while (li.hasNext()) {
            ElementSlideLayout layout = (ElementSlideLayout) li.next();
            if (layout.getFilename().equals(filename)) return layout;
        }
        return temp;
    }

    /**
     * Find the master with the supplied filename. Return null if the master is not found.
     *
     * @param filename Name of file to find.
     * @return Master found or null.
     */
    public ElementSlideMaster findMaster(String filename) {
        ElementSlideMaster temp = null;
        Object o = null;
        ListIterator li;
        LinkedList ll = myPres.getMasters();
        li = ll.listIterator();
        // Returns the first master whose filename matches.
        while (li.hasNext()) {
            ElementSlideMaster master = (ElementSlideMaster) li.next();
            if (master.getFilename().equals(filename)) return master;
        }
        return temp;
    }
}
