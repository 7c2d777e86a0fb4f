/*
 * Reads a theme XML part event by event and fills a Theme with its name, major and minor fonts,
 * scheme colours, relationships, file name and the captured text of the a:theme element. Each
 * recognised element has a control whose onStart installs, on that element's own stack entry, the
 * map of child names it understands. Lookups therefore walk down from a:theme through
 * a:themeElements and a:fontScheme or a:clrScheme to the font and colour leaves. Popping an entry
 * at its end tag drops that scope. startDocument must run first, because it pushes the root entry
 * that holds rootControls.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.ElementList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.env.xml.AttributeAccessor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlEventHandler;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.wordml.WordMLException;

/**
 *  Parses the theme .xml part into a Theme.
 */
public class ThemeXmlHandler implements XmlEventHandler
    {
    /**
     * Captured in startDocument; themeControl uses it to open and end the fragment for a:theme.
     */
    private XmlSaxReader reader;
    /**
     * Supplies the current part name and reads its relationships for themeControl.
     */
    private OoxmlPackageLoader loader;
    private Theme theme;
    /**
     * One StackVars per open element above an unnamed root entry at index 0; during startElement
     * the top entry is the element just started.
     */
    private List stack;
    /**
     * Incremented on every start tag and reported, together with getCurrentPath, in the
     * WordMLException thrown when theme reading fails.
     */
    private int depth;
    /**
     * -1 when nothing is being skipped. Otherwise it holds the stack size at which an unknown w:,
     * o: or v: element was pushed. Example: root, a:theme and w:foo give size 3, so a child of
     * w:foo at size 4 is ignored, and popping w:foo brings the size to 2, which resets it to -1.
     */
    private int skipDepth;
    /**
     * Control of the latest start tag. It is null when that tag was unknown or skipped, and after
     * every end tag, so text that follows a child's end tag never reaches the parent's control.
     */
    private ThemeMLControl currentControl;
    private String currentName;         // currentControl's name
    /**
     * Name of the open colour element, such as a:accent1; set by colorControl and read by the
     * srgbClr and sysClr controls beneath it.
     */
    private String currentColorName;

    public ThemeXmlHandler(OoxmlPackageLoader loader, Theme theme)
        {
        this.loader = loader;
        this.theme = theme;
        stack = new ElementList();
        // Skip mode starts off; the stack stays empty until startDocument.
        skipDepth = -1;
        }


    public void startDocument(XmlSaxReader reader) throws TinyException
        {
        this.reader = reader;
        // The root entry gets rootControls, so a:theme is the only top-level element with a
        // control.
        stack.add(new StackVars(""));
        setControls(rootControls);
        }

    public void endDocument() throws TinyException
        {
        }

    public void startPrefixMapping(String prefix, String uri) throws TinyException
        {
        }

    public void endPrefixMapping(String prefix) throws TinyException
        {
        }

    public void startElement(String uri, String localName, String pName, AttributeAccessor attrs) throws TinyException
        {
        try
            {
            // Gives prefix:local such as a:latin. When the namespace has no prefix the name stays
            // bare and can never match the maps, whose keys all start with a:.
            String name = OfficeXmlUtil.resolveName(uri, localName);
            // The entry is pushed before any lookup, even inside a skipped subtree. This lets
            // onStart attach a map to this element and keeps the stack balanced when endElement
            // pops it.
            stack.add(new StackVars(name));
            depth++;
            currentControl = null;
            if ((skipDepth != -1) && (stack.size() >= skipDepth))
                return;
              // search up the stack for the nearest level that has controls and look the element up there.
            for( ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); )
                {
                // Iteration starts at the parent, below the new entry, so an element is looked up
                // in a map installed by an ancestor and never in its own.
                StackVars sv = (StackVars) it.previous();
                // Only the nearest entry that holds a map is consulted, since every branch below
                // breaks or returns. An unknown element installs no map, so its children are
                // looked up in the same map it was.
                if (sv.controls != null)
                    {
                    currentControl = (ThemeMLControl) sv.controls.get(name);
                    if (currentControl != null)
                        break;
                    else if ((name.equals("w:smartTag")) || (name.equals("w:customXml")))
                        return;         // ignore smart tags and custom xml
                    else
                        {
                        // w:smartTag and w:customXml return early without starting skip mode, so
                        // their children are still matched. Any other unknown name with prefix w,
                        // o or v skips its whole subtree; an unknown name with another prefix, or
                        // none, is ignored on its own.
                        int pos = name.indexOf(':');
                        if (pos > 0)
                            {
                            String prefix = name.substring(0, pos);
                            if (prefix.equals("w") || prefix.equals("o") || prefix.equals("v"))
                                {
                                    // skip everything below this undefined element.
                                skipDepth = stack.size();
                                return;
                                }
                            }
                        return;       // we know it's undefined tag  - ignore.
                        }
                    }
                }
            // Null here would mean no entry held a map, which the root entry rules out once
            // startDocument has run.
            if (currentControl == null)
                return;       // we know it's undefined tag  - ignore.
            currentName = name;
            // currentName lets characters pass the element name on to onText. Attributes are keyed
            // by prefix:local when their namespace is in OfficeXmlUtil's map and by their
            // qualified name otherwise, which is how controls read plain keys such as val.
            currentControl.onStart(this, name, new OfficeXmlUtil.OfficeMLAttributes(attrs));
            }
        catch (WordMLException e)
            {
            // The WordMLException leaves as the cause of the TinyException these handler methods
            // declare; ParserDispatcher.parse rethrows such a cause unwrapped.
            throw new TinyException(e);
            }
        }

    public void endElement(String uri, String localName, String pName) throws TinyException
        {
        try
            {
            String name = OfficeXmlUtil.resolveName(uri, localName);
            // No onEnd runs inside a skipped subtree, including the element that started the skip.
            if (skipDepth == -1)
                {
              // search up the stack for the nearest level that has controls and look the element up there.
                for( ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); )
                    {
                    // The element is still on the stack, so the walk again starts at its parent
                    // and reaches the same map that matched in startElement. Breaking at the first
                    // map mirrors that lookup.
                    StackVars sv = (StackVars) it.previous();
                    if (sv.controls != null)
                        {
                        ThemeMLControl cont = (ThemeMLControl) sv.controls.get(name);
                        if (cont != null)
                            cont.onEnd(this, name);
                        break;
                        }
                    }
                }
            // Popping discards any map this element's onStart installed, which returns lookups to
            // the enclosing scope.
            stack.remove(stack.size() - 1);
            currentControl = null;
            // Once the element that set skipDepth has been popped, the size drops below skipDepth
            // and skipping ends; while skipDepth is -1 this test is never true.
            if (stack.size() < skipDepth)
                skipDepth = -1;
            }
        catch (WordMLException e)
            {
            throw new TinyException(e);
            }
        }


    public void characters(char[] ch, int start, int len) throws TinyException
        {
        try
            {
            // The base onText ignores the text, and none of the controls here override it.
            if (currentControl != null)
                currentControl.onText(this, currentName, new String(ch, start, len));
            }
        catch (WordMLException e)
            {
            throw new TinyException(e);
            }
        }

    /**
     * Sets the top entry, which during onStart is the element just started, so the map applies to
     * that element's children until its end tag.
     */
    private void setControls(Map controls)
        {
        ((StackVars) stack.get(stack.size() - 1)).controls = controls;
        }

    /**
     * Appends every entry's path followed by '/', so root then a:theme gives "/a:theme/"; the
     * result goes into themeControl's exceptions.
     */
    public String getCurrentPath()
        {
        StringBuffer sb = new StringBuffer();
        for (int ind = 0; ind < stack.size(); ind++)
            sb.append(((StackVars) stack.get(ind)).path).append('/');
        return sb.substring(0, sb.length());
        }

    /**
     * Base for element handlers, with empty hooks. Instances are shared through static maps and
     * hold no fields, so per-parse state lives on the handler passed in.
     */
    private abstract static class ThemeMLControl
        {
        void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs) throws TinyException, WordMLException
            {
            }

        void onText(ThemeXmlHandler parser, String name, String content) throws WordMLException
            {
            }

        void onEnd(ThemeXmlHandler parser, String name) throws TinyException, WordMLException
            {
            }
        }

    /**
     * val goes to the theme as a string. lastClr, when present, gets a 0x prefix for RgbColor, so
     * FFFFFF becomes 0xFFFFFF; when absent, null is passed.
     */
    private static class sysClrControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("lastClr");
            RgbColor lastColor = str == null ? null : new RgbColor("0x"+str);
            str = attrs.getAttribute("val");
            parser.theme.addSysColorToTheme(parser.currentColorName, str, lastColor);
            }
        }

    /**
     * The hex val gets a 0x prefix, so 4F81BD becomes 0x4F81BD, and is stored under the enclosing
     * colour name.
     */
    private static class srgbClrControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("val");
            RgbColor color = new RgbColor("0x"+str);
            parser.theme.addColorToTheme(parser.currentColorName, color);
            }
        }

    /**
     * Registered for all twelve scheme colour names. It records which one is open, then installs
     * colorValueControls so the a:srgbClr or a:sysClr child is stored under that name.
     */
    private static class colorControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.currentColorName = name;
            parser.setControls(colorValueControls);
            }
        }

    /**
     * Opens the scope in which the twelve named scheme colours are recognised.
     */
    private static class clrSchemeControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.setControls(colorControls);
            }
        }

    /**
     * Passes script and typeface through as read; either may be null when the attribute is absent.
     */
    private static class minorFont_fontControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("script");
            parser.theme.setThemeMinorFont(str, attrs.getAttribute("typeface"));
            }
        }

    /**
     * A non-empty typeface fills minor slot 2; a missing or empty one leaves the slot unchanged.
     */
    private static class minorFont_csControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                parser.theme.setFontMinor(2, str);
            }
        }

    /**
     * A non-empty typeface fills minor slot 3; otherwise nothing changes.
     */
    private static class minorFont_eaControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                parser.theme.setFontMinor(3, str);
            }
        }

    /**
     * One latin typeface fills both minor slots 0 and 1.
     */
    private static class minorFont_latinControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                {
                parser.theme.setFontMinor(0, str);
                parser.theme.setFontMinor(1, str);
                }
            }
        }

    /**
     * Opens the scope for the latin, ea, cs and font leaves under a:minorFont.
     */
    private static class minorFontControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.setControls(minorFontControls);
            }
        }

    /**
     * Passes script and typeface through as read, null when absent.
     */
    private static class majorFont_fontControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("script");
            parser.theme.setThemeMajorFont(str, attrs.getAttribute("typeface"));
            }
        }

    /**
     * A non-empty typeface fills major slot 2.
     */
    private static class majorFont_csControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                parser.theme.setFontMajor(2, str);
            }
        }

    /**
     * A non-empty typeface fills major slot 3.
     */
    private static class majorFont_eaControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                parser.theme.setFontMajor(3, str);
            }
        }

    /**
     * One latin typeface fills both major slots 0 and 1.
     */
    private static class majorFont_latinControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            String str = attrs.getAttribute("typeface");
            if ((str != null) && (str.length() > 0))
                {
                parser.theme.setFontMajor(0, str);
                parser.theme.setFontMajor(1, str);
                }
            }
        }

    /**
     * Opens the scope for the latin, ea, cs and font leaves under a:majorFont.
     */
    private static class majorFontControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.setControls(majorFontControls);
            }
        }

    /**
     * Opens the scope for a:majorFont and a:minorFont.
     */
    private static class fontSchemeControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.setControls(fontSchemeChildControls);
            }
        }

    /**
     * Opens the scope for a:fontScheme and a:clrScheme.
     */
    private static class themeElementsControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs)
            {
            parser.setControls(themeElementsChildControls);
            }
        }

    /**
     * Handles the a:theme root: its start records the name, relationships and file name, and its
     * end stores the captured element text.
     */
    private static class themeControl extends ThemeMLControl
        {
        @Override
        public void onStart(ThemeXmlHandler parser, String name, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException
            {
            try
                {
                String s = attrs == null ? null : attrs.getAttribute("name");
                if (s != null)
                    parser.theme.setThemeName(s);

                    // open the fragment reader so the contents of this element are captured.
                parser.reader.openFragment();
                     // set the .rels information.
                String drawingPartName = parser.loader.getCurrentPartName();
                // Needs a '\' in the part name. For example, word\theme\theme1.xml gives
                // word/theme/_rels/theme1.xml.rels.
                String relationshipsPartName = OfficeXmlUtil.relsPathFor(drawingPartName);
                parser.theme.setRelsMap(parser.loader.readRelationshipsSafely(relationshipsPartName));
                // Keeps the text after the last '\', theme1.xml in the example, and returns null
                // when there is no '\'.
                String fileName = OfficeXmlUtil.getFileName(drawingPartName);
                parser.theme.setFilename(fileName);
                }
            catch (IOException e)
                {
                // Throwing here skips the setControls call below, so no child scope is opened for
                // this element.
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.depth);
                }
            // Installed last, so a:themeElements is recognised only after the setup above has
            // succeeded.
            parser.setControls(themeLevelControls);
            }

        @Override
        void onEnd(ThemeXmlHandler parser, String name) throws TinyException, WordMLException
            {
            // close the fragment reader, the fragment contains the current element.
            try
                {
                // Pairs with openFragment in onStart, which must have run for the same a:theme
                // element.
                String out = parser.reader.endFragment();
                // save the contents of the current element.
                parser.theme.setFileContents(out);

                }
            catch (IOException e)
                {
                // Reports the failure with the path of the stack at the moment the end tag
                // arrived.
                throw new WordMLException(e, 2, parser.getCurrentPath(), parser.depth);
                }
            }

        }

    /**
     * Per-element entry holding the resolved name, which getCurrentPath joins, and the
     * child-control map, which stays null until a control's onStart installs one.
     */
    private static class StackVars
        {
        public String path;
        public Map controls;

        public StackVars(String path)
            {
            this.path = path;
            this.controls = null;
            }
        }

        /**
         * Created in its own initializer, which runs before the static block below fills it,
         * because static initializers run in textual order.
         */
        private static Map rootControls = new HashMap();
        /**
         * Built in the static block; the control of the parent element installs each one when that
         * parent starts.
         */
        private static Map themeLevelControls;
        private static Map themeElementsChildControls;
        private static Map fontSchemeChildControls;
        private static Map majorFontControls;
        private static Map minorFontControls;
        private static Map colorControls;
        private static Map colorValueControls;

    /**
     * Builds the scope tree: a:theme, then a:themeElements, then a:fontScheme with a:majorFont and
     * a:minorFont, each holding a:latin, a:ea, a:cs and a:font. a:clrScheme holds the twelve
     * colour names, each of which holds a:srgbClr or a:sysClr.
     */
    static
        {
        rootControls.put("a:theme", new themeControl());
        themeLevelControls = new HashMap();
        themeLevelControls.put("a:themeElements", new themeElementsControl());
        themeElementsChildControls = new HashMap();
        themeElementsChildControls.put("a:fontScheme", new fontSchemeControl());
        themeElementsChildControls.put("a:clrScheme", new clrSchemeControl());
        fontSchemeChildControls = new HashMap();
        fontSchemeChildControls.put("a:majorFont", new majorFontControl());
        fontSchemeChildControls.put("a:minorFont", new minorFontControl());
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
        // Each colour name gets its own colorControl instance; the controls keep no state, so
        // which one is open is tracked through currentColorName.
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

    }
