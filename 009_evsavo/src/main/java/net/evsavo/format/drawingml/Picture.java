package net.evsavo.format.drawingml;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlElement2;

/**
 * Represents a picture in a WordprocessingML package.
 */
public class Picture implements Parsable
{
    /**
     * Holds the most recent VML shape element; each v:shape, v:roundrect, v:rect, v:oval or v:line
     * seen replaces it, so only the last one in the XML is kept.
     */
    private Shape shape;
    private DocHeader docHeader;
    
    /**
     * Initializes a new instance of this class, parsing the picture in the given XML.
     * @param XML The XML representing the picture.
     * @param docHeader The DocHeader for the document.
     */
    public Picture(String XML, DocHeader docHeader) throws TinyException
    {
        // Must be set before parsing, because handle() registers each v:shapetype in the header's
        // shape-type map while the XML is being read.
        this.docHeader = docHeader;
        Parser p = new Parser();
        p.parse(XML, this);
    }

    /**
     * Determines whether the shape defined by this picture's type has a path.
     * @return True if this picture's shape type has a path, otherwise false.
     */
    public boolean hasPath()
    {
        // False when there is no shape, the shape has no type, or no shapetype with that id has
        // been registered.
        ShapeType st = getShapeType();
        if (st != null)
            return st.getPath().size() > 0;
        else
            return false;
    }

    @Override
    public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
    {
        // Returning this for w:pict makes its children come back to this handler; any element not
        // matched here returns null and its children are not visited.
        if (qualifiedName.uri.equals("http://schemas.openxmlformats.org/wordprocessingml/2006/main"))
        {
            if (qualifiedName.localName.equals("pict"))
                return this;
        }
        else if (qualifiedName.uri.equals("urn:schemas-microsoft-com:vml"))
        {
            if (qualifiedName.localName.equals("shape"))
            {
                // A new Shape replaces any earlier one, so a picture with several shape elements
                // keeps only the last.
                shape = new Shape();
                readCommonShapeAttrs(shape, subElement);
                // The type attribute links the shape to a v:shapetype by id; getShapeType()
                // resolves it later, so the shapetype may appear before or after the shape.
                if (subElement.hasAttribute("type"))
                    shape.setType(subElement.readAttribute("type"));
                
                // Returning the shape lets its v:stroke child be read for arrow settings.
                return shape;
            }
            else if (qualifiedName.localName.equals("shapetype"))
            {
                String id = subElement.readAttribute("id");
                ShapeType st = new ShapeType();
                
                if (subElement.hasAttribute("path"))
                    st.setPath(subElement.readAttribute("path"));
                
                if (subElement.hasAttribute("adj"))
                    st.setAdjParams(subElement.readAttribute("adj"));
                
                if (subElement.hasAttribute("coordsize"))
                    st.setCoordSize(subElement.readAttribute("coordsize"));
                
                // Only the exact value "f" turns fill off; any other value, "false" included,
                // leaves the shape filled.
                if (subElement.hasAttribute("filled"))
                    st.setNoFill(subElement.readAttribute("filled").equals("f"));
                
                if (subElement.hasAttribute("fillcolor"))
                {
                    Diagnostics.throwIfDebug();
                    st.setFillColor(subElement.readAttribute("fillcolor"));
                }
                
                if (subElement.hasAttribute("stroked"))
                {
                    Diagnostics.throwIfDebug();
                    st.setNoStroke(subElement.readAttribute("stroked").equals("f"));
                }
                
                if (subElement.hasAttribute("strokecolor"))
                {
                    Diagnostics.throwIfDebug();
                    st.setStrokeColor(subElement.readAttribute("strokecolor"));
                }
                
                if (subElement.hasAttribute("strokeweight"))
                {
                    Diagnostics.throwIfDebug();
                    st.setStrokeWeight(subElement.readAttribute("strokeweight"));
                }
                
                // Registered in the document-wide map keyed by id; a later shapetype with the same
                // id replaces the earlier one.
                docHeader.getShapeTypes().put(id, st);
                
                // Returning the shape type makes its v:formulas and v:f children go to
                // ShapeType.handle.
                return st;
            }
            else if(qualifiedName.localName.equals("roundrect"))
            {
                // This branch and the rect, oval and line branches fall through to return null, so
                // child elements such as v:stroke are not handed to these shapes.
                shape = new RoundRectangle();
                readCommonShapeAttrs(shape, subElement);
                
                // The cast holds because shape was just assigned a RoundRectangle.
                if (subElement.hasAttribute("arcsize"))
                    ((RoundRectangle)shape).setArcSize(subElement.readAttribute("arcsize"));
            }
            else if (qualifiedName.localName.equals("rect"))
            {
                shape = new Rectangle();
                readCommonShapeAttrs(shape, subElement);
            }
            else if (qualifiedName.localName.equals("oval"))
            {
                shape = new Oval();
                readCommonShapeAttrs(shape, subElement);
            }
            else if (qualifiedName.localName.equals("line"))
            {
                shape = new Line();
                readCommonShapeAttrs(shape, subElement);
                
                if (subElement.hasAttribute("from"))
                    ((Line)shape).setFrom(subElement.readAttribute("from"));
                
                if (subElement.hasAttribute("to"))
                    ((Line)shape).setTo(subElement.readAttribute("to"));
            }
        }
        
        return null;
    }

