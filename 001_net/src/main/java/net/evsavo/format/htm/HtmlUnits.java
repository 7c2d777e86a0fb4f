package net.evsavo.format.htm;

public class HtmlUnits {
	/**
	 * Scale the value by 1.5.
	 @param va value to scale.
	 @return the value times 1.5 (rounded).
	 */
	public static int fontSize(int va) {
		// 0.75 × 2 = 1.5, so 10 gives 15 and 3 gives 5 (4.5 rounds up).
		return Math.round(va * 0.75F * 2.0F);
	}

	/**
	 * scale a value in twips to the desired DPI.
	 *
	 @param em Value to convert (0 returns 0)
	 @param dpi value of 72 returns those same twips as points, 144 returns twice as many, etc.
	 @return em (given in twips (1/20th of a point)) converted to pixels (at the given DPI), at least 1 for a non-zero value
	 */
	public static int scaleTwips(int em, int dpi) {
		if (em == 0)
			return 0;
		// Adding 720, half of 1440, rounds to nearest: 300 twips at 96 dpi gives 29520/1440, which
		// is 20 px.
		int res = (int)(((int)em * (int)dpi + 720) / 1440);
		if (res < 1)
			res = 1;
		return res;
	}

	/**
	 * return the twips (1/20th of a point) as a string in points with an even number of half points (always a multiple of 0.05pt)
	 *
	 @return the twips (1/20th of a point) as a string in points with an even number of half points (always a multiple of 0.05pt)
	 * @param parm The parms.
	 */
	public static String twipsToPointString(int parm) {
		// value is used only for the range checks. The string is built from integers: 25 twips
		// gives "1.25pt" and 30 twips gives "1.5pt".
		double value = parm / 20 + .1 * ((parm % 20) / 2) + .1 * (((parm & 0x1) != 0) ? 5 : 0);
		// values between -1 and 1 become a whole point
		if (value < 1 && value > 0)
			return "1pt";
		if (value > -1 && value < 0)
			return "-1pt";

		return Integer.toString(parm / 20) + '.' + Integer.toString((((value < 0) ? -1 : 1) * parm % 20) / 2) + (((parm & 0x1) != 0) ? "5" : "") + "pt";
	}
}
