package net.evsavo.format.htm;

public class CssUnits {
	/**
	 * Converts an integer (assumed to be in points) to CSS font half points,
	 * rounded to the closest CSS half point value.
	 * Note that the size of a font in CSS is specified with values such as
	 * "11.5pt" or "-2.0pt" 
	 * 
	 * @param points The size of an item, in points.
	 * @return A numeric value that will be the CSS font size use by the browser
	 */
	public static int toHalfPoints(int points) {
		final float cssHalfPoint = 2.0f;
		final float cssRatio = .75f;

		// Points times 0.75 times 2, rounded: 12 gives 18.
		return Math.round(points * cssRatio * cssHalfPoint);
	}

	/**
	 * 
	 * @param twips
	 *            Size measured in 1440ths of a logical inch.
	 * @param screenResolutionDpi
	 *            dpi of the target screen resolution.
	 */
	public static int scaleTwips(int twips, int screenResolutionDpi) {
		if (twips == 0)
			return 0;

		// Adding 720 rounds to the nearest pixel: 1440 twips at 96 dpi gives 96. Any nonzero
		// result below 1 is raised to 1.
		int pixelSize = (twips * screenResolutionDpi + 720) / 1440;
		if (pixelSize < 1)
			pixelSize = 1;

		return pixelSize;
	}

	public static String toPointString(int twips) {
		// convert twips to points
		double points = (twips / 20) + (0.1 * ((twips % 20) / 2)) + (0.1 * (((twips % 20) & 1) != 0 ? 5 : 0));
		// Sizes under one point become 1pt or -1pt; 10 twips gives "1pt".
		if (points < 1.0 && points > 0.0)
			return "1pt";
		if (points > -1.0 && points < 0.0)
			return "-1pt";

		return Integer.toString(twips / 20)
				+ '.'
				+ Integer.toString((twips % 20 * (points < 0.0 ? -1 : 1)) / 2)
				+ (((twips % 20) & 1) != 0 ? "5" : "") + "pt";
	}
}
