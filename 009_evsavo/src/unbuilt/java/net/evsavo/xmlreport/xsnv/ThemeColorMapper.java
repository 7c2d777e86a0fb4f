package net.evsavo.xmlreport.xsnv;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.Diagnostics;

/**
 * Helper class to map colors in one theme to colors in another theme.
 * 
 * To rename a color from one theme to another, call getRenamedName(name) and
 * use the result as the new name of the color.
 * 
 * To update text in a document for a new theme, call remapColors(element) on
 * each affected element.
 */
public class ThemeColorMapper {
	private Theme newTheme;
	private Theme existingTheme;
	private Map<String, RgbColor> renamedColors;
	/**
	 * Keys and values here have every "a:" removed, while renamedColors keys keep it.
	 */
	private Map<String, String> renamedNames;

	/**
	 * Create a new ThemeColorMapper mapping colors of newTheme onto
	 * existingTheme.
	 */
	public ThemeColorMapper(Theme newTheme, Theme existingTheme) {
		this.newTheme = newTheme;
		this.existingTheme = existingTheme;
		this.renamedNames = new HashMap<String, String>();
	}

	/**
	 * Return a dictionary of updated colors.
	 */
	public Map<String, RgbColor> getRenamedColors() {
		if (renamedColors == null)
			buildRenames();
		return renamedColors;
	}

	/**
	 * Remap the colors in the given element to the new theme.
	 */
	public void remapColors(ElementChar ec) {
		if (ec.getTextColor() != null) {
			ColorProperty newColor = remapProperty(ec.getTextColor());
			if (newColor != null)
				ec.setTextColor(newColor);
		}
		if (ec.getShading() != null) {
			Diagnostics.trap();
			ColorProperty border = remapProperty(ec.getShading().getBorderColor());
			ColorProperty shading = remapProperty(ec.getShading().getShadingColor());
			// The shading is replaced only when at least one of its two colors maps to a renamed
			// color.
			if (border != null || shading != null) {
				ec.setShading(ec.getShading().copyWith(border, shading, null, null, null, null));
			}
		}
	}

	/**
	 * If the foreground color in newColor is different in the new theme, returns
	 * an updated color property. If not, returns null.
	 */
	private ColorProperty remapProperty(ColorProperty newColor) {
		// Returns null when the color is unchanged, so callers leave the element untouched.
		String cn = findRenamedColor(newColor);
		if (cn != null && !cn.equals(newColor.getThemeColor()))
			return newColor.copyWith(null, cn, null, null);
		return null;
	}

	/**
	 * Returns the name of the color with the given name after a theme change, or
	 * null if the color was not renamed.
	 */
	public String getRenamedName(String name) {
		if (renamedColors == null)
			buildRenames();
		return renamedNames.get(name);
	}

	/**
	 * Build the list of updated colors.
	 */
	private void buildRenames() {
		renamedColors = new HashMap<String, RgbColor>();
		Map<String, RgbColor> ocolors = existingTheme.getColors();
		Map<String, RgbColor> colors = newTheme.getColors();

		for (Map.Entry<String, RgbColor> i : colors.entrySet()) {
			RgbColor existingColor = ocolors.get(i.getKey());
			// Only colors present in both themes with different values are renamed. Colors found
			// only in the new theme keep their names.
			if (existingColor != null && existingColor.getColor() != i.getValue().getColor()) {
				// The color a: 'yellow' in the imported theme may not be the same color as
				// a: 'yellow' in the template theme. To update text to the new theme, we
				// thus have to temporarily rename the color in the new theme.
				String tname = uniqueName(i.getKey());
				renamedColors.put(tname, i.getValue());
				// Store the name mapping without the "a:" prefix
				String renameKey = i.getKey().replace("a:", "");
				renamedNames.put(renameKey, tname.replace("a:", ""));
			}
		}
	}

	/**
	 * Generates a unique name by appending numeric suffix as necessary.
	 */
	private String uniqueName(String name) {
		String uname = name;
		int i = 0;
		// The key is always taken by the existing theme here, so the loop tries "-0", "-1" and so
		// on. For example, "a:accent1" becomes "a:accent1-0" unless that name is also taken.
		while (existingTheme.getColors().containsKey(uname)) {
			uname = String.format("%s-%d", name, i);
			i++;
		}
		return uname;
	}

	/**
	 * Returns the updated color name for the color in a color property. If the
	 * foreground color is the same in both themes, returns null.
	 */
	private String findRenamedColor(ColorProperty c) {
		if (c == null)
			return null;
		if (c.getThemeColor() != null) {
			String oname = getRenamedName(c.getThemeColor());
			if (oname != null && !oname.equals(c.getThemeColor()))
				return oname;
		}
		return null;
	}
}
