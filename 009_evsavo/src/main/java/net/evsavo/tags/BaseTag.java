package net.evsavo.tags;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.datasource.DataSourceTags;
import net.evsavo.document.element.Element;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Diagnostics;
import net.evsavo.util.AttributeIterator;
import net.evsavo.xmlreport.Tag;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * This is the base tag for all tags in the context of a full tag.
 */
public abstract class BaseTag extends Element implements Tag
{
	private static final Logger logger = Logger.getLogger(BaseTag.class);

	// modes that value of select attribute can be put into at runtime.
	public static final int PARAM_MODE_SUBSTITUTION = 0;
	public static final int PARAM_MODE_PARAMS = 1;
	public static final int PARAM_MODE_ALWAYS_PARAM = 2;

	// modes.
	public static final int MODE_SELECT = 0;
	public static final int MODE_VALUE = 1;
	public static final int MODE_EVALUATE = 2;
	public static final int MODE_NONE = -1;

	/**
	 * These are one-character prefixes that mark a select as a path, a literal or an expression.
	 * cleanQuery strips exactly one of them.
	 */
	public static final String START_SELECT = "!";
	public static final String START_LITERAL = "'";
	public static final String START_EVALUATE = "=";

	public static final String PROP_DATASOURCE = "datasource";

	public static final String PROP_DEFAULT = "default";
	public static final String PROP_DISPLAY = "display";
	public static final String PROP_TYPE = "type";
	public static final String PROP_VAR = "var";
	public static final String PROP_INPUT = "input";
	public static final String PROP_PATTERN = "pattern";
	public static final String PROP_FORMAT = "format";

	public static final String PROP_LEFT = "left";
	public static final String PROP_TOP = "top";
	public static final String PROP_HEIGHT = "height";
	public static final String PROP_WIDTH = "width";
	public static final String PROP_IMAGE_SIZE = "image-size";
	public static final String PROP_CONDITION_FORMATTING = "condition";
	public static final String PROP_ENABLED = "enabled";

	public static final String PROP_TITLE = "nickname";
	public static final String PROP_COMMENT = "description";

	public static final String DISPLAY_NOT_EMPTY = "notEmpty";
	public static final String DISPLAY_NOT_NULL = "notNull";
	public static final String DISPLAY_ALWAYS = "always";

	public static final String TYPE_NUMBER = "NUMBER";
	public static final String TYPE_CURRENCY = "CURRENCY";
	public static final String TYPE_PERCENT = "PERCENT";
	public static final String TYPE_DATE = "DATE";
	public static final String TYPE_TIME = "TIME";
	public static final String TYPE_BOTH = "BOTH";
	public static final String TYPE_TEMPLATE = "TEMPLATE";
	public static final String TYPE_BITMAP = "BITMAP";
	public static final String TYPE_BASE64_TEMPLATE = "BASE64_TEMPLATE";
	public static final String TYPE_HEX_TEMPLATE = "HEX_TEMPLATE";

	public static final String PROP_HORZ_ALIGN = "horz-align";
	public static final String PROP_VERT_ALIGN = "vert-align";

	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_RIGHT = "right";
	public static final String ALIGN_TOP = "top";
	public static final String ALIGN_BOTTOM = "bottom";

	public static final String IMAGE_SIZE_BITMAP = "bitmap";
	public static final String IMAGE_SIZE_SPECIFIED = "specified";
	public static final String IMAGE_SIZE_WIDTH = "specified-width";
	public static final String IMAGE_SIZE_HEIGHT = "specified-height";
	public static final String IMAGE_SIZE_FILL = "fill-width";

	public static final String PROP_HORZ_POS = "horz-position";
	public static final String PROP_VERT_POS = "vert-position";

	public static final String POS_COLUMN = "column";
	public static final String POS_INLINE = "inline";
	public static final String POS_LINE = "line";
	public static final String POS_MARGIN = "margin";
	public static final String POS_PAGE = "page";
	public static final String POS_PARA = "para";
	public static final String PROP_WRAP = "wrap";
	public static final String WRAP_BEHIND = "BEHIND";
	public static final String WRAP_FRONT = "FRONT";
	public static final String WRAP_INLINE = "INLINE";
	public static final String WRAP_SQUARE = "SQUARE";

	/** Displayed as a normal tag. */
	public static final int TAG_DISPLAY_DEFAULT = 0;
	/** Used for tags that do not really exists in the template - ie smart-doc tags. */
	public static final int TAG_DISPLAY_TAG = 1;
	/** Used for select tags - ie query and out tags. */
	public static final int TAG_DISPLAY_SELECT = 2;
	/** Used for link and form field tags. */
	public static final int TAG_DISPLAY_LINK = 3;

	public static final String PROP_STYLE = "style";

	public static final String TYPE_DATA_CATEGORY = "category";
	public static final String TYPE_DATA_NUMBER = "number";
	public static final String TYPE_DATA_DATE = "date";

	public static final String PROP_ERROR_HANDLING = "error-handling";
	public static final String PROP_ERROR_HANDLING_DESCRIPTION = "Select how to handle the errors during the template generation.";
	public static final String PROP_ERROR_TYPE = "Ignore type error";
	public static final String PROP_ERROR_FORMATTING = "Ignore formatting error";
	public static final String PROP_ERROR_SELECT = "Ignore select error";
	public static final String PROP_ERROR_NODEMUSTEXIST = "Node must exist";
	public static final String PROP_ERROR_NODENOTNULL = "Node must not return NULL";
	public static final String PROP_ERROR_REPORTERROR = "Treat warning as error";
	/**
	 * The default display text to show.
	 */
	private static String defaultDisplay = null;


	/*
	 * Data to hold state when parsing a tag.
	 */
	/** the number of nested loops were in when we parsed this tag. */
	protected int level = 0;
	/** all attributes parsed from this tag. */
	protected HashMap<String,String> attributes = new HashMap<String,String>();
	/** any data associated with this tag.
	 * When processing a template for PDF form, the field is assigned here. */
	protected Object data;

	/**
	 * An ID assigned to each node in the tag tree to uniquely id it.
	 */
	protected long guid;
	/** Whether this tag has been validated. */
	private boolean validated;



