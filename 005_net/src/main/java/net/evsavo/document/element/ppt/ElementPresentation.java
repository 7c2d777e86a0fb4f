/*
 * Holds a whole presentation: deques of slides, layouts, masters, themes and table styles, plus
 * presentation-level XML parts such as slide size, view properties and the default text style.
 * addShape registers each shape in the list that changeState last selected (master, layout or
 * slide), and it always also adds the shape to allShapes. The copy constructor shares every
 * collection and XML part with its source instead of copying them, so changes made through either
 * object show in both. The default text style queries read lvl1pPr and fall back to fixed values.
 */
package net.evsavo.document.element.ppt;

import java.io.Serializable;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.ElementDeque;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.Element;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlElement;

public class ElementPresentation extends Element {
	
	ElementDeque slides; //<Slide>
	ElementDeque slideLayouts; //<SlideLayout>
	ElementDeque slideMasters; //<SlideMaster>
	ElementDeque themes; //<Theme>
	/**
	 * Points at masterShapes, layoutShapes or slideShapes as chosen by changeState. It stays null
	 * until changeState is called with 0, 1 or 2, so addShape needs that call first.
	 */
	ElementDeque shapes; //<shapeObj>
	ElementDeque layoutShapes; //<shapeObj>
	ElementDeque slideShapes; //<shapeObj>
	ElementDeque masterShapes; //<shapeObj>
	ElementDeque allShapes; // every shape added, whatever the current state.
	ElementDeque allTableStyles; //<TableStyles>
	
	XmlElement presProps;
	XmlElement tblStyleLst;
	XmlElement viewPr;
	private XmlElement sldMasterIdLst;
	
	XmlElement sldSz;
	XmlElement defaultTextStyle;
	
	PresentationHelper myHelper;
	public Map pictCacheNames;

	/**
	 * A static counter shared by every presentation in the JVM.
	 */
	static int spTreeID_On = 0;
	int state;

	/**
	 * Pairs a registered shape with its placeholder type and index.
	 */
	public class shapeObj implements Serializable{
		ShapeTreeElement myShape;
		String idx;
		String type;
		
		public shapeObj(ShapeTreeElement sp, String ty, String id)
		{
			myShape = sp;
			idx = id;
			type = ty;
		}
		
		public ShapeTreeElement getElement()
		{
			return myShape;
		}
		
		/**
		 * An overload, not an override of Object.equals, that matches when id equals either the
		 * type or the index. For example, with type "title" and idx "1", both "title" and "1" give
		 * true, and null gives false.
		 */
		public boolean equals(String id)
		{
			if (id==null)
				return false;
			if (type!=null)
				if (type.equals(id))
					return true;
			if (idx!=null)
				if (idx.equals(id))
					return true;
			return false;
		}
		
		public String getType()
		{
			return type;
		}
		@Override
		public String toString()
		{
			String result = "";
			// Gives, for example, " [1,title] " for idx "1" and type "title".
			return " ["+idx + "," + type+"] ";
		}
	}
	
	/**
	 * shapes, sldSz, sldMasterIdLst and pictCacheNames are left null here. defaultTextStyle starts
	 * empty, so the font size query returns 1800 until children are added.
	 */
	public ElementPresentation() {
		slides = new ElementDeque();
		slideLayouts = new ElementDeque();
		slideMasters = new ElementDeque();
		themes = new ElementDeque();
		layoutShapes = new ElementDeque();
		masterShapes = new ElementDeque();
		slideShapes = new ElementDeque();
		allShapes = new ElementDeque();
		allTableStyles = new ElementDeque();
		viewPr = null;
		tblStyleLst = null;
		presProps = null;
		defaultTextStyle = new XmlElement("p:defaultTextStyle");
		myHelper = new PresentationHelper(this);
	}