    /**
     * Copies only attributes that are present, so absent ones keep the Shape defaults: null
     * strings and false for both no-fill and no-stroke.
     */
    private void readCommonShapeAttrs(Shape s, XmlElement2 subElement)
    {
        if (subElement.hasAttribute("style"))
            s.setStyle(subElement.readAttribute("style"));
        
        if (subElement.hasAttribute("strokeweight"))
            s.setStrokeWeight(subElement.readAttribute("strokeweight"));
        
        if (subElement.hasAttribute("strokecolor"))
            s.setStrokeColor(subElement.readAttribute("strokecolor"));
        
        if (subElement.hasAttribute("fillcolor"))
            s.setFillColor(subElement.readAttribute("fillcolor"));
        
        if (subElement.hasAttribute("filled"))
            s.setNoFill(subElement.readAttribute("filled").equals("f"));
        
        if (subElement.hasAttribute("stroked"))
            s.setNoStroke(subElement.readAttribute("stroked").equals("f"));
    }

    /**
     * Gets the width of this picture's bounding box.
     * @return The width of this picture's bounding box.
     */
    public int getWidth()
    {
        // A picture with no shape element reports a zero-sized box.
        if (shape == null) return 0;
        // The cast truncates toward zero, so 99.7 pixels becomes 99 and a negative width stays
        // negative.
        return (int)shape.getWidth();
    }

    /**
     * Gets the height of this picture's bounding box.
     * @return The height of this picture's bounding box.
     */
    public int getHeight()
    {
        if (shape == null) return 0;
        return (int)shape.getHeight();
    }
    
    /**
     * Gets the Shape element for this picture.
     * @return The Shape element for this picture
     */
    public Shape getShape()
    {
        return shape;
    }
    
    /**
     * Gets the shape type for this picture.
     * @return The shape type for this picture.
     */
    public ShapeType getShapeType()
    {
        // Returns null when there is no shape, the shape has no type, or the type id was never
        // registered.
        if (shape == null)
            return null;
        
        // setType has already removed a leading '#', so "#abc" is looked up as "abc", the form
        // used as the shapetype key.
        String type = shape.getType();
        
        if (type != null && type.length() > 0)
            return (ShapeType)docHeader.getShapeTypes().get(type);
        
        return null;
    }

    /**
     * Represents a set of CSS-like key-value pairs used for the style attribute of VML elements in a picture.
     */
    private static class StyleMap
    {
        /**
         * Maps style property names to their text values, both Strings.
         */
        private HashMap entries = new HashMap();

        /**
         * Creates a new instance of this class, parsing the given value for key-value pairs.
         * @param value The string to parse for key-value pairs.
         */
        public StyleMap(String value)
        {
            parse(value);
        }

        /**
         * Gets the style value corresponding to the specified key.
         * @param key The key for the desired key-value pair.
         * @return The style value corresponding to the specified key.
         */
        public String getValue(String key)
        {
            // A missing key yields an empty string rather than null, so callers test the length.
            if (entries.containsKey(key))
                return (String)entries.get(key);
            else
                return "";
        }