	/*
	 * Static info for all the types of tags supported.
	 */
	/*
	 * These are the supported tag types.
	 */
	public static final int ELSE = 1;
	public static final int END_FOREACH = 2;
	public static final int END_IF = 3;
	public static final int END_LINK = 4;
	public static final int FOREACH = 6;
	/**
	 * This is an internal tag, produced when an html tag is found.
	 */
	private static final int HTML_TYPE = 7;
	public static final int IF = 8;
	public static final int IMPORT = 9;
	public static final int LINK = 10;
	public static final int QUERY = 11;
	public static final int OUT = 12;
	public static final int SET = 14;
	public static final int CHART = 15;
	public static final int SWITCH = 21;
	public static final int END_SWITCH = 22;
	public static final int CASE = 23;
	public static final int DRILL_DOWN = 24;
	public static final int END_DRILL_DOWN = 25;
	public static final int BOOKMARK =26;
	/** when on, a value attr holding a path or variable is treated as a select. */
	private static boolean tagValueIsSelect = false;

	static
	{
		// The property is read once when the class loads. Only the exact text "on" enables it.
		if (EvsavoReports.getProperty("tag.value.is.select", "off").equals("on"))
			tagValueIsSelect = true;
	}

	/**
	 * Returns the XML type.
	 *
	 * @return XML type.
	 */

	public abstract int getXmlType();

	/**
	 * Prints the entire tag as XML.
	 * When generating the template, use this.
	 *
	 * @return the tag data as a String.
	 * @throws net.evsavo.tags.TagException
	 */
	public abstract String toText() throws TagException;

	/**
	 * Prints the entire tag as XML.
	 * If there is an error, writes the error message.
	 * When generating the template, and error occurs, use this.
	 *
	 * @return the tag data as a String.
	 */
	public String safeToText()
	{
		// On failure the exception message is returned in place of the tag text.
		try
		{
			return toText();
		} catch (TagException te)
		{
			return te.getMessage();
		}
	}

	/**
	 * The tag text to put in a drawing object's description. A plain tag keeps all its
	 * attributes there, so this is its full text; tags with object-only attributes reduce a copy
	 * first.
	 *
	 * @return the tag data as a String.
	 */
	public String textTagInObject()
	{
		return safeToText();
	}

	/**
	 * Removes the attributes that a drawing object does not keep. A plain tag has none to remove.
	 */
	public void reduceToObjectAttributes()
	{
	}

	/**
	 * Returns tag (node) name for this tag.
	 * <p/>
	 * Returns e.g. 'IF'
	 *
	 * @return the tag name.
	 */
	public abstract String tagNodeName();

	/**
	 * Returns the text to display on all tags.
	 *
	 * @param nodeType one of the TAG_DISPLAY constants.
	 * @return the text to display in the template for this tag.
	 */
	public abstract String toDisplay(int nodeType);

	/**
	 * Returns the text to display on all tags.
	 * If a title (nickname) is specified, we'll use that. Otherwise we use the default text.
	 * If the default is empty, we'll wrap it in [ or ].
	 *
	 * @param nodeType        one of the TAG_DISPLAY constants.
	 * @param defaultNickText The default text string in the display.
	 * @return the text to display in the template for this tag.
	 */
	protected String toDisplay(int nodeType, String defaultNickText)
	{
		// they set a nickname so us it.
		if (attributes.containsKey(PROP_TITLE) && attributes.get(PROP_TITLE).length() > 0)
		{
			// if its a link tag, force the name.
			if (nodeType == TAG_DISPLAY_LINK)
				return forceLinkName(attributes.get(PROP_TITLE));
			return checkLength(attributes.get(PROP_TITLE));
		}

		if (nodeType == TAG_DISPLAY_LINK)
			return forceLinkName(defaultNickText);
		if (nodeType != TAG_DISPLAY_SELECT)
			return checkLength(defaultNickText);

		// if a select tag, pick a default style from the select statement.
		String select = getNode();
		if (select == null || select.length() <= 0)
			return checkLength(defaultNickText);

		select = select.trim();
		// For SQL text, the column list is shown if it is longer than one character, otherwise the
		// table after FROM. "select name from t" gives "[name]" and "select * from orders" gives
		// "[orders]". Brackets and quotes are then stripped.
		if (select.toLowerCase().startsWith("select "))
		{
			// <column> FROM, else table FROM
			String tmp = select.substring(7).trim();
			int off = tmp.toLowerCase().indexOf(" from ");
			if (off != -1)
			{
				// what is between select and FROM?
				String test = tmp.substring(0, off).trim();
				if (test.length() > 1)
					tmp = test;
				else
				{
					// what is after FROM?
					tmp = tmp.substring(off + 5).trim();
					if (tmp.length() <= 1)
						tmp = defaultNickText;
				}
			}

			// remove [ and '
			StringBuffer sb = new StringBuffer();
			for (int ii = 0; ii < tmp.length(); ii++)
			{
				if (tmp.charAt(ii) != '[' && tmp.charAt(ii) != ']' && tmp.charAt(ii) != '\'' && tmp.charAt(ii) != '"')
					sb.append(tmp.charAt(ii));
			}

			select = sb.toString();
		} else
		{
			// they have a select (node path) statement. Just make it short enough.
			// use the last '.' or '/'
			for (int ii = 0; ii < PATH_SEPARATORS.length; ii++)
			{
				int off = select.lastIndexOf(PATH_SEPARATORS[ii]);
				if (off != -1)
					select = select.substring(off + 1);
			}
		}

		select = select.trim();
		// remove } and ]
		if (select.indexOf('{') == -1 && select.endsWith("}"))
			select = select.substring(0, select.length() - 1).trim();
		if (select.indexOf('[') == -1 && select.endsWith("]"))
			select = select.substring(0, select.length() - 1).trim();
		if (select != null && select.length() > 0)
			return checkLength("[" + select + "]");

		return checkLength(defaultNickText);
	}

	/**
	 * This makes sure there is at least one character in the string, surrounding in []'s.
	 *
	 * @param tag the string to display in the template.
	 * @return a string guaranteed to have at least one character in the string.
	 */
	protected String checkLength(String tag)
	{
		// The result is always at least three characters long: "x" becomes "[x]", "ab" becomes
		// "[ab", and empty text becomes the first letter of the tag name in brackets. A null tag
		// is not accepted.
		tag = tag.trim();
		switch (tag.length())
		{
		case 0:

			Diagnostics.throwIfDebug(); // shouldn't be - caught elsewhere.
			return "[" + tagNodeName().charAt(0) + "]";
		case 1:
			return "[" + tag + "]";
		case 2:
			return "[" + tag;
		default:
			return tag;
		}
	}

