/*
 * Parses a diagram drawing's XML into a tree of read-only objects and answers shape, size and
 * style queries on it. The constructor parses the text and, when the root is dsp:drawing, finds
 * its dsp:spTree and builds one Shape per dsp:sp found there. Each Shape reads its own properties:
 * preset geometry, a:xfrm offset and size, outline and solid fill. It also reads its text body as
 * paragraphs of runs, and its text transform. An absent optional element leaves a null field, and
 * the Shape getters return that null instead of failing. Scheme fill colors are looked up in the
 * theme DiagramRenderer holds statically; when no theme is set, a fill stays at RgbColor's default
 * of opaque black.
 */
package app.diagram;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;

/**
 * Represents a DIAGRAMMING drawing e.g. diagram11.drawing.xml
 */
public class DiagramDrawing 
{
	/**
	 * Creates a new drawing from diagram XML
	 * @param xmlDiagram XML of a diagram drawing
	 */
	public DiagramDrawing(String xmlDiagram) throws TinyException 
	{
		// The bytes are encoded as UTF-8, so the parser sees the text in that encoding.
		XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xmlDiagram.getBytes(StandardCharsets.UTF_8)));
		XmlElement2 el = doc.getRoot();
		// Only a root whose qualified name is exactly dsp:drawing is read; any other root leaves
		// shapeTree null, so getShapes returns null and getExtents sees no shapes.
		if(el.getQualifiedName2().equals("dsp:drawing"))
			shapeTree = parseShapeTree(el);
	}
	
	/**
	 * Returns the extents of this drawing, the minimum image size necessary
	 */
	public Transform2D.Extents getExtents() {
		// The bounds start at the opposite extremes so the first shape with both an offset and
		// extents sets all four.
		long minX = Long.MAX_VALUE;
		long maxX = Long.MIN_VALUE;
		long minY = Long.MAX_VALUE;
		long maxY = Long.MIN_VALUE;
		Object[] allShapes = getShapes();
		for(int i=0; allShapes != null && i < allShapes.length; i++) {
			Shape sp = (Shape)allShapes[i];
			Transform2D.Offset off = sp.getOffset();
			Transform2D.Extents ext = sp.getExtents();
			// A shape lacking either an offset or extents (no dsp:spPr, a:xfrm, a:off or a:ext) is
			// skipped and does not affect the bounds.
			if(off == null || ext == null) continue;
			
			long x = off.getX();
			long xMax = x + ext.getWidth();
			if(minX > x) minX = x;
			if(maxX < xMax) maxX = xMax;
			
			long y = off.getY();
			long yMax = y + ext.getHeight();
			if(minY > y) minY = y;
			if(maxY < yMax) maxY = yMax;
		}
		// The size adds the smallest left or top edge to the largest right or bottom edge; for
		// shapes at x=100 width 50 and x=300 width 200, minX is 100, maxX is 500 and the width is
		// 600.
		return new Transform2D.Extents(minX+maxX,minY+maxY);
	}
	
	/**
	 * Returns all the shapes of the drawing
	 */
	public Object[] getShapes() {
		// shapeTree is null when the root was not dsp:drawing or had no dsp:spTree; callers then
		// get null, not an empty array.
		if(shapeTree != null){
			return shapeTree.getShapes();
		}
		return null;
	}
	
	private ShapeTree parseShapeTree(XmlElement2 rootDrawing) {
		XmlNode n = rootDrawing.selectNodeWithNamespaces("dsp","http://schemas.microsoft.com/office/drawing/2008/diagram","dsp:spTree");
		if(n != null) {
			return new ShapeTree((XmlElement2)n);
		}
		// When no dsp:spTree is found, the field's current value is returned; called from the
		// constructor, that value is still null.
		return shapeTree;
	}
	
	/**
	 * Set once by the constructor; null when the drawing has no shape tree.
	 */
	private ShapeTree shapeTree;
	
