package app.diagram;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

import net.evsavo.document.DocHeader;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

/**
 * Parses the VML shape element into a Shape or Line object that the diagram engine can use for drawing.
 * 
 */
public class VmlShapeParser implements NodeVisitor {

	/**
	 * Supported path command that contains the command name (m, l, x, etc) and the argument values.
	 */
	public static class PathCommand {

		private String name;
		private ArrayList args;
		private ShapeType shapeType;

		public PathCommand(String name, ShapeType shapeType) {
			this.name = name;
			this.shapeType = shapeType;
			this.args = new ArrayList();
		}

		public String getName() {
			return name;
		}

		public int getArgCount() {
			return args.size();
		}

		/**
		 * Retrieve the value for the numeric argument.  If the argument is a formula then evaluate
		 * the formula.  After evaluation, return a coordinate as a ratio (zero to one) based on the
		 * coordinate system defined by the shape type.
		 * 
		 * @param argIndex The argument index, starting from zero.
		 * @param isX True if this value is an X coordinate, false for y coordinate.
		 * 
		 * @return The coordinate ratio in the range of zero to one.
		 */
		public float getValue(int argIndex, boolean isX) {
			// "@n" evaluates formula n, "#n" takes adjust value n, and anything else is a literal.
			// The result is divided by the coordinate width or height. For example, with coordsize
			// "21600,21600", 10800 gives 0.5. A coordinate size of 0 yields an infinite or NaN
			// ratio, and a missing coordsize throws.
			String argValue = (String) args.get(argIndex);
			String value;
			if (argValue.startsWith("@")) {
				int fmlaIndex = Integer.parseInt(argValue.substring(1));
				Formula fmla = shapeType.getFormula(fmlaIndex);
				value = fmla.evaluate();
			} else if (argValue.startsWith("#")) {
				int adjIndex = Integer.parseInt(argValue.substring(1));
				value = shapeType.getAdjustValue(adjIndex);
			} else {
				value = argValue;
			}
			int coord = isX ? shapeType.getCoordWidth() : shapeType.getCoordHeight();

			return (Float.parseFloat(value) / coord);
		}

		public void addArg(String str) {
			args.add(str);
		}
	}

	/**
	 * A formula is executed against the shape type to determine the correct value for the coordinate being specified.
	 */
	private static class Formula {

		// the equation string is in the format "name arg1 arg2 arg3"
		private String expression;
		private ShapeType shapeType;
		private boolean evaluating = false;

		public Formula(String expression, ShapeType shapeType) {
			this.expression = expression;
			this.shapeType = shapeType;
		}

		/**
		 * Evaluate the formula for the command and return the result.  The result will be a value within the coordinate
		 * system of the shape.  Arguments may be numbers, #n (adjust value index), @n (formula index), or constants (height, width).
		 * 
		 * @return The result of executing the formula.
		 */
		public String evaluate() {
			// The flag catches an @n chain that leads back to this formula. It is cleared in
			// finally so that later evaluations still work after an exception.
			if (evaluating) {
				throw new IllegalStateException("Circular formula reference: " + expression);
			}
			evaluating = true;
			try {
				// command name is terminated with space
				double result = 0;
				// The command must be followed by a space. Without one, indexOf returns -1 and
				// substring throws.
				int argStart = expression.indexOf(' ');
				String cmd = expression.substring(0, argStart);
				String args = expression.substring(argStart + 1);
				ArrayList argList = new ArrayList();
				ShapeType.splitList(args, ' ', argList);

				if (cmd.equals("val")) {
					// value constant
					String val = resolveOperand((String) argList.get(0));
					result = Double.parseDouble(val);
				} else if (cmd.equals("sum")) {
					String arg1 = (String) argList.get(0);
					String arg2 = (String) argList.get(1);
					String arg3 = (String) argList.get(2);
					double val1 = Double.parseDouble(resolveOperand(arg1));
					double val2 = Double.parseDouble(resolveOperand(arg2));
					double val3 = Double.parseDouble(resolveOperand(arg3));
					// "sum a b c" is a + b - c. For example, "sum 10 5 3" gives 12.
					result = val1 + val2 - val3;
				} else if (cmd.equals("prod")) {
					String arg1 = (String) argList.get(0);
					String arg2 = (String) argList.get(1);
					String arg3 = (String) argList.get(2);
					double val1 = Double.parseDouble(resolveOperand(arg1));
					double val2 = Double.parseDouble(resolveOperand(arg2));
					double val3 = Double.parseDouble(resolveOperand(arg3));
					// "prod a b c" is a * b / c. For example, "prod 10 1 3" gives 3.33, which
					// rounds to "3".
					result = (val1 * val2) / val3;
				}

				// The result is rounded to a whole number. An unknown command leaves the result at
				// 0, so it returns "0".
				return String.valueOf(Math.round(result));
			} finally {
				evaluating = false;
			}
		}

