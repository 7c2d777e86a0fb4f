/*
 * Enforces how many machines, users and threads may run under one license, and can validate the
 * license with a remote web service. start launches a direct UDP listener, then a multicast
 * listener (this class's own run), then a one-shot sender that multicasts a CHECK naming the
 * direct socket's port. Peers answer with REPLY packets to that port, and the direct listener
 * counts distinct sender addresses and user GUIDs into runningCount. The threads share plain
 * fields: start waits on directReady and multicastReady before moving on, and messagePrefix,
 * clientInfo and serverInfo are built by the direct listener before the multicast side uses them.
 * checkRunningLimit compares what has arrived so far with the limits, while the notify methods
 * broadcast report and thread events that matching listeners tally.
 */
package net.evsavo.env;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

// Attempt to check the number of machines running the product.
public class LicenseChecker implements Runnable {
  // Web service URL
  private static String serverUrl = "http://license.vendor.example";
  // Number of processes that are potentially running.
  private int runningCount;
  // Number of machines allowed to run.
  private int licensedCount;
  // true if the license allows no reports.
  private boolean reportsDisabled = false;

  // license passed in to us.
  private License license;
  private License.LicenseKey licenseInfo;
  private MulticastSocket multicastSocket = null;
  private DatagramSocket directSocket = null;
  // flags indicating the listeners are ready for messages to come in.
  private boolean directReady = false;
  private boolean multicastReady = false;
  /**
   * Number of accepted THREAD_START messages minus accepted THREAD_END messages seen by the
   * multicast listener.
   */
  private int threadCount = 0;
  /**
   * Created in start only when the key's CPU limit is exceeded, holding getNumThreads permits;
   * each accepted THREAD_START takes one with tryAcquire and each THREAD_END returns one.
   */
  Semaphore threadSemaphore;

  // prefix to add to messages to filter out any messages from other processes.
  private String messagePrefix;
  // addresses we have received back who are running.
  private ArrayList hostAddresses;
  // user-id used for each instance running.
  private ArrayList userGuids;

  private String clientInfo;
  private String certString;
  private String serverInfo;

  /**
   * Group address and port shared by every instance; multicastGroup is resolved from this name in
   * run, so it stays null until the multicast listener has started.
   */
  private static String multicastAddressName = "224.168.101.200";
  private static InetAddress multicastGroup;
  private static final int multicastPort = 1707;
  /**
   * Set by the multicast listener and never cleared in this class; while true, checkRunningLimit
   * always throws the thread-limit error.
   */
  boolean threadLimitReached = false;

  /**
   * Static, so the daily offline-report quota is shared by every instance in the JVM; a day of -1
   * means no offline report has been counted yet.
   */
  private static int offlineReportsToday = 0;
  private static int offlineReportDay = -1;

  /**
   * Read and reset only through swapRequestCount under counterLock; it carries a failed request's
   * number over to the next request.
   */
  private static int requestCounter = 0;
  private static final Object counterLock = new Object();

  private static Logger log = Logger.getLogger(LicenseChecker.class);
  // if true, log
  private static boolean loggingEnabled = false;

  static {
    // Read once at class load; only the value "true", ignoring case and surrounding spaces, turns
    // on logging, and every log call in this class is gated by the flag.
    String str = EvsavoWrapper.getProperty("logging.licensing");
    if (str != null)
      loggingEnabled = str.toLowerCase().trim().equals("true");
  }

  /**
   * Cleanup the sockets used in the check of running processes.
   */
  public void closeSockets() {
    // Closing a socket makes a listener blocked in receive throw an IOException, which ends its
    // loop and runs its finally block; closeSocket closes only sockets that are still open.
    try {
      Thread.sleep(10);

      // close the sockets.
      if (multicastSocket != null)
        closeSocket(multicastSocket);
      if (directSocket != null)
        closeSocket(directSocket);

      Thread.sleep(10);
    } catch (Exception ex) {
      if (loggingEnabled)
        log.warn("close error", ex);
    }
  }

  /**
   * Disconnects only a connected socket and closes only an open one, so calling it after a
   * listener has already closed the socket does nothing more.
   */
  private static void closeSocket(DatagramSocket socket) {
    if (socket.isConnected()) {
      socket.disconnect();
    }
    if (!socket.isClosed()) {
      socket.close();
    }
  }

