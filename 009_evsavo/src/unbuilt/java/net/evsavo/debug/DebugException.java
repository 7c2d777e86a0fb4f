package net.evsavo.debug;

/** Exception thrown when the DebugHandler requests a stop in execution.
 *
 */
public class DebugException extends RuntimeException {

	/** Stop execution.
	 */
	public static final int STOP = 0;


	/**
	 * The initializer is always overwritten, because the only constructor assigns mode.
	 */
	private int mode = STOP;

	/** Create an exception. Just passes the mode to the DebugHandler, which can handle it if it wants.
	 * @param mode stop execution.
	 */
	public DebugException(int mode) {
		// Any int is accepted; only STOP gets its own message in getMessage.
		this.mode = mode;
	}

	/** Returns the mode - one of STOP and more to come when handling is implemented.
	 * @return mode, one of STOP (more to come).
	 */
	public int getMode() {
		return mode;
	}

	/** Returns the message that matches the mode from STOP (more to come).
	 * @return message.
	 */
	public String getMessage() {
		// No message is passed to RuntimeException, so for any mode other than STOP this falls
		// back to a null message.
		switch(mode) {
			case STOP:
				return "DebugException - STOP";
			default:
				return super.getMessage();
		}
	}
}