		private String resolveOperand(String arg) {
			// resolve adjust values, formulas and constants
			if (arg.startsWith("#")) {
				int argIndex = Integer.parseInt(arg.substring(1));
				return shapeType.getAdjustValue(argIndex);
			} else if (arg.startsWith("@")) {
				int fmlaIndex = Integer.parseInt(arg.substring(1));
				Formula fmla = shapeType.getFormula(fmlaIndex);
				return fmla.evaluate();
			} else if (arg.equals("height")) {
				return String.valueOf(shapeType.getCoordHeight());
			} else if (arg.equals("width")) {
				return String.valueOf(shapeType.getCoordWidth());
			} else {
				return arg;
			}
		}

	}

	/**
	 * Stores the shape type for complex shapes such as a triangle. The shape type contains information needed to
	 * draw the shape.
	 */
	public static class ShapeType implements NodeVisitor {

		private ArrayList commands;
		private ArrayList adjustValues;
		private ArrayList formulas = new ArrayList();
		private ArrayList coordSize;
		private boolean filled;

		public ShapeType() {
			commands = new ArrayList();
			adjustValues = new ArrayList();
			coordSize = new ArrayList();
			filled = false;
		}

		/**
		 * Set the coordinate size for the shape type.  This is the width and height of
		 * the shape type's drawing surface and is the basis for all path commands.
		 * 
		 * @param coordsize Width and height separated with a comma, "width,height".
		 */
		public void setCoordSize(String coordsize) {
			// Appends to the list without clearing it, so only the first two entries are ever read
			// as width and height.
			splitList(coordsize, ',', coordSize);
		}

		public int getCoordWidth() {
			return Integer.parseInt((String) coordSize.get(0));
		}

		public int getCoordHeight() {
			return Integer.parseInt((String) coordSize.get(1));
		}

		/**
		 * Set the adjust values.  These define the arguments to any adj parameters specified as part of the parent drawing object.
		 * 
		 * @param adj The adjust values separated by commas.
		 */
		public void setAdjustValues(String adj) {
			splitList(adj, ',', adjustValues);
		}

		/**
		 * Get the value of the specified adjust value argument.
		 * 
		 * @param index The index of the adjusted value.
		 * @return The value at the specified index.
		 */
		public String getAdjustValue(int index) {
			return (String) adjustValues.get(index);
		}

		/**
		 * Split any list that is delimited with the specified separator such as commas and spaces.
		 */
		private static void splitList(String list, char separator, ArrayList values) {
			// Appends to the caller's list. Inner empty items are kept, but a trailing empty item
			// is dropped. For example, "a,,b," gives "a", "", "b".
			while (true) {
				int comma = list.indexOf(separator);
				if (comma == -1) {
					break;
				}

				String item = list.substring(0, comma);
				values.add(item);
				list = list.substring(comma + 1);
			}

			// last item
			if (list.length() > 0) {
				values.add(list);
			}
		}

