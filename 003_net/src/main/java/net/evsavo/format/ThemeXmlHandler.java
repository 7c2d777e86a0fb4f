/*
 * Reads a theme part from SAX-style events and writes its name, font slots, colours, relationships
 * and captured fragment text into a Theme. Every started element pushes a StackVars entry. A
 * handler found by qualified name in the nearest scope holding a control map reacts to the tag,
 * usually by installing the map for its children through setControls. The maps chain from a:theme
 * through a:themeElements and the font and colour schemes down to the value tags, so a tag is
 * recognised only at its expected nesting. startDocument must run first, since it pushes the root
 * scope.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.DequeList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.wordml.WordMLException;

/**
 * Content handler used to read a theme part.
 *
 */

public class ThemeXmlHandler implements XmlEventHandler {

	/**
	 * Constructor.
     * @param ooxmlPackage Contents of the Office package.
     * @param theme Theme that this is for.
	 */
	public ThemeXmlHandler(OoxmlPackage ooxmlPackage, Theme theme) {
        // ooxmlPackage supplies the current part name and loads its relationships; theme receives
        // every value read.
        this.ooxmlPackage = ooxmlPackage;
        this.theme = theme;
		stack = new DequeList();
		skipDepth = -1;
	}

	/**
	 * Set by startDocument; themeControl brackets the a:theme element with beginFragment and
	 * endFragment on it, and the text endFragment returns becomes the theme's file contents.
	 */
	private XmlSaxHandler saxHandler;
	private OoxmlPackage ooxmlPackage;
    private Theme theme;

	//Contains each element as it is parsed.
	private List stack;

	//depth counts the elements started so far.  skipDepth is the stack size
	//from which tags are skipped, or -1 when nothing is skipped.
	private int depth, skipDepth;

	//This is the Control containing the current instance Object that should be
	//notified of events.
	private ThemeMLControl currentControl;

	@Override
	public void startDocument(XmlSaxHandler saxHandler) throws TinyException {
        this.saxHandler = saxHandler;
		//Push the base level onto the stack and give it the root controls.
		stack.add( new StackVars("") );
		// The root scope maps only a:theme, so any other root element gets no handler, and one
		// with a w, o or v prefix is skipped with its subtree.
		setControls(themeControls);
	}

	@Override
	public void endDocument() throws TinyException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws TinyException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws TinyException {
	}

	/**
	 * One entry per open element; controls is the map its children are looked up in, set when the
	 * element's own handler calls setControls and null otherwise.
	 */
	static private class StackVars {
		//The element name at this depth level.
		public String name;

		public Map controls;

		public StackVars(String s) {
			name = s;
			controls = null;
		}
	};

	/**
	 * Name of the element whose start last reached a handler; passed to handleText as the tag
	 * name.
	 */
	private String currentTag;
    /**
     * Qualified name of the colour slot being read, such as a:accent1 or a:dk2, set by
     * colorControl and used as the key by the srgbClr and sysClr handlers beneath it.
     */
    private String currentColorName;