	public ElementPresentation(ElementPresentation src) {
		// Every field below copies a reference, so the two presentations share the same deques and
		// XML elements.
		super(src);
		slides = src.slides;
		slideLayouts = src.slideLayouts;
		slideMasters = src.slideMasters;
		themes = src.themes;
		shapes = src.shapes;
		layoutShapes = src.layoutShapes;
		slideShapes = src.slideShapes;
		masterShapes = src.masterShapes;
		allShapes = src.allShapes;
		allTableStyles = src.allTableStyles;
		presProps = src.presProps;
		tblStyleLst = src.tblStyleLst;
		viewPr = src.viewPr;
		myHelper = src.myHelper;
		pictCacheNames = src.pictCacheNames;
		sldSz = src.sldSz;
		defaultTextStyle = src.defaultTextStyle;
		state=src.state;
		sldMasterIdLst = src.sldMasterIdLst;
	}
	
	@Override
	public Element duplicate(int off, int leng) 
	{
		return new ElementPresentation(this);
	}

	public static int getNewSpTreeId()
	{
		// Post-increment, so the first id handed out is 0 and each later call returns one more.
		return spTreeID_On++;
	}
	
	// 0 = master, 1 = layout, 2 = slide
	public void changeState(int st)
	{
		// A value other than 0, 1 or 2 leaves shapes unchanged but is still stored in state.
		if (st==0)
			shapes = masterShapes;
		if (st==1)
			shapes = layoutShapes;
		if (st==2)
			shapes = slideShapes;
		state = st;
	}
	
	public void setPresProps(XmlElement el)
	{
		presProps = el;
	}
	
	public XmlElement getPresProps()
	{
		return presProps;
	}
	
	public void setTblStyleLst(XmlElement el)
	{
		tblStyleLst = el;
	}
	
	public XmlElement getTblStyleLst()
	{
		return tblStyleLst;
	}

	public void setViewPr(XmlElement el)
	{
		viewPr = el;
	}
	
	public XmlElement getViewPr()
	{
		return viewPr;
	}
	
	public XmlElement getDefaultTextStyle()
	{
		return defaultTextStyle;
	}
	
	/*
	 * returns 1800 unless specified.
	 */
	public int get_defaultTextStyle_lvl1pPr_defaultFontSize()
	{
		// A missing a:lvl1pPr, a:defRPr or sz attribute falls back to 1800.
		// DrawingML sizes are in hundredths of a point, so 1800 is 18 pt.
		XmlElement el = defaultTextStyle.getFirstDescendent("a:lvl1pPr");
		if (el==null)
			return 1800;
		el = el.getFirstDescendent("a:defRPr");		
		if (el==null)
			return 1800;
		XmlAttribute at = el.getAttribute("sz");
		if (at!=null)
		{
			// An sz of "2400" returns 2400. A value that is not an integer makes parseInt throw
			// NumberFormatException.
			return Integer.parseInt(at.getValue());
		}
		return 1800;
	}
	
	/**
	 * Expects a:lvl1pPr to exist. A missing marL attribute gives 0.
	 */
	public int get_defaultTextStyle_lvl1pPr_marL()
	{
		XmlElement el = defaultTextStyle.getFirstDescendent("a:lvl1pPr");
		XmlAttribute at = el.getAttribute("marL");
		if (at!=null)
		{
			return Integer.parseInt(at.getValue());
		}
		return 0;
	}

	public XmlElement get_defaultTextStyle_lvl1pPr_font(String val)
	{
		XmlElement el = defaultTextStyle.getFirstDescendent("a:lvl1pPr");
		// Looks for an element named "a:" plus val, so "latin" looks for a:latin. It returns null
		// when no such element exists.
		el = el.getFirstDescendent("a:"+val);
		return el;
	}

	public XmlAttribute getFormattingAttribute(String propName, String attrId, 
			String parentName, boolean hasParent)
	{
		// With a parent, propName is looked for only beneath the first parentName element, for
		// example a:defRPr under a:lvl2pPr. Any missing step returns null.
		if (hasParent)
		{	
			XmlElement par = getDefaultTextStyle().getFirstDescendent(parentName);
			if (par==null)
				return null;
			XmlElement prNameElem = par.getFirstDescendent(propName);
			if (prNameElem==null)
				return null;
			if (prNameElem.containsAttribute(attrId))
				return prNameElem.getAttribute(attrId);
			else 
				return null;	
		}
		if (!hasParent)
		{
			// Without a parent, the first propName anywhere in the default text style is used.
			XmlElement prNameElem = getDefaultTextStyle().getFirstDescendent(propName);
			if (prNameElem!=null)
			{
				if (prNameElem.containsAttribute(attrId))
					return prNameElem.getAttribute(attrId);
			}
			return null;
		}
		return null;
	}

