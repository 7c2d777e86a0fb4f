package net.evsavo.format.pptx;

import java.util.Map;

import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;

// class handles current theme

class ThemeHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException {
        super.startElement(parser, qName, attrs);
        // get theme file name
        String filenameOn = parser.zipFile.getCurrentPartName();
        // read relationships
        String relsFilename = BaseParser.relsPathOf(filenameOn);

        // attrs may be null, in which case the theme name stays null.
        String themeName = attrs == null ? null : attrs.getAttribute("name");
        parser.themeContext = parser.masterLookup.addTheme(parser.document.getHeader().getTheme().getThemeOverrideMap());
        // The rels path has to be derived from the full zip path before it is reduced to a bare
        // file name below.
        parser.themeContext.setRels(parser.loadRelationships(relsFilename));
        parser.themeContext.setThemeName(themeName);
        filenameOn = BaseParser.fileNameOf(filenameOn);
        parser.themeContext.setFilename(filenameOn);
        // The theme context must be set before the theme child handlers become active, since they
        // write into it.
        parser.setHandlers(PptxParser.themeHandlers);

    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        // The theme is added to the header only at element end, once child handlers have filled
        // it: its name, file name and colors, keyed by tag name ("a:dk1") as the header theme
        // looks them up. The context is then cleared.
        Theme theme = parser.document.getHeader().getTheme();
        theme.setThemeName(parser.themeContext.getThemeName());
        theme.setFilename(parser.themeContext.getFilename());
        for (Map.Entry<String, RgbProperty> entry : parser.themeContext.getThemeColors().entrySet())
            theme.addColorToTheme(entry.getKey(), entry.getValue().getRgbColor());
        parser.themeContext = null;
    }
}
