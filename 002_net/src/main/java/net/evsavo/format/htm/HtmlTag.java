/*
 * Base type for parsed HTML tags, and the factory that creates them. parse splits the tag text
 * into a name and a parameter string, then picks a concrete subclass by matching the name without
 * regard to case. Closing names keep their leading slash and map to their own classes. Each
 * instance keeps its name, an AttributeParser built from the parameters, a style list that is
 * never null once construction ends, and an int size. Names in the ignored list become
 * HtmlUnknownTag or PlainTag, and any other unmatched name yields null.
 */
package net.evsavo.format.htm;

import java.util.ArrayList;

abstract class HtmlTag extends ElementHolder
{
	/**
	 * Seventeen element names stored in lowercase. Their opening tags become HtmlUnknownTag, which
	 * drops its content, and their closing tags become PlainTag.
	 */
	private static ArrayList ignoredTags = new ArrayList();

	static
	{
		ignoredTags.add("applet");
		ignoredTags.add("button");
		ignoredTags.add("fieldset");
		ignoredTags.add("form");
		ignoredTags.add("frameset");
		ignoredTags.add("head");
		ignoredTags.add("iframe");
		ignoredTags.add("label");
		ignoredTags.add("legend");
		ignoredTags.add("object");
		ignoredTags.add("optgroup");
		ignoredTags.add("option");
		ignoredTags.add("select");
		ignoredTags.add("script");
		ignoredTags.add("style");
		ignoredTags.add("textarea");
		ignoredTags.add("var");
	}

	private String name;
	private AttributeParser attributeParser;
	private AttributeList style;
	/**
	 * Starts at 0 and changes only through setSize.
	 */
	private int size;