  // check to see if we are over our running-instance limit. Throws LicenseException if over.
  public void checkRunningLimit() throws LicenseException {
    // if we overran the threads, throw exception.
    if (threadLimitReached)
      throw new LicenseException(21, " " + licenseInfo.getNumThreads() + " threads");

    // if not over max, then no exception.
    if (runningCount <= licensedCount)
      return;

    // throw license exception.
    String msg = "Running: " + runningCount + ", Licensed: " + licensedCount;

    Map hostMap = new HashMap();
    if (hostAddresses != null && hostAddresses.size() > 0) {
      for (int i = 0; i < hostAddresses.size(); i++) {
        String addr = ((InetAddress) hostAddresses.get(i)).getHostAddress();
        hostMap.put(addr, new HostEntry(addr));
      }
    }

    if (userGuids != null && userGuids.size() > 0) {
      for (int ii = 0; ii < userGuids.size(); ii++) {
        String ug = (String) userGuids.get(ii);
        int ix = ug.indexOf(':');
        if (ix == -1)
          continue;
        int ix2 = ug.indexOf(':', ix + 1);
        if (ix2 == -1)
          continue;
        String addr = ug.substring(ix + 1, ix2);
        String user = ug.substring(ix2 + 1);
        if (!hostMap.containsKey(addr))
          hostMap.put(addr, new HostEntry(addr));

        ((HostEntry) hostMap.get(addr)).users.put(user, user);
      }
    }

    if (hostMap.size() > 0) {
      msg += " Addr: ";
      for (Iterator entries = hostMap.entrySet().iterator(); entries.hasNext(); ) {
        Map.Entry entry = (Map.Entry) entries.next();
        HostEntry host = (HostEntry) entry.getValue();
        if (host.users.size() <= 1)
          msg += host.address;
        else {
          msg += host.address + " (users: ";
          for (Iterator users = host.users.keySet().iterator(); users.hasNext(); ) {
            msg += (String) users.next();
            if (users.hasNext())
              msg += ", ";
          }

          msg += ")";
        }


        if (entries.hasNext())
          msg += ", ";
      }
    }

    // Code 14 marks the machine-count overrun, distinct from code 21 used for the thread limit
    // checked first.
    throw new LicenseException(14, msg);
  }


  /**
   * Start the process of verifying the license. A direct listener and a multicast listener are started, then a check
   * is sent to the multicast group so other running instances reply to the direct listener.
   *
   * @param newLicense The license.
   * @param newLicenseInfo The license key details.
   */
  public void start(License newLicense, License.LicenseKey newLicenseInfo) {
    // Every call resets the count and both lists, discarding replies from an earlier start; both
    // arguments are dereferenced below, so neither may be null.
    license = newLicense;
    licenseInfo = newLicenseInfo;
    runningCount = 0;
    hostAddresses = new ArrayList();
    userGuids = new ArrayList();

    // simple license that doesn't need to verify running limit.
    if (!newLicense.isCheckNumMachines())
      return;

    // Without this semaphore, the multicast listener and the thread notify methods ignore thread
    // events, because both check isCpuLimitExceeded first.
    if (licenseInfo.isCpuLimitExceeded())
      threadSemaphore = new Semaphore(licenseInfo.getNumThreads(), true);

    // Order matters: the direct listener must exist first because run answers through directSocket
    // and CheckSender advertises its port, and the multicast listener must exist before
    // CheckSender sends on multicastSocket.
    try {
      // start local listener thread to receive direct message replies.
      Thread dlListen = new Thread(new DirectReplyListener());
      dlListen.setName("marco");
      dlListen.setDaemon(true);
      dlListen.start();
      // Polls with doubling sleeps of 1, 2, 4 up to 256 ms, so it gives up after about 511 ms in
      // total if the listener has not set its ready flag.
      int delay = 1;
      while (!directReady && delay < 500) {
        Thread.sleep(delay);
        delay *= 2;
      }
      // if we couldn't start the direct listener, stop here.
      if (directSocket == null)
        return;

      // start multicast listener. Direct messages are the replies, multicast are for others status
      Thread multiListen = new Thread(this);
      multiListen.setName("polo");
      multiListen.setDaemon(true);
      multiListen.start();
      delay = 1;
      while (!multicastReady && delay < 500) {
        Thread.sleep(delay);
        delay *= 2;
      }
      // if we couldn't start the multicast listener, stop here.
      if (multicastSocket == null)
        return;

      // One CHECK is sent and replies arrive later on the direct listener, so runningCount keeps
      // growing after start returns and checkRunningLimit sees only the replies received so far.
      Thread shoutOut = new Thread(new CheckSender());
      shoutOut.setName("shout");
      shoutOut.setDaemon(true);
      shoutOut.start();
      Thread.sleep(0);
    } catch (Exception ex) {
      // Failures inside this block are swallowed and at most logged, so start never reports them
      // to its caller.
      if (loggingEnabled)
        log.warn("deamon", ex);
    }
  }