		/**
		 * Store all commands for this shape type by parsing the path string.
		 */
		public void parsePath(String path) {
			// split into tokens using the following delimeters: 
			// <comma>, <space>, [xemlr]
			StringBuffer buffer = new StringBuffer();
			// A space or comma closes the current argument, and an empty argument becomes "0". A
			// letter x, e, m, l or r starts a new command. '@' starts a new argument. Arguments
			// are flushed only by a delimiter, '@' or the next command letter. For example,
			// "m0,0l10,20e" gives m(0,0), l(10,20), e(). The path must begin with a command
			// letter, or the first flush dereferences a null lastCommand.
			boolean previousWasDelim = false;
			PathCommand lastCommand = null;
			for (int i = 0; i < path.length(); i++) {
				char ch = path.charAt(i);
				if ((ch == ' ') || (ch == ',')) {
					String value = (buffer.length() > 0) ? buffer.toString() : "0";
					lastCommand.addArg(value);
					buffer = new StringBuffer();
					previousWasDelim = true;
				} else if ((ch == 'x') || (ch == 'e') || (ch == 'm') || (ch == 'l') || (ch == 'r')) {
					if (previousWasDelim) {
						String value = (buffer.length() > 0) ? buffer.toString() : "0";
						lastCommand.addArg(value);
						buffer = new StringBuffer();
					}
					lastCommand = new PathCommand(String.valueOf(ch), this);
					commands.add(lastCommand);
					previousWasDelim = false;
				} else if (ch == '@') {
					if (previousWasDelim) {
						String value = (buffer.length() > 0) ? buffer.toString() : "0";
						lastCommand.addArg(value);
						buffer = new StringBuffer();
					}
					buffer.append(ch);
				} else {
					//  part of argument
					buffer.append(ch);
					previousWasDelim = true;
				}
			}
		}

		public ArrayList getCommands() {
			return commands;
		}

		/**
		 * Returns itself for formulas so that its f children come back here. An f element returns
		 * null, so nothing below it is visited.
		 */
		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			if (name.text.equals("urn:schemas-microsoft-com:vml")) {
				if (name.localName.equals("formulas")) {
					return this;
				} else if (name.localName.equals("f") && elem.hasAttribute("eqn")) {
					Formula fmla = new Formula(elem.readAttribute("eqn"), this);
					formulas.add(fmla);
				}
			}
			return null;
		}

		public Formula getFormula(int index) {
			return (Formula) formulas.get(index);
		}

		/**
		 * Set the filled flag.
		 */
		public void setFilled(boolean filled) {
			this.filled = filled;
		}

