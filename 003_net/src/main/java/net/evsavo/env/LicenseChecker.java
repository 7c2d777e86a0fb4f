/*
 * Counts how many machines and worker threads run the same license by exchanging UDP packets, and
 * for some keys also reports each run to a license server over HTTP. start stores the license and
 * then launches three daemon threads in a fixed order. ReceiveDaemon builds the outgoing packet
 * texts and opens a direct socket on a system-chosen port. run joins the multicast group on port
 * 1707 and answers peers. CheckThread sends one CHECK so that peers reply to the direct socket.
 * Those replies fill peerAddresses, peerGuids and runningCount, which reportOverLimit reads later
 * from the caller's thread; THREAD_START and THREAD_END packets move threadCount and the
 * semaphore.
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
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;

import net.evsavo.env.xml.XmlDocument;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * This class implements the network licensing scheme:-
 * <p/>
 * Machines and threads running the same license are counted by exchanging UDP packets over a multicast group and
 * direct replies. For web-based keys each report is also announced to the license server.
 */
public class LicenseChecker implements Runnable {
    /**
     * Static, so every instance uses the same group; run resolves it into the shared groupAddress.
     */
    private static String multicastGroup = "224.168.101.200";
    // prefix for the multicast packets.
    private String multicastPrefix;

    // count of the number of machines running this license - including the server.
    private int runningCount;

    /**
     * The number of machines the key allows. It is set by the direct listener thread, not by
     * start, so it only holds a value once that thread has run. reportOverLimit passes while
     * runningCount is at or below it.
     */
    private int licensed;


    // addresses (InetAddress) of the peers that replied.
    private ArrayList peerAddresses;

    /**
     * Holds the GUID text from each XWR REPLY that carries our cert, each distinct value once.
     * When the key allows multiple users it holds the NO_USER_GUID form instead. reportOverLimit
     * reads these entries as prefix:address:user.
     */
    private ArrayList peerGuids;

    // the multicast group address.
    private static InetAddress groupAddress;

    /**
     * Created by run on the multicast thread. It stays null until that thread has joined the
     * group, and the send methods return early while it is null.
     */
    private MulticastSocket multicastSocket = null;

    /**
     * Opened by ReceiveDaemon on a free port. The multicast thread also sends its answers through
     * it, so peers always hear back from the port that CHECK advertises.
     */
    private DatagramSocket directSocket = null;

    /**
     * Polled by start with doubling sleeps; it becomes true only after directSocket exists.
     */
    private boolean directReady = false;

    /**
     * Polled by start in the same way; it becomes true only after the multicast socket has joined
     * the group.
     */
    private boolean multicastReady = false;

    // our host information, appended to the outgoing packets.
    private String hostInfo;

    /**
     * The license id as text, matched against the cert field of incoming XWR REPLY packets.
     */
    private String certString;

    // our server host information.
    private String serverInfo;

    /**
     * True when the key allows zero reports; ranReport then sends nothing.
     */
    private boolean reportsDisabled = false;

    /**
     * Created only when the key exceeds the CPU limit, with one permit per licensed thread and
     * fair ordering. Each counted THREAD_START takes a permit and each counted THREAD_END gives
     * one back.
     */
    Semaphore threadSemaphore;

    /**
     * Counted thread starts minus counted ends from this host and license, compared with
     * getNumThreads.
     */
    private int threadCount = 0;

    private License license;

    private License.Key licenseKey;

    /**
     * Close both sockets, which ends the listening threads.
     */
    public void stopThreads() {
        // Closing a socket makes the receive call blocked on it throw, which ends both listener
        // loops through their finally blocks; the ten-millisecond sleeps bracket the closing.
        try {
            Thread.sleep(10);
            if (multicastSocket != null) {
                disconnectSocket(multicastSocket);
            }
            if (directSocket != null) {
                disconnectSocket(directSocket);
            }
            Thread.sleep(10);
        } catch (Exception e) {
            // Any failure, including an interrupted sleep, is only logged, and only when licensing
            // logging is on.
            if (logging)
                logger.warn("close error", e);
        }
    }