        /**
         * Splits on ';' and hands each piece to putEntry. For "width:10pt;;height:5pt" the empty
         * middle piece is skipped; a trailing ';' ends the loop because pos reaches the end.
         */
        private void parse(String s)
        {
            for (int pos = 0; pos < s.length();)
            {
                int newPos = s.indexOf(';', pos);

                if (newPos == -1)
                {
                    putEntry(s.substring(pos));
                    break;
                }

                putEntry(s.substring(pos, newPos));
                pos = newPos + 1;
            }
        }

        /**
         * Splits one "key:value" piece at its first colon. Pieces with no colon, an empty key or
         * an empty value are dropped. Whitespace is not trimmed, so " height:5pt" is stored under
         * " height". A repeated key overwrites the earlier value.
         */
        private void putEntry(String entry)
        {
            if (entry == null || entry.length() == 0)
                return;

            int iColon = entry.indexOf(':', 0);

            if (iColon == -1)
                return;

            String key = entry.substring(0, iColon);
            String value = entry.substring(iColon + 1);

            if (key.length() > 0 && value.length() > 0)
                this.entries.put(key, value);
        }
    }

    /**
     * Represents a VML formula for a shape type.
     */
    private static class Formula
    {
        /**
         * Expected form is "name arg1 arg2 arg3", separated by single spaces.
         */
        private String expression;
        private ShapeType shapeType;
        private boolean evaluating;

        /**
         * Initializes a new instance of this class with the given expression and ShapeType context
         * for evaluation.
         * @param expression A string containing a valid VML expression.
         * @param shapeType The ShapeType that provides context for evaluating this expression (e.g. adjustment handle values)
         */
        public Formula(String expression, ShapeType shapeType)
        {
            this.expression = expression;
            this.shapeType = shapeType;
        }

        /**
         * Evaluates this Formula in the context of its associated ShapeType.
         * @return The result of evaluating this formula in the context of its associated ShapeType.
         */
        public String evaluate()
        {
            if (evaluating)
                throw new IllegalArgumentException("Circular formula reference: " + expression);

            // The finally block clears the flag even when evaluation throws, so the formula can be
            // evaluated again.
            evaluating = true;
            try
            {
                // An expression with no space gives -1 here, and the substring call throws
                // StringIndexOutOfBoundsException.
                int wsPos = expression.indexOf(' ');
                String fn = expression.substring(0, wsPos);
                String arguments = expression.substring(wsPos + 1);
                ArrayList args = new ArrayList();
                // Two spaces in a row produce an empty operand, which Double.parseDouble rejects.
                ShapeType.split(arguments, ' ', args);
                double result = 0;

                // A function name other than val, sum or prod leaves result at 0, so the formula
                // evaluates to "0".
                if (fn.equals("val"))
                {
                    String val = (String)args.get(0);
                    result = Double.parseDouble(resolveOperand(val));
                }
                else if (fn.equals("sum"))
                {
                    String op1 = (String)args.get(0);
                    String op2 = (String)args.get(1);
                    String op3 = (String)args.get(2);
                    // sum a b c computes a + b - c; for example, "sum 10 5 3" gives 12.
                    result = Double.parseDouble(resolveOperand(op1)) + Double.parseDouble(resolveOperand(op2)) - Double.parseDouble(resolveOperand(op3));
                }
                else if (fn.equals("prod"))
                {
                    String op1 = (String)args.get(0);
                    String op2 = (String)args.get(1);
                    String op3 = (String)args.get(2);
                    // prod a b c computes a * b / c; for example, "prod 21600 1 3" gives 7200. A
                    // zero divisor gives Infinity or NaN instead of throwing.
                    result = Double.parseDouble(resolveOperand(op1)) * Double.parseDouble(resolveOperand(op2)) / Double.parseDouble(resolveOperand(op3));
                }

                // Math.round returns a long, so the result is a whole number as text: 7.5 becomes
                // "8", and -7.5 becomes "-7". Infinity becomes Long.MAX_VALUE, and NaN becomes 0.
                return String.valueOf(Math.round(result));
            }
            finally
            {
                evaluating = false;
            }
        }