	/**
	 * Makes sure the name inside a link is surrounded by [], removing whatever was in there before.
	 *
	 * @param tag The string to display in the template.
	 * @return The display string.
	 */
	protected String forceLinkName(String tag)
	{
		// All brackets are removed before wrapping, so "a]b" gives "[ab]" and "[Go]" stays "[Go]".
		tag = tag.trim();
		tag = EvsavoWrapper.replace(tag, "]", "");
		tag = EvsavoWrapper.replace(tag, "[", "");
		tag = "[" + tag + "]";
		return tag;
	}

	/**
	 * Returns whether the GenerationPart has a node.
	 * <p/>
	 * Returns true if the node is not empty, false otherwise.
	 *
	 * @return is there a node?
	 */
	public boolean hasNode()
	{
		// getNode never returns null, so this check cannot fail on a missing node.
		return (getNode().length() > 0);
	}

	/**
	 * Returns the path to the node.
	 * This differs from GenerationPart.getNode() in that we get the closest thing to
	 * a node (select, test or value).
	 *
	 * @return the select.
	 */
	public String getNode()
	{
		return resolveNode(false);
	}

	/**
	 * Returns the node with all the newlines cleaned out to make it look good.
	 * This differs from GenerationPart.getNode() in that we get the closest thing to
	 * a node (select, test or value).
	 *
	 * @return the select.
	 */
	public String getNodeForDisplay()
	{
		return resolveNode(true);
	}

	/**
	 * The lookup order is select, value, evaluate, test, url, then graph0-select, and the first
	 * non-empty one wins. The display variant skips the CRLF cleanup. Because getAttribute never
	 * returns null, the result is "" when nothing is set.
	 */
	private String resolveNode(boolean displayNode)
	{
		String ret = getAttribute("select");
		if (!displayNode)
			ret = cleanVariableNewLines(ret);

		// they use the standard select= attribute.
		if (ret != null && ret.length() > 0)
			return ret;

		// they use the earlier value= attribute.
		ret = getAttribute("value");
		if (ret != null && ret.length() > 0)
		{
			Diagnostics.throwIfDebug(); // can't happen - attribute "value" is always converted to select=.
			if (tagValueIsSelect && (ret.indexOf("${") != -1 || ret.indexOf("/") != -1 || ret.indexOf("@") != -1))
				return ret;
			// A value without the literal marker is returned with "'" prepended, matching what the
			// constructor stores.
			if (!ret.startsWith(START_LITERAL))
				return START_LITERAL + ret;
			return ret;
		}

		// else they use the evaluate= attribute.
		ret = getAttribute("evaluate");  // evaluate=
		if (ret != null && ret.length() > 0)
		{
			return convertEvaluate(ret);
		}

		// almost as old is the test= attribute.
		ret = getAttribute("test");  // test=
		if (ret != null && ret.length() > 0)
		{
			return convertEvaluate(ret);
		}

		// only in link.
		ret = getAttribute("url");
		if (ret != null && ret.length() > 0)
			return ret;

		// only on chart tags.
		ret = getAttribute("graph0-select");
		if (ret != null && ret.length() > 0)
			return ret;

		return ret;
	}

	/**
	 * Removes any CRLFs inside variable names.
	 * For example, it changes:  /dataroot/${test
	 * <px><py>variable</py></px>}/count[${test
	 * <px><py>variable</py></px>}>2]
	 * to ${test<py>variable</py>}
	 * Changes any CRLFs in variable names.
	 *
	 * @param text the text to correct.
	 * @return the corrected string.
	 */
	protected String cleanVariableNewLines(String text)
	{
		// The text must be non-null. It is returned unchanged unless it holds both a variable
		// start and a CRLF.
		if (!text.contains("${") || !text.contains("\r\n"))
			return text;

		StringBuilder sb = new StringBuilder(text);
		int off = sb.indexOf("${");
		while (off != -1)
		{
			int end = sb.indexOf("}", off);
			if (end == -1)
				break;
			int off2 = sb.indexOf("\r\n", off);
			// Only a CRLF between "${" and the next "}" is removed. Line breaks elsewhere in the
			// expression are kept.
			if (off2 != -1 && off2 <= end)
				sb.replace(off, end, sb.substring(off, end).replace("\r\n", ""));
			off = sb.indexOf("${", off + 1);
		}

		return sb.toString();
	}

