package net.evsavo.trace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collects trace events and prepares them for serialization.
 */
public class TraceRecorder implements Tracer {
  /**
   * Concurrent map so that finish() can iterate over the keys while endEvent removes entries from
   * it.
   */
  private final Map<String, DurationEvent> pendingEvents =
      new ConcurrentHashMap<String, DurationEvent>();

  private final TraceWriter writer = new TraceWriter();

  private final String outputPath;

  TraceRecorder(String outputPath) {
    this.outputPath = outputPath;
  }

  public void recordCounter(String id, String name, Map<String, Double> args) {
    recordCounter(id, name, args, null);
  }

  public void recordCounter(String id, String name, Map<String, Double> args, String severity) {
    // The id is not used for counters. They are queued immediately, with no pending state.
    writer.enqueue(new CounterEvent(name, args, severity));
  }

  public void startEvent(String id, String name, long ts) {
    startEvent(id, name, ts, null);
  }

  public void startEvent(String id, String name, long ts, String severity) {
    // A second start with the same id replaces the pending event, so only the later one can ever
    // be written.
    pendingEvents.put(id, new DurationEvent(id, name, ts, new HashMap<String, String>(), severity));
  }

  /**
   * Ends the pending event with the given id, adds the args to it and queues it for writing.
   * Does nothing if no event with that id is pending.
   * @param id The id passed to startEvent.
   * @param ts The end time in nanoseconds.
   * @param args Additional args for the event. May be null.
   */
  public void endEvent(String id, long ts, Map<String, String> args) {
    // Removing the entry means a repeated endEvent for the same id does nothing.
    DurationEvent event = pendingEvents.remove(id);
    if (event != null) {
      event.setEnd(ts);
      if (args != null) {
        event.getArgs().putAll(args);
      }
      writer.enqueue(event);
    }
  }

  public void start() {
    writer.start();
  }

  public void finish() {
    // Ends every event still pending at the current time so it appears in the trace, then stops
    // the writer.
    for (String pending : pendingEvents.keySet()) {
      endEvent(pending, System.nanoTime(), Collections.<String, String>emptyMap());
    }
    writer.finish(outputPath);
  }
}
