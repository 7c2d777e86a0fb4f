package settings;

/**
 * Some configuration options. Generally not externally loaded but literally coded.
 */
public class Options {

	/** If true, debugging is enabled. */
	public static boolean debugEnabled = false;

	/** If true, tracing is enabled. */
	public static boolean traceEnabled = false;

	/**
	 * The source folder.
	 */
	public static String sourceFolder = "src\\";

}