	@Override
	public void startElement(String namespace, String controlName, String controlName2, AttributeSet attributes) throws TinyException {

		try {
			// Keys are prefix:local, so local name theme in the drawingml main namespace becomes
			// a:theme; an unknown namespace leaves the bare local name, which matches no map
			// entry.
			String name = OfficeXmlUtil.qualifyName(namespace, controlName);
			ThemeMLControl control = null;

			//Push a dummy here, so that we can keep somewhat in sync with
			//stack depth.
			stack.add( new StackVars(name) );
			++depth;

			//If we are skipping inner tags, use the default action.
			currentControl = null;
			// Example: a w:foo tag pushed at stack size 3 sets skipDepth to 3, so it and every
			// descendant (size 3 and up) return here. Its later siblings are handled again because
			// endElement resets skipDepth once the stack drops to 2. currentControl is already
			// null, so text inside skipped tags is dropped.
			if(skipDepth != -1 && stack.size() >= skipDepth )
				return;

			//Look the tag up in the controls of the nearest enclosing scope
			//that has any controls.
			boolean found = false;
			// listIterator(size - 1) makes previous() start at the parent, so the entry just
			// pushed is excluded. The first scope with a non-null map ends the search even when
			// the name is absent from it, so an outer map never matches a deeper tag.
			for(ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); ) {
				StackVars vars = (StackVars) it.previous();
				if(vars.controls == null)
					continue;

				control = vars.controls.get(name) == null ? null : (ThemeMLControl)vars.controls.get(name);
				found = true;
				break;
			}

			//No scope has controls, so there is nothing to do.
			if(!found)
				return;

			//We know about the control now.  Let it do its own processing.
			currentControl = control;

			// Unknown tag: skip its subtree if it is in the w, o or v
			// namespace.
			if(currentControl == null) {
				// These two wrappers neither match nor set skipDepth, and their entries hold no
				// map, so their children are looked up in the same enclosing scope as if the
				// wrapper were absent.
				if(name.equals("w:smartTag") || name.equals("w:customXml"))
					return;  //don't even skip, just go on
				int index = name.indexOf(':');
				if(index > 0) {
					String prefix = name.substring(0, index);
					// Unknown tags with any other prefix, including unmatched a: tags, are ignored
					// without skipping, so their children are still matched against the enclosing
					// map.
					if(prefix.equals("w") || prefix.equals("o") || prefix.equals("v")) 
						skipDepth = stack.size();
				}
				return;
            }

			//Send the control the notification it wants about this tag.
            currentTag = name;
			// The handler may call setControls, which attaches its map to this element's entry
			// because that entry is now on top.
			currentControl.handleStart(this, name, new OfficeXmlUtil.OfficeMLAttributes(attributes));
        } catch (WordMLException e) {
            // The event methods declare only TinyException, so the WordMLException travels inside
            // it as the cause.
            throw new TinyException(e);
		}
	}

	@Override
	public void endElement(String namespace, String name, String qName) throws TinyException {

        try {
		String controlName = OfficeXmlUtil.qualifyName(namespace, name);

		//Unless skipping, notify the matching control of the nearest
		//enclosing scope that has any controls.
	if( skipDepth == -1 )
		for(ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); ) {
			// Same search as startElement, excluding the top entry. When a:theme ends, its own
			// entry holds themeElementsControls, so the search falls to the root, finds
			// themeControl and calls its handleEnd. No end notifications are sent while skipDepth
			// is set.
			StackVars vars = (StackVars) it.previous();
			if(vars.controls == null)
				continue;

			ThemeMLControl control = vars.controls.get(controlName) == null ? null : (ThemeMLControl) vars.controls.get(controlName);
			if(control != null) {
				//now that we know the control, let it know about it
					control.handleEnd(this, controlName);
			}
			break;
		}

		//Remove our last element from the stack...
		stack.remove(stack.size() - 1);
		// Cleared so that text after a child's end tag is not sent to the parent's handler.
		currentControl = null;

		//Reset the skipDepth, if needed.
		if(stack.size() < skipDepth)
			skipDepth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

	@Override
	public void characters(char[] chars, int offset, int length) throws TinyException {

        try {
		// Text reaches only the handler of the latest start event, until the next start or end
		// clears currentControl; none of the handlers here override handleText.
		if(currentControl != null)
			currentControl.handleText(this, currentTag, new String(chars, offset, length));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
	}

	/**
	 * Only valid while the element whose handler is running is on top of the stack; the map then
	 * governs that element's descendants until the element is popped.
	 */
	private void setControls(Map controls) {
		//Store a controls Map for the top element of the stack.
		((StackVars)stack.get(stack.size() - 1)).controls = controls;
	}

	/**
	 * Get the current position in the file.
     * @return Path for current location.
	 */
	public String getPath() {
		//Join the element names of the stack, each followed by '/'.
		StringBuffer buffer =  new StringBuffer();
		// The root entry has an empty name, so inside a:themeElements the path reads
		// /a:theme/a:themeElements/ with a trailing slash.
		for (int i = 0; i < stack.size(); i++)
			buffer.append(((StackVars) stack.get(i)).name).append('/');

		return buffer.substring(0, buffer.length());
	}

	/**
	 * Each map lists the tags recognised directly under one kind of parent. The handlers are
	 * shared static instances, so per-document state lives on the handler passed in as parser.
	 */
	private static Map themeControls = new HashMap();
	private static Map themeElementsControls, schemeControls, fontControls, majorFontControls, minorFontControls, colorControls, colorValueControls;

	private abstract static class ThemeMLControl {
		//Subclasses may have no need for these
        void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes mlAttributes) throws TinyException, WordMLException {
        }
        void handleText(ThemeXmlHandler parser, String controlName, String text) throws WordMLException {
        }
        void handleEnd(ThemeXmlHandler parser, String controlName) throws TinyException, WordMLException {
        }
    }

	//---- Static init
	static {
		themeControls.put("a:theme", new themeControl());
		themeElementsControls = new HashMap();
		themeElementsControls.put("a:themeElements", new themeElementsControl());
        schemeControls = new HashMap();
		schemeControls.put("a:fontScheme", new fontSchemeControl());
		schemeControls.put("a:clrScheme", new clrSchemeControl());
		fontControls = new HashMap();
		fontControls.put("a:majorFont", new majorFontControl());
		fontControls.put("a:minorFont", new minorFontControl());
		majorFontControls = new HashMap();
		majorFontControls.put("a:latin", new majorFont_latinControl());
		majorFontControls.put("a:ea", new majorFont_eaControl());
		majorFontControls.put("a:cs", new majorFont_csControl());
		majorFontControls.put("a:font", new majorFont_fontControl());
        minorFontControls = new HashMap();
		minorFontControls.put("a:latin", new minorFont_latinControl());
		minorFontControls.put("a:ea", new minorFont_eaControl());
		minorFontControls.put("a:cs", new minorFont_csControl());
		minorFontControls.put("a:font", new minorFont_fontControl());
		colorControls = new HashMap();
		// All twelve colour slots share colorControl, which tells them apart by the element name
		// it receives.
		colorControls.put("a:accent1", new colorControl());
		colorControls.put("a:accent2", new colorControl());
		colorControls.put("a:accent3", new colorControl());
		colorControls.put("a:accent4", new colorControl());
		colorControls.put("a:accent5", new colorControl());
		colorControls.put("a:accent6", new colorControl());
        colorControls.put("a:hlink", new colorControl());
        colorControls.put("a:folHlink", new colorControl());

        colorControls.put("a:dk1", new colorControl());
        colorControls.put("a:dk2", new colorControl());
        colorControls.put("a:lt1", new colorControl());
        colorControls.put("a:lt2", new colorControl());
		
		colorValueControls = new HashMap();
        colorValueControls.put("a:srgbClr", new srgbClrControl());
        colorValueControls.put("a:sysClr", new sysClrControl());
    }

	private static class themeControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            try {

            String name = attributes == null ? null : attributes.getAttribute("name");
                if(name != null)
                    parser.theme.setThemeName(name);

            // This beginFragment pairs with endFragment in handleEnd, so the two calls bracket
            // this element's events.
            parser.saxHandler.beginFragment();
                String currentPartName = parser.ooxmlPackage.getCurrentPartName();
                // Example: part name word\theme\theme1.xml gives word/theme/_rels/theme1.xml.rels
                // here and file name theme1.xml below.
                String relsFileName = OfficeXmlUtil.relsPathOf(currentPartName);
                parser.theme.setRelsMap(parser.ooxmlPackage.loadRelationships(relsFileName));

                String fname = OfficeXmlUtil.fileNameOf(currentPartName);
                parser.theme.setFilename(fname);
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPath(), parser.depth);
            }
            // Reached only when the relationships loaded; on an IOException the exception leaves
            // first and no themeElements map is installed.
            parser.setControls(themeElementsControls);
		}

		@Override
		void handleEnd(ThemeXmlHandler parser, String controlName) throws TinyException, WordMLException {
            try {
                // Runs at the a:theme end tag and closes the fragment opened in handleStart,
                // storing its text as the theme's file contents.
                String content = parser.saxHandler.endFragment();
                parser.theme.setFileContents(content);
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPath(), parser.depth);
            }
        }
	}

	private static class themeElementsControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            parser.setControls(schemeControls);
		}
	}

	private static class fontSchemeControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            parser.setControls(fontControls);
		}
	}

	private static class majorFontControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            parser.setControls(majorFontControls);
		}
	}

	private static class minorFontControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            parser.setControls(minorFontControls);
		}
	}

	private static class majorFont_latinControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
			// Latin typeface fills slots 0 and 1; the cs class below fills slot 2 and the ea class
			// slot 3. A missing or empty typeface leaves the slots unchanged.
			String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0) {
                parser.theme.setFontMajor(0, val);
                parser.theme.setFontMajor(1, val);
            }
        }
	}

	private static class majorFont_eaControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
			String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0)
                parser.theme.setFontMajor(3, val);
        }
	}

	private static class majorFont_csControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0)
                parser.theme.setFontMajor(2, val);
        }
	}

	private static class majorFont_fontControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Unlike the slot handlers, these values are passed on even when missing, as null.
            String script = attributes.getAttribute("script");
            String font = attributes.getAttribute("typeface");
            parser.theme.setThemeMajorFont(script, font);
        }
	}

	private static class minorFont_latinControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0) {
                parser.theme.setFontMinor(0, val);
                parser.theme.setFontMinor(1, val);
            }
        }
	}

	private static class minorFont_eaControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0)
                parser.theme.setFontMinor(3, val);
        }
	}

	private static class minorFont_csControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val = attributes.getAttribute("typeface");
            if(val != null && val.length() > 0)
                parser.theme.setFontMinor(2, val);
        }
	}

	private static class minorFont_fontControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String script = attributes.getAttribute("script");
            String font = attributes.getAttribute("typeface");
            parser.theme.setThemeMinorFont(script, font);
        }
	}

	private static class clrSchemeControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            parser.setControls(colorControls);
		}
	}

	private static class colorControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            // The tag's own name, such as a:lt1, becomes the key for its value child; this entry
            // then holds colorValueControls, so only a:srgbClr and a:sysClr are read beneath it.
            parser.currentColorName = controlName;
			parser.setControls(colorValueControls);
        }
	}

	private static class srgbClrControl extends ThemeMLControl {
		@Override
		public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
			String val = attributes.getAttribute("val");
            // val gets a 0x prefix before parsing, so val FF0000 is passed as 0xFF0000.
            RgbColor rgbcolor = new RgbColor("0x" + val);
            parser.theme.addColorToTheme(parser.currentColorName, rgbcolor);
        }
	}

    private static class sysClrControl extends ThemeMLControl {
        @Override
        public void handleStart(ThemeXmlHandler parser, String controlName, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val = attributes.getAttribute("lastClr");
            // lastClr is optional: without it the colour passed is null, while val is passed as
            // read.
            RgbColor rgbcolor = val == null ? null : new RgbColor("0x" + val);
            String attr = attributes.getAttribute("val");
            parser.theme.addSysColorToTheme(parser.currentColorName, attr, rgbcolor);
        }
    }
}
