package net.evsavo.trace;

import java.util.Map;

/**
 * Use the Trace class instead of this, since it provides access
 * to whether tracing is enabled. If you are getting tracing info
 * from a user, you can then call Trace.enabled to see if they
 * had tracing on. Without that, you cannot.
 */
public interface Tracer {
  /**
   * Adds a sample of the named values to the trace.
   */
  void recordCounter(String id, String name, Map<String, Double> values);

  /**
   * Adds a sample of the named values to the trace.
   */
  void recordCounter(String id, String name, Map<String, Double> values, String severity);

  /**
   * Call to start a Duration event.
   */
  void startEvent(String id, String name, long startNanos);

  /**
   * Call to start a Duration event.
   */
  void startEvent(String id, String name, long startNanos, String severity);

  /**
   * Call to end a Duration event. Can and should be called in a finally block.
   */
  void endEvent(String id, long endNanos, Map<String, String> args);

  /**
   * Must be called before using the trace API.
   */
  void start();

  /**
   * Ends all pending events and writes out the trace.
   */
  public void finish();
}
