/*
 * Writes trace events on a background thread into a JSON object whose traceEvents array holds each
 * event's toString output. Any thread may enqueue; start launches the thread, and finish
 * interrupts it, waits for it to drain the queue, closes the array and moves the temporary file to
 * the requested path.
 */
package net.evsavo.trace;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Serializes TraceEvent objects to a file.
 */
public class TraceWriter extends Thread {
  private final BlockingQueue<TraceEvent> queue = new LinkedBlockingQueue<TraceEvent>();
  /**
   * Both stay null until the first event is written, so finish writes and prints nothing when no
   * event ever arrived.
   */
  private File file;
  private PrintWriter writer;

  public TraceWriter() {
    super(TraceWriter.class.getSimpleName());
  }

  public void enqueue(TraceEvent traceEvent) {
    queue.add(traceEvent);
  }

  @Override public void start() {
    super.start();
  }

  /**
   * Stops the background thread and moves the written trace to the given file.
   * @param fileName The path of the output trace file.
   */
  public void finish(String fileName) {
    // The interrupt makes run switch from blocking take to poll, so queued events are still
    // written before join returns; only then is the closing text appended.
    interrupt();
    try {
      join();
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    if (writer != null) {
      writer.println("],\n" +
          "  \"displayTimeUnit\": \"ns\",\n" +
          "  \"systemTraceEvents\": \"SystemTraceData\",\n" +
          "  \"otherData\": {\n" +
          "    \"version\": \"My Application v1.0\"\n" +
          "  }\n" +
          "}\n");
      writer.close();
      File outputFile = prepareOutputFile(fileName);
      // move the temp file to the output file
      try {
        // Any existing file at the output path is replaced.
        Files.move(file.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }

      System.out.format("Trace written to file://%s\n", outputFile.getAbsolutePath());
    }
  }

  @Override public void run() {
    boolean interrupted = false;
    while (true) {
      TraceEvent next;
      try {
        // Before interruption, keep serializing events (get from queue)
        // After interruption, empty the queue (poll() returns null)
        next = interrupted ? queue.poll() : queue.take();
        if (next == null) {
          break;
        }
        writeEvent(next);
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
  }

  /**
   * A comma precedes every event but the first, keeping the array valid.
   */
  private void writeEvent(TraceEvent next) {
    if (writer == null) {
      openTraceFile();
    } else {
      writer.print(',');
    }
    writer.print(next.toString());
  }

  private void openTraceFile() {
    try {
      // If finish never moves it, the temp file is removed when the JVM exits.
      file = File.createTempFile("doc-trace", ".html");
      file.deleteOnExit();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    writer = openWriter();
    writer.println("{\n" +
        "  \"traceEvents\": [\n");
  }

  private PrintWriter openWriter() {
    try {
      // Append mode with auto-flush; auto-flush acts on println only, so events written with print
      // stay buffered until close.
      return new PrintWriter(new FileWriter(file, true), true);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Copies a classpath resource into the trace file, appending or overwriting per the flag; a
   * missing resource or I/O error becomes a RuntimeException.
   */
  private void copyResource(String from, boolean append) {
    OutputStream stream = null;
    try {
      stream = new FileOutputStream(file, append);
      InputStream resourceStream = getClass().getResourceAsStream(from);
      if (resourceStream == null) {
        throw new FileNotFoundException("Missing resource: " + from);
      }
      final byte[] buffer = new byte[1024];
      int len;
      while ( (len = resourceStream.read(buffer)) != -1) {
        stream.write(buffer, 0, len);
      }
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException e) {
          // ignore failures on close
        }
      }
    }
  }

  private File prepareOutputFile(String fileName) {
    File outputFile = new File(fileName);
    File parent = outputFile.getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    return outputFile;
  }
}
