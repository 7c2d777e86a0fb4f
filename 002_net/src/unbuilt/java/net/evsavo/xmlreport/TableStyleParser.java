/*
 * Reads an XML stream of table style definitions and builds TableStyle objects from its dxf, font,
 * fill, border and tableStyleElement entries. parse hands the stream to TinySaxHandler with this
 * object as handler, and every start tag pushes a StackVars entry. Nothing is applied until an
 * element named styleName appears; that element's entry receives the controls map. Each later tag
 * is looked up in the map of its nearest enclosing entry that has one. The matching control's
 * apply changes shared parser state (currentStyle, fontProps, currentBorder) and may install a
 * narrower map for the tag's children, and its finish runs when the tag closes.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.ElementChar;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyHandler;
import net.evsavo.env.xml.TinySaxHandler;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

class TableStyleParser implements TinyHandler  {
    public SubDocument document;
    private SubDocument tempDocument  = new SubDocument();

    public String styleName;
    private boolean inStyle  = false;
    /**
     * One StackVars per open element in document order; the top entry is the element being started
     * or ended, and a map stored on an entry governs that element's children.
     */
    private List elementStack = new ArrayList();
    /**
     * Set to the stack depth when a w, o, v or p prefixed tag has no control; onEndElement calls
     * finish only while this is -1.
     */
    private int ignoreDepth  = -1;
    private TbStyleControl currentControl = null;
    private static Logger logger = Logger.getLogger(TableStyleParser.class);

    /**
     * These tables are static and shared by all instances, and the controls keep no state of their
     * own: each acts on the parser passed to it.
     */
    private static Map controls;
    private static Map fontControls;
    private static Map borderControls;


    /**
     * dxf styles in parse order; a position in this list is what a tableStyleElement's dxfId
     * refers to.
     */
    public  ArrayList  tableStyles;
    public  TableStyle currentStyle;
    public  TableStyles tableStyleSet;

    /**
     * Non-null only between a font start tag and its finish; borderColorControl uses this to tell
     * a font color from a border color.
     */
    private ElementChar fontProps;
    private Border currentBorder;

    protected TableStyleParser(SubDocument document, String styleName) {
        // Rebuilds the static maps and this instance's tableStyles and tableStyleSet, so it must
        // run before parsing.
        initStyles();
        this.styleName = styleName;
        this.document= document;
    }

    public void parse(InputStream worksheet) throws TemplateParseException, IOException {

        try {
             TinySaxHandler.parse2(worksheet, this);
        }  catch (Exception e) {
            // Every failure, including a TinyException wrapping a control's error, is only logged;
            // the method returns normally and tableStyleSet keeps what was built before the
            // failure.
            logger.warn("Could not read excel table style properties", e);
        }
    }

    public void onStartDocument(TinySaxHandler s) {
        inStyle = false;
    }

    public void onEndDocument() throws TinyException {

    }

    public void onStartElement(String namespaceURI, String localName, String qName, XmlAttributes attrs) throws TinyException {

        try {
            String bname = resolveName(qName, localName);
            elementStack.add(new StackVars(bname));

            // Cleared for each tag so a control found for an earlier tag is never applied to this
            // one.
            currentControl = null;

            if (!inStyle ) {
                matchStyle(bname, attrs);
            } else {
                boolean found = false;
                // listIterator(size - 1) places the cursor before the just-pushed entry, so
                // previous() starts at the parent. The search stops at the first ancestor holding
                // a map even if bname is absent from it. Example: for b inside font inside dxf,
                // font's entry holds fontControls, so excel_bControl is found.
                for (ListIterator it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious();) {
                    StackVars vars = (StackVars)it.previous();
                    if (vars.controlMap != null) {
                        currentControl = (TbStyleControl) vars.controlMap.get(bname);
                        found = true;
                        break;
                    }
                }
                // no enclosing element has a control map
                if (!found)
                    return;
                // The tag is unknown to the nearest map: smartTag and customXml are passed over,
                // while other w, o, v or p prefixed tags record their depth.
                if (currentControl == null) {
                    if (bname.equals("w:smartTag") || bname.equals("w:customXml"))
                        ; // skip these
                    else {
                        int pos = bname.indexOf(':');
                        if (pos > 0) {
                            String prefix = bname.substring(0, pos);
                            if (prefix.equals("w") || prefix.equals("o") || prefix.equals("v") || prefix.equals("p") )
                                ignoreDepth = elementStack.size();
                        }
                    }
                } else {
                    // apply runs after the entry is pushed, so a setControlMap call inside it
                    // marks this tag's own entry.
                    currentControl.apply(this, bname, attrs);
                }
            }

        } catch (Exception xe)  {
            throw new TinyException(xe);
        }
    }

    public void onEndElement(String namespaceURI, String localName, String qName) throws TinyException {
        String bname = resolveName(qName, localName);

        // Same parent-first search as in onStartElement; the first map found decides which finish
        // runs.
        if (ignoreDepth == -1) {
            for (ListIterator it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious();) {
                StackVars vars = (StackVars)it.previous();
                if (vars.controlMap != null) {
                    TbStyleControl control = (TbStyleControl)vars.controlMap.get(bname);
                    if (control != null)
                        control.finish(this, bname);
                    break;
                }
            }
        }
        // Popped only after finish, so finish still sees this element at the top of the stack.
        elementStack.remove(elementStack.size() - 1);
        currentControl = null;
    }

    public void onCharacters(char[] ch, int start, int length) throws TinyException {}

    public void onStartPrefixMapping(String s, String s1) throws TinyException {}

    public void onEndPrefixMapping(String s) throws TinyException {}

    /**
     * Base control whose apply and finish do nothing; subclasses override only the steps their
     * element needs.
     */
    private static class TbStyleControl
    {
        void apply(TableStyleParser s, String x, XmlAttributes p) throws Exception {};
        void finish(TableStyleParser s, String x) throws TinyException{};

    }

    private static class StackVars
    {
        public String elementName;
        public Map controlMap;

        public StackVars(String elementName) {
            this.elementName = elementName;
            this.controlMap = null;
        }
    }

    /**
     * Until the configured style element appears, tags are pushed and popped with no effect;
     * inStyle is set false again only in onStartDocument.
     */
    private void matchStyle(String elementName, XmlAttributes attrs) {
        if ( !elementName.equals(styleName)) {
            return;
        }
        inStyle = true;
        setControlMap(controls);
    }

    private void setControlMap(Map map) {
        // Marks the top entry, which is the element being started when called from apply or being
        // ended when called from finish.
        StackVars vars = (StackVars)elementStack.get(elementStack.size() - 1);
        vars.controlMap = map;
    }

    private void initStyles() {

        // Locked on the class because the static maps are shared and replaced here on every
        // construction.
        synchronized (TableStyleParser.class) {
            controls = new HashMap();
            tableStyles = new ArrayList();
            tableStyleSet = new TableStyles();

            controls.put("dxf", new dxfControl());

            controls.put("bgColor", new excel_bgColorControl());
            controls.put("fgColor", new excel_fgColorControl());
            controls.put("tableStyleElement", new tabStyleElement_Control());

            controls.put("bottom", new bottomControl());

            controls.put("right", new rightControl());
            controls.put("left", new leftControl());
            controls.put("top", new topControl());
            controls.put("vertical", new verticalControl());
            controls.put("horizontal", new horizontalControl());


            borderControls = new HashMap();

            // Inside a border element only color is recognized.
            borderControls.put("color", new borderColorControl());

            controls.put("font", new fontControl());

            fontControls = new HashMap();
            // Inside font, b sets bold, and color reuses borderColorControl, which writes the font
            // color while fontProps is set.
            fontControls.put("b", new excel_bControl());
            fontControls.put("color", new borderColorControl());

        }
    }

    private String resolveName(String qName, String localName) {
        // A non-empty qName wins, prefix included, so map keys must match the name exactly as
        // reported.
        return qName.length() > 0 ? qName : localName;
    }

    private void applyBorder(XmlAttributes attrs, Border border) {

        // Recorded before the style check, so a color child still targets this border when the
        // style attribute is missing.
        currentBorder  = border;
        String styleName = attrs.getValueByName("style");
        if (null == styleName)
            return;
        // Any style gives type 1 and a width by name: thin 20, thick 80, otherwise 40; double
        // instead switches the type to 4 and leaves the width unchanged. Example: style="medium"
        // gives type 1, width 40.
        border.setLegit();
        border.setType(1);
        if (styleName.equals("thin")) {
            border.setRtfWidth(10 * 2);
        }
        else if (styleName.equals("thick")) {
            border.setRtfWidth(10 * 8);
        }
        else if (styleName.equals("double")) {
            border.setType(4);
        }
        else {
            border.setRtfWidth(10 * 4);
        }
        border.setLegit();

    }

    private static class tabStyleElement_Control extends TbStyleControl {

        public void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            if (attrs.getValueByName("dxfId") != null) {
                int id = Integer.parseInt(attrs.getValueByName("dxfId"));

                // dxfId is taken as 0-based into tableStyles, so dxfId 0 binds the first dxf
                // parsed. The referenced dxf must come earlier in the stream; otherwise get throws
                // and parsing stops.
                s.tableStyleSet.setTableStyle(attrs.getValueByName("type"), (TableStyle)s.tableStyles.get(id));
            }

        }
    }

    private static class dxfControl extends TbStyleControl {

        public void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            // A fresh style for each dxf; fill, font and border tags write into it until finish
            // appends it to tableStyles.
            s.currentStyle = new TableStyle("");;
        }

        void finish(TableStyleParser s, String x) {
            s.tableStyles.add(s.currentStyle);
            s.setControlMap(controls);
        }
    }

    private static class excel_bgColorControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {

            // Used theme attribute
            String theme = attrs.getValueByName("theme");

            // Only a theme attribute is read: the header's theme color at that index is copied,
            // tagged with the theme text and tinted if a tint is present. Theme "1" is replaced by
            // ThemeColor(1,1,1) even when a tint was given.
            if ((theme != null) && (theme.length() > 0)) {
                int idx = Integer.parseInt(theme);
                ThemeColor c = new ThemeColor(s.document.getHeader().getThemeColor(idx));
                c.setThemeColor(theme);
                String tint = attrs.getValueByName("tint");
                if (tint != null) {
                    c.setThemeTint(tint);
                    c.setTintDouble(tint);
                }
                if (theme.equalsIgnoreCase("1")) {
                   s.currentStyle.getBackground().setBackColor(new ThemeColor(1,1,1)); ;
                } else
                   s.currentStyle.getBackground().setBackColor(c);
            }
        }
    }

       private static class excel_bControl extends TbStyleControl {

        public void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.fontProps.getBold(0).setValue(true);
        }
    }

    private static class fontControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.fontProps  = new ElementChar();
            s.setControlMap(fontControls);
        }

        void finish(TableStyleParser s, String x) {
            // Commits the collected font to the current dxf style and clears fontProps so later
            // color tags go to borders.
            s.currentStyle.rPr = s.fontProps;
            s.setControlMap(controls);
            s.fontProps = null;
        }

    }

    private static class excel_fgColorControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {

            // Used theme attribute
            String theme = attrs.getValueByName("theme");

            if ((theme != null) && (theme.length() > 0)) {
                int idx = Integer.parseInt(theme);
                ThemeColor c = new ThemeColor(s.document.getHeader().getThemeColor(idx));
                c.setThemeColor(theme);

                String tint = attrs.getValueByName("tint");
                if (tint != null) {
                    c.setThemeTint(tint);
                    c.setTintDouble(tint);
                } else
                   if (theme.equalsIgnoreCase("1")) {
                      s.currentStyle.getBackground().setFillColor(new ThemeColor(1,1,1)); ;

                      return;
                }
                s.currentStyle.getBackground().setFillColor(c);

            }
        }
    }

    private static class borderColorControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {

            ThemeColor c = null;
            String theme = attrs.getValueByName("theme");

            // A theme attribute takes precedence over rgb.
            if ((theme != null) && (theme.length() > 0)) {
                int idx = Integer.parseInt(theme);
                c = new ThemeColor(s.document.getHeader().getThemeColor(idx));
                c.setThemeColor(theme);
                String tint = attrs.getValueByName("tint");
                if (tint != null) {
                    c.setThemeTint(tint);
                    c.setTintDouble(tint);
                }
             }
             else
             {
                String argb = attrs.getValueByName("rgb");

                // With neither theme nor rgb nothing is changed.
                if ((argb == null) || (argb.length() == 0))
                    return;

                // Only the last six hex digits are kept, dropping a leading alpha pair: "FF336699"
                // becomes "336699", giving r 51, g 102, b 153.
                if (argb.length() > 6)
                    argb = argb.substring(argb.length() - 6);
                int iarg = Integer.parseInt(argb, 16);
                int r = (iarg >> 16) & 0xff;
                int g = (iarg >> 8) & 0xff;
                int b = iarg & 0xff;
                c = new ThemeColor(r, g, b);
            }

            // A set fontProps means this color sits inside font; otherwise it colors the border
            // last opened by applyBorder and puts controls on the color element's own entry.
            if (s.fontProps != null) {
               s.fontProps.getForeColor().setValue(c);
            }
            else
            {
                s.currentBorder.setColor(c);
                s.setControlMap(controls);
            }
        }
    }

    /**
     * bottom, top, left, right, vertical and horizontal share one pattern: apply styles the
     * matching border of currentStyle and gives the element borderControls so only a color child
     * is recognized, and finish puts controls back on the entry.
     */
    private static class bottomControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.applyBorder(attrs,  s.currentStyle.getBottomBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

    private static class topControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.applyBorder(attrs,  s.currentStyle.getTopBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

    private static class leftControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.applyBorder(attrs,  s.currentStyle.getLeftBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

    private static class rightControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.applyBorder(attrs, s.currentStyle.getRightBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

    private static class verticalControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
            s.applyBorder(attrs, s.currentStyle.getVertBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

    private static class horizontalControl extends TbStyleControl {

        void apply(TableStyleParser s, String x, XmlAttributes attrs) {
             s.applyBorder(attrs, s.currentStyle.getHorzBorder());
            s.setControlMap(borderControls);
        }

        void finish(TableStyleParser s, String x) {
            s.setControlMap(controls);
        }

    }

}
