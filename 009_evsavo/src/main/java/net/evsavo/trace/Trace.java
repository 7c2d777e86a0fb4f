package net.evsavo.trace;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Methods for recording trace events and writing out the trace.
 */
public class Trace {
  /**
   * Specify a value for this system property to specify the output trace file path.
   */
  public static final String OUTPUT_FILE_PROPERTY = "evsavo.tracing.output.filename";

  /**
   * Set only when the output property exists at class initialization. Otherwise it stays null and
   * the static calls below throw NullPointerException, so callers check enabled first.
   */
  private static Tracer tracer;
  public static boolean enabled;

  static {
    String fileName = System.getProperty(OUTPUT_FILE_PROPERTY);
    if (fileName != null) {
      tracer = new TraceRecorder(fileName);
      enabled = true;
    }
  }

  public static Tracer getTracer() {
    return tracer;
  }

  /**
   * @param startMillis a value in milliseconds measuring time since the Unix epoch
   * @return the corresponding value on the System.nanoTime() scale
   */
  public static long nanosSince(long startMillis) {
    // Converts wall-clock time to the nanoTime scale. For example, a start 250 ms ago gives
    // elapsedNanos = 250,000,000, and the result is nanoTime() minus that.
    long elapsedNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis() - startMillis);
    return System.nanoTime() - elapsedNanos;
  }

  /**
   * Records a counter event. Treats each key in args as a variable.
   */
  public static void recordCounter(String id, String name, Map<String, Double> args) {
    tracer.recordCounter(id, name, args);
  }

  /**
   * Records a counter event. Treats each key in args as a variable.
   */
  public static void recordCounter(String id, String name, Map<String, Double> args, Severity severity) {
    // Passes the label, not the constant name; for example, BAD is recorded as "bad".
    tracer.recordCounter(id, name, args, severity.toString());
  }

  /**
   * Records an event's start. The id must be unique.
   */
  public static void startEvent(String id, String name) {
    // Elapsed time is about zero here, so this is effectively the current nanoTime().
    tracer.startEvent(id, name, nanosSince(System.currentTimeMillis()));
  }

  /**
   * Records an event's start. The id must be unique.
   */
  public static void startEvent(String id, String name, long ts, Severity severity) {
    tracer.startEvent(id, name, ts, severity.toString());
  }

  /**
   * Records the end of an event started with startEvent.
   * If the matching startEvent had a severity supplied, the same one is used.
   */
  public static void endEvent(String id, long ts, Map<String, String> endArgs) {
    tracer.endEvent(id, ts, endArgs);
  }

  /**
   * Records the end of an event started with startEvent.
   * If the matching startEvent had a severity supplied, the same one is used.
   */
  public static void endEvent(String id) {
    tracer.endEvent(id, nanosSince(System.currentTimeMillis()), null);
  }

  /**
   * Must be called before using the trace API. Only needs to be called
   * when the enabled field is true.
   */
  public static void start() {
    tracer.start();
  }

  /**
   * Must be called before JVM exit. Only needs to be called
   * when the enabled field is true.
   */
  public static void finish() {
    tracer.finish();
  }

  /**
   * Annotations shown in the trace GUI.
   */
  public static enum Severity {
    GOOD("good"),
    BAD("bad"),
    TERRIBLE("terrible");

    private final String label;

    public static Severity[] valuesCopy() {
      return values().clone();
    }

    public static Severity parse(String val) {
      // Matches the constant name, for example "BAD", not the label "bad". Any other string throws
      // IllegalArgumentException.
      return Enum.valueOf(Severity.class, val);
    }

    Severity(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      // The label is the text written into the trace.
      return label;
    }
  }
}
