package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DequeList;
import net.evsavo.document.Document;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Reads an RTF stream into a Document.
 */
public class RtfReader implements TemplateLoader
	{
	/**
	 * load looks up every control token here, so the map must be filled before a control is read.
	 */
	private static Map controls = null;
	private ProcessReport report;
	private Document document;
	private DequeList stateStack;
	private DequeList handlers;
	private ElementTable2 tokenizer;
	private ElementPara currentPara;
	private ElementChar currentChar;
	private ElementSection section;
	private Border border;
	private int remaining;
	private int fontCodepage;
	private int codepage;
	private int level;
	private ArrayList autoTagData;
	private String paraStyleName;

	/**
	 * Dots per inch, 96 unless set.
	 */
	public int dpi = 96;

	@Override
	public Document getDocument()
		{
		return document;
		}

	@Override
	public void setReport(ProcessReport report)
		{
		this.report = report;
		}

	public ElementTable2 getImportFont()
		{
		return tokenizer;
		}

	public void addHandler(DocumentBuilder handler)
		throws RtfException
		{
		handlers.add(new CmdHandlers(tokenizer.depth(), handler));
		}

	public DocumentBuilder findHandler(Class c)
		{
		// Returns the innermost handler of exactly class c, so subclasses do not match. Returns
		// null when none is found.
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmd2 = (CmdHandlers)handlers.get(i);
			if (cmd2.handler.getClass() == c)
				return(cmd2.handler);
			}
		return(null);
		}

	@Override
	public void load(InputStream in)
		throws IOException, RtfException
		{
		int chapter = 0;
		try
			{
			tokenizer = new ElementTable2(in);
			tokenizer.setLenient(true);
			currentPara = newPara();
			document.addBody(currentPara);
			ElementChar def = new ElementChar(currentPara);
			setupDefaultChar(def);
			document.addBody(def);

			while (tokenizer.hasNext())
				{
				// The border survives a fixed number of tokens. With remaining 2, it is kept for
				// the next two tokens and cleared before the third.
				if (border != null)
					{
					remaining--;
					if (remaining < 0)
						border = null;
					}

				RtfToken token = tokenizer.next();
				// Every token reaches the top handler first, before the reader acts on it.
				if (handlers.size() > 0)
					((CmdHandlers)handlers.peek()).handler.handleToken(token);

				// the stream must start with "{\rtf1"
				switch (chapter)
					{
					case 0:
						if (token.type != 2)
							throw new RtfException(5, tokenizer.getLine(), tokenizer.getColumn());
						chapter = 1;
						break;
					case 1:
						if (token.type != 5 || !token.text.equals("rtf") || token.param != 1)
							throw new RtfException(5, tokenizer.getLine(), tokenizer.getColumn());
						chapter = 2;
						break;
					}
				switch (token.type)
					{
					case 1:
						boolean handled = false;
						if (handlers.size() > 0)
							{
							DocumentBuilder level = ((CmdHandlers)handlers.peek()).handler;
							if (level.acceptsText())
								{
								level.handleText(token);
								handled = true;
								}
							}
						if (!handled)
							((ElementText)getOrAddElement(9)).append(token.text);
						break;
					case 2:
						// One entry per opened group, popped in closeGroup. The asserts after the
						// loop require the stack to be empty.
						stateStack.push(new State(getFontCodepage(), codepage, tokenizer.isInTable(), new ElementChar(currentChar), getCurrentPara()));
						if (handlers.size() > 0)
							{
							CmdHandlers cmd = (CmdHandlers)handlers.peek();
							// enter() runs only when the group opens one level below the handler's
							// registration depth.
							if (cmd.index+1 == tokenizer.depth())
								cmd.handler.enter();
							}
						break;
					case 3:
						closeGroup();
						break;
					case 4:
					case 5:
						// Control words are matched case-insensitively, because the key is
						// lowercased. A known control is applied and nothing further is done with
						// the token.
						RtfControl control = (RtfControl)controls.get(token.text.toLowerCase());
						if (control != null)
							{
							control.apply(this, token);
							break;
							}
						// An unknown control inside a destination goes to the top handler. If the
						// handler consumed the group end, the depth drops below the state stack
						// size, and the group is closed here to keep the stack in step. With no
						// handler the whole group is skipped. Unknown controls outside a
						// destination are dropped.
						if (tokenizer.isDestination())
							if (handlers.size() > 0)
								{
								((CmdHandlers)handlers.peek()).handler.handleControl(token, tokenizer);
								if (tokenizer.depth() < stateStack.size())
									closeGroup();
								}
							else
								tokenizer.skipGroup();
						break;
					case 6:
						if (handlers.size() == 0)
							((ElementText)getOrAddElement(9)).append(token.text);
						((CmdHandlers)handlers.peek()).handler.close();
						break;
					default:
						throw new RtfException(3, tokenizer.getLine(), tokenizer.getColumn());
					}
				}
			initDefaults(true);

			// Strips trailing type 3 elements and at most one type 6 element. For a body ending
			// [text, 6, 3, 3], both 3s and then the 6 are removed. It stops early once the body is
			// down to one element.
			for (Element el = getLastElement(); el != null && (el.getType() == 3 || el.getType() == 6); el = getLastElement())
				{
				removeLastElement();
				if (getBodyList().size() <= 1 || el.getType() == 6)
					break;
				}

			trimSectionHeaders();

			finishDocument();

			if (autoTagData != null && autoTagData.size() > 0)
				{
				StringBuffer data = new StringBuffer();
				for (int i = 0; i < autoTagData.size(); i++)
					data.append((String)autoTagData.get(i));
				autoTagData.clear();
				autoTagData = null;
				document.getHeader().setAutoTagData(data.toString());
				}

			// After the last token the input must be at end, every group closed and every saved
			// state popped.
			AssertException._assert(in.read() == -1);
			AssertException._assert(tokenizer.depth() == 0);
			AssertException._assert(stateStack.size() == 0);
			tokenizer = null;

			// A style bound to a list marks that list as outline. If the style also has a level,
			// that sublist takes the style's name. A value of -1 means not set.
			for (ParaStyle style : (Collection<ParaStyle>)document.getHeader().styleCollection())
				{
				if (style.getPara().getListIndex().getValue() != -1)
					{
					ParaList list = document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
					if (list != null)
						{
						list.setOutline(true);
						if (style.getPara().getListLevel().getValue() != -1)
							{
							ParaSubList indx = list.getSublist(style.getPara().getListLevel().getValue());
							if (indx != null)
								indx.setStyle(style.getName());
							}
						}
					}
				}

			// Without facing pages, headers 2 and 3 are cleared when header 0 exists, and 6 and 7
			// when header 4 exists. With facing pages, 0 and 4 are cleared. The loop below applies
			// the same rule to every section element.
			if (!document.getHeader().isFacingPages())
				{
				if (document.getHeader().getSection().getHeader(0).exists())
					{
					if (document.getHeader().getSection().getHeader(2).exists())
                        	document.getHeader().getSection().setHeader(2, new PageHeader());
					if (document.getHeader().getSection().getHeader(3).exists())
                        	document.getHeader().getSection().setHeader(3, new PageHeader());
					}
				if (document.getHeader().getSection().getHeader(4).exists())
					{
					if (document.getHeader().getSection().getHeader(7).exists())
                        	document.getHeader().getSection().setHeader(7, new PageHeader());
					if (document.getHeader().getSection().getHeader(6).exists())
                        	document.getHeader().getSection().setHeader(6, new PageHeader());
					}
				}
			else
				{
				DebugTrace.traceIf(document.getHeader().getSection().getHeader(0).exists());
				if (document.getHeader().getSection().getHeader(0).exists())
					document.getHeader().getSection().setHeader(0, new PageHeader());
				if (document.getHeader().getSection().getHeader(4).exists())
					document.getHeader().getSection().setHeader(4, new PageHeader());
				}

			ParaStyle styleDefPara = document.getHeader().getDefStyle(1);
			for (DocumentElementIterator it = new DocumentElementIterator(document); it.hasNext(); )
				{
				Element element = it.next();
				if (element instanceof ElementSection)
					{
					ElementSection sect = (ElementSection)element;
					if (!document.getHeader().isFacingPages())
						{
						if (sect.getHeader(0).exists())
							{
							if (sect.getHeader(2).exists())
                                sect.setHeader(2, new PageHeader());
							if (sect.getHeader(3).exists())
                                sect.setHeader(3, new PageHeader());
							}
						if (sect.getHeader(4).exists())
							{
							if (sect.getHeader(7).exists())
                            	sect.setHeader(7, new PageHeader());
							if (sect.getHeader(6).exists())
                            	sect.setHeader(6, new PageHeader());
							}
						}
					else
						{
						DebugTrace.trace();
						if (sect.getHeader(0).exists())
							sect.setHeader(0, new PageHeader());
						if (sect.getHeader(4).exists())
							sect.setHeader(4, new PageHeader());
						}
					}
				else if (element instanceof ElementPara)
					{
					ElementPara para = (ElementPara)element;
                    ElementParaProps props = para.getProps();
					// A paragraph without a style gets the type 1 default style and its
					// attributes.
					if (styleDefPara != null && !props.getStyle().isSet())
						{
						props.getStyle().setValue(styleDefPara.getName());
                        applyParaStyle(para, getDocHeader().getDefStyle(1));
						}

					// add the tabs of the style and of the styles it is based on to the paragraph's tabs
					if (props.getStyle().isSet())
						{
						ParaStyle style;
                        for (String styleId = props.getStyle().getValue(); styleId != null; styleId = style.getBasedOn().getValue())
                        	{
							style = getDocHeader().getStyle(styleId);
							for (Iterator itT = style.getPara().getProps().getTabs().tabListIterator(); itT.hasNext(); )
								{
								TabAttributes tab = (TabAttributes)itT.next();
								if (tab.getTabStop() == 'x')
									continue;
								boolean found = false;
								for (Iterator itM = props.getTabs().tabListIterator(); itM.hasNext(); )
									{
									TabAttributes tab2 = (TabAttributes)itM.next();
									if (tab2.getTabStop() == 'x')
										continue;
									if (tab2.getPosition() == tab.getPosition() && tab2.getTabStop() == tab.getTabStop())
										{
										found = true;
										break;
										}
									}
								if (!found)
									props.getTabs().addTab(tab.getPosition(), 'x', ' ');
								}
                        	}
						}

					if (para.getListIndex().isSet())
						{
						para.getProps().getTabs().adjustFromRtf(document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getListLevel().getValue()));
						if (para.getOutlineLevel().getValue() != -1 && para.getListIndex().getValue() != -1)
							document.getHeader().getSubListByIndex(para.getListIndex().getValue(), para.getOutlineLevel().getValue()).setStyle(para.getProps().getStyle().getValue());
						}
					}
				}

			// Running out of tokens before the header is complete is an error too.
			if (chapter < 2)
				throw new RtfException(5, 1, 1);
			}
		catch (RtfException e)
			{
			// Any failure before the header is complete is reported as error 5 at line 1, column
			// 1, whatever the tokenizer position was.
			if (chapter < 2)
				throw new RtfException(5, 1, 1);
			else
				throw e;
			}

		// Runs only after a complete parse, outside the try.
		document.convertToParaBodies();
		document.normalize();
		}

	/**
	 * Adds a default style of the given type only when none exists: size 24 in regions 0 and 2,
	 * with the Times New Roman font. An existing font of that name is reused.
	 */
	void ensureDefStyle(String styleName, int type)
		{
		if (document.getHeader().getDefStyle(type) == null)
			{
			ParaStyle defStyle = new ParaStyle(document);
			defStyle.setName(styleName);
			defStyle.setId(styleName);
			defStyle.setStyleType(type);
			defStyle.setDefaultStyle(true);
			defStyle.setLegit();

			defStyle.getChar().getFontSizeByRegion(0).setValue(24);
			defStyle.getChar().getFontSizeByRegion(2).setValue(24);
			FontAttributes font = document.getHeader().getFont("Times New Roman");
			if (font == null)
				{
				font = new FontAttributes();
				font.setName("Times New Roman");
				font.setCharset(0);
				font.setFamily(6);
				font.setPitch(2);
				// With no default font yet, the new font goes straight in. Otherwise the font
				// returned by addImportFont is used.
				if (document.getHeader().getDefaultFont() == null)
					document.getHeader().addFont(font);
				else
					font = document.getHeader().addImportFont(font);
				}
			defStyle.getChar().getFont().getAscii().setValue(font.getName());

            document.getHeader().addStyle(defStyle);
			}
		}

	/**
	 * Same trailing trim as for the body, applied to all 8 headers. It runs only while a header
	 * has more than 2 elements.
	 */
	private void trimSectionHeaders()
		{
		// drop trailing char and para elements from each header of the section
		for (int i = 0; i < 8; i++)
			{
			PageHeader header = section.getHeader(i);
			if (header.exists())
				{
				for (Element el = header.getBody().last(); el != null && header.getBody().size() > 2 && (el.getType() == 3 || el.getType() == 6); el = header.getBody().last())
					{
					header.getBody().removeLast();
					if (header.getBody().size() <= 1 || el.getType() == 6)
						break;
					}
				}
            }
		}

	/**
	 * Pops every handler registered deeper than the depth left after this group closes, flushing
	 * it before release. A handler left at exactly that depth is suspended. Table position entries
	 * (pos set) are never popped or suspended here.
	 */
	private void closeGroup()
		throws RtfException
		{

		if (handlers.size() > 0)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.peek();
			while (cmds != null && cmds.index-1 >= tokenizer.depth() && cmds.pos == null)
				{
				cmds.handler.flush();

				handlers.pop();
				cmds.handler.release();
				cmds = null;
				if (handlers.size() > 0)
					cmds = (CmdHandlers)handlers.peek();
				}
			if (cmds != null && cmds.index >= tokenizer.depth() && cmds.pos == null)
				cmds.handler.suspend();
			}

		// Closing the outermost group only discards its state. Nothing is restored.
		if (tokenizer.depth() == 0)
			{
			stateStack.pop();
			return;
			}

		// If the group changed character attributes, a type 3 element carrying the saved
		// attributes is added, so the content after the group uses them again.
		State last = (State)stateStack.pop();
		if (!last.charState.equals(currentChar))
			{
			ElementChar level = (ElementChar)getOrAddElement(3);
			level.assign(last.charState, 47);

			FontAttributes attr = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
			if (attr != null)
				setFontCollection(attr.getCodepage());

			currentChar.assign(last.charState, 47);
			}

		currentPara = last.paraState;

		if (getBodyList().size() > 0)
			{
			Element prior = getLastElement();
			if (prior.getType() == 6)
				((ElementPara)prior).assign(last.paraState);
			}

		setFontCollection(last.fontSize);
		tokenizer.setCodepage(codepage = last.codepage);
		tokenizer.setInTable(last.inTable);
		}

	/**
	 * Returns the last element when it already has the wanted type, so consecutive text or
	 * character runs share one element. Other types throw error 3.
	 */
	private Element getOrAddElement(int want)
		throws RtfException
		{
		if (getBodyList().size() > 0)
			{
			Element prior = getLastElement();
            if (prior.getType() == want)
				return(prior);
			}

		Element content;
		switch (want)
			{
			case 1:
				content = new ElementBreak(1);
				break;
			case 3:
				content = new ElementChar(currentChar);

				FontAttributes attr = document.getHeader().getFont(currentChar.getFont().getAscii().getValue());
				setFontCollection(attr.getCodepage());

				break;
			case 6:
				content = new ElementPara(getCurrentPara(), true);
				if (paraStyleName != null && !((ElementPara)content).getProps().getStyle().isSet())
					((ElementPara)content).getProps().getStyle().setValueNoDirty(paraStyleName);
				break;
			case 9:
				content = new ElementText();
				break;
			default:
				throw new RtfException(3, tokenizer.getLine(), tokenizer.getColumn());
			}
		addElement(content);
		return(content);
		}

	/**
	 * Unlike getCurrentPara, this updates currentPara, starting a new paragraph when none is
	 * found.
	 */
	private ElementPara currentParaOrNew()
		{
		ElementPara found = findCurrentPara();
		if (found != null)
			{
			currentPara = found;
			return(found);
			}
		startPara(false);
		return(currentPara);
		}

	/**
	 * A paragraph made here is neither stored in currentPara nor added to any body.
	 */
	private ElementPara getCurrentPara()
		{
		if (currentPara != null)
			return(currentPara);
		ElementPara para = findCurrentPara();
		if (para == null)
			para = newPara();
		return(para);
		}

	private ElementPara newPara()
		{
		ElementPara para = new ElementPara(document);
		if (paraStyleName != null && !para.getProps().getStyle().isSet())
			para.getProps().getStyle().setValueNoDirty(paraStyleName);
		return(para);
		}

	private FontAttributes getHandlerFont()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfFontHandler.class)
			return(null);
		return(((RtfFontHandler)cmds.handler).getFontAttributes());
		}

	private ParaListIndex getHandlerListIndex()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfRegionHandler.class)
			return(null);
		return(((RtfRegionHandler)cmds.handler).getIndex());
		}

	private ParaList getHandlerList()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfCsHandler.class)
			return(null);
		return(((RtfCsHandler)cmds.handler).getList());
		}

	private ParaSubList getHandlerSubList()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != RtfHeaderHandler.class)
			return(null);
		return(((RtfHeaderHandler)cmds.handler).getSubList());
		}

	private ParaStyle getHandlerStyle()
		{
		if (handlers.size() == 0)
			return(null);
		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (!(cmds.handler instanceof RtfItalicHandler))
			return(null);
		return(((RtfItalicHandler)cmds.handler).getStyle());
		}

	private PictureGroup.PictInfo getHandlerPicture()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != PictureGroup.class)
			return(null);
		return(((PictureGroup)cmds.handler).getPicture2());
		}

	private ShapeGroup getShapeGroup()
		{
		if (handlers.size() == 0)
			return(null);

		CmdHandlers cmds = (CmdHandlers)handlers.peek();
		if (cmds.handler.getClass() != ShapeGroup.class)
			return(null);
		return((ShapeGroup)cmds.handler);
		}

	/**
	 * The search stops at the first table position or container, and then falls back to the
	 * current paragraph.
	 */
	private ElementPara getTargetPara()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				break;
			if (cmds.handler.isContainer())
				break;
			ElementPara para = cmds.handler.getPara();
			if (para != null)
				return(para);
			}
		return(currentParaOrNew());
		}

	private ElementChar getTargetChar()
		throws RtfException
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				break;
			if (cmds.handler.hasChar())
				return(cmds.handler.getChar());
			}
		return((ElementChar)getOrAddElement(3));
		}

	private ElementPara findCurrentPara()
		{
		if (handlers.size() > 0)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.peek();
			if (cmds.pos != null || cmds.handler.isContainer())
				return(findLastPara(getBodyList()));
			return(cmds.handler.getPara());
			}
		return(findLastPara(getBodyList()));
		}

	/**
	 * Searches backwards, descending into containers, so the innermost last paragraph wins.
	 */
	private ElementPara findLastPara(List list)
		{
		if (list.size() == 0)
			return(null);
		for (ListIterator it = list.listIterator(list.size()); it.hasPrevious(); )
			{
			Element el = (Element)it.previous();
			if (el instanceof ElementPara)
				return((ElementPara)el);
			if (el instanceof ElementContainer)
				{
                ElementPara para = findLastPara(((ElementContainer)el).getElementBody());
				if (para != null)
					return(para);
				}
			}
		return(null);
		}

	/**
	 * Routes to the innermost table cell or container handler, else the document body.
	 * getBodyList, getLastElement and removeLastElement follow the same order and must stay in
	 * step with it.
	 */
	void addElement(Element element)
		{
		if (element.getType() == 6)
			currentPara = (ElementPara)element;

		if (element.getType() != 15)
 			{
			// The size is taken before adding, so size-2 is the element before the current last
			// one.
			List list = getBodyList();
			int size = list.size();
			if (size >= 2)
				{
				Element previous = (Element)list.get(size-2);
				if (previous.getType() == 6)
					((ElementPara)previous).setCollapsed(false);
				}
			}

		// A character element following another is merged into it and is never added itself.
		if (element instanceof ElementChar)
			{
			Element prior = getLastElement();
			if (prior instanceof ElementChar)
				{
				((ElementChar)prior).assign((ElementChar)element, 47);
				return;
				}
			}

		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				{
				cmds.pos.getCurrentCell().addBody(element);
				return;
				}
			if (cmds.handler.isContainer())
				{
				cmds.handler.addElement(element);
				return;
				}
			}
		document.addBody(element);
		}

	private List getBodyList()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().getBody());
			if (cmds.handler.isContainer())
				return(cmds.handler.getBodyList());
			}
		return(document.getBody());
		}

	private Element getLastElement()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().getBodyLast());
			if (cmds.handler.isContainer())
				return(cmds.handler.lastElement());
			}
		return(document.bodyGetLast());
		}

	private Element removeLastElement()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getCurrentCell().removeBodyLast());
			if (cmds.handler.isContainer())
				return(cmds.handler.removeLastElement());
			}
		return(document.bodyRemoveLast());
		}

	/**
	 * Reaching the end without a table position or style handler trips the assert.
	 */
	private ElementTableProps getTableProps()
		{
		for (int i = handlers.size()-1; i >= 0; i--)
			{
			CmdHandlers cmds = (CmdHandlers)handlers.get(i);
			if (cmds.pos != null)
				return(cmds.pos.getTable().getProps());
			if (cmds.handler instanceof RtfItalicHandler)
				return(((RtfItalicHandler)cmds.handler).getStyle().getTableProps());
			}
		AssertException._assert(false);
		return(null);
		}

	/**
	 * Saved at each group open and restored when that group closes.
	 */
	static private class State
		{
		int fontSize;
		int codepage;
		boolean inTable;
		ElementChar charState;
		ElementPara paraState;

		State(int fontSize, int codepage, boolean inTable, ElementChar charState, ElementPara paraState)
			{
			this.fontSize = fontSize;
			this.codepage = codepage;
			this.inTable = inTable;
			this.charState = charState;
			this.paraState = paraState;
			}
		}

	/**
	 * index is the tokenizer depth when the handler was registered. An entry with pos set stands
	 * for a table position, with a default handler.
	 */
	private static class CmdHandlers
		{
		int index;
		DocumentBuilder handler;
		TablePos pos;

		CmdHandlers(int index, DocumentBuilder handler)
			{
			this.index = index;
			this.handler = handler;
			pos = null;
			}

		CmdHandlers(RtfReader reader, int index, TablePos pos)
			{
			this.index = index;
            handler = new RtfDefaultHandler(reader, false);
			this.pos = pos;
			}
		}

	private interface RtfControl
		{
		void apply(RtfReader container, RtfToken token)
			throws IOException, RtfException;
		}

	}