        private String resolveOperand(String operand)
        {
            if (operand.startsWith("#"))
            {
                int index = Integer.parseInt(operand.substring(1));
                // Adjust values are returned as stored text, so a non-numeric adj entry fails
                // later in parseDouble.
                return shapeType.getAdjParam(index);
            }
            else if (operand.startsWith("@"))
            {
                int index = Integer.parseInt(operand.substring(1));
                // Recursive evaluation; the evaluating flag on the referenced formula stops
                // cycles.
                return shapeType.getFormula(index).evaluate();
            }
            else if (operand.equals("height"))
                return String.valueOf(shapeType.getCoordSizeY());
            else if (operand.equals("width"))
                return String.valueOf(shapeType.getCoordSizeX());
            else
                return operand;
        }
    }

    /**
     * Represents a VML path command to be rendered by Java2D.
     */
    public static class PathCommand
    {
        private String command;
        private ArrayList params;
        private ShapeType st;

        /**
         * Initializes a new instance of this class for the given command and shape type for context.
         * @param command The command string.
         * @param st The ShapeType that provides context for this command (e.g. adjustment values)
         */
        public PathCommand(String command, ShapeType st)
        {
            this.command = command;
            this.st = st;
            this.params = new ArrayList();
        }

        /**
         * Gets the command string for this PathCommand.
         * @return The command string for this PathCommand.
         */
        public String getCommand()
        {
            return command;
        }

        /**
         * Gets the number of parameters for this command.
         * @return The number of parameters for this command.
         */
        public int getParamCount()
        {
            return params.size();
        }

        /**
         * Gets the parameter at the specified index. The value is normalized to the range [0,1] in the context
         * of the coordinate system defined by the containing ShapeType.
         * @param index The zero-based index of the parameter to obtain.
         * @param isX Determines whether to get the parameter as an X or Y value.
         * @return The parameter at the specified index.
         */
        public float getParam(int index, boolean isX)
        {
            // Operand resolution matches Formula.resolveOperand, without the width and height
            // names.
            String paramString = (String)params.get(index);
            String value;
            int operatorIndex;
            
            if (paramString.startsWith("@"))
            {
                operatorIndex = Integer.parseInt(paramString.substring(1));
                value = st.getFormula(operatorIndex).evaluate();
            }
            else if (paramString.startsWith("#"))
            {
                operatorIndex = Integer.parseInt(paramString.substring(1));
                value = st.getAdjParam(operatorIndex);
            }
            else
                value = paramString;
            
            // The value is scaled by the coordsize. With coordsize "21600,21600", the parameter
            // "10800" gives 0.5. The division is done in float, so a coordsize of 0 yields
            // Infinity or NaN rather than an exception.
            int maxValue = (isX) ? st.getCoordSizeX() : st.getCoordSizeY();
            return Float.parseFloat(value) / maxValue;
        }

        /**
        * Adds the given String to this command's parameter list.
        * @param param The String to add.
        */
        public void addParam(String param)
        {
            params.add(param);
        }
    }

    /**
     * Represents a VML shapetype element for a shape in a picture.
     */
    public static class ShapeType implements Parsable
    {
        private ArrayList path;
        private ArrayList adjParams;
        private ArrayList formulas = new ArrayList();
        private ArrayList coordSize;
        private String fillcolor;
        private String strokecolor;
        private String strokeweight;
        private boolean nofill;
        private boolean noStroke;

        /**
         * Initializes a new instance of this class.
         */
        public ShapeType()
        {
            this.path = new ArrayList();
            this.adjParams = new ArrayList();
            this.coordSize = new ArrayList();
            this.nofill = false;
            noStroke = false;
        }

        /**
         * Sets this ShapeType's coordinate size values from the given comma-separated string.
         * @param coordSize The comma-separated string of coordinate size values.
         */
        public void setCoordSize(String coordSize)
        {
            // Values are appended, so after a second call the getters still read the first pair.
            split(coordSize, ',', this.coordSize);
        }

        /**
         * Gets the width of this ShapeType's coordinate space.
         * @return The width of this ShapeType's coordinate space.
         */
        public int getCoordSizeX()
        {
            // The first coordsize entry must be an integer string, or NumberFormatException is
            // thrown; a missing coordsize throws IndexOutOfBoundsException.
            return Integer.parseInt((String)coordSize.get(0));
        }