	/**
	 * text must not be null. The name runs up to the first space, and the rest is kept as
	 * parameters only if it has at least three characters and contains an '='. For example, "td
	 * colspan=2" gives name "td" and parameters "colspan=2", while "option selected" drops its
	 * parameters.
	 */
	public static HtmlTag parse(String text) throws HtmlParseException
	{
		String tagName = text;
		String parameters = null;

		int spacePos = text.indexOf(' ');

		if (spacePos != -1)
		{
			tagName = text.substring(0, text.indexOf(' '));

			// A trailing space leaves nothing after it, so "td " keeps parameters null.
			if (spacePos + 1 < text.length())
			{
				parameters = text.substring(text.indexOf(' ') + 1);
				if (parameters.length() < 3 || parameters.indexOf('=') == -1)
				{
					parameters = null;
				}
				else if (text.endsWith("/"))
				{
					// A self-closing slash is stripped and the length and '=' test runs again, so
					// "img src=a.png/" gives "src=a.png".
					parameters = parameters.substring(0, parameters.length() - 1);
					if (parameters.length() < 3 || parameters.indexOf('=') == -1)
					{
						parameters = null;
					}
				}
			}
		}
		else if (text.indexOf('/') > 0)
		{
			// With no space, a slash after the first character ends the name, so "br/" gives "br".
			// A leading slash stays, so "/td" remains "/td" and matches a closing name further
			// down.
			tagName = text.substring(0, text.indexOf('/'));
		}

		// The prefix tests run before any name match. "!--" must be checked before "!" because a
		// comment name also starts with "!". After these, names are compared ignoring case, so
		// "TD" and "td" give the same class.
		if (tagName.startsWith("?"))
		{
			return new PlainTag2(tagName, parameters);
		}
		else if (tagName.startsWith("!--"))
		{
			return new HtmlCommentTag(tagName, parameters);
		}
		else if (tagName.startsWith("!"))
		{
			return new HtmlDeclarationTag(tagName, parameters);
		}
		else if (tagName.equalsIgnoreCase("root"))
		{
			// The root name creates a container that takes no parameters.
			return new HtmlRootContainer();
		}
		else if (tagName.equalsIgnoreCase("html"))
		{
			return new HtmlElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("a"))
		{
			return new ATextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("abbr"))
		{
			return new HtmlAbbrTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("acronym"))
		{
			return new HtmlAcronymTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("address"))
		{
			return new HtmlAddressTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("big"))
		{
			return new BigTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("body"))
		{
			return new BodyTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("b"))
		{
			return new BoldElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("caption"))
		{
			return new CaptionContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("cite"))
		{
			return new CiteContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("code"))
		{
			return new HtmlCodeTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("div"))
		{
			return new DivTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("dd"))
		{
			return new DdTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("dfn"))
		{
			return new DfnTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("dt"))
		{
			return new DtTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("em"))
		{
			return new EmphasisElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("font"))
		{
			return new FontContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("h1"))
		{
			return new HtmlH1Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("h2"))
		{
			return new HtmlH2Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("h3"))
		{
			return new HtmlH3Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("h4"))
		{
			return new HtmlH4Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("h5"))
		{
			return new H5TextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("h6"))
		{
			return new H6TextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("i"))
		{
			return new ItalicElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("kbd"))
		{
			return new KbdTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("li"))
		{
			return new ListItemContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("ol"))
		{
			return new OlTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("p"))
		{
			return new ParagraphContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("pre"))
		{
			return new HtmlPreTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("q"))
		{
			return new HtmlQTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("samp"))
		{
			return new SampTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("small"))
		{
			return new SmallTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("span"))
		{
			return new SpanElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("strike") || tagName.equalsIgnoreCase("s"))
		{
			// strike and s share one class, and their closing forms below do the same.
			return new StrikeElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("strong"))
		{
			return new StrongContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("sub"))
		{
			return new SubContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("sup"))
		{
			return new SupContainer(parameters);
		}
		else if (tagName.equalsIgnoreCase("td"))
		{
			return new HtmlTdTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("tr"))
		{
			return new HtmlTrTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("table"))
		{
			return new HtmlTableTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("tt"))
		{
			return new TtTextElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("u"))
		{
			return new UnderlineElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("ul"))
		{
			return new UlTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("br"))
		{
			return new BrTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("img"))
		{
			return new ImgElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/html"))
		{
			// Closing names start here. Each keeps its leading slash and maps to its own class.
			return new HtmlRootTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/a"))
		{
			return new AElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/abbr"))
		{
			return new HtmlEndAbbrTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/acronym"))
		{
			return new HtmlEndAcronymTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/address"))
		{
			return new HtmlEndAddressTag(parameters);
		}

		else if (tagName.equalsIgnoreCase("/big"))
		{
			return new BigElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/body"))
		{
			return new BodyElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/b"))
		{
			return new BoldTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/caption"))
		{
			return new CaptionElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/cite"))
		{
			return new CiteTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/code"))
		{
			return new HtmlEndCodeTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/div"))
		{
			return new DivElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/dd"))
		{
			return new DdElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/dfn"))
		{
			return new HtmlEndDfnTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/dt"))
		{
			return new DtElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/em"))
		{
			return new EmTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/font"))
		{
			return new FontTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h1"))
		{
			return new HeadingTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h2"))
		{
			return new HtmlEndH2Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h3"))
		{
			return new HtmlEndH3Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h4"))
		{
			return new HtmlEndH4Tag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h5"))
		{
			return new H5Element(parameters);
		}
		else if (tagName.equalsIgnoreCase("/h6"))
		{
			return new H6Element(parameters);
		}
		else if (tagName.equalsIgnoreCase("/i"))
		{
			return new ItalicTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/kbd"))
		{
			return new KbdElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/li"))
		{
			return new ListItemElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/ol"))
		{
			return new OlElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/p"))
		{
			return new ParagraphTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/pre"))
		{
			return new HtmlEndPreTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/q"))
		{
			return new HtmlEndQTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/samp"))
		{
			return new SampElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/small"))
		{
			return new SmallElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/span"))
		{
			return new SpanTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/strike") || tagName.equalsIgnoreCase("/s"))
		{
			return new StrikeTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/strong"))
		{
			return new StrongTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/sub"))
		{
			return new SubTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/sup"))
		{
			return new SupTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/td"))
		{
			return new HtmlEndTdTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/tr"))
		{
			return new HtmlEndTrTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/table"))
		{
			return new HtmlEndTableTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/tt"))
		{
			return new TtElement(parameters);
		}
		else if (tagName.equalsIgnoreCase("/u"))
		{
			return new UnderlineTag(parameters);
		}
		else if (tagName.equalsIgnoreCase("/ul"))
		{
			return new UlElement(parameters);
		}
		else if (isIgnoredTag(tagName.trim()))
		{
			// Ignored names reach this point only when no earlier name matched. A closing form
			// loses its slash, so "/Script" becomes PlainTag("script"), and an opening form
			// becomes HtmlUnknownTag with the lowercased name.
			if (tagName.startsWith("/"))
			{
				return new PlainTag(tagName.substring(1).trim().toLowerCase());
			}
			else
				return new HtmlUnknownTag(tagName.trim().toLowerCase());
		}

		else
		{
			// Any other name, such as "hr" or "/br", gives null, so callers must handle a null
			// tag.
			return null;
		}
	}

	/**
	 * Removes one leading slash, lowercases the name and looks it up in ignoredTags; substring(0)
	 * keeps the name as it is when there is no slash.
	 */
	private static boolean isIgnoredTag(final String tagName)
	{
		String trimmed = tagName.substring(0);
		if (tagName.startsWith("/"))
			trimmed = tagName.substring(1);

		String test = trimmed.toLowerCase();
		return ignoredTags.contains(test);
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(final int size)
	{
		this.size = size;
	}

	public String getName()
	{
		return name;
	}

	public AttributeParser getAttributes()
	{
		return attributeParser;
	}

	/**
	 * Delegates the lookup to the AttributeParser and returns true when it gives back a non-null
	 * attribute.
	 */
	public boolean hasAttribute(final String name)
	{
		if (attributeParser == null)
			return false;
		else
			return (attributeParser.getAttribute(name) != null);
	}

	public Attribute2 getAttribute(final String name)
	{
		if (attributeParser == null)
			return null;
		else
			return attributeParser.getAttribute(name);
	}

	public AttributeList getStyle()
	{
		return style;
	}

	/**
	 * A null argument installs a fresh empty AttributeList, so getStyle never returns null.
	 */
	public void setStyle(final AttributeList style)
	{
		if (style == null)
			this.style = new AttributeList();
		else
			this.style = style;
	}

	/**
	 * parameters may be null, which parse passes for tags without attributes. The name is assigned
	 * before the AttributeParser is built with this tag, so getName already works during that
	 * call. The style check afterward keeps any style set meanwhile and otherwise installs an
	 * empty list.
	 */
	protected HtmlTag(final String name, final String parameters) throws HtmlParseException
	{
		this.name = name;
		attributeParser = new AttributeParser(parameters, this);
		if (style == null)
			style = new AttributeList();
	}
}
