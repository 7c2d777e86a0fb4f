package net.evsavo.trace;

/**
 * Opaque, serializable object representing a simple event.
 */
public interface TraceEvent {
}
