/*
 * Provides trace hooks: when the static enabled flag is set, they throw and at once catch a
 * TraceException, and traceIf does this only when its argument is true.
 */
package net.evsavo.env;

public class TraceException extends RuntimeException {

    public static boolean enabled = false;
    
    public static void trace() {
    	if (!enabled)
    		return;
        try {
            throw new TraceException();
        } catch (TraceException e) {        	
        }    	
    }
    
    public static void traceIf(boolean yes) {
    	if (!enabled)
    		return;
        try {
            if (yes)
                throw new TraceException();
        } catch (TraceException e) {        	
        }    	
    }
}