// nested classes
	
	private static class ShapeTree extends GroupShape {
		public ShapeTree(XmlElement2 spTree) {
			super(spTree);
		}
	}
	
	/**
	 * Holds the Shape objects built from the dsp:sp elements under one shape tree element, in the
	 * order the query returns them.
	 */
	private static class GroupShape {
		public GroupShape(XmlElement2 spTree) {
			shapes = parseShapes(spTree);
		}
		
		/**
		 * Returns a list of Shape objects
		 */
		public Object[] getShapes() {
			// ArrayList.toArray returns a new array on each call, so changing it does not touch
			// the stored list; every element is a Shape.
			return shapes.toArray();
		}
		
		private ArrayList parseShapes(XmlElement2 spTree) {
			ArrayList result = new ArrayList();
			XmlNodeList nsSps = spTree.selectNodesWithNamespaces("dsp","http://schemas.microsoft.com/office/drawing/2008/diagram","dsp:sp");
			Iterator it;
			// A null node list leaves the result empty rather than null, so getShapes always has a
			// list to convert.
			if(nsSps != null) for(it = nsSps.iterator(); it.hasNext();) {
				result.add(new Shape((XmlElement2)it.next()));
			}
			return result;
		}
		
		private ArrayList shapes;
	}
	
	public static class Shape {
		/**
		 * The three parts are read independently; any one that is missing leaves only its own
		 * field null.
		 */
		public Shape(XmlElement2 shapeRoot) {
			properties = readProperties(shapeRoot);
			body = readBody(shapeRoot);
			textTransform = readTextTransform(shapeRoot);
		}
		
		public PresetGeometry.PresetShape getGeometry() {
			if(properties!=null) return properties.getShape();
			return null;
		}
		
		public Transform2D.Offset getOffset() {
			if(properties != null) return properties.getOffset();
			return null;
		}
		
		public Transform2D.Extents getExtents() {
			if(properties != null) return properties.getExtents();
			return null;
		}
		
		/**
		 * Returns one ArrayList per a:p paragraph, each holding that paragraph's TextRun objects;
		 * null when the shape has no dsp:txBody.
		 */
		public ArrayList getTextRuns() {
			if(body != null)
				return body.getParagraphs();
			return null;
		}
		
		/**
		 * Returns the text transform or null.
		 */
		public Transform2D getTransform() {
			return textTransform;
		}
		
		/**
		 * Returns the outline or null
		 */
		public Outline getOutline() {
			if(properties != null)
				return properties.getOutline();
			return null;
		}
		
		/**
		 * Returns the fill or null
		 */
		public SolidFill getFill() {
			if(properties != null)
				return properties.getFill();
			return null;
		}
		
		private ShapeProperties readProperties(XmlElement2 shapeRoot) {
			ShapeProperties result = null;
			XmlNode spPr = shapeRoot.selectNodeWithNamespaces("dsp","http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:spPr");
			if(spPr != null)
				result = new ShapeProperties((XmlElement2)spPr);
			return result;
		}
		
		private TextBody readBody(XmlElement2 shapeRoot) {
			TextBody result = null;
			XmlNode txBody = shapeRoot.selectNodeWithNamespaces("dsp","http://schemas.microsoft.com/office/drawing/2008/diagram", "dsp:txBody");
			if(txBody != null)
				result = new TextBody((XmlElement2)txBody);
			return result;
		}
		
		/**
		 * dsp:txXfrm is separate from the a:xfrm under dsp:spPr, which supplies getOffset and
		 * getExtents; both are parsed by Transform2D.
		 */
		private Transform2D readTextTransform(XmlElement2 shapeRoot) {
			XmlNode n = shapeRoot.selectNodeWithNamespaces("dsp","http://schemas.microsoft.com/office/drawing/2008/diagram","dsp:txXfrm");
			if(n != null)
				return new Transform2D((XmlElement2)n);
			return null;
		}
		
		private ShapeProperties properties;
		private TextBody body;
		private Transform2D textTransform;
	}
	
	/**
	 * shape properties
	 */
	private static class ShapeProperties {
		
		/**
		 * Each child of dsp:spPr is optional and read on its own; a missing one leaves its field
		 * null.
		 */
		public ShapeProperties(XmlElement2 spre) {
			geometry = readGeometry(spre);
			transform = readTransform(spre);
			outline = readOutline(spre);
			fill = readFill(spre);
		}
		
		/**
		 * Null both when there is no a:prstGeom and when its prst value is not one PresetGeometry
		 * recognises.
		 */
		public PresetGeometry.PresetShape getShape() {
			if(geometry==null) return null;
			return geometry.getShape();
		}
		
		public Transform2D.Offset getOffset() {
			if(transform != null) return transform.getOffset();
			return null;
		}
		
		public Transform2D.Extents getExtents() {
			if(transform != null) return transform.getExtents();
			return null;
		}
		
		public Outline getOutline() {
			return outline;
		}
		
		public SolidFill getFill() {
			return fill;
		}
		
		private PresetGeometry readGeometry(XmlElement2 spre) {
			PresetGeometry result = null;
			XmlNode prstGeom = spre.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:prstGeom");
			if(prstGeom != null)
				result = new PresetGeometry((XmlElement2)prstGeom);
			return result;
		}
		
		private Transform2D readTransform(XmlElement2 spre) {
			Transform2D result = null;
			XmlNode xfrm = spre.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:xfrm");
			if(xfrm != null)
				result = new Transform2D((XmlElement2)xfrm);
			return result;
		}
		
		private Outline readOutline(XmlElement2 spre) {
			XmlNode ln = spre.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:ln");
			if(ln != null)
				return new Outline((XmlElement2)ln);
			return null;
		}
		
		/**
		 * Only a:solidFill is looked for; any other fill kind leaves fill null.
		 */
		private SolidFill readFill(XmlElement2 spre) {
			XmlNode solidFill = spre.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main","a:solidFill");
			if(solidFill != null)
				return new SolidFill((XmlElement2)solidFill);
			return null;
		}
		
		private PresetGeometry geometry;
		private Transform2D transform;
		private Outline outline;
		private SolidFill fill;
	}
	
	/**
	 * An immutable pair of font size and text for one a:r run.
	 */
	public static class TextRun {
		public TextRun(int textSize, String text) {
			this.size = textSize;
			this.text = text;
		}
		public int getSize() {
			return size;
		}
		public String getText() {
			return text;
		}
		private int size;
		private String text;
	}
	
	private static class TextBody {
		public TextBody(XmlElement2 accLayoutRoot) {
			paragraphs = parseParagraphs(accLayoutRoot);
		}
		
		public ArrayList getParagraphs() {
			return paragraphs;
		}
		
		private ArrayList parseParagraphs(XmlElement2 txBody) {
			ArrayList result = new ArrayList();
			XmlNodeList nsP = txBody.selectNodesWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main","a:p");
			Iterator it;
			for(it = nsP.iterator(); it.hasNext();) {
				XmlElement2 p = (XmlElement2)it.next();
				result.add(parseRuns(p));
			}
			return result;
		}
		
		private ArrayList parseRuns(XmlElement2 p) {
			ArrayList result = new ArrayList();
			XmlNodeList nsR = p.selectNodesWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main","a:r");
			Iterator it;
			for(it = nsR.iterator(); it.hasNext();) {
				XmlElement2 r = (XmlElement2)it.next();
				// A run without a:t gives empty text and one without an sz attribute keeps the
				// default size, so every a:r yields exactly one TextRun.
				String text = "";
				int sz = 1200; // default 12pt
				XmlNode sub = r.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main","a:t");
				if(sub != null)
					text = ((XmlElement2)sub).getText();
				sub = r.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main","a:rPr");
				if(sub != null) {
					// sz must be a decimal integer and is stored as given, e.g. 1800 stays 1800;
					// anything else makes Integer.parseInt throw NumberFormatException out of the
					// Shape constructor.
					if(((XmlElement2)sub).hasAttribute("sz"))
						sz = Integer.parseInt(((XmlElement2)sub).readAttribute("sz"));
				}
				result.add(new TextRun(sz,text));
			}
			return result;
		}
		
		private ArrayList paragraphs;
	}
	
	public static class SolidFill {
		
		/**
		 * Only an a:schemeClr child is interpreted; any other color child leaves the default
		 * opaque black.
		 */
		public SolidFill(XmlElement2 solidFillRoot) {
			color = new RgbColor();
			
			XmlNode n = solidFillRoot.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:schemeClr");
			if(n != null) {
				XmlElement2 sub = (XmlElement2)n;
				if(sub.hasAttribute("val")) {
					String val = sub.readAttribute("val");
					ThemeParser theme = DiagramRenderer.getTheme();
					if(theme != null) {
						// The theme value is read as six hex digits RRGGBB, e.g. FF8000 gives red
						// 255, green 128, blue 0; a value shorter than six characters makes
						// substring throw.
						String hexValue = theme.getColorScheme().getColor(val).getValue();
						int r = Integer.decode("0x" + hexValue.substring(0,2)).intValue();
						int g = Integer.decode("0x" + hexValue.substring(2,4)).intValue();
						int b = Integer.decode("0x" + hexValue.substring(4,6)).intValue();
						color.setRed(r);
						color.setGreen(g);
						color.setBlue(b);
					}
				}
				
				// Alpha is read only from under a:schemeClr; its val is divided by 1000 and then
				// scaled to 0..255 by setAlpha, so 50000 becomes 50 and is stored as 127.
				String alpha = readChildValue("alpha", sub);
				if(alpha != null) {
					int a = Integer.parseInt(alpha) / 1000;
					color.setAlpha(a);
				}
			}
		}
		
		public RgbColor getColor() {
			return color;
		}
		
		/**
		 * Returns the val attribute of the named a: child, or null when the child or its val is
		 * missing.
		 */
		private String readChildValue(String childName, XmlElement2 parent) {
			XmlNode n = parent.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", 
					"a:" + childName);
			if(n != null) {
				XmlElement2 el = (XmlElement2)n;
				if(el.hasAttribute("val"))
					return el.readAttribute("val");
			}
			return null;
		}
		
		private RgbColor color;
	}
	
	/**
	 * An RGB color with alpha
	 */
	public static class RgbColor {
		/**
		 * Starts as opaque black; blue is zeroed by its field initializer.
		 */
		public RgbColor() {
			red = 0;
			green = 0;
			alpha = 255;
		}
		
		public int getRed() {
			return red;
		}
		
		public int getGreen() {
			return green;
		}
		
		public int getBlue() {
			return blue;
		}
		
		public int getAlpha() {
			return alpha;
		}

		public void setRed(int red) {
			this.red = red;
		}

		public void setGreen(int green) {
			this.green = green;
		}

		public void setBlue(int blue) {
			this.blue = blue;
		}

		/**
		 * @param alpha Alpha value in percent; it is stored scaled to 0..255.
		 */
		public void setAlpha(int alpha) {
			// Integer arithmetic truncates: 100 gives 255, 50 gives 127 and 1 gives 2; the result
			// is not limited to 255 for inputs above 100.
			this.alpha = alpha * 255 / 100;
		}
		
		int red;
		int green;
		int blue = 0;
		int alpha;
	}
	
	/**
	 * An 2D outline
	 */
	public static class Outline {
		public Outline(XmlElement2 ln) {
			// Width stays 0 when w is absent; a non-numeric w makes Long.parseLong throw
			// NumberFormatException.
			width = 0;
			if(ln.hasAttribute("w"))
				width = Long.parseLong(ln.readAttribute("w"));
			fill = parseFill(ln);
		}
		
		/**
		 * Returns the line width
		 */
		public long getWidth() {
			return width;
		}
		
		/**
		 * Returns the line fill or null
		 */
		public SolidFill getFill() {
			return fill;
		}
		
		/**
		 * The line's a:solidFill is parsed like a shape fill, so its scheme color also depends on
		 * the current theme.
		 */
		private SolidFill parseFill(XmlElement2 spre) {
			XmlNode n = spre.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:solidFill");
			if(n != null) {
				return new SolidFill((XmlElement2) n);
			}
			return null;
		}

		private long width;
		private SolidFill fill;
	}
	
	/**
	 * Shape preset
	 */
	public static class PresetGeometry {
		
		public PresetGeometry(XmlElement2 prstGeomRoot) {
			presetShape = parsePresetShape(prstGeomRoot);
		}
		
		public PresetShape getShape() {
			return presetShape;
		}
		
		/**
		 * Only the prst values rect and ellipse map to shape classes; any other preset, or a
		 * missing prst, yields null.
		 */
		private PresetShape parsePresetShape(XmlElement2 el) {
			PresetShape result = null;
			if(el.hasAttribute("prst")) {
				String prst = el.readAttribute("prst");
				if(prst.equals("rect"))
					result = new RectangleShape();
				else if(prst.equals("ellipse"))
					result = new EllipseShape();
			}
			return result;
		}
		
		private PresetShape presetShape;
		
		/**
		 * These carry no data; the kind of preset is told only by the class.
		 */
		public static class PresetShape {}
		public static class RectangleShape extends PresetShape {}
		public static class EllipseShape extends PresetShape {}
	}
	
	/**
	 * transform
	 */
	public static class Transform2D {
		
		/**
		 * Offset comes from a:off and extents from a:ext; either can be null independently of the
		 * other.
		 */
		public Transform2D(XmlElement2 xfrmRoot) {
			offset = readOffset(xfrmRoot);
			extents = readExtents(xfrmRoot);
		}
		
		public Offset getOffset() {
			return offset;
		}
		
		public Extents getExtents() {
			return extents;
		}
		
		private Extents readExtents(XmlElement2 xfrm) {
			Extents result = null;
			XmlNode ext = xfrm.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:ext");
			if(ext != null)
				result = new Extents((XmlElement2)ext);
			return result;
		}
		
		private Offset readOffset(XmlElement2 xfrm) {
			Offset result = null;
			XmlNode off = xfrm.selectNodeWithNamespaces("a","http://schemas.openxmlformats.org/drawingml/2006/main", "a:off");
			if(off != null) 
				result = new Offset((XmlElement2)off);
			return result;
		}
		
		/**
		 * A missing attribute reads as 0, so an a:off without y places the shape at y=0; a present
		 * but non-numeric value throws NumberFormatException.
		 */
		private static long parseLongAttribute(XmlElement2 el, String attrName) {
			if(el.hasAttribute(attrName)) {
				String val = el.readAttribute(attrName);
				return Long.parseLong(val);
			}
			return 0;
		}
		
		private Offset offset;
		private Extents extents;
		
		public static class Offset {
			public Offset(XmlElement2 off) {
				x = parseLongAttribute(off, "x");
				y = parseLongAttribute(off, "y");
			}
			
			public long getX() {
				return x;
			}
			
			public long getY() {
				return y;
			}
			
			private long x;
			private long y;
		}
		
		public static class Extents {
			/**
			 * Builds extents from plain numbers, as getExtents does for the whole drawing, with no
			 * XML element.
			 */
			public Extents(long width, long height) {
			    this.width = width;
			    this.height = height;
			}
			
			/**
			 * cx becomes the width and cy the height; a missing one reads as 0.
			 */
			public Extents(XmlElement2 ext) {
				width = parseLongAttribute(ext, "cx");
				height = parseLongAttribute(ext, "cy");
			}
			
			public long getWidth() {
				return width;
			}
			
			public long getHeight() {
				return height;
			}
			
			private long width;
			private long height;
		}
	}
}