        /**
         * Gets the height of this ShapeType's coordinate space.
         * @return The height of this ShapeType's coordinate space.
         */
        public int getCoordSizeY()
        {
            return Integer.parseInt((String)coordSize.get(1));
        }

        /**
         * Sets this ShapeType's adjustable parameters from the given comma-separated string.
         * @param adjParams The comma-separated string of adjustable parameters.
         */
        public void setAdjParams(String adjParams)
        {
            split(adjParams, ',', this.adjParams);
        }

        /**
         * Gets the String value of the adjustable parameter at the specified index.
         * @param index The zero-based index of the adjustable parameter to obtain.
         * @return The String value of the adjustable parameter at the specified index.
         */
        public String getAdjParam(int index)
        {
            return (String)adjParams.get(index);
        }

        /**
         * Empty fields between separators are kept, but a trailing empty field is not. For
         * example, "a,,b," yields ["a", "", "b"]. The list is appended to, not cleared.
         */
        private static void split(String s, char sep, ArrayList vals)
        {
            for (; ; )
            {
                int iSep = s.indexOf(sep);

                if (iSep == -1)
                {
                    if(s.length() > 0)
                        vals.add(s);
                    break;
                }

                vals.add(s.substring(0, iSep));
                s = s.substring(iSep + 1);
            }
        }

        /**
         * Parses the given string representing a VML path.
         * @param path The string representing a VML path.
         */
        public void setPath(String path)
        {
            // Tokenizes a VML path. For example, "m0,0l21600,0xe" yields m(0,0), l(21600,0), x and
            // e. The path must begin with a command letter, because the first flush uses
            // currentCommand. Parameters are flushed only by a separator or the next letter, so
            // text after the last letter is not added.
            StringBuffer param = new StringBuffer();
            boolean sawParamSep = false;
            PathCommand currentCommand = null;

            for (int i = 0; i < path.length(); i++)
            {
                char ch = path.charAt(i);

                switch (ch)
                {
                    case ' ':
                    case ',':
                        // An empty field between separators becomes "0", so "m,5l" gives m the
                        // parameters "0" and "5".
                        currentCommand.addParam((param.length() > 0) ? param.toString() : "0");
                        param = new StringBuffer();
                        sawParamSep = true;
                        break;
                    case 'm': // moveto
                    case 'l': // lineto
                    case 'x': // close
                    case 'e': // end
                    case 'r': // relative lineto
                        if (sawParamSep)
                        {
                            currentCommand.addParam((param.length() > 0) ? param.toString() : "0");
                            param = new StringBuffer();
                        }
                        // Only these five letters create a PathCommand. Parameters after c, t, v
                        // or a two-letter command are added to the most recent of them.
                        currentCommand = new PathCommand(String.valueOf(ch), this);
                        this.path.add(currentCommand);
                        sawParamSep = false;
                        break;
                    case 'n':
                    case 'a':
                    case 'w':
                    case 'q':
                        // two-letter command: skip its second letter
                        i++;
                    // The two-letter cases above fall through into this block after the skip.
                    case 'c': // curveto
                    case 't': // relative moveto
                    case 'v': // relative curveto
                        if (sawParamSep)
                        {
                            currentCommand.addParam((param.length() > 0) ? param.toString() : "0");
                            param = new StringBuffer();
                        }
                        sawParamSep = false;
                        break;
                    // '@' starts a new parameter even without a separator, so "l@2@3 " gives l the
                    // parameters "@2" and "@3".
                    case '@': // parameter that references a formula
                        if (sawParamSep)
                        {
                            currentCommand.addParam((param.length() > 0) ? param.toString() : "0");
                            param = new StringBuffer();
                        }
                        param.append(ch);
                        break;
                    default:
                        param.append(ch);
                        sawParamSep = true;
                        break;
                }
            }
        }

        /**
         * Gets the PathCommands that define this ShapeType's outline.
         * @return The PathCommands that define this ShapeType's outline.
         */
        public ArrayList getPath()
        {
            return path;
        }

