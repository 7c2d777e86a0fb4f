package net.evsavo.trace;

import java.util.Map;

/**
 * A set of named values at one moment, written as a counter event ("ph":"C") of the trace event
 * format. The time is taken when the event is made.
 */
class CounterEvent implements TraceEvent {
  private final String name;
  private final Map<String, Double> args;
  private final String severity;
  private final long ts = System.nanoTime();

  CounterEvent(String name, Map<String, Double> args, String severity) {
    this.name = name;
    this.args = args;
    this.severity = severity;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("{\"name\":").append(DurationEvent.quote(name));
    if (severity != null)
      sb.append(",\"cat\":").append(DurationEvent.quote(severity));
    sb.append(",\"ph\":\"C\",\"pid\":1,\"tid\":1,\"ts\":").append(ts / 1000.0).append(",\"args\":{");
    boolean first = true;
    if (args != null) {
      for (Map.Entry<String, Double> arg : args.entrySet()) {
        if (!first)
          sb.append(',');
        first = false;
        sb.append(DurationEvent.quote(arg.getKey())).append(':').append(arg.getValue());
      }
    }
    return sb.append("}}").toString();
  }
}
