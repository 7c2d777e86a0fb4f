package net.evsavo.xmlreport;

/**
 * report - thrown when an operation times out or is aborted.
 */
public class TimeoutException extends RuntimeException {

    /**
     * Mode: the operation timed out.
     */
    public static final int MODE_TIMEOUT = 0;

    /**
     * Mode: the operation was aborted.
     */
    public static final int MODE_ABORT = 1;

    /**
     * Full constructor. This will throw a TimeoutException with the specified mode.
     *
     * @param modeParam either MODE_TIMEOUT or MODE_ABORT.
     */
    public TimeoutException(int modeParam) {

        // Build message which contains mode.
        super(messageFor(modeParam));

        // Save mode for later reference.
        mode = modeParam;

    }

    /**
     * Current mode of this exception. Either MODE_TIMEOUT or MODE_ABORT.
     *
     * @return required mode
     */
    public int getMode() {
        // Returns whatever int was passed in, even one that is neither MODE_TIMEOUT nor
        // MODE_ABORT.
        return mode;
    }

    /**
     * Prepare the message passed to the superclass.
     *
     * @param modeParam either MODE_TIMEOUT or MODE_ABORT.
     *
     * @return message from desired mode
     */
    private static String messageFor(int modeParam) {

        // Unknown modes get an empty message.
        switch (modeParam) {

            // messageFor is static because it runs inside the super() call, before any instance
            // member may be used. An unknown mode yields "" rather than an exception.
            case MODE_ABORT:
                return "TimeoutException - ABORT";
            case MODE_TIMEOUT:
                return "TimeoutException - TIMEOUT";
            default:
                return "";
        }
    }

    /**
     * The mode passed in to this throw. Either MODE_TIMEOUT or MODE_ABORT.
     */
    private int mode = MODE_TIMEOUT;
}