    /**
     * Disconnect from socket so we don't get a Socket Exception
     *
     * @param socket socket to disconnect
     */
    private static void disconnectSocket(DatagramSocket socket) {
        // Each step is guarded, so a socket that is already closed is left alone and a second call
        // does nothing more.
        if (socket.isConnected()) {
            socket.disconnect();
        }
        if (!socket.isClosed()) {
            socket.close();
        }
    }

    /**
     * Throws if the thread limit was exceeded or if more machines are running this license than it allows.
     */
    public void reportOverLimit() throws LicenseException {
        // The thread limit is checked first, so a thread overrun reports error 21 even when the
        // machine count is within limits.
        if (tooManyThreads) {
            throw new LicenseException(21, " " + licenseKey.getNumThreads() + " threads");
        }

        // Example: with licensed 2 and runningCount 2 this returns; a third counted peer makes
        // runningCount 3, and the error text is built.
        if (runningCount <= licensed) {
            return;
        }
        String errorText = "Running: " + runningCount + ", Licensed: " + licensed;

        // list each unique user and address.
        Map dups = new HashMap();
        // Each replying address becomes a map key, so an address seen twice ends up as one entry.
        if (peerAddresses != null && peerAddresses.size() > 0) {
            for (int i = 0; i < peerAddresses.size(); i++) {
                String addr = ((InetAddress) peerAddresses.get(i)).getHostAddress();
                dups.put(addr, new DupInfo(addr));
            }
        }
        if (peerGuids != null && peerGuids.size() > 0) {
            for (int i = 0; i < peerGuids.size(); i++) {
                String guid = (String) peerGuids.get(i);
                int pos = guid.indexOf(':');
                if (pos == -1) continue;
                int endPos = guid.indexOf(':', pos + 1);
                if (endPos == -1) continue;
                String addr = guid.substring(pos + 1, endPos);
                String user = guid.substring(endPos + 1);
                // An address known only from a GUID gets its own entry. Users are stored as map
                // keys, so a repeated user counts once.
                if (!dups.containsKey(addr))
                    dups.put(addr, new DupInfo(addr));
                ((DupInfo) dups.get(addr)).users.put(user, user);
            }
        }
        if (dups.size() > 0) {
            errorText += " Addr: ";
            Iterator it = dups.entrySet().iterator();
            for (; it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                DupInfo d = (DupInfo) me.getValue();
                if (d.users.size() <= 1)
                    errorText += d.address;
                else {
                    errorText += d.address + " (users: ";
                    Iterator it2 = d.users.keySet().iterator();
                    for (; it2.hasNext();) {
                        errorText += it2.next();
                        if (it2.hasNext())
                            errorText += ", ";
                    }
                    errorText += ")";
                }
                if (it.hasNext())
                    errorText += ", ";
            }
        }
        throw new LicenseException(14, errorText);
    }

    /**
     * Collects the distinct user names seen for one address; users maps each name to itself and
     * serves as a set.
     */
    private class DupInfo {
        String address;

        Map users;

        private DupInfo(String address) {
            this.address = address;
            users = new HashMap();
        }
    }

    /**
     * Start all the threads: the direct listener, the multicast listener and the check that asks peers to reply.
     */
    public void start(License lic, License.Key licKey) {
        // The counts and lists are reset on every start, so counting begins afresh.
        this.license = lic;
        this.licenseKey = licKey;
        runningCount = 0;
        peerAddresses = new ArrayList();
        peerGuids = new ArrayList();

        // Licenses that don't check machine counts start no threads and leave both sockets null,
        // so ranReport, threadStart and threadEnd send nothing.
        if (!lic.isCheckNumMachines())
            return;

        // The semaphore is created before the listener threads start, so the first THREAD_START
        // packet already finds it.
        if (licKey.exceedsCpuLimit()) {
            threadSemaphore = new Semaphore(licKey.getNumThreads(), true);
        }

        try {
            Thread object;

            // The direct listener must run first. It builds multicastPrefix, hostInfo and
            // serverInfo, which the multicast listener and CheckThread use, and it opens the
            // socket whose port CHECK advertises.
            object = new Thread(new ReceiveDaemon());
            object.setName("marco");
            object.setDaemon(true);
            object.start();
            // wait for it to start.
            for (int wait = 1; !directReady && wait < 500; wait *= 2)
                Thread.sleep(wait);
            // If the direct socket failed, or was not ready after the waits of 1, 2, 4 … 256 ms
            // (about half a second in all), no further thread starts.
            if (directSocket == null)
                // if we have a problem, just punt;
                return;

            // This object is itself the multicast listener, through run.
            object = new Thread(this);
            object.setName("polo");
            object.setDaemon(true);
            object.start();
            // wait for it to start.
            for (int wait = 1; !multicastReady && wait < 500; wait *= 2)
                Thread.sleep(wait);
            // Without the multicast socket, CheckThread would have nothing to send on.
            if (multicastSocket == null)
                // if we have a problem, just punt;
                return;

            // CHECK goes out only after both listeners are up, so the replies to this single
            // request can be received.
            object = new Thread(new CheckThread());
            object.setName("shout");
            object.setDaemon(true);
            object.start();

            Thread.sleep(0);
        } catch (Exception e) {
            if (logging)
                logger.warn("deamon", e);
        }
    }