        /**
         * v:formulas returns this so that its v:f children arrive here; a v:f without an eqn
         * attribute adds no formula and shifts later indexes.
         */
        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            if (qualifiedName.uri.equals("urn:schemas-microsoft-com:vml"))
            {
                if (qualifiedName.localName.equals("formulas"))
                    return this;
                else if (qualifiedName.localName.equals("f"))
                {
                    if (subElement.hasAttribute("eqn"))
                        formulas.add(new Formula(subElement.readAttribute("eqn"), this));
                }
            }
            
            return null;
        }

        /**
         * Sets the color to make this ShapeType's outline.
         * @param strokecolor The color to make this ShapeType's outline.
         */
        public void setStrokeColor(String strokecolor)
        {
            this.strokecolor = strokecolor;
        }

        /**
         * Sets the color to fill this ShapeType.
         * @param fillcolor The color to fill this ShapeType.
         */
        public void setFillColor(String fillcolor)
        {
            this.fillcolor = fillcolor;
        }

        /**
         * Sets the weight of the outline for this ShapeType.
         * @param strokeweight The weight of the outline for this ShapeType.
         */
        public void setStrokeWeight(String strokeweight)
        {
            this.strokeweight = strokeweight;
        }

        /**
         * Gets the weight of the outline for this ShapeType.
         * @return The weight of the outline for this ShapeType.
         */
        public float getStrokeWeight()
        {
            // Defaults to a weight of 1 when the attribute was absent or empty.
            if (strokeweight == null || strokeweight.length() == 0)
                return 1.0F;

            return (float)Length.parse(strokeweight).toPixels();
        }

        /**
         * Gets the color to make this ShapeType's outline.
         * @return The color to make this ShapeType's outline.
         */
        public Color getStrokeColor()
        {
            // An unset or unrecognised color falls back to black for the outline and white for the
            // fill.
            return Shape.makeColor(strokecolor, Color.black);
        }

        /**
         * Gets the color to fill this ShapeType.
         * @return The color to fill this ShapeType.
         */
        public Color getFillColor()
        {
            return Shape.makeColor(fillcolor, Color.white);
        }

        /**
         * Gets the Formula at the specified index.
         * @param index The zero-based index of the formula to obtain.
         * @return The Formula at the specified index.
         */
        public Formula getFormula(int index)
        {
            return (Formula)formulas.get(index);
        }


        public void setNoFill(boolean noFill)
        {
            this.nofill = noFill;
        }

        public boolean isNoFill()
        {
            return nofill;
        }

        public boolean isNoStroke()
        {
            return noStroke;
        }