		public boolean isFilled() {
			return filled;
		}

	}

	/**
	 * Stores the style information for a shape in the format "key1:value1;key2:value2;"
	 */
	private static class Style {
		/**
		 * Parses "key:value;" pairs. Missing keys read as "", and nothing is trimmed.
		 */
		private HashMap properties = new HashMap(); // String->String

		public Style(String styleText) {
			parseProperties(styleText);
		}

		public String getProperty(String name) {
			if (properties.containsKey(name)) {
				return (String) properties.get(name);
			} else {
				return "";
			}
		}

		private void parseProperties(String propertyList) {
			int start = 0;
			while (true) {
				int semi = propertyList.indexOf(';', start);
				if (semi == -1) {
					parseProperty(propertyList.substring(start));
					break;
				}

				parseProperty(propertyList.substring(start, semi));
				start = semi + 1;
			}
		}

		private void parseProperty(String property) {
			if ((property == null) || (property.length() == 0)) {
				return;
			}

			// Splits at the first colon, so "a:b:c" stores key "a" with value "b:c". Entries with
			// no colon, or with an empty key or value, are skipped. A repeated key keeps the last
			// value.
			int pos = property.indexOf(':', 0);
			if (pos == -1) {
				return;
			}
			String key = property.substring(0, pos);
			String value = property.substring(pos + 1);
			if ((key.length() > 0) && (value.length() > 0)) {
				properties.put(key, value);
			}
		}
	}

	/**
	 * Stores the properties for drawing a line shape.
	 */
	public static class Line extends Shape {
		private String from;
		private String to;

		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			return null;
		}

		/**
		 * Set the starting X,Y position for the line.
		 */
		public void setFrom(String value) {
			from = value;
		}

		/**
		 * Set the ending X,Y position for the line.
		 */
		public void setTo(String value) {
			to = value;
		}

		public float getStartX() {
			return parseX(from);
		}

		public float getStartY() {
			return parseY(from);
		}

		public float getEndX() {
			return parseX(to);
		}

		public float getEndY() {
			return parseY(to);
		}

		public float getMarginLeft() {
			return getStartX();
		}

		public float getMarginTop() {
			return getStartY();
		}

		/**
		 * The width is end X minus start X, so it is negative when "to" lies left of "from". The
		 * margins are the start point.
		 */
		public float getWidth() {
			return getEndX() - getStartX();
		}

		public float getHeight() {
			return getEndY() - getStartY();
		}

		/**
		 * Expects "x,y". A value without a comma gives 0, and a null value throws.
		 */
		private float parseX(String value) {
			int pos = value.indexOf(',');
			if (pos == -1) {
				return 0;
			}
			return (float) Length.parse(value.substring(0, pos)).toPixels();
		}

		private float parseY(String value) {
			int pos = value.indexOf(',');
			if (pos == -1) {
				return 0;
			}
			return (float) Length.parse(value.substring(pos + 1)).toPixels();
		}
	}

	/**
	 * Stores the properties for drawing an oval.
	 */
	public static class Oval extends Shape {

		public Oval() {
		}

		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			return null;
		}
	}

	/**
	 * Stores the properties for drawing a rectangle.
	 */
	public static class Rectangle extends Shape {

		public Rectangle() {
		}

		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			return null;
		}
	}

	public static class RoundRectangle extends Shape {
		private float arcSize = 20f;

		public RoundRectangle() {
		}

		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			return null;
		}

		public float getArcSize() {
			return arcSize;
		}

		public void setArcSize(String showValue) {
			// The last character is always dropped before parsing, so a one-character suffix is
			// assumed. For example, "25%" gives 25. An "f" suffix is then divided by 655.36.
			arcSize = Float.parseFloat(showValue.substring(0, showValue.length() - 1));
			if (showValue.endsWith("f")) {
				arcSize = arcSize / 655.36f;
			}
		}
	}

	public static class Shape implements NodeVisitor {
		// stroke
		private String startArrow;
		private String endArrow;
		private String type; // alias to a shapetype
		private Style style;
		private String strokeColor;
		private String fillColor;
		private boolean filled = false;
		private String strokeWeight;

		public Shape() {
		}

		public String getStartArrow() {
			return startArrow;
		}

		public boolean hasArrows() {
			return ((startArrow != null) && (startArrow.length() > 0)) || ((endArrow != null) && (endArrow.length() > 0));
		}

		public String getEndArrow() {
			return endArrow;
		}

		/**
		 * Reached for stroke children of a shape element only. An empty arrow string counts as no
		 * arrow in hasArrows.
		 */
		public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
			if (name.text.equals("urn:schemas-microsoft-com:vml")) {
				if (name.localName.equals("stroke")) {
					if (elem.hasAttribute("startarrow")) {
						startArrow = elem.readAttribute("startarrow");
					}
					if (elem.hasAttribute("endarrow")) {
						endArrow = elem.readAttribute("endarrow");
					}
				}
			}
			return null;
		}

		public float getMarginLeft() {
			return readDimension("margin-left");
		}

		public float getMarginTop() {
			return readDimension("margin-top");
		}

		public float getWidth() {
			return readDimension("width");
		}

		public float getHeight() {
			return readDimension("height");
		}

		/**
		 * A leading '#' is removed, so "#t1" and "t1" look up the same shape type.
		 */
		public void setType(String value) {
			if (value.startsWith("#")) {
				this.type = value.substring(1);
			} else {
				this.type = value;
			}
		}

		public String getType() {
			return type;
		}

		// style: position:absolute;margin-left:54pt;margin-top:0;width:450pt;height:15pt;
		public void setStyle(String value) {
			style = new Style(value);
		}

		/**
		 * Set the color as an RGB value, "#RRGGBB".
		 */
		public void setStrokeColor(String value) {
			strokeColor = value;
		}

		public void setFillColor(String value) {
			fillColor = value;
		}

		public void setStrokeWeight(String value) {
			strokeWeight = value;
		}

		/**
		 * Stroke weight in pixels.
		 * 
		 * @return The stroke width in pixels.
		 */
		public float getStrokeWeight() {
			// Defaults to 1 pixel when no weight is set.
			if ((strokeWeight == null) || (strokeWeight.length() == 0)) {
				return 1f;
			}

			Length length = Length.parse(strokeWeight);
			return (float) length.toPixels();
		}

		public Color getStrokeColor() {
			return parseColor(strokeColor, Color.black);
		}

		public Color getFillColor() {
			return parseColor(fillColor, Color.white);
		}

		private Color parseColor(String value, Color def) {
			if ((value == null) || (value.length() == 0)) {
				return def;
			}
			// Hex is read from after '#' up to the first space or the end. For example, "#FF0000
			// [4]" decodes "0xFF0000". A value with no '#' gives the default, and invalid hex
			// makes Color.decode throw.
			int startPos = value.indexOf('#');
			if (startPos != -1) {
				// treat color as RGB hex, from after '#' up to the first space or the end
				int endPos = value.indexOf(' ');
				if (endPos == -1) {
					endPos = value.length();
				}
				String strHexValue = "0x" + value.substring(startPos + 1, endPos);
				return Color.decode(strHexValue);
			} else {
				return def;
			}
		}

		/**
		 * Set the filled flag.
		 */
		public void setFilled(boolean filled) {
			this.filled = filled;
		}

		public boolean isFilled() {
			return filled;
		}

		/**
		 * Get the flip characters from the style, with spaces removed.
		 * 
		 * @return The flip characters.
		 */
		public String getFlip() {
			if (style == null) {
				return "";
			}
			String rawFlip = style.getProperty("flip");

			// some values are just space separated characters, we want flipping characters only
			StringBuffer buffer = new StringBuffer();
			// Spaces are removed, so "x y" becomes "xy".
			for (int i = 0; i < rawFlip.length(); i++) {
				if (rawFlip.charAt(i) != ' ') {
					buffer.append(rawFlip.charAt(i));
				}
			}
			return buffer.toString();
		}

		/**
		 * Returns 0 when there is no style or the property is absent.
		 */
		private float readDimension(String name) {
			if (style == null) {
				return 0;
			}
			String strValue = style.getProperty(name);
			if (strValue.length() == 0) {
				return 0;
			}
			return (float) Length.parse(strValue).toPixels();
		}

	}

	// parse result object and state

	private Shape shape;
	private DocHeader docHeader;

	public VmlShapeParser(String vmlShape, DocHeader docHeader) throws TinyException {
		// The header must be set before the walk, because visiting a shapetype stores it in the
		// header.
		this.docHeader = docHeader;
		new XmlTreeWalker().walk(vmlShape, this);
	}

	public boolean hasPath() {
		ShapeType shapeType = getShapeType();
		if (shapeType != null) {
			return (shapeType.getCommands().size() > 0);
		} else {
			return false;
		}
	}

	/**
	 * Returns the visitor for the element's children. Only pict and shape descend further, so
	 * arrows are read for shape alone. Each shape-like element replaces the previous one, so the
	 * last one wins.
	 */
	public NodeVisitor visit(XmlTreeWalker walker, XmlElement2 elem, ElementName name) {
		if (name.text.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main")) {
			if (name.localName.equals("pict")) {
				return this;
			}
		} else if (name.text.equals("urn:schemas-microsoft-com:vml")) {
			if (name.localName.equals("shape")) {
				shape = new Shape();
				readShapeAttributes(shape, elem);
				if (elem.hasAttribute("type")) {
					String type = elem.readAttribute("type");
					shape.setType(type);
				}
				return shape;
			} else if (name.localName.equals("shapetype")) {
				// store the shape type for later use
				String id = elem.readAttribute("id");
				ShapeType shapeType = new ShapeType();
				if (elem.hasAttribute("path")) {
					String path = elem.readAttribute("path");
					shapeType.parsePath(path);
				}
				if (elem.hasAttribute("adj")) {
					String adj = elem.readAttribute("adj");
					shapeType.setAdjustValues(adj);
				}
				if (elem.hasAttribute("coordsize")) {
					String coordsize = elem.readAttribute("coordsize");
					shapeType.setCoordSize(coordsize);
				}
				if (elem.hasAttribute("filled")) {
					String fillValue = elem.readAttribute("filled");
					shapeType.setFilled(fillValue.equals("f"));
				}
				docHeader.getShapeTypes().put(id, shapeType);
				// Returned so that its formulas children are visited by the shape type.
				return shapeType; // will parse as a formulas element
			} else if (name.localName.equals("roundrect")) {
				shape = new RoundRectangle();
				readShapeAttributes(shape, elem);
				if (elem.hasAttribute("arcsize")) {
					((RoundRectangle) shape).setArcSize(elem.readAttribute("arcsize"));
				}
			} else if (name.localName.equals("rect")) {
				shape = new Rectangle();
				readShapeAttributes(shape, elem);
			} else if (name.localName.equals("oval")) {
				shape = new Oval();
				readShapeAttributes(shape, elem);
			} else if (name.localName.equals("line")) {
				shape = new Line();
				readShapeAttributes(shape, elem);
				if (elem.hasAttribute("from")) {
					((Line) shape).setFrom(elem.readAttribute("from"));
				}
				if (elem.hasAttribute("to")) {
					((Line) shape).setTo(elem.readAttribute("to"));
				}
			}
		}
		return null;
	}

	private void readShapeAttributes(Shape shape, XmlElement2 elem) {
		if (elem.hasAttribute("style")) {
			shape.setStyle(elem.readAttribute("style"));
		}
		if (elem.hasAttribute("strokeweight")) {
			shape.setStrokeWeight(elem.readAttribute("strokeweight"));
		}
		if (elem.hasAttribute("strokecolor")) {
			shape.setStrokeColor(elem.readAttribute("strokecolor"));
		}
		if (elem.hasAttribute("fillcolor")) {
			shape.setFillColor(elem.readAttribute("fillcolor"));
		}
		if (elem.hasAttribute("filled")) {
			String fillValue = elem.readAttribute("filled");
			shape.setFilled(fillValue.equals("f"));
		}
	}

	public int getWidth() {
		// Truncates, then adds 1. For example, 10.7 gives 11 and 10.0 also gives 11. With no
		// shape, it returns 0.
		return (shape == null) ? 0 : (int) shape.getWidth() + 1;
	}

	public int getHeight() {
		return (shape == null) ? 0 : (int) shape.getHeight() + 1;
	}

	public Shape getShape() {
		return shape;
	}

	public ShapeType getShapeType() {
		if (shape == null) {
			return null;
		}
		String name = shape.getType();
		if ((name == null) || (name.length() == 0)) {
			return null;
		}
		// The lookup runs after the walk, so a shapetype from anywhere in the markup, or from an
		// earlier parse sharing this header, resolves.
		return (ShapeType) docHeader.getShapeTypes().get(name);
	}

}