    /**
     * Sends a license request to the license server for key products 5 and 6.
     */
    public void reportIfNeeded() {
        // Only keys whose product is 5 or 6 contact the license server. A LicenseException from
        // sendLicenseRequest passes straight to the caller.
        if (licenseKey.getProduct() == 5 || licenseKey.getProduct() == 6) {
            sendLicenseRequest();
        }
    }

    /**
     * Send a packet notifying collaborators that a report was successfully run.
     */
    public void ranReport() {
        try {
            if (reportsDisabled || multicastSocket == null)
                return;

            // hostInfo lets receivers filter by cert and host GUID. The multicast listener in this
            // class has no branch for a REPORT command.
            String finalStr = "XWR cmd=REPORT;" + hostInfo;
            if (logging && logger.isDebugEnabled())
                logger.debug("ran report: " + finalStr);
            // getBytes uses the platform default charset, and the listeners decode with the same
            // default.
            byte[] data = finalStr.getBytes();
            // All group traffic goes to port 1707, the port the multicast listener binds.
            DatagramPacket packet = new DatagramPacket(data, data.length, groupAddress, 1707);
            multicastSocket.send(packet);
        } catch (IOException e) {
            if (logging)
                logger.warn("ranReport", e);
        }
    }

    /**
     * Announces a new worker thread. Only multicast listeners whose host GUID and license id match
     * the packet count it against the thread limit.
     */
    public void threadStart() {
        try {
            // It sends only under the same CPU-limit condition that creates the semaphore, and
            // only once the multicast socket is up.
            if (licenseKey == null || !licenseKey.exceedsCpuLimit() || multicastSocket == null)
                return;

            String finalStr = "XWR cmd=THREAD_START;" + hostInfo;
            if (logging && logger.isDebugEnabled())
                logger.debug("thread start: " + finalStr);
            byte[] data = finalStr.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, groupAddress, 1707);
            multicastSocket.send(packet);
        } catch (IOException e) {
            if (logging)
                logger.warn("thread start", e);
        }
    }

    /**
     * Counterpart of threadStart. Each call should pair with an earlier threadStart so that
     * threadCount and the semaphore permits stay balanced.
     */
    public void threadEnd() {
        try {
            if (licenseKey == null || !licenseKey.exceedsCpuLimit() || multicastSocket == null)
                return;

            String finalStr = "XWR cmd=THREAD_END;" + hostInfo;
            if (logging && logger.isDebugEnabled())
                logger.debug("thread end: " + finalStr);
            byte[] data = finalStr.getBytes();
            DatagramPacket packet = new DatagramPacket(data, data.length, groupAddress, 1707);
            multicastSocket.send(packet);
        } catch (IOException e) {
            if (logging)
                logger.warn("thread end", e);
        }
    }

    /**
     * Set by the multicast listener, and nothing in this class clears it; reportOverLimit reads it
     * from the caller's thread.
     */
    boolean tooManyThreads = false;

    /**
     * Thread that listens for multicast packets.
     */
    public void run() {
        String pat;

        try {
            // Create a new Multicast socket (that will allow other sockets/programs
            // to join it as well.
            groupAddress = InetAddress.getByName(multicastGroup);
            // Binds the fixed port 1707. A MulticastSocket enables address reuse, so several
            // processes on one machine can listen at the same time.
            multicastSocket = new MulticastSocket(1707);
            multicastSocket.joinGroup(groupAddress);
            multicastReady = true;

            // multicastPrefix was set by the direct listener before start let this thread run. For
            // example, license 42 with 10 reports and no dev flag gives pat "WR:42:10:0:CHECK".
            pat = multicastPrefix + "CHECK";

            while (true) {
                // A fresh 1024-byte buffer for each packet; longer datagrams are truncated to it.
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                multicastSocket.receive(packet);
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength());

                if (logging && logger.isDebugEnabled())
                    logger.debug("multi: " + packet.getAddress() + ":" + packet.getPort() + " " + text);

                // A plain query is answered with the version string, sent through the direct
                // socket to the sender's address and port.
                if (text.equals("WR:QUERY")) {
                    String finStr = "WR:SERVER:" + ProcessReport.getVersion();
                    byte[] data = finStr.getBytes();
                    DatagramPacket packet2 = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
                    directSocket.send(packet2);
                } else if (text.startsWith(pat)) {
                    int pos;
                    // this is a multicast sending to us asking for information.
                    pos = text.indexOf(';');
                    if (pos == -1)
                        continue;
                    int port;
                    try {
                        port = Integer.parseInt(text.substring(pos + 1));
                    } catch (Exception e) {
                        // A missing or non-numeric port means the packet is dropped without an
                        // answer.
                        continue;
                    }

                    String finStr = multicastPrefix + "REPLY";
                    byte[] data = finStr.getBytes();
                    DatagramPacket packet2 = new DatagramPacket(data, data.length, packet.getAddress(), port);
                    directSocket.send(packet2);
                } else if (text.startsWith("XWR ")) {
                    // get from doc and parse
                    text = text.substring(4).trim();

                    // if this request was from another engine, ignore it.
                    String engine = getParam(text, "engine");
                    // Packets with no engine field still pass; only a named engine other than JAVA
                    // is skipped.
                    if (engine.length() > 0 && !engine.equals("JAVA"))
                        continue;

                    String cmd = getParam(text, "cmd");

                    if (cmd.equals("THREAD_START")) {
                        // Thread counting runs only under the same CPU-limit condition that
                        // threadStart uses for sending.
                        if (license == null || !licenseKey.exceedsCpuLimit())
                            continue;
                        // only count threads of this host and license.
                        String testHostGUID = getParam(text, "NEW_GUID");
                        String licenceID = getParam(text, "cert");

                        // Only starts from this exact host GUID and license id count; all others
                        // are skipped after a trace call.
                        if (!testHostGUID.equals(SystemWrapper.getHostGUID()) || !licenceID.equals(Integer.toString(license.getLicenseId()))) {
                            DebugTrace.trace();
                            continue;
                        }
                        threadCount++;
                        if (!tooManyThreads) {
                            // Example: with 4 licensed threads, a fifth unmatched start makes
                            // threadCount 5, which is greater than 4. The semaphore catches the
                            // same case when its permits run out. Once the flag is set, no more
                            // permits are taken.
                            tooManyThreads = threadCount > licenseKey.getNumThreads();
                            if (threadSemaphore != null) {
                                // just a final check to make sure...
                                if (!threadSemaphore.tryAcquire())
                                    tooManyThreads = true;
                            }
                        }
                        if (tooManyThreads) {
                            // LicenseException is not an IOException, so it leaves run through the
                            // finally block, which leaves the group and closes the socket; this
                            // listener then ends.
                            throw new LicenseException(21, " " + licenseKey.getNumThreads() + " threads");
                        }
                    } else if (cmd.equals("THREAD_END")) {
                        if (license == null || !licenseKey.exceedsCpuLimit())
                            continue;
                        // only count threads of this host and license.
                        String testHostGUID = getParam(text, "NEW_GUID");
                        String licenceID = getParam(text, "cert");

                        if (!testHostGUID.equals(SystemWrapper.getHostGUID()) || !licenceID.equals(Integer.toString(license.getLicenseId()))) {
                            DebugTrace.trace();
                            continue;
                        }
                        // Semaphore.release does not check that a permit was taken, so every end
                        // must match a counted start.
                        if (threadSemaphore != null)
                            threadSemaphore.release();
                        threadCount--;
                    } else if (cmd.equals("QUERY")) {
                        // A QUERY is answered with serverInfo, sent to the sender's source port.
                        byte[] data = serverInfo.getBytes();
                        DatagramPacket packet2 = new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort());
                        directSocket.send(packet2);
                    } else if (cmd.equals("CHECK")) {
                        try {
                            // A missing or non-numeric port makes parseInt throw, and the request
                            // is dropped.
                            int port = Integer.parseInt(getParam(text, "port"));
                            // The reply carries our cert and GUIDs, which the asker's direct
                            // listener uses to count this machine.
                            String finStr = "XWR cmd=REPLY;" + hostInfo;
                            byte[] data = finStr.getBytes();
                            DatagramPacket packet2 = new DatagramPacket(data, data.length, packet.getAddress(), port);
                            directSocket.send(packet2);
                        } catch (Exception e) {
                            // bad port or failed send - ignore this request.
                        }
                    }
                }
            }
        } catch (IOException e) {
            if (logging)
                logger.warn("multi", e);
        } finally {
            try {
                // This runs however the loop ends. After stopThreads has closed the socket,
                // leaveGroup throws, and that error is only logged.
                multicastSocket.leaveGroup(groupAddress);
                multicastSocket.close();
            } catch (IOException e) {
                if (logging)
                    logger.warn("multi", e);
            }
        }
    }

    /**
     * Returns the value of a key in "k=v;k=v" text, or "" if the key is absent. A match must be at
     * the start or right after ';', so asking for GUID does not match NEW_GUID. Example: for
     * "cmd=CHECK;port=50123" and "port", ";port=" is found at index 9, the value starts at index
     * 15, runs to the end, and gives "50123".
     */
    public static String getParam(String doc, String element) {
        int pos, endPos;

        String elementEq = element + "=";
        if (doc.startsWith(elementEq)) {
            pos = elementEq.length();
        } else {
            int pos2 = doc.indexOf(";" + elementEq);
            if (pos2 == -1)
                return "";
            pos = pos2 + (elementEq.length() + 1);
        }

        endPos = doc.indexOf(';', pos);
        if (endPos == -1)
            endPos = doc.length();
        return doc.substring(pos, endPos);
    }

    private static Logger logger = Logger.getLogger(LicenseChecker.class);

    /**
     * Read once when the class loads; every log call in this class is guarded by it.
     */
    private static boolean logging = false;

    static {
        // Only the exact text "true", ignoring case and surrounding spaces, turns logging on; a
        // missing property leaves it off.
        String val = EvsavoWrapper.getProperty("logging.licensing");
        if (val != null)
            logging = (val.toLowerCase().trim().equals("true"));
    }

    private void sendLicenseRequest() {
        String pri = "n";
        String co = licenseKey.getPrimaryTag();
        String ket = licenseKey.getSecondaryKey();
        String kl = Integer.toString(ket.length());
        // Takes the count of offline runs not yet reported and resets it, so r is that count plus
        // this run. For example, two pending runs give r = "3".
        int runCount = this.accumulateCount(true, 0);
        int num = runCount + 1;
        String r = new Integer(num).toString();

        Random rgen = new Random();  // Random number generator

        // t is a random digit from 0 to 7 that the server must echo back in /d/@t, which ties the
        // answer to this request.
        String t = new Integer(rgen.nextInt(8)).toString();

        String description = "";
        try {
            // If the host name can't be found, the description stays empty.
            description = InetAddress.getLocalHost().getCanonicalHostName();
            // A name longer than 30 characters is cut to its first 29.
            if (description.length() > 30)
                description = description.substring(0, 29);
        } catch (Exception e) {
        }

        String request;
        byte[] reqBuffer;
        try {
            request = "<a n=\"" + co + "\" k=\"" + ket + "\" r=\"" + r + "\" t=\"" + t + "\" d=\"" + description + "\"/>";
            // Requests longer than 122 characters are refused. The message shows the key's length
            // kl where the request holds the key.
            if (request.length() > 122)
                throw new LicenseException(15, "String length greater than maximum of 122: <a n=\"" + co + "\" k=\"" + kl + "\" r=\"" + r + "\" t=\"" + t + "\" d=\"" + description + "\"/>");
            // UTF-16LE uses two bytes per char, so a request of 122 characters becomes 244 bytes.
            reqBuffer = request.getBytes("UTF-16LE");
        } catch (Exception e) {
            // Every failure in this block, including the length check above, surfaces as error 15
            // with the message "Failed to encode request.".
            throw new LicenseException(15, "Failed to encode request. " + e.getMessage());
        }

        URL url;
        String WEB_ADDRS = "http://license.example/LicenseService.svc/v1/report";
        try {
            url = new URL(WEB_ADDRS);
        } catch (Exception ex) {
            throw new LicenseException(15, "Failed to create URL. " + ex.getMessage());
        }

        // Mode 1 requires a valid server answer; any failure, including an unreachable server,
        // becomes error 24.
        if (licenseKey.getWebMode() == 1) {
            XmlDocument xml;
            try {
                xml = postRequest(url, reqBuffer);
                String x = xml.selectValue("/d/@e");
                String tt = xml.selectValue("/d/@t");
                // The key is valid only when e is "y" in any case and t matches the digit that was
                // sent.
                if (x.compareToIgnoreCase("y") == 0 && t.compareToIgnoreCase(tt) == 0) {
                    //all good
                } else {
                    throw new LicenseException(24, "License key is not valid.");
                }
            } catch (LicenseException ex2) {
                throw ex2;
            } catch (Exception ex2) {
                throw new LicenseException(24, "Error contacting license server.\n" + ex2.getMessage() + "\n" + ex2.getStackTrace());
            }

        } else if (licenseKey.getWebMode() == 2) {
            XmlDocument xml;
            try {
                xml = postRequest(url, reqBuffer);
                String x = xml.selectValue("/d/@e");
                String tt = xml.selectValue("/d/@t");
                if (x.compareToIgnoreCase("y") == 0 && t.compareToIgnoreCase(tt) == 0) {
                    //all good
                } else {
                    throw new LicenseException(24, "License key is not valid.");
                }
            } catch (LicenseException ex2) {
                throw ex2;
            } catch (Exception ex2) {
                // In mode 2, failing to reach the server (anything other than LicenseException) is
                // tolerated. When the key has a positive limit, that many offline runs are allowed
                // per day; with limit 0 the failure passes without counting.
                if (licenseKey.getLimit() > 0) {
                    // check for the daily offline limit.
                    Calendar calendar = new GregorianCalendar();
                    // offlineDay -1 means no offline run has been seen yet, so the first one
                    // records today.
                    if (offlineDay == -1) {
                        offlineDay = calendar.get(Calendar.DAY_OF_YEAR);
                    }
                    // A new day of the year restarts the count. Example: with limit 3, the fourth
                    // offline run on the same day throws error 4.
                    if (calendar.get(Calendar.DAY_OF_YEAR) != offlineDay) {
                        offlineDay = calendar.get(Calendar.DAY_OF_YEAR);
                        offlineReportsToday = 0;
                    }
                    if (offlineReportsToday >= licenseKey.getLimit()) {
                        throw new LicenseException(4, "You have reached the daily maximum number of offline reports this license is set to allow.");
                    }
                    offlineReportsToday++;
                    // num is put back as pending, so the next request that reaches the server
                    // reports these runs too. For example, 2 pending runs give num 3; after a
                    // failure pending is 3, and the next request sends r = 4.
                    accumulateCount(false, num);
                }
            }
        } else {
            throw new LicenseException(15, "Web-based mode: '" + licenseKey.getWebMode() + "' not supported in this version.");
        }
    }

    /**
     * These counters are static, so offline runs are counted across all instances in the JVM.
     */
    private static int offlineReportsToday = 0;
    private static int offlineDay = -1;
    private static int pendingCount = 0;
    private static final Object lock = new Object();

    /**
     * Returns the pending count. When use is true the count is reset before instCnt is added. Read
     * and reset happen under lock, so two concurrent requests can't both report the same pending
     * runs.
     */
    private int accumulateCount(boolean use, int instCnt) {
        int retVal;
        synchronized (lock) {
            retVal = pendingCount;
            if (use)
                pendingCount = 0;
            pendingCount += instCnt;
        }
        return retVal;
    }

    /**
     * Builds an RSA public key from two Base64 strings, encrypts the whole request as one PKCS#1
     * block, posts the raw bytes, and parses the reply as XML.
     */
    private XmlDocument postRequest(URL Url, byte[] request) throws Exception {
        String b64Key = "nqmPlOkNDM09sPyDizBCm0KSAPAqOk2YnvJetpP83Gq36bU4SGeeTMLGOWISZlQKNHhexP0DcN0Ey0Bs6PFA8SyjAt0UaKaZuZzClchYK2Os/eInlboPxlsVm6kckGsdeBw8sPyOUQEcSZp0agPQgy3yxVfpRwscXxA9ZQewvdkueQdWlNGCqjkIYUmFS/UjcfEpeB+qU4Ag7vH5zx1I6oYfTjdfAgxtvGRNEyvdYKPJ1Hypd14VUBOm+bdvU4YkhB8aPI969QjtsZpVJoUG/ureww6lLSlAys8Gp8RyE5bzSuaYAwohxSawQvYpNkeXVKmX/sae50awdobubsQ7BQ==";
        String b64Mod = "AQAB";

        byte[] rawKey = Base64.decodeBase64(b64Key.getBytes());
        byte[] rawMod = Base64.decodeBase64(b64Mod.getBytes());
        // Signum 1 makes the decoded bytes an unsigned big-endian integer, so a set top bit isn't
        // read as negative. RSAPublicKeySpec takes its first argument as the modulus and its
        // second as the public exponent.
        BigInteger pubKey = new BigInteger(1, rawKey);
        BigInteger pubMod = new BigInteger(1, rawMod);

        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(pubKey, pubMod);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        // doFinal encrypts in a single block, so an input larger than the key allows throws.
        // Callers then treat this like any other failure: error 24 in mode 1, the offline path in
        // mode 2.
        byte[] cipherData = cipher.doFinal(request);

        HttpURLConnection conn = (HttpURLConnection) Url.openConnection();
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // A chunk length of 0 selects the default chunk size; the body is sent without a
        // Content-Length header.
        conn.setChunkedStreamingMode(0);
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestMethod("POST");
        OutputStream out = new BufferedOutputStream(conn.getOutputStream());
        out.write(cipherData);
        out.flush();
        // getInputStream completes the request and throws an IOException for HTTP error statuses.
        InputStream in2 = new BufferedInputStream(conn.getInputStream());
        //reads the response
        XmlDocument outXml = XmlDocument.parse(in2);
        conn.disconnect();
        out.close();
        in2.close();

        return outXml;
    }




    /**
     * Thread that listens for packets coming straight at us.
     */
    private class ReceiveDaemon implements Runnable {
        /**
         * Thread that listens for packets coming straight at us.
         */
        public void run() {
            try {
                if (logging && logger.isDebugEnabled())
                    logger.debug("starting deamon host NEW_GUID=" + SystemWrapper.getHostGUID() + ", IP=" + SystemWrapper.getHostAddress());


                // this our key and we want the port redirected/multicast at us.
                multicastPrefix = "WR:" + Integer.toString(license.getLicenseId()) + ":" + Integer.toString(licenseKey.getNumReports()) + (licenseKey.isDev() ? ":1:" : ":0:");

                // These fields are what peers read through getParam: cert, NEW_GUID, NO_USER_GUID,
                // engine and so on. The string has no trailing ';', which getParam handles by
                // reading to the end of the text.
                hostInfo = "cert=" + license.getLicenseId() + ";NEW_GUID=" + SystemWrapper.getHostGUID() + ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() + ";GUID=" + SystemWrapper.oldGetHostGUID() + ";engine=JAVA;numReports=" + Integer.toString(licenseKey.getNumReports()) + ";" +
                        (licenseKey.isDev() ? "isDev=1" : "isDev=0");

                // Sent back only in answer to an XWR cmd=QUERY.
                serverInfo = "XWR cmd=SERVER;version=" + ProcessReport.getVersion() + ";cert=" + license.getLicenseId() + ";product=" + licenseKey.getProductType() + ";ex-product=" + licenseKey.getProduct() + ";ex-platform=" + licenseKey.getPlatform() + ";NEW_GUID=" + SystemWrapper.getHostGUID() +
                        ";NO_USER_GUID=" + SystemWrapper.getHostGUIDNoUsername() + ";GUID=" + SystemWrapper.oldGetHostGUID();

                certString = Integer.toString(license.getLicenseId());

                // licensed and reportsDisabled are set here, before directReady, so start has them
                // by the time it goes on.
                licensed = licenseKey.getNumMachines();
                reportsDisabled = licenseKey.getNumReports() == 0;

                // Create a new direct information socket - the port that the replies come to.
                directSocket = new DatagramSocket();
                directReady = true;

                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                    directSocket.receive(packet);
                    String text = new String(packet.getData(), packet.getOffset(), packet.getLength());
                    if (logging && logger.isDebugEnabled())
                        logger.debug("direct: " + packet.getAddress() + ":" + packet.getPort() + " " + text);
                    // A WR-style reply is counted by source address only, once per address.
                    if (text.equals(multicastPrefix + "REPLY")) {
                        boolean found = false;
                        for (int i = 0; i < peerAddresses.size(); i++) {
                            if (peerAddresses.get(i).equals(packet.getAddress())) {
                                // already in the list.
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            peerAddresses.add(packet.getAddress());
                            runningCount++;
                            // if we exceed limit, stop listening.
                            if (runningCount > licensed)
                                break;
                        }
                    }
                    if (text.startsWith("XWR ")) {
                        text = text.substring(4).trim();
                        String command = getParam(text, "cmd");
                        if (command.equals("REPLY")) {
                            String str = getParam(text, "cert");
                            // if the incoming license is this server license, the add is for us.
                            if (str.equals(certString)) {
                                boolean found = false;
                                str = getParam(text, "NEW_GUID");

                                // When multiple users are allowed, NO_USER_GUID replaces NEW_GUID
                                // so that several users on one machine count once. A blank
                                // NO_USER_GUID falls back to NEW_GUID.
                                if (licenseKey.isAllowMultipleUsers()) {
                                    // count each machine once, whatever user it runs as.
                                    String str2 = getParam(text, "NO_USER_GUID");
                                    if (str2 != null && str2.length() > 0)
                                        str = str2;
                                }

                                // An empty GUID is skipped without counting.
                                if (str == null || str.length() == 0)
                                    continue;       // bad format - just ignore it.

                                for (int i = 0; i < peerGuids.size(); i++) {
                                    if (peerGuids.get(i).equals(str)) {
                                        // already in the list.
                                        found = true;
                                        break;
                                    }
                                }

                                // Each distinct GUID adds one to runningCount, even when it comes
                                // from an address already listed. The address itself is stored
                                // only once, for the error report.
                                if (!found) {
                                    peerGuids.add(str);
                                    // and contribute to the count.
                                    found = false;
                                    for (int i = 0; i < peerAddresses.size(); i++) {
                                        if (peerAddresses.get(i).equals(packet.getAddress())) {
                                            // already in the list.
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        peerAddresses.add(packet.getAddress());
                                    }
                                    runningCount++;
                                    // if we exceed limit, stop listening.
                                    if (runningCount > licensed)
                                        break;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (logging) logger.warn("direct", e);
            } finally {
                if (directSocket != null)
                    directSocket.close();
            }
        }
    }
    

    /**
     * Thread that asks the multicast group once for the machines running this license.
     */
    private class CheckThread implements Runnable {
        /**
         * Send one CHECK request; peers reply to our direct socket.
         */
        public void run() {
            try {
                // Send a packet to the LAN asking for current licensed machines.
                String finalStr = "XWR cmd=CHECK;port=" + Integer.toString(directSocket.getLocalPort()) + ";" + hostInfo;
                if (logging && logger.isDebugEnabled())
                    logger.debug("check licenses: " + finalStr);
                byte[] data = finalStr.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length, groupAddress, 1707);
                // Sent once with no retry, so a peer whose reply is lost is not counted.
                multicastSocket.send(packet);
            } catch (IOException e) {
                if (logging) logger.warn("checkLicenses", e);
            }
        }
    }

}