        public void setNoStroke(boolean noStroke)
        {
            this.noStroke = noStroke;
        }
    } // end ShapeType class

    /**
     * Represents a VML line shape.
     */
    public static class Line extends Shape 
    {
        /**
         * Both hold "x,y" text from the from and to attributes, and stay null when the attribute
         * was absent. The coordinate getters then throw NullPointerException.
         */
        private String fromValue;
        private String toValue;

        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            return null;
        }

        public void setFrom(String from)
        {
            fromValue = from;
        }

        public void setTo(String to)
        {
            toValue = to;
        }

        public float getFromX()
        {
            return readXValue(fromValue);
        }

        public float getFromY()
        {
            return readYValue(fromValue);
        }

        public float getToX()
        {
            return readXValue(toValue);
        }

        public float getToY()
        {
            return readYValue(toValue);
        }

        @Override
        public float getX()
        {
            return getFromX();
        }

        @Override
        public float getY()
        {
            return getFromY();
        }

        @Override
        public float getWidth()
        {
            // Width and height are signed; a line drawn right-to-left or bottom-to-top gives a
            // negative value.
            return getToX() - getFromX();
        }

        @Override
        public float getHeight()
        {
            return getToY() - getFromY();
        }

        private float readXValue(String s)
        {
            int iComma = s.indexOf(',');

            // A value without a comma yields 0 for both coordinates.
            if (iComma == -1)
                return 0f;

            return (float)Length.parse(s.substring(0, iComma)).toPixels();
        }

        private float readYValue(String s)
        {
            int iComma = s.indexOf(',');

            if (iComma == -1)
                return 0f;

            return (float)Length.parse(s.substring(iComma + 1)).toPixels();
        }
    } // end Line class

    /**
     * Represents a VML oval shape.
     */
    public static class Oval extends Shape
    {
        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            return null;
        }
    } // end Oval class

    /**
     * Represents a VML rectangle shape.
     */
    public static class Rectangle extends Shape 
    {
        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            return null;
        }
    }

    /**
     * Represents a VML rounded rectangle shape.
     */
    public static class RoundRectangle extends Shape
    {
        /**
         * Used when no arcsize attribute is given; the value is a percentage.
         */
        private static final float DEFAULT_ARC_SIZE_PERCENTAGE = 20.0F;
        private float arcSize = DEFAULT_ARC_SIZE_PERCENTAGE;

        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            return null;
        }

        public float getArcSize()
        {
            return arcSize;
        }

        /**
         * Sets this RoundRectangle's arc size with the given value. The last character of the string is
         * dropped; if it is f, the value is a fixed-point fraction (in 1/65536 units) converted to a percentage.
         * @param s The String representing the arc size.
         */
        public void setArcSize(String s)
        {
            // The last character is always removed, even when it is not a suffix: "25" parses as
            // 2, and an empty string throws.
            arcSize = Float.parseFloat(s.substring(0, s.length() - 1));

            if (s.endsWith("f"))
                arcSize /= 65536.0f / 100.0f;
        }
    }

    /**
     * Represents a VML Shape element in a WordProcessingML picture.
     */
    public static class Shape implements Parsable
    {
        /**
         * Lookup table for makeColor; keys are lowercase, and names not listed fall back to the
         * caller's default.
         */
        private static final Map namedColors = new HashMap();

        private String type;
        private StyleMap style;
        private String strokecolor;
        private String fillcolor;
        private boolean nofill;
        private boolean noStroke;
        private String strokeweight;
        private String startArrow;
        private String endArrow;

        /**
         * Initializes a new instance of this class.
         */
        public Shape()
        {
            nofill = false;
            noStroke = false;
        }

        static
        {
            namedColors.put("black", Color.decode("0x000000"));
            namedColors.put("silver", Color.decode("0xC0C0C0"));
            namedColors.put("gray", Color.decode("0x808080"));
            namedColors.put("white", Color.decode("0xFFFFFF"));
            namedColors.put("maroon", Color.decode("0x800000"));
            namedColors.put("red", Color.decode("0xFF0000"));
            namedColors.put("purple", Color.decode("0x800080"));
            namedColors.put("fuchsia", Color.decode("0xFF00FF"));
            namedColors.put("green", Color.decode("0x008000"));
            namedColors.put("lime", Color.decode("0x00FF00"));
            namedColors.put("olive", Color.decode("0x808000"));
            namedColors.put("yellow", Color.decode("0xFFFF00"));
            namedColors.put("navy", Color.decode("0x000080"));
            namedColors.put("blue", Color.decode("0x0000FF"));
            namedColors.put("teal", Color.decode("0x008080"));
            namedColors.put("aqua", Color.decode("0x00FFFF"));
        }

        public String getStartArrow()
        {
            return startArrow;
        }

        public boolean hasArrows()
        {
            // True when either end has a non-empty arrow value.
            return (startArrow != null && startArrow.length() > 0) || (endArrow != null && endArrow.length() > 0);
        }

        public String getEndArrow()
        {
            return endArrow;
        }

        @Override
        public net.evsavo.format.drawingml.Parsable handle(Parser parser, XmlElement2 subElement, QualifiedName qualifiedName)
        {
            // Only v:stroke children are read, and null is returned, so nothing below them is
            // visited.
            if (qualifiedName.uri.equals("urn:schemas-microsoft-com:vml"))
            {
                if (qualifiedName.localName.equals("stroke"))
                {
                    if (subElement.hasAttribute("startarrow"))
                        startArrow = subElement.readAttribute("startarrow");

                    if (subElement.hasAttribute("endarrow"))
                        endArrow = subElement.readAttribute("endarrow");
                }
            }

            return null;
        }

        /**
         * Position and size come from the style's margin-left, margin-top, width and height,
         * converted to pixels, and are 0 when a key is missing.
         */
        public float getX()
        {
            return readCoordinate("margin-left");
        }

        public float getY()
        {
            return readCoordinate("margin-top");
        }

        public float getWidth()
        {
            return readCoordinate("width");
        }

        public float getHeight()
        {
            return readCoordinate("height");
        }

        /**
         * Sets the type string for this shape.
         * @param type The type string for this shape.
         */
        public void setType(String type)
        {
            // Removes one leading '#' so the value matches the shapetype id key.
            if (type.startsWith("#"))
                this.type = type.substring(1);
            else
                this.type = type;
        }

        /**
         * Gets the type string for this shape.
         * @return The type string for this shape.
         */
        public String getType()
        {
            return type;
        }

        /**
         * Sets the style string for this shape.
         * @param style The style string for this shape.
         */
        public void setStyle(String style)
        {
            this.style = new StyleMap(style);
        }

        /**
         * Sets the color for this Shape's outline.
         * @param strokecolor The color for this Shape's outline.
         */
        public void setStrokeColor(String strokecolor)
        {
            this.strokecolor = strokecolor;
        }

        /**
         * Sets the color for this Shape's fill.
         * @param fillcolor The color for this Shape's fill.
         */
        public void setFillColor(String fillcolor)
        {
            this.fillcolor = fillcolor;
        }

        /**
         * Sets the weight for this Shape's outline.
         * @param strokeweight The weight for this Shape's outline.
         */
        public void setStrokeWeight(String strokeweight)
        {
            this.strokeweight = strokeweight;
        }

        /**
         * Gets the weight for this Shape's outline, in pixels.
         * @return The weight for this Shape's outline, in pixels.
         */
        public float getStrokeWeight()
        {
            if (strokeweight == null || strokeweight.length() == 0)
                return 1f;

            return (float)Length.parse(strokeweight).toPixels();
        }

        /**
         * Gets the color for this Shape's outline.
         * @return The color for this Shape's outline.
         */
        public Color getStrokeColor()
        {
            return makeColor(strokecolor, Color.black);
        }

        /**
         * Gets the color for this Shape's fill.
         * @return The color for this Shape's fill.
         */
        public Color getFillColor()
        {
            return makeColor(fillcolor, Color.white);
        }

        /**
         * Accepts "#RRGGBB" hex or one of the named colors; text after the first space is ignored,
         * so "#ff0000 extra" gives red. Null, empty or unknown input returns the fallback.
         */
        public static Color makeColor(String csCode, Color fallback)
        {
            if (csCode == null || csCode.length() == 0)
                return fallback;

            int iPos = 0;
            int iSpace = csCode.indexOf(' ');

            if (iSpace == -1)
                iSpace = csCode.length();

            // Short forms are not expanded: "#f00" decodes as 0x000F00. A lone "#" makes
            // Color.decode throw NumberFormatException.
            if (csCode.charAt(0) == '#')
                return Color.decode("0x" + csCode.substring(iPos + 1, iSpace));

            if (Character.isLetter(csCode.charAt(0)))
            {
                // Names are matched case-insensitively, so "Red" and "RED" both resolve.
                String key = csCode.substring(iPos, iSpace).toLowerCase();

                if (namedColors.containsKey(key))
                    return (Color)namedColors.get(key);
            }

            return fallback;
        }

        public void setNoFill(boolean noFill)
        {
            this.nofill = noFill;
        }

        public boolean isNoFill()
        {
            return nofill;
        }

        public boolean isNoStroke()
        {
            return noStroke;
        }

        public void setNoStroke(boolean noStroke)
        {
            this.noStroke = noStroke;
        }

        /**
         * Returns the flip style with all spaces removed, so "x y" becomes "xy"; the result is
         * empty when there is no style or no flip.
         */
        public String getFlip()
        {
            if (style == null)
                return "";

            String value = style.getValue("flip");
            StringBuffer flip = new StringBuffer();

            for (int i = 0; i < value.length(); i++)
            {
                if (value.charAt(i) != ' ')
                    flip.append(value.charAt(i));
            }

            return flip.toString();
        }

        /**
         * Returns 0 when the shape has no style attribute or the key is absent.
         */
        private float readCoordinate(String key)
        {
            if (style == null)
                return 0f;

            String value = style.getValue(key);

            if (value.length() == 0)
                return 0f;

            return (float)Length.parse(value).toPixels();
        }
    } // end Shape class
}