	public void setSldSz(XmlElement el)
	{
		sldSz = el;
	}
	
	public XmlElement getSldSz()
	{
		return sldSz;
	}
	
	public void addShape(ShapeTreeElement sp, String type, String idx)
	{
		// The same shapeObj instance goes into both the current list and allShapes.
		shapeObj shobj = new shapeObj(sp,type,idx);
		shapes.pushLast(shobj);
		allShapes.pushLast(shobj);
	}
	
	public void addPic(ShapeTreeElement sp, String idx, String type)
	{
		// The parameters take the order idx then type, the reverse of addShape, and are passed on
		// in the order addShape expects.
		addShape(sp,type,idx);
	}

	public ElementSlide newSlide() {
		// The new slide is appended empty, and the caller fills it through the returned reference.
		ElementSlide slide = new ElementSlide();
		slides.pushLast(slide);
		return slide;
	}

	public ElementSlideLayout newSlideLayout() {
		ElementSlideLayout slLayout = new ElementSlideLayout();
		slideLayouts.pushLast(slLayout);
		return slLayout;
	}
	
	@Override
	public String toString()
	{
		String result = "";
		ElementSlideLayout sl;
		// Only layouts, then slides, are written; masters and themes are left out.
		ListIterator li = slideLayouts.listIterator();
		while (li.hasNext())
		{
			sl = (ElementSlideLayout) li.next();
			result+=sl.toString();
		}
		li = slides.listIterator();
		while (li.hasNext())
		{
			ElementSlide sld = (ElementSlide) li.next();
			result+=sld.toString();
		}
		return result;
	}
	public ElementSlideMaster newSlideMaster() {
		ElementSlideMaster sm = new ElementSlideMaster();
		slideMasters.pushLast(sm);
		return sm;
	}

	public pptTheme newTheme(Map cache) {
		pptTheme theme = new pptTheme(cache);
		themes.pushLast(theme);
		return theme;
	}	

	public ElementDeque getShapes() {
		// Returns every shape ever added, not only the list selected by changeState.
		return allShapes;
	}

	public ElementDeque getLayoutShapes() {
		return layoutShapes;
	}

	public ElementDeque getMasterShapes() {
		return masterShapes;
	}

	@Override
	public int getType() {
		return 0;
	}

	public ElementDeque getSlides() {
		return slides;
	}

	public ElementDeque getLayouts() {
		return slideLayouts;
	}
	
	public ElementDeque getMasters() {
		return slideMasters;
	}

	public pptTheme getTheme() {
		// Returns the first theme that newTheme added.
		return (pptTheme) themes.get(0);
	}

	public ElementDeque getThemes() {
		return themes;
	}

	public Element dup(boolean keepID) {
		return null;
	}
	
	public void setSldMasterIdLst(XmlElement el)
	{
		sldMasterIdLst = el;
	}

	public XmlElement getSldMasterIdLst()
	{
		return sldMasterIdLst;
	}

	public void addTableStyles(TableStyles ts)
	{
		allTableStyles.add(ts);
	}
	
	public TableStyles getTableStyleWithID(String id)
	{
		return null;
	}

	public ElementSlideLayout getLayout(String filename) 
	{
		ElementSlideLayout layout = null;
		
		ElementSlideLayout slideLayout;
		ListIterator li = slideLayouts.listIterator();
		// A linear scan that returns the first layout whose filename matches, or null when none
		// does.
		while (li.hasNext())
		{
			slideLayout = (ElementSlideLayout) li.next();
			if (slideLayout.getFilename().equals(filename))
				return slideLayout;
		}
		return layout;
	}
}
