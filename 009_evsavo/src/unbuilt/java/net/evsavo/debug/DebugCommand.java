package net.evsavo.debug;

/** Command (from a debugger (UI) to a document generator) to do something - step, stop, or go to breakpoint.
 *
 */
public class DebugCommand {

	/** Stop the execution (current document processing). Possibly pass the document results, if there are any, to the
	 * DebugHandler instance for the, uh, interested.     */
	 public static final int STOP = 0;

	/** Single step the execution (by one element or instruction or such - a finer debug level may be used later)
	 */
	public static final int STEP = 1;

	/** Go to next breakpoint. Must check breakpoints on each tick and stop when one is reached (if any). If no breakpoint
	 * is defined, continue until end (with or without checking breakpoints) and send the results to the DebugHandler
	 * instance (for anybody interested).
	 */
	public static final int GO = 2;

	/** STOP/STEP/GO. */
	private int execute;

	/** Breakpoint guids. Only valid with execute=GO. */
	private long[] breakpointGuids;

	/** true to break on the start of import of any tag in a BreakOut block */
	private boolean breakOnImportBreakOutStart;
	/** true to break on the start of import of any datasource */
	private boolean breakOnImportDatasourceStart;

	/** Create the command with the given settings.
	 * @param execute STOP/STEP/GO.
	 * @param breakpointGuids guids of tags we want to break on - only valid with GO.
	 * @param breakOnImportBreakOutStart true to break on the start of import of any tag in a BreakOut block
	 * @param breakOnImportDatasourceStart true to break on the start of import of any datasource
	 */
	public DebugCommand(int execute, long[] breakpointGuids, boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart) {
		// The array is stored as given, not copied, so later changes by the caller show through
		// getBreakpointGuids.
		this.execute = execute;
		this.breakpointGuids = breakpointGuids;
		this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
		this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
	}

	/** Create the command with the given settings (with no breakpoint guids).
	 * @param execute STOP/STEP/GO.
	 * @param breakOnImportBreakOutStart true to break on the start of import of any tag in a BreakOut block
	 * @param breakOnImportDatasourceStart true to break on the start of import of any datasource
	 */
	public DebugCommand(int execute, boolean breakOnImportBreakOutStart, boolean breakOnImportDatasourceStart) {
		// This constructor leaves breakpointGuids null, so getBreakpointGuids returns null here
		// rather than an empty array; a GO handler must allow for that.
		this.execute = execute;
		this.breakOnImportBreakOutStart = breakOnImportBreakOutStart;
		this.breakOnImportDatasourceStart = breakOnImportDatasourceStart;
	}

	/** Returns STOP/STEP/GO.
	 * @return STOP/STEP/GO.
	 */
	public int getExecute() {
		// The value is not range-checked; any int given to a constructor comes back unchanged, not
		// only STOP, STEP or GO.
		return execute;
	}

	/** Guids of tags we are breaking on. Only valid with GO.
	 * @return guids of tags we are breaking on. Only valid with GO.
	 */
	public long[] getBreakpointGuids() {
		// Returns the held array itself, or null after the three-argument constructor. It is
		// returned whatever execute is, so callers must check for GO themselves.
		return breakpointGuids;
	}

	/** Returns true to break on the start of import of any tag in a BreakOut block
	 * @return breakOnImportBreakOutStart true to break on the start of import of any tag in a BreakOut block
	 */
	public boolean isBreakOnImportBreakOutStart() {
		return breakOnImportBreakOutStart;
	}

	/** Returns true to break on the start of import of any datasource
	 * @return true to break on the start of import of any datasource
	 */
	public boolean isBreakOnImportDatasourceStart() {
		return breakOnImportDatasourceStart;
	}
}
