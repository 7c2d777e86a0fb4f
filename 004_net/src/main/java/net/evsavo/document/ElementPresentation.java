/*
 * Collects a presentation's slides, slide layouts, slide masters, themes and shapes, plus
 * presentation-level properties such as slide size and default text style. Shapes arrive through
 * addShape, which files each one both in the list for the current state (master, layout or slide)
 * and in one combined list, so changeState must pick a list before the first addShape. The new*
 * factory methods create an element, append it to its list and return it for the caller to fill
 * in.
 */
package net.evsavo.document;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

public class ElementPresentation extends Element
	{
	private static final long serialVersionUID = 1; // so we can serialize

	LinkedList slides;
	LinkedList slideLayouts;
	LinkedList slideMasters;
	LinkedList themes;
	LinkedList shapes;
	LinkedList layoutShapes;
	LinkedList slideShapes;
	LinkedList masterShapes;
	LinkedList allShapes;
	Property presProps;
	Property tblStyleLst;
	Property viewPr;
	SlideLookup myHelper;
	public Map pictCacheNames;
	Property sldSz;
	Property defaultTextStyle;
	int state;
	/**
	 * Shared by every instance, not per presentation.
	 */
	static int spTreeID_On = 0;
	private ListLevelStyles defTextStyleHelper;

	public ListLevelStyles getDefTextStyleHelper() {
		return defTextStyleHelper;
	}

	/**
	 * Returns the counter and then increments it, so successive calls give 0, 1, 2 and so on.
	 */
	public static int getNewSpTreeId()
		{
		return spTreeID_On++;
		}

	public ElementPresentation()
		{
		slides = new LinkedList();
		slideLayouts = new LinkedList();
		slideMasters = new LinkedList();
		themes = new LinkedList();
		layoutShapes = new LinkedList();
		masterShapes = new LinkedList();
		slideShapes = new LinkedList();
		allShapes = new LinkedList();
		viewPr = null;
		tblStyleLst = null;
		presProps = null;
		defaultTextStyle = new Property("p:defaultTextStyle", null);
		// Both helpers are given this presentation at construction.
		myHelper = new SlideLookup(this);
		defTextStyleHelper = new ListLevelStyles(this);
		}

	/**
	 * Switches between slidemaster State, slidelayout state and slide state.
	 */
	public void changeState(int newState)
		{
		// 0 = master, 1 = layout, 2 = slide
		if (newState == 0)
			shapes = masterShapes;
		// A value other than 0, 1 or 2 leaves the current shape list as it was but is still stored
		// in state.
		if (newState == 1)
			shapes = layoutShapes;
		if (newState == 2)
			shapes = slideShapes;

		state = newState;

		}


	public void setPresProps(Property p)
		{
		this.presProps = p;
		}

	public Property getPresProps()
		{
		return presProps;
		}

	public void setTblStyleLst(Property tl)
		{
		this.tblStyleLst = tl;
		}

	public Property getTblStyleLst()
		{
		return tblStyleLst;
		}

	public void setViewPr(Property vp)
		{
		this.viewPr = vp;
		}

	public Property getViewPr()
		{
		return viewPr;
		}

	public Property getDefaultTextStyle()
		{
		return defaultTextStyle;
		}

	public void setSldSz(Property p)
		{
		this.sldSz = p;
		}

	public Property getSldSz()
		{
		return sldSz;
		}

	/**
	 * Wraps the shape with its placeholder type and index, then appends it to the current state's
	 * list and to allShapes. The current list stays null until changeState has run.
	 */
	public void addShape(ShapeTreeElement sp, String ph, String idx)
		{
		shapeObj so = new shapeObj(sp, ph, idx);
		shapes.addLast(so);
		allShapes.addLast(so);
		}

	/**
	 * The type becomes the wrapper's placeholder type and the id its index, matching the parameter
	 * order of addShape.
	 */
	public void addPic(ShapeTreeElement p, String id, String type)
		{
		this.addShape(p, type, id);
		}

	/**
	 * Creates a slide (in this document)
	 *
	 * @return the new object for the slide.
	 */
	public ElementSlide newSlide()
		{
		ElementSlide slide;

		slide = new ElementSlide();
		slides.addLast(slide);

		return slide;
		}

	/**
	 * Creates a slide layout (in this document)
	 *
	 * @return the new object for the slide layout.
	 */
	public ElementSlideLayout newSlideLayout()
		{
		ElementSlideLayout layout;

		layout = new ElementSlideLayout();
		slideLayouts.addLast(layout);

		return layout;
		}

	/**
	 * Concatenates layouts first, then slides; masters and themes are not included.
	 */
	public String toString()
		{
		String myStr = "";
		ListIterator li;

		for (li = slideLayouts.listIterator(); li.hasNext();)
			{
			ElementSlideLayout e;

			e = (ElementSlideLayout) li.next();
			myStr = myStr + e.toString();
			}

		for (li = slides.listIterator(); li.hasNext();)
			{
			ElementSlide e;

			e = (ElementSlide) li.next();
			myStr = myStr + e.toString();
			}

		return myStr;
		}

	/**
	 * Creates a slide master (in this document)
	 *
	 * @return the new object for the slide master.
	 */
	public ElementSlideMaster newSlideMaster()
		{
		ElementSlideMaster slideMaster;

		slideMaster = new ElementSlideMaster();
		slideMasters.addLast(slideMaster);

		return slideMaster;
		}

	public pptTheme newTheme()
		{
		pptTheme myTheme = new pptTheme();
		themes.addLast(myTheme);
		return myTheme;
		}


	/**
	 * Holds shapes from all three states in the order they were added, not just those of the
	 * current state.
	 */
	public LinkedList getShapes()
		{
		return allShapes;
		}

	public LinkedList getLayoutShapes()
		{
		return layoutShapes;
		}

	public LinkedList getMasterShapes()
		{
		return masterShapes;
		}


	/**
	 * Get the number that identifies this type of element.
	 */
	public int getTypeCode()
		{
		// The type code for a presentation element is 0.
		return 0;
		}

	/**
	 * Returns a list (of ElementSlide).
	 */

	public LinkedList getSlides()
		{
		return slides;
		}

	/**
	 * Returns a list (of ElementSlideLayout).
	 */

	public LinkedList getLayouts()
		{
		return slideLayouts;
		}

	/**
	 * Returns a list (of ElementSlideMaster).
	 */

	public LinkedList getMasters()
		{
		return slideMasters;
		}

	/**
	 * Returns the first theme added through newTheme; with no themes, get(0) throws
	 * IndexOutOfBoundsException.
	 */
	public pptTheme getTheme()
		{
		return (pptTheme) themes.get(0);
		}

	public LinkedList getThemes()
		{
		return themes;
		}

	/**
	 * Returns null (no copy for this).
	 */
	public Element copy(boolean deep)
		{
		return null;
		}

	/**
	 * An inner (non-static) class, so each instance is tied to the presentation that created it.
	 */
	public class shapeObj implements Serializable
		{
		private static final long serialVersionUID = 1; // so we can serialize

		ShapeTreeElement myShape;
		String type;
		String idx;

		public shapeObj(ShapeTreeElement sp, String ph, String id)
			{
			myShape = sp;
			idx = id;
			type = ph;
			}

		public String toString()
			{
			String result = "";
			// For example, index 3 with type "title" prints as " [3,title] ".
			result = " [" + idx + "," + type + "] ";

			return result;
			}
		}

	public void setSldMasterIdLst(Property p)
		{
		sldMasterIdLst = p;
		}

	public Property getSldMasterIdLst()
		{
		return sldMasterIdLst;
		}

	private Property sldMasterIdLst;
	}