	/**
	 * Converts an old style evaluate (e.g. an indirect reference) into the new format.
	 * Must support <xml node>[data(\"/dataroot/${test}/count[${test}>2]\")]</xml node>
	 *
	 * @param evaluate The old format string.
	 * @return The new format string.
	 */
	private String convertEvaluate(String evaluate)
	{
		// Text with no "${" only gets the evaluate prefix, so "a > 2" becomes "=a > 2".
		if (evaluate.indexOf("${") == -1)
			return START_EVALUATE + evaluate;

		// convert the bracketed notation to the function notation.
		/* this changes:
					/dataroot/${test}/count[${test}>2]
					/dataroot/${test
<px><py>variable</py></px>}/count[${test
<px><py>variable</py></px>}>2]
					$/${test}/@test
					$/${test
<px><py>variable</py></px>}/@test
				to:
					=data("/dataroot/${test}/count[${test}>2]")
					=data("/dataroot/${test
<py>variable</py>}/count[${test
<py>variable</py>}>2]")
					=data("$/${test}/@test")
					=data("$/${test
<py>variable</py>}/@test")
			*/
		StringBuffer sb = new StringBuffer(START_EVALUATE);
		int start = 0; // last place copied
		int off = evaluate.indexOf("${");
		while (off != -1)
		{
			// A variable only qualifies when the closing brace is followed by '/' or '@' and then
			// a letter or '@', and this guard keeps at least two characters after the brace so
			// both charAt reads stay in range. For "/dataroot/${test}/count[${test}>2]" the brace
			// is at 16 and the result is "=/dataroot/data(\"${test}/count[${test}>2]\")".
			int off2 = evaluate.indexOf('}', off); // note closing one, not the CRLF.
			if (off2 == -1 || off2 >= evaluate.length() - 2)
				break;
			if ((evaluate.charAt(off2 + 1) == '/' || evaluate.charAt(off2 + 1) == '@')
				&& (Character.isLetter(evaluate.charAt(off2 + 2)) || evaluate.charAt(off2 + 2) == '@'))
			{
				// if (a > count [${test>3})]=[(${test}>2)])  <- already added.
				// we copy the "a > ", then value=data(') until the space before the ending ].
				String test = evaluate.substring(start, off); // standard stuff before the variable.
				// if test ends with "(", just skip over it as it is just one type of fx call.
				// note that if there is actually a fx and just one parameter we are screwed
				boolean stripParen = false;
				int last = test.length() - 1;
				while (last >= 0 && Character.isWhitespace(test.charAt(last)))
					last--;
				// A '(' right before the variable, ignoring whitespace, is treated as an enclosing
				// call. The scan then starts with one open paren, and the matching ')' is moved
				// outside the data("...") wrapper. For "count(${x}/y)" the result is
				// "=count(data(\"${x}/y\"))". A '(' at index 0 never counts because last must be
				// above zero.
				if (last > 0 && test.charAt(last) == '(')
					stripParen = true;
				int numParen = 0;
				boolean closeParen = false;
				if (stripParen)
					numParen++;
				sb.append(test);
				sb.append("data(\"");

				// now for the variable itself.
				// now keep looking until we come to a space. Note a space could be in a string.
				char instr = 0; // i am in a literal string.
				Diagnostics.throwIfDebugWhen(evaluate.indexOf('"', off2) != -1); // can't be sure things are quoted. but for now.
				// The variable runs to the first space outside quotes, or to the ')' that brings
				// numParen back to zero, or to the end of the string. Quote characters come from
				// QUOTE_CHARS, and a space inside a quoted run does not end it.
				while (off2 < evaluate.length())
				{
					char test2 = evaluate.charAt(off2);
					if (instr == test2)
					{
						instr = 0;
						off2++;
						continue;
					}
					if (instr == 0)
					{
						if (test2 == '(')
						{
							if (numParen == 0)
							{
								Diagnostics.throwIfDebug();
								break;
							}
							numParen++;
							off2++;
							Diagnostics.throwIfDebug();
							continue;
						}
						if (test2 == ')')
						{
							numParen--;
							if (numParen == 0)
							{
								off2++;
								break;
							}
							Diagnostics.throwIfDebug();
							off2++;
							continue;
						}
						if (test2 == ' ' && numParen == 0)
							break;
						for (int ii = 0; ii < QUOTE_CHARS.length(); ii++)
							if (evaluate.charAt(off2) == QUOTE_CHARS.charAt(ii))
								instr = QUOTE_CHARS.charAt(ii);
					}
					off2++;
				}
				test = evaluate.substring(off, off2);
				if (stripParen)
				{
					if (test.charAt(test.length() - 1) != ')')
					{
						// add the >2 back to the []'s.
						Diagnostics.throwIfDebug();
						sb.append(evaluate.substring(last, off));
					} else
					{
						test = test.substring(0, test.length() - 1);
						closeParen = true;
					}
				}
				sb.append(test);
				sb.append("\")");
				if (closeParen)
					sb.append(")");
				// After a conversion, both the search position and the copy start move past the
				// consumed text, so nothing is copied twice.
				off = off2;
				start = off2;
			}
			off = evaluate.indexOf("${", off + 1);
		}
		// Text after the last converted variable, or the whole input when nothing qualified, is
		// copied through unchanged after the "=" prefix.
		if (start < evaluate.length())
			sb.append(evaluate.substring(start));

		return sb.toString();
	}