  /**
   * Validate the license online for products 5 and 6.
   */
  public void validateIfRequired() {
    // Only these two product values trigger the online check; licenseInfo is set by start, so
    // start must run first, and validateLicense throws LicenseException on failure.
    if (licenseInfo.getProduct() == 5 || licenseInfo.getProduct() == 6)
      validateLicense();
  }

  public void notifyReport() {
    try {
      // Nothing is sent when the key allows no reports or the multicast socket never opened; send
      // failures are logged and dropped.
      if (reportsDisabled || multicastSocket == null)
        return;

      // Messages use the "XWR " tag followed by key=value pairs separated by ';', which run and
      // the direct listener read back with getParam.
      String msg = "XWR cmd=REPORT;" + clientInfo;
      if (loggingEnabled && log.isDebugEnabled())
        log.debug("ran report: " + msg);
      byte[] buffer = msg.getBytes();
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, multicastGroup, multicastPort);
      multicastSocket.send(packet);
    } catch (IOException ex) {
      if (loggingEnabled)
        log.warn("ranReport", ex);
    }
  }

  public void notifyThreadStart() {
    try {
      // Sent only under a CPU-limited key; listeners whose host GUID and license id match count it
      // in run, and each start should be paired with a later notifyThreadEnd.
      if (licenseInfo == null || !licenseInfo.isCpuLimitExceeded() || multicastSocket == null)
        return;

      String msg = "XWR cmd=THREAD_START;" + clientInfo;
      if (loggingEnabled && log.isDebugEnabled())
        log.debug("thread start: " + msg);
      byte[] buffer = msg.getBytes();
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, multicastGroup, multicastPort);
      multicastSocket.send(packet);
    } catch (IOException ex) {
      if (loggingEnabled)
        log.warn("thread start", ex);
    }
  }

  public void notifyThreadEnd() {
    try {
      // Counterpart of notifyThreadStart under the same conditions; it returns a semaphore permit
      // and lowers threadCount in matching listeners.
      if (licenseInfo == null || !licenseInfo.isCpuLimitExceeded() || multicastSocket == null)
        return;

      String msg = "XWR cmd=THREAD_END;" + clientInfo;
      if (loggingEnabled && log.isDebugEnabled())
        log.debug("thread end: " + msg);
      byte[] buffer = msg.getBytes();
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length, multicastGroup, multicastPort);
      multicastSocket.send(packet);
    } catch (IOException ex) {
      if (loggingEnabled)
        log.warn("thread end", ex);
    }
  }

  /**
   * Joins the multicast group, sets its ready flag to true and then answers the messages of other processes.
   */
  @Override
  public void run() {

    try {
      // multicastGroup is static, so each instance resolves and overwrites the same shared value.
      multicastGroup = InetAddress.getByName(multicastAddressName);
      multicastSocket = new MulticastSocket(multicastPort);
      multicastSocket.joinGroup(multicastGroup);

      // Set only after the socket is bound to the fixed port and has joined the group, which is
      // what start waits for before sending the CHECK.
      multicastReady = true;

      // repeatedly look for UDP packets.
      String xx = messagePrefix + "CHECK";
      String replyMessage = messagePrefix + "REPLY";
      int ix, port;
      String ps;
      while (true) {
        // Datagrams longer than 1024 bytes are truncated, and the bytes are decoded with the
        // platform default charset.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        multicastSocket.receive(packet);
        String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
        if (loggingEnabled && log.isDebugEnabled())
          log.debug("multi: " + packet.getAddress() + ":" + packet.getPort() + " " + msg);
        // A WR:QUERY gets the version reply sent back to the sender's own address and port and is
        // not counted.
        if (msg.equals("WR:QUERY")) {
          // we do not count the QUERY.
          byte[] buffer2 = ("WR:SERVER:" + ProcessReport.getVersion()).getBytes();
          DatagramPacket packet2 = new DatagramPacket(buffer2, buffer2.length, packet.getAddress(), packet.getPort());
          directSocket.send(packet2);
        } else if (msg.startsWith(xx)) {
          // Older-format CHECK: the reply port is the text after the first ';', so
          // "WR:7:100:0:CHECK;40123" sends "WR:7:100:0:REPLY" to port 40123 at the sender's
          // address; a missing or unparsable port skips the packet.
          ix = msg.indexOf(';');
          if (ix == -1)
            continue;
          try {
            ps = msg.substring(ix + 1);
            port = Integer.parseInt(ps);
          } catch (Exception ex) {
            continue;
          }
          byte[] buffer = replyMessage.getBytes();
          DatagramPacket packet2 = new DatagramPacket(buffer, buffer.length, packet.getAddress(), port);
          directSocket.send(packet2);
        } else if (msg.startsWith("XWR ")) {
          // A missing engine parameter gives "" and is accepted; any engine other than JAVA is
          // ignored.
          String txt = msg.substring(4).trim();

          String engine = getParam(txt, "engine");
          if (engine.length() > 0 && !engine.equals("JAVA"))
            continue;

          String cmd = getParam(txt, "cmd");
          if (cmd.equals("THREAD_START")) {
            if (license == null || !licenseInfo.isCpuLimitExceeded())
              continue;
            String guid = getParam(txt, "NEW_GUID");
            String cert = getParam(txt, "cert");
            // Thread events count only when the sender reports this host's GUID and this license's
            // id; anything else is passed to Diagnostics and ignored.
            if (!guid.equals(SystemWrapper.getHostGUID()) || !cert.equals(Integer.toString(license.getId()))) {
              Diagnostics.onForeignThreadMessage();
              continue;
            }

            // The limit trips when the count passes getNumThreads or no permit is left; with 4
            // threads allowed the fifth accepted start gives a count of 5 and fails tryAcquire,
            // and once set the flag is not re-evaluated.
            threadCount++;
            if (!threadLimitReached) {
              threadLimitReached = threadCount > licenseInfo.getNumThreads();
              if (threadSemaphore != null && !threadSemaphore.tryAcquire())
                threadLimitReached = true;
            }
            // run declares no checked exceptions, so LicenseException is unchecked; the
            // IOException handler does not catch it, and it ends this listener thread after the
            // finally block leaves the group.
            if (threadLimitReached)
              throw new LicenseException(21, " " + licenseInfo.getNumThreads() + " threads");
          } else if (cmd.equals("THREAD_END")) {
            if (license == null || !licenseInfo.isCpuLimitExceeded())
              continue;
            String guid = getParam(txt, "NEW_GUID");
            String cert = getParam(txt, "cert");
            // Same host and license check as THREAD_START, so only events from this host's own
            // instances release permits.
            if (!guid.equals(SystemWrapper.getHostGUID()) || !cert.equals(Integer.toString(license.getId()))) {
              Diagnostics.onForeignThreadMessage();
              continue;
            }

            if (threadSemaphore != null)
              threadSemaphore.release();
            threadCount--;
          } else if (cmd.equals("QUERY")) {
            // we do not count the QUERY.
            byte[] buffer2 = serverInfo.getBytes();
            // QUERY is answered with serverInfo at the sender's address and port and, like
            // WR:QUERY, is not counted.
            DatagramPacket packet2 = new DatagramPacket(buffer2, buffer2.length, packet.getAddress(), packet.getPort());
            directSocket.send(packet2);
          } else if (cmd.equals("CHECK")) {
            try {
              // The reply goes to the sender's address on the port named in its port parameter; a
              // bad port or a failed send drops the reply silently.
              ps = getParam(txt, "port");
              port = Integer.parseInt(ps);
              byte[] buffer = ("XWR cmd=REPLY;" + clientInfo).getBytes();
              DatagramPacket packet2 = new DatagramPacket(buffer, buffer.length, packet.getAddress(), port);
              directSocket.send(packet2);
            } catch (Exception ex) {
            }
          }
        }
      }
    } catch (IOException ex) {
      // The loop only ends through an exception, typically the IOException raised when
      // closeSockets closes the socket.
      if (loggingEnabled)
        log.warn("multi", ex);
    } finally {
      try {
        multicastSocket.leaveGroup(multicastGroup);
        multicastSocket.close();
      } catch (IOException ex) {
        if (loggingEnabled)
          log.warn("multi", ex);
      }
    }
  }

  /**
   * Returns the value of param from "k=v;k=v" text, or "" when absent, never null; matching only
   * at the start or right after ';' keeps "cert" from matching inside "xcert=", and the first
   * occurrence wins.
   */
  public static String getParam(String txt, String param) {
    String find = param + "=";
    int len = find.length();
    int ix;
    if (txt.startsWith(find))
      ix = len;
    else {
      ix = txt.indexOf(";" + find);
      if (ix == -1)
        return "";
      // For "cmd=CHECK;port=4000;cert=7" and "port", the match of ";port=" is at 9, so the value
      // starts at 9+1+5 = 15 and ends at the ';' at 19, giving "4000".
      ix += 1 + len;
    }
    int ix2 = txt.indexOf(';', ix);
    // The last parameter runs to the end of the text.
    if (ix2 == -1)
      ix2 = txt.length();
    return txt.substring(ix, ix2);
  }

  /**
   * Connect to licensing engine and verify the license is valid.
   */
  private void validateLicense() {
    byte[] plainText;

    String userName = licenseInfo.getAccountName();
    String licenseKey = licenseInfo.getApiKey();
    // Reads and resets the shared counter, then adds one: normally 0 gives r=1, but after an
    // offline failure the counter holds the failed number, so a request after a failed r=1 sends
    // r=2.
    int serverRc = swapRequestCount(true, 0) + 1;
    // Generate a one digit challenge
    SecureRandom generator = new SecureRandom();
    // A single digit from 0 to 7 that the server must echo back in attribute t.
    String serverChallenge = new Integer(generator.nextInt(8)).toString();
    // local host name sent with the request
    String domain = "";
    try {
      domain = InetAddress.getLocalHost().getCanonicalHostName();
      // Host names longer than 30 characters are cut to 29; if the lookup fails, domain stays
      // empty.
      if (domain.length() > 30) {
        domain = domain.substring(0, 29);
      }
    } catch (Exception ignored) {
    }

    try {
      // Values are inserted into the attributes as is; the whole request must fit the length cap
      // below.
      String postData = "<a n=\"" + userName + "\" k=\"" + licenseKey + "\" r=\"" + serverRc + "" + "\" t=\"" + serverChallenge + "\" d=\"" + domain + "\"/>";
      // UTF-16LE gives exactly two bytes per Java char, so the 122-char cap keeps the plaintext at
      // 244 bytes or fewer, within the single RSA block the cipher encrypts; the error text shows
      // the key's length, not the key.
      if (postData.length() > 122) {
        throw new LicenseException(15, "String length greater than maximum of 122: " + "<a n=\"" + userName + "\" k=\"" + licenseKey.length() + "\" r=\"" + serverRc + "" + "\" t=\"" + serverChallenge + "\" d=\"" + domain + "\"/>");
      }
      plainText = postData.getBytes("UTF-16LE");
    } catch (Exception ex) {
      // This also catches the length error thrown just above and rewraps it with the same code 15
      // under the "Failed to encode request." prefix.
      throw new LicenseException(15, "Failed to encode request. " + ex.getMessage());
    }

    URL myURL;
    try {
      myURL = new URL(serverUrl + "/LicenseService.svc/v1/report");
    } catch (Exception ex2) {
      throw new LicenseException("Failed to create URL", ex2, 15);
    }

    if (licenseInfo.getType() == 1) {
      String enablement;
      String clientResponse;
      try {

        // A valid reply needs attribute e equal to "y", ignoring case, and attribute t equal to
        // the challenge sent; any other failure to reach or parse the server is fatal with code
        // 24.
        XmlDocument npoDom = postRequest(myURL, plainText);

        enablement = npoDom.evaluateValue("/d/@e");
        clientResponse = npoDom.evaluateValue("/d/@t");

        if (!(enablement.compareToIgnoreCase("y") == 0 && serverChallenge.compareToIgnoreCase(clientResponse) == 0)) {
          throw new LicenseException(24, "License key is not valid.");
        }
      } catch (LicenseException ex3) {
        // Rethrowing keeps the "not valid" error from being rewrapped below as a server-contact
        // error.
        throw ex3;
      } catch (Exception ex4) {
        throw new LicenseException("Error contacting license server", ex4, 24);
      }


    } else if (licenseInfo.getType() == 2) {
      String enablement;
      String clientResponse;

      try {

        XmlDocument npoDom = postRequest(myURL, plainText);

        enablement = npoDom.evaluateValue("/d/@e");
        clientResponse = npoDom.evaluateValue("/d/@t");
        if (!(enablement.compareToIgnoreCase("y") == 0 && serverChallenge.compareToIgnoreCase(clientResponse) == 0)) {
          throw new LicenseException(24, "License key is not valid.");
        }

      } catch (LicenseException ex3) {
        throw ex3;
      } catch (Exception ex4) {
        // Type 2 tolerates an unreachable server while the key's daily offline quota lasts; with a
        // quota of 2, the third failure on the same day throws code 4.
        if (licenseInfo.getNumOfflineReports() > 0) {
          Calendar now = new GregorianCalendar();
          // The first offline failure fixes the day, and any change in day of year starts a new
          // count from zero.
          if (offlineReportDay == -1)
            offlineReportDay = now.get(Calendar.DAY_OF_YEAR);
          if (now.get(Calendar.DAY_OF_YEAR) != offlineReportDay) {
            offlineReportDay = now.get(Calendar.DAY_OF_YEAR);
            offlineReportsToday = 0;
          }
          if (offlineReportsToday >= licenseInfo.getNumOfflineReports())
            throw new LicenseException(4, "You have reached the daily maximum number of offline reports this license is set to allow.");
          offlineReportsToday++;

          // on error restore request count for this request
          swapRequestCount(false, serverRc);
        }
      }
    } else {
      // Only types 1 and 2 are handled.
      throw new LicenseException(15, "Web-based mode: '" + licenseInfo.getType() + "' not supported in this version.");
    }
  }

  /**
   * Returns the old value; with isReset the counter becomes newVal, otherwise newVal is added, and
   * the lock keeps concurrent validations from interleaving the read and the write.
   */
  private int swapRequestCount(boolean isReset, int newVal) {
    int rc;
    synchronized (counterLock) {
      rc = requestCounter;
      if (isReset)
        requestCounter = 0;
      requestCounter += newVal;
    }
    return rc;
  }

  /**
   * Encrypts the request with an RSA public key built from the embedded modulus and exponent,
   * posts the ciphertext as the raw body, and parses the response as XML.
   */
  private XmlDocument postRequest(URL myURL, byte[] plainText) throws Exception {
    InputStream in;
    OutputStream out;
    XmlDocument npoDom;

    byte[] modulusBytes = Base64.decodeBase64("nqmPlOkNDM09sPyDizBCm0KSAPAqOk2YnvJetpP83Gq36bU4SGeeTMLGOWISZlQKNHhexP0DcN0Ey0Bs6PFA8SyjAt0UaKaZuZzClchYK2Os/eInlboPxlsVm6kckGsdeBw8sPyOUQEcSZp0agPQgy3yxVfpRwscXxA9ZQewvdkueQdWlNGCqjkIYUmFS/UjcfEpeB+qU4Ag7vH5zx1I6oYfTjdfAgxtvGRNEyvdYKPJ1Hypd14VUBOm+bdvU4YkhB8aPI969QjtsZpVJoUG/ureww6lLSlAys8Gp8RyE5bzSuaYAwohxSawQvYpNkeXVKmX/sae50awdobubsQ7BQ==".getBytes());
    byte[] exponentBytes = Base64.decodeBase64("AQAB".getBytes()); // RSA public exponent
    // Signum 1 reads the bytes as an unsigned big-endian number, so a set high bit is not taken as
    // a negative sign.
    BigInteger modulus = new BigInteger(1, modulusBytes);
    BigInteger exponent = new BigInteger(1, exponentBytes);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
    PublicKey pubKey = keyFactory.generatePublic(keySpec);
    // PKCS#1 padding is randomized, so the same request encrypts to different bytes each time;
    // doFinal throws if the plaintext exceeds one block.
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, pubKey);
    byte[] cipherData = cipher.doFinal(plainText);

    HttpURLConnection licenseServer = (HttpURLConnection) myURL.openConnection();
    licenseServer.setDoOutput(true);
    licenseServer.setDoInput(true);
    // A chunk length of 0 selects the default chunk size, so the body is streamed without a
    // Content-Length header.
    licenseServer.setChunkedStreamingMode(0);
    licenseServer.setRequestProperty("Content-Type", "text/plain");
    licenseServer.setRequestMethod("POST");
    out = new BufferedOutputStream(licenseServer.getOutputStream());

    out.write(cipherData);
    // getInputStream throws IOException on an HTTP error status, which validateLicense treats as a
    // failure to contact the server.
    out.flush();

    in = new BufferedInputStream(licenseServer.getInputStream());

    npoDom = XmlDocument.parse(in);

    licenseServer.disconnect();
    out.close();
    in.close();
    return npoDom;

  }

  // builds the message strings, opens the direct socket and counts the replies of other running instances.
  private class DirectReplyListener implements Runnable {
    /**
     * Sets up the direct socket, sets its ready flag to true and then counts the replies received.
     */
    @Override
    public void run() {
      try {
        if (loggingEnabled && log.isDebugEnabled())
          log.debug("starting deamon host NEW_GUID=" + SystemWrapper.getHostGUID() + ", IP=" + SystemWrapper.getHostAddress());

        // With license id 7, 100 reports and a non-dev key the prefix is "WR:7:100:0:"; CHECK and
        // REPLY are appended to it, so only instances agreeing on all three match each other.
        messagePrefix = "WR:" + Integer.toString(license.getId()) + ":" + Integer.toString(licenseInfo.getNumReports())
                + (licenseInfo.isDevLicense() ? ":1:" : ":0:");
        // Key=value pairs without a trailing ';', appended after "cmd=...;" in every XWR message
        // and read back with getParam.
        clientInfo = "cert=" + license.getId() + ";NEW_GUID=" + SystemWrapper.getHostGUID() +
                ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() +
                ";GUID=" + SystemWrapper.oldGetHostGUID() +
                ";engine=JAVA;numReports=" + Integer.toString(licenseInfo.getNumReports()) + ";" + (licenseInfo.isDevLicense() ? "isDev=1" : "isDev=0");
        serverInfo = "XWR cmd=SERVER;version=" + ProcessReport.getVersion() + ";cert=" + license.getId() + ";product=" + licenseInfo.getService() + ";ex-product=" + licenseInfo.getProduct() + ";ex-platform=" + licenseInfo.getPlatform() + ";NEW_GUID=" + SystemWrapper.getHostGUID() + ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() + ";GUID=" + SystemWrapper.oldGetHostGUID();
        certString = Integer.toString(license.getId());
        // Assigned here instead of in start, so the limit stays 0 until this thread reaches this
        // line.
        licensedCount = licenseInfo.getNumMachines();
        // if reports are disabled, we have nothing to do.
        reportsDisabled = licenseInfo.getNumReports() == 0;

        // Bound to a free port chosen by the system; CheckSender advertises that port in its
        // CHECK.
        directSocket = new DatagramSocket();

        // Set only after the prefix, info strings and socket exist, which start waits for before
        // launching the multicast listener that uses them.
        directReady = true;

        // repeatedly look for UDP packets.
        while (true) {
          DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
          directSocket.receive(packet);
          String msg = new String(packet.getData(), packet.getOffset(), packet.getLength());
          if (loggingEnabled && log.isDebugEnabled())
            log.debug("direct: " + packet.getAddress() + ":" + packet.getPort() + " " + msg);
          // process the REPLY and then also check for an XWR reply.
          if (msg.equals(messagePrefix + "REPLY")) {
            // if we already have it, ignore it.
            boolean havePkt = false;
            // Older-format REPLY packets are counted once per sender address.
            for (int ii = 0; ii < hostAddresses.size(); ii++)
              if (hostAddresses.get(ii).equals(packet.getAddress())) {
                havePkt = true;
                break;
              }

            if (havePkt)
              continue;

            hostAddresses.add(packet.getAddress());
            // Returning ends the thread and the finally block closes the socket, so counting stops
            // at one past the limit, enough for checkRunningLimit to fail.
            runningCount++;
            // once over the limit there is nothing more to learn.
            if (runningCount > licensedCount)
              return;
          }

          // if reply to just us with the XWR tag, then add that users guid to our count.
          if (msg.startsWith("XWR ")) {
            String txt = msg.substring(4).trim();
            // Only XWR REPLY messages with this license's cert are counted, once per distinct user
            // GUID.
            if (!getParam(txt, "cmd").equals("REPLY"))
              continue;
            String cert = getParam(txt, "cert");
            if (!cert.equals(certString))
              continue;

            // if have the userGuid, then go through and see if we already got it.
            boolean havePkt = false;
            String userGuid = getParam(txt, "NEW_GUID");
            // When multiple users are allowed, the sender's NO_USER_GUID replaces its NEW_GUID, so
            // replies sharing that value count once.
            if (licenseInfo.isAllowMultipleUsers()) {
              String noUser = getParam(txt, "NO_USER_GUID");
              if (noUser != null && noUser.length() > 0)
                userGuid = noUser;
            }
            if (userGuid == null || userGuid.length() == 0)
              continue;
            // OK, it has a user guid so see if we already have this one first.
            for (int ii = 0; ii < userGuids.size(); ii++)
              if (userGuids.get(ii).equals(userGuid)) {
                havePkt = true;
                break;
              }

            // A new GUID raises the count and, if its sender address is new, records that address
            // for checkRunningLimit's summary.
            if (!havePkt) {
              // new user - save them.
              userGuids.add(userGuid);
              // do we already have this machine's entry?
              havePkt = false;
              for (int ii = 0; ii < hostAddresses.size(); ii++)
                if (hostAddresses.get(ii).equals(packet.getAddress())) {
                  havePkt = true;
                  break;
                }
              // if address is new, record it.
              if (!havePkt)
                hostAddresses.add(packet.getAddress());
              // each new user adds to the count.
              runningCount++;
              // once over the limit there is nothing more to learn.
              if (runningCount > licensedCount)
                return;
            }
          }
        }
      } catch (IOException ex) {
        if (loggingEnabled)
          log.warn("direct", ex);
      } finally {
        // Runs on the early return as well as on error, so no replies are received after this
        // listener stops.
        if (directSocket != null)
          directSocket.close();
      }
    }
  }

  /**
   * Sends one CHECK to the group naming the direct socket's port; it relies on both sockets being
   * open, which start checks before launching it.
   */
  private class CheckSender implements Runnable {
    @Override
    public void run() {
      try {
        String msg = "XWR cmd=CHECK;port=" + Integer.toString(directSocket.getLocalPort()) + ";" + clientInfo;
        {
          if (loggingEnabled && log.isDebugEnabled())
            log.debug("check licenses: " + msg);
          byte[] buffer = msg.getBytes();
          DatagramPacket packet = new DatagramPacket(buffer, buffer.length, multicastGroup, multicastPort);
          multicastSocket.send(packet);
        }
      } catch (IOException ex) {
        if (loggingEnabled)
          log.warn("checkLicenses", ex);
      }
    }
  }

  /**
   * One address in checkRunningLimit's summary; users is a map keyed and valued by user name, so a
   * user reported twice appears once.
   */
  private class HostEntry {
    String address;
    Map users;

    private HostEntry(String address) {
      this.address = address;
      users = new HashMap();
    }
  }
}