	/**
	 * Sets the Node, but also removes the old and no longer used attributes.
	 * For example, setting the select, otherwise any value=, test=, evaluate=.
	 *
	 * @param node the new select/test/value.
	 */
	public void setNode(String node)
	{
		// Every name the type accepts as a select is removed, including select itself, before the
		// new value is stored. This leaves exactly one select-family attribute.
		TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, getXmlType());
		if (attrs.getSelect() != null)
		{
			for (int ii = 0; ii < attrs.getSelect().getAllowed().length; ii++)
				if (attributes.containsKey(attrs.getSelect().getAllowed()[ii]))
					attributes.remove(attrs.getSelect().getAllowed()[ii]); // remove the old select= or value= or test=.
		}
		attributes.put("select", node);
	}

	/**
	 * Returns the datasource name.
	 *
	 * @return the datasource.
	 */
	public String getDatasource()
	{
		return getAttribute(PROP_DATASOURCE).trim();
	}

	/**
	 * Returns whether the attribute exists.
	 * <p/>
	 * Returns true if the attribute exists, false otherwise.
	 *
	 * @param name the name of the attribute.
	 * @return does the attribute exists?
	 */
	public boolean containsAttribute(String name)
	{
		return attributes.containsKey(name);
	}

	/**
	 * Returns the attribute.
	 * <p/>
	 * Returns the trimmed value of the attribute 'name' if it exists.
	 * Returns an empty string otherwise.
	 *
	 * @param name the attribute name.
	 * @return the attribute value.
	 */
	public String getAttribute(String name)
	{
		String ret = attributes.get(name);
		if (ret == null)
			ret = "";
		return ret.trim();
	}

	/**
	 * Sets the attribute replacing any old value.
	 *
	 * @param name  the attribute name.
	 * @param value the attribute value.
	 */
	public void setAttribute(String name, String value)
	{
		// A null value removes the attribute rather than storing null.
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	/**
	 * Returns the integer attribute.
	 * <p/>
	 * Returns the value of the attribute 'name' if it exists.
	 * Returns -1 otherwise.
	 *
	 * @param name the attribute name.
	 * @return the attribute value.
	 */
	public int getIntAttribute(String name)
	{
		// An absent attribute gives -1. A present but empty or non-numeric value throws
		// NumberFormatException.
		if (!attributes.containsKey(name))
			return -1;

		return Integer.parseInt(attributes.get(name).trim());
	}

	/**
	 * Returns all the attributes.
	 *
	 * @return the attributes as a Map.
	 */
	public Map getAttributes()
	{
		// This returns the live map, so changes made by the caller affect this tag.
		return attributes;
	}

	/**
	 * Returns the level.
	 * The level is the number of nested loops the tag is in.
	 *
	 * @return the level.
	 */
	public int getLevel()
	{
		return level;
	}

	/**
	 * Sets the level.
	 * The level is the number of nested loops the tag is in.
	 *
	 * @param l the level.
	 */
	public void setLevel(int l)
	{
		level = l;
	}

	/**
	 * Returns the monitor type.
	 *
	 * @return the monitor type.
	 */
	public int getType()
	{
		return Element.TYPE_EXT;
	}

	/**
	 * Returns the data.
	 * Used normally only for the PDF form to assign the field.
	 *
	 * @return the data.
	 */
	public Object getData()
	{
		return data;
	}

	/**
	 * Sets the data.
	 * Used normally only for the PDF form to assign the field.
	 *
	 * @param data the data.
	 */
	public void setData(Object data)
	{
		this.data = data;
	}

	public long getGuid()
	{
		return guid;
	}

	public void setGuid(long guid)
	{
		this.guid = guid;
	}

	public boolean isValidated()
	{
		return validated;
	}

	public void setValidated(boolean validated)
	{
		this.validated = validated;
	}


	/**
	 * Creates a BaseTag instance with the attributes.
	 *
	 * @param attributes the attributes of the tag.
	 * @param type       the type of tag.
	 * @param level      the nested level of the tag.
	 * @throws TagException
	 */
	protected BaseTag(Map attributes, int type, int level) throws TagException
	{
		// note that we are using the attributes we were passed, even though we make a copy.
		guid = nextGuid++;
		// The caller's map is copied, so later changes to it do not reach this tag.
		this.attributes = new HashMap<String,String >(attributes);
		this.level = level;

		// standardize test/evaluate/value/select.
		if (this.attributes.containsKey("evaluate"))
		{
			// convert old style evaluate into a select
			String evaluate = (String) attributes.get("evaluate");
			evaluate = convertEvaluate(evaluate);
			this.attributes.put("select", evaluate);
			this.attributes.remove("evaluate");
		}
		if (this.attributes.containsKey("test"))
		{
			// convert old style test into a select
			String test = (String) attributes.get("test");
			test = convertEvaluate(test);
			this.attributes.put("select", test);
			this.attributes.remove("test");
		}
		if (this.attributes.containsKey("value"))
		{
			// convert old style value into a select
			String value = (String) attributes.get("value");
			// A value attribute becomes a literal ("abc" becomes "'abc"). It is kept as a raw
			// select only when tag.value.is.select is on and the text holds "${", "/" or "@".
			this.attributes.put("select", START_LITERAL + value);
			if (tagValueIsSelect && (value.indexOf("${") != -1 || value.indexOf("/") != -1 || value.indexOf("@") != -1))
				this.attributes.put("select", value);
			this.attributes.remove("value");
		}
		// A title attribute is renamed to the nickname key and overwrites any nickname already
		// present.
		if (this.attributes.containsKey("title"))
		{
			// convert title to nickname
			String t = (String) attributes.get("title");
			this.attributes.put(PROP_TITLE, t);
			this.attributes.remove("title");
		}
	}

	/**
	 * Copy constructor.
	 *
	 * @param src the tag to copy.
	 */
	protected BaseTag(BaseTag src)
	{
		super(src);
		// A copy gets a fresh guid rather than the source's. Only level and attributes are carried
		// over here.
		guid = nextGuid++;
		this.level = src.level;
		this.attributes = new HashMap<String,String>(src.attributes);
	}

	/**
	 * Shared by all tags. The first tag constructed gets 1, and every constructor call, copies
	 * included, takes the next value.
	 */
	private static long nextGuid = 1;

	/**
	 * Creates the tag string from all the attributes.
	 *
	 * @param type    the start of the tag text.
	 * @param tagType the type of the tag.
	 * @param close   whether we self-closed such as <if/>.
	 * @return the tag string.
	 * @throws TagException
	 */
	public String toTagText(String type, int tagType, boolean close) throws TagException
	{
		// The output order is fixed: the select-family attributes in their allowed order, then the
		// recognized attributes in TagAttributes order, then the unknown ones sorted on the whole
		// "name='value'" text. The text therefore does not depend on HashMap iteration order.
		TagAttributes attrs = DataSourceTags.getTagAttr(DataSourceTags.tagAttrs, tagType);
		String[] selects = (attrs.getSelect() == null ? new String[0] : attrs.getSelect().getAllowed());
		TagAttributes.TagItem[] types = attrs.getAttributes();
		/* resulting string. */
		StringBuffer sb = new StringBuffer(type);
		if (attributes != null && attributes.size() > 0)
		{
			// This works on a copy so that removing emitted keys leaves the tag's attributes
			// intact.
			Map copy = new HashMap<String,String>(attributes);

			// output each select (e.g. value).
			for (int ii = 0; ii < selects.length; ii++)
			{
				String value = (String) copy.get(selects[ii]);
				if (value != null)
				{
					// Values are trimmed and escaped. Select attributes and unknown attributes use
					// escape flag false, while recognized attributes use true.
					sb.append(" ").append(selects[ii]).append("=").append("'").append(AttributeIterator.escape(value.trim(), false))
						.append("'");
					copy.remove(selects[ii]);
				}
			}

			// output each recognized attribute.
			for (int ii = 0; ii < types.length; ii++)
			{
				String value = (String) copy.get(types[ii].getName());
				if (value != null)
				{
					sb.append(" ").append(types[ii].getName()).append("=").append("'").append(AttributeIterator.escape(value.trim(), true))
						.append("'");
					copy.remove(types[ii].getName());
				}
			}

			/* we don't have to know these - but will tell them to them helpful. */
			List unknowns = new ArrayList();
			for (Iterator it = copy.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry e = (Map.Entry) it.next();
				String key = (String) e.getKey();
				unknowns.add(key + "=" + "'" + AttributeIterator.escape(((String) e.getValue()).trim(), false) + "'");
			}

			if (unknowns.size() > 0)
			{   // add these alphabetical order.
				String array[] = new String[unknowns.size()];
				array = (String[]) unknowns.toArray(array);
				Arrays.sort(array);
				for (int ii = 0; ii < array.length; ii++)
				{
					sb.append(" ").append(array[ii]);
				}
			}
		}

		if (close)
			sb.append("/>");
		else
			sb.append(">");
		return sb.toString();
	}

	/**
	 * Returns a BaseTag instance for the String passed in - i.e. the full tag.
	 * The arrangement of the tag must be "&lt;" type whitespace attribute-list "/>", otherwise null is returned.
	 *
	 * @param tag   the String form of the tag, such as <if select='manager'>.
	 * @param level the nested level of the tag.
	 * @return the tag.
	 * @throws TagException
	 */
	public static BaseTag factory(String tag, int level, boolean strict) throws TagException
	{
		return factory(tag, level, strict, false);
	}

	/**
	 * Returns a BaseTag instance for the String passed in - i.e. the full tag.
	 * The arrangement of the tag must be "&lt;" type whitespace attribute-list "/>", otherwise null is returned.
	 *
	 * @param tag   the String form of the tag, such as <if select='manager'>.
	 * @param level the nested level of the tag.
	 * @param addSelect whether a select without a leading !, = or ' gets a leading !.
	 * @return the tag. This can be null if there is an error.
	 * @throws TagException
	 */
	public static BaseTag factory(String tag, int level, boolean strict, boolean addSelect) throws TagException
	{
		tag = tag.trim();

		// Anything not shaped like "<...>" with more than three characters yields null rather than
		// an exception.
		if (tag.length() <= 3 || tag.charAt(0) != '<' || tag.charAt(tag.length() - 1) != '>')
			return null;
		// clean up any spaces between the < and tag name.
		while (tag.length() > 1 && Character.isWhitespace(tag.charAt(1)))
			tag = "<" + tag.substring(2);
		while (tag.length() > 1 && Character.isWhitespace(tag.charAt(tag.length() - 2)))
			tag = tag.substring(0, tag.length() - 2) + ">";

		/* get type */
		int type = 0;
		int ii = 0;
		int len = 0;
		// TAG_NAMES and TAG_TYPES are parallel arrays, and the first prefix that matches wins. The
		// boundary check requires a space, '/' or '>' after the name, so a longer name that merely
		// starts with a listed one is not taken for it.
		for (; ii < TAG_NAMES.length; ii++)
		{
			String test = TAG_NAMES[ii];
			if (tag.regionMatches(0, test, 0, test.length()))
			{
				if (test.charAt(test.length() - 1) != '>')
				{
					if (tag.length() < test.length())
						continue;
					char end = tag.charAt(test.length());
					if (end != ' ' && end != '/' && end != '>')
						continue;
				}
				type = TAG_TYPES[ii];
				len = test.length();
				break;
			}
		}
		if (type == 0)
			return null;

		// A tag is self-closing when the character before '>' is '/'. The attribute text then
		// excludes the "/>".
		boolean close = (tag.length() >= 3 && tag.charAt(tag.length() - 2) == '/');

		/* get the attributes. */
		String attrs = "";
		if (len < tag.length() - 1)
			attrs = tag.substring(len, close ? tag.length() - 2 : tag.length() - 1).trim();

		/* replace any invalid characters with ", like the quotes Word puts in. */
		StringBuffer tmp = new StringBuffer();
		for (ii = 0; ii < attrs.length(); ii++)
		{
			// Typographic quote characters are mapped to plain ASCII quotes so that
			// AttributeIterator sees standard delimiters.
			switch (attrs.charAt(ii))
			{
			case 146: // '
			case 8216: // '
			case 8217: // '
				tmp.append('\''); // "
				break;
			case 148: // "
			case 8220: // "
			case 8221: // "
				tmp.append('\"'); // "
				break;
			default:
				tmp.append(attrs.charAt(ii));
			}
		}
		attrs = tmp.toString();

		/* get each attribute. */
		Map attributes = null;
		if (type > 0)
		{
			attributes = new HashMap();
			try
			{
				AttributeIterator ai = new AttributeIterator(attrs);
				while (ai.hasNext())
				{
					AttributeIterator.Attribute2 attr = (AttributeIterator.Attribute2) ai.next();
					attributes.put(attr.getName(), attr.getValue());
				}
			} catch (Exception e)
			{
				// A parse failure is rethrown as TagException 10 only when strict is false. When
				// strict is true, the attributes read before the failure are kept.
				if (!strict)
					throw new TagException(TagException.WRONG_ATTRIBUTES, e.getMessage(), null);
			}
		}
		// for the third party text entry in the editors, the attribute-less select tags need a !
		if(addSelect)
		{
			String selectValue = (String) attributes.get("select");
			if(selectValue != null && selectValue.length() > 0 &&
				!selectValue.startsWith(START_SELECT) &&
				!selectValue.startsWith(START_EVALUATE) &&
				!selectValue.startsWith(START_LITERAL))
				attributes.put("select", START_SELECT + selectValue);
		}
		/* create the correct tag object. */
		try
		{
			switch (type)
			{
			case ELSE:
				return new ElseTag(attributes, close, level, strict);
			case END_FOREACH:
				return new EndForEachTag(attributes, close, level, strict);
			case END_IF:
				return new EndIfTag(attributes, close, level, strict);
			case END_LINK:
				return new EndLinkTag(attributes, close, level, strict);
			case END_SWITCH:
				return new EndSwitchTag(attributes, close, level, strict);
			case FOREACH:
				return new ForEachTag(attributes, close, level, strict);
			case HTML_TYPE:
				// An html tag is built as an OutTag with type set to HTML, and this writes into
				// the attribute map itself.
				attributes.put(PROP_TYPE, "HTML");
				return new OutTag(attributes, close, strict);
			case IF:
				return new IfTag(attributes, close, level, strict);
			case IMPORT:
				return new ImportTag(attributes, close, strict);
			case LINK:
				return new LinkTag(attributes, close, level, strict);
			case QUERY:
				return new QueryTag(attributes, close, strict);
			case OUT:
				return new OutTag(attributes, close, strict);
			case SET:
				return new SetTag(attributes, close, strict);
			case CHART:
				return new ChartTag(attributes, close, strict);
			case DRILL_DOWN:
				return new DrillDownTag(attributes, close, level, strict);
			case END_DRILL_DOWN:
				return new EndDrillDownTag(attributes, close, level, strict);
			case CASE:
				return new CaseTag(attributes, close, level, strict);
			case SWITCH:       // okay
				return new SwitchTag(attributes, close, level, strict);
			case BOOKMARK:
				return new BookmarkTag(attributes, close, strict);
			}
		} catch (TagException te)
		{
			// set the exception's text to the tag text, not just the parsed out unit.
			throw new TagException(te, tag);
		}

		// which tag did you forget to enable - something is screwed up here.
		throw new TagException(TagException.UNKNOWN_TAG, "type = " + type, null);
	}

	/**
	 * Converts this tag to a GenerationPart of the given type.
	 * The type given should be of the same general XML type as the current tag.
	 * Errors are ignored while parsing the attributes.
	 *
	 * @param xmlType the type we want this tag to be.
	 * @return the new GenerationPart.
	 * @throws TagException
	 */
	public BaseTag convert(int xmlType) throws TagException
	{
		// The same type returns this instance, not a copy.
		if (getXmlType() == xmlType)
		{
			Diagnostics.throwIfDebug();
			return this;
		}

		// we have to change the thing up - use the raw old attributes, not the new.
		BaseTag ret;
		// The tag's already normalized attributes are passed on. Each type gets a fixed close flag
		// and strict parsing, and a type with no case here throws TagException 13.
		switch (xmlType)
		{
		case ELSE:
			ret = new ElseTag(attributes, true, level, true);
			break;
		case END_FOREACH:
			ret = new EndForEachTag(attributes, false, level, true);
			break;
		case END_IF:
			ret = new EndIfTag(attributes, false, level, true);
			break;
		case END_LINK:
			ret = new EndLinkTag(attributes, false, level, true);
			break;
		case FOREACH:
			ret = new ForEachTag(attributes, false, level, true);
			break;
		case HTML_TYPE:
			// This puts the HTML type into this tag's own attribute map before it is handed to the
			// new OutTag.
			attributes.put(PROP_TYPE, "HTML");
			ret = new OutTag(attributes, true, true);
			break;
		case IF:
			ret = new IfTag(attributes, false, level, true);
			break;
		case IMPORT:
			ret = new ImportTag(attributes, true, true);
			break;
		case LINK:
			ret = new LinkTag(attributes, false, level, true);
			break;
		case QUERY:
			ret = new QueryTag(attributes, true, true);
			break;
		case OUT:
			ret = new OutTag(attributes, true, true);
			break;
		case SET:
			ret = new SetTag(attributes, true, true);
			break;
		case CHART:
			ret = new ChartTag(attributes, true, true);
			break;
		case DRILL_DOWN:
			ret = new DrillDownTag(attributes, false, level, true);
			break;
		case END_DRILL_DOWN:
			ret = new EndDrillDownTag(attributes, false, level, true);
			break;
		case BOOKMARK:
			ret = new BookmarkTag(attributes, true, true);
			break;
		default:
			throw new TagException(TagException.UNKNOWN_TAG, "type = " + xmlType, this);
		}
		return ret;
	}

	public int hashCode()
	{
		// Values are combined with XOR, so the result does not depend on iteration order. Keys are
		// not included.
		int ret = super.hashCode() ^ getXmlType();
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry) it.next();
			ret ^= e.getValue().hashCode();
		}
		return ret;
	}

	/**
	 * Creates the new tag.
	 *
	 * @param xmlType    the XML type of the tag.
	 * @param attributes the attributes.
	 * @param level      the nested level of the new tag.
	 * @param strict     strict parsing.
	 * @return the new tag.
	 */
	public static BaseTag factory(int xmlType, Map attributes, int level, boolean strict) throws TagException
	{
		BaseTag ret = null;
		// Each type gets a fixed close flag, whatever the caller's original tag text looked like.
		// For html, the caller's map is modified.
		switch (xmlType)
		{
		case ELSE:
			ret = new ElseTag(attributes, true, level, strict);
			break;
		case END_FOREACH:
			ret = new EndForEachTag(attributes, false, level, strict);
			break;
		case END_IF:
			ret = new EndIfTag(attributes, false, level, strict);
			break;
		case END_LINK:
			ret = new EndLinkTag(attributes, false, level, strict);
			break;
		case FOREACH:
			ret = new ForEachTag(attributes, false, level, strict);
			break;
		case HTML_TYPE:
			attributes.put(PROP_TYPE, "HTML");
			ret = new OutTag(attributes, true, strict);
			break;
		case IF:
			ret = new IfTag(attributes, false, level, strict);
			break;
		case IMPORT:
			ret = new ImportTag(attributes, true, strict);
			break;
		case LINK:
			ret = new LinkTag(attributes, false, level, strict);
			break;
		case QUERY:
			ret = new QueryTag(attributes, true, strict);
			break;
		case OUT:
			ret = new OutTag(attributes, true, strict);
			break;
		case SET:
			ret = new SetTag(attributes, true, strict);
			break;
		case CHART:
			ret = new ChartTag(attributes, true, strict);
			break;
		case DRILL_DOWN:
			ret = new DrillDownTag(attributes, false, level, strict);
			break;
		case END_DRILL_DOWN:
			ret = new EndDrillDownTag(attributes, false, level, strict);
			break;
		case CASE:
			ret = new CaseTag(attributes, true, level, strict);
			break;
		case SWITCH:       // okay
			ret = new SwitchTag(attributes, false, level, strict);
			break;
		case END_SWITCH:       // okay
			ret = new EndSwitchTag(attributes, false, level, strict);
			break;
		case BOOKMARK:
			ret = new BookmarkTag(attributes, true, strict);
			break;
		default:
			throw new TagException(TagException.UNKNOWN_TAG, "type = " + xmlType, null);
		}
		return ret;
	}

	/**
	 * Creates a new tag, using the reference tag's settings.
	 *
	 * @param tag the reference tag.
	 * @return the new tag.
	 */
	public static BaseTag factory(BaseTag tag) throws TagException
	{
		BaseTag ret = null;
		// The copy constructor is chosen by getXmlType, and the cast relies on that type matching
		// the concrete class.
		switch (tag.getXmlType())
		{
		case ELSE:
			ret = new ElseTag((ElseTag) tag);
			break;
		case END_FOREACH:
			ret = new EndForEachTag((EndForEachTag) tag);
			break;
		case END_IF:
			ret = new EndIfTag((EndIfTag) tag);
			break;
		case END_LINK:
			ret = new EndLinkTag((EndLinkTag) tag);
			break;
		case FOREACH:
			ret = new ForEachTag((ForEachTag) tag);
			break;
		case IF:
			ret = new IfTag((IfTag) tag);
			break;
		case IMPORT:
			ret = new ImportTag((ImportTag) tag);
			break;
		case LINK:
			ret = new LinkTag((LinkTag) tag);
			break;
		case QUERY:
			ret = new QueryTag((QueryTag) tag);
			break;
		case OUT:
			ret = new OutTag((OutTag) tag);
			break;
		case SET:
			ret = new SetTag((SetTag) tag);
			break;
		case CHART:
			ret = new ChartTag((ChartTag) tag);
			break;
		case DRILL_DOWN:
			ret = new DrillDownTag((DrillDownTag) tag);
			break;
		case END_DRILL_DOWN:
			ret = new EndDrillDownTag((EndDrillDownTag) tag);
			break;
		case CASE:
			ret = new CaseTag((CaseTag) tag);
			break;
		case SWITCH:       // okay
			ret = new SwitchTag((SwitchTag) tag);
			break;
		case END_SWITCH:       // okay
			ret = new EndSwitchTag((EndSwitchTag) tag);
			break;
		case BOOKMARK:
			ret = new BookmarkTag((BookmarkTag) tag);
			break;
		default:
			throw new TagException(TagException.UNKNOWN_TAG, "type = " + tag.getXmlType(), tag);
		}
		return ret;
	}

	/**
	 * Returns the attribute, decoded.
	 *
	 * @param attrs the map containing the attributes of the tag.
	 * @param key   the attribute to find.
	 * @return the attribute.
	 */
	protected static String getAttribute(Map attrs, String key)
	{
		// A missing key yields "". If unescaping throws UnsupportedEncodingException, the raw
		// value is returned instead.
		Object ret2 = attrs.get(key);
		if (ret2 != null)
		{
			try
			{
				return AttributeIterator.unescape((String) ret2);
			} catch (UnsupportedEncodingException e)
			{
				return (String) ret2;
			}
		}

		// we use empty string "" instead of null whenever a string attribute is unknown.
		return "";
	}

	/**
	 * Returns the value of the 'formatting' property.
	 * <p/>
	 * This value is used in case the display property
	 * is not specified in the XML template tag.
	 *
	 * @return the display property text.
	 */
	protected static String getDisplayProp(Map attributes) throws TagException
	{
		String tmp = getAttribute(attributes, PROP_DISPLAY);

		if (tmp != null && tmp.length() > 0)
			return tmp;

		// The default is read once from display.default and then shared by all tags. Only
		// notEmpty, notNull and always are accepted, and any other value throws TagException 14.
		if (defaultDisplay == null)
		{
			defaultDisplay = EvsavoReports.getProperty("display.default", DISPLAY_ALWAYS);
			if (!defaultDisplay.equals(DISPLAY_NOT_EMPTY) && !defaultDisplay.equals(DISPLAY_NOT_NULL)
				&& !defaultDisplay.equals(DISPLAY_ALWAYS))
				throw new TagException(14, "display.default set to " + defaultDisplay, null);
		}

		return defaultDisplay;
	}

	/**
	 * Two tags are considered equal if they would write identical tag text from toText(),
	 * which means the tag type, the order of the attributes and the values of the attributes
	 * much match.
	 *
	 * @param o the Object to compare against
	 *
	 */
	public boolean equals(Object o)
	{
		// Equality needs the same class, the same XML type, the same key set, and equal values.
		// The other tag's value is read through getAttribute and so is compared trimmed. Attribute
		// order plays no part.
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final BaseTag otherTag = (BaseTag) o;
		if (getXmlType() != otherTag.getXmlType())
			return false;
		if (attributes.size() != otherTag.attributes.size())
			return false;
		for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry e = (Map.Entry) it.next();
			if (!otherTag.containsAttribute((String) e.getKey()))
				return false;
			if (!otherTag.getAttribute((String) e.getKey()).equals(e.getValue()))
				return false;
		}

		return true;
	}

	public static String indexProperty(String prop, int index)
	{
		// This uses MessageFormat, so "graph{0}-select" with index 0 gives "graph0-select". A
		// single quote in the pattern is treated as quoting, not as literal text.
		return MessageFormat.format(prop, Integer.toString(index));
	}

	public static String indexProperty(String prop, int index, int index2)
	{
		return MessageFormat.format(prop, new String[]{Integer.toString(index), Integer.toString(index2)});
	}

	/**
	 * This is called on select = attributes BEFORE placed into the AST.
	 *
	 * @param query    the select statement, such as:
	 *                 select count[title='manager']
	 *                 !/dataroot/region/count[rep/dept='sales' and amount>5000]
	 * @param tagType  the type of tag (e.g. IF).
	 * @return the minimal value expected - '1234' is changed to 1234, while 'select ...' stays unchanged.
	 */
	public static String cleanQuery(String query, int tagType)
	{
		// Exactly one leading marker is stripped: "'1234" becomes "1234" and "!/a/b" becomes
		// "/a/b". Unmarked text is returned as is.
		if (query.startsWith(START_LITERAL))
			return query.substring(1);

		if (query.startsWith(START_SELECT))
			return query.substring(1);

		if (query.startsWith(START_EVALUATE))
			return query.substring(1);

		return query;
	}

	/**
	 * the characters that start/end a string for quotes in attributes.
	 */
	private static String QUOTE_CHARS = "'\"";
	/**
	 * the start of each tag type supported by the editor (and hence XmlView).
	 */
	private static final String[] TAG_NAMES = {"<wr:else",
	                                           "</wr:forEach",
	                                           "</wr:if",
	                                           "</wr:link",
	                                           "<wr:forEach",

	                                           "<wr:html",
	                                           "<wr:if",

	                                           "<wr:import",
	                                           "<wr:link",
	                                           "<wr:query",
	                                           "<wr:out",
	                                           "<wr:set",
	                                           "<wr:chart",
	                                           "<wr:switch",
	                                           "</wr:switch",
	                                           "<wr:case",
	                                           "<wr:drillDown",
	                                           "</wr:drillDown",
	                                           "<wr:bookmark"};

	/**
	 * the tag type that goes with each TAG_NAME at the same index.
	 */
	private static final int[] TAG_TYPES = {ELSE,
	                                        END_FOREACH,
	                                        END_IF,
	                                        END_LINK,
	                                        FOREACH,

	                                        HTML_TYPE,
	                                        IF,

	                                        IMPORT,
	                                        LINK,
	                                        QUERY,
	                                        OUT,
	                                        SET,
	                                        CHART,
	                                        SWITCH,
	                                        END_SWITCH,
	                                        CASE,
	                                        DRILL_DOWN,
	                                        END_DRILL_DOWN,
	                                        BOOKMARK};

	private static final char[] PATH_SEPARATORS = new char[] { '.', '/', '\\', '[', '@', };

	/**
	 * The error handling settings.
	 */
	private ErrorHandling errorHandling = null;

	/**
	 * Returns the error handling, creating it on first use.
	 *
	 * @return the error handling.
	 */
	public ErrorHandling getErrorHandling()
	{
		// The error handling is built once from the error-handling attribute. Later changes to
		// that attribute are not picked up.
		if(errorHandling == null)
			errorHandling = new ErrorHandling(getAttribute(PROP_ERROR_HANDLING));
		return errorHandling;
	}

	// required by the Tag interface. Basically removes dependence on the tags package from other packages.
	public String getDataSourceName()
	{
		return getDatasource();
	}

	public String getFullTag()
	{
		try
		{
			// On failure the exception is logged and "" is returned instead of throwing.
			return toText();
		}
		catch (TagException e)
		{
			logger.warn(e);
		}
		return "";
	}

	public String getNickname()
	{
		// Unlike getAttribute, this returns the nickname untrimmed.
		if(attributes.containsKey(PROP_TITLE))
			return attributes.get(PROP_TITLE);
		return "";
	}

	public String getTagName()
	{
		return tagNodeName().toLowerCase();
	}

}
