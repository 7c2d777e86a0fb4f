/*
 * Counts the running instances that share one license on the local network and checks that count
 * against the licensed number of machines. startDaemon builds the message strings from the license
 * and key, then opens a unicast socket whose ReceiveDaemon thread counts replies. It also joins a
 * multicast group whose listener thread (run) answers other instances' queries and checks.
 * checkLicenses then multicasts a CHECK, each distinct reply raises runningCount, and
 * verifyLicenseCount throws once the count exceeds the limit. closeSockets ends both listener
 * threads by closing the sockets they block on.
 */
package net.evsavo.env;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Implements Runnable so the instance itself is the multicast listener; the unicast listener is
 * the inner ReceiveDaemon, and both threads read and write the fields below.
 */
public class LicenseDaemon
         implements Runnable {

    /**
     * Set in startDaemon when the key allows zero reports; ranReport then sends nothing.
     */
    private boolean skipReports = false;
    private MulticastSocket multicastSocket = null;
    /**
     * Set by run as its thread starts; startDaemon polls it before sending the first CHECK.
     */
    private boolean listening = false;
    /**
     * Unicast socket on a system-chosen port: it receives the direct replies, and run also sends
     * its answers through it.
     */
    private DatagramSocket socket = null;
    /**
     * Short-form tag that only peers with the same license id, report count and dev flag match,
     * e.g. id 42, 5 reports, not dev gives "WR:42:5:0:".
     */
    private String checkPrefix;
    /**
     * Distinct sender addresses seen since the last check, listed in the verifyLicenseCount error.
     */
    private ArrayList addresses;
    /**
     * Keyed identity appended to CHECK, REPORT and REPLY messages; it carries this host's GUID so
     * replies can be told apart per instance.
     */
    private String certInfo;
    /**
     * GUIDs already counted from keyed replies, so repeated replies from one instance count once.
     */
    private ArrayList guids;
    private int licensedCount;
    private String cert;
    /**
     * Distinct replying peers since the last checkLicenses, which resets it to zero.
     */
    private int runningCount;
    private String versionInfo;
    private static String MULTICAST_ADDRESS = "224.168.101.200";
    /**
     * Set only in startDaemon, so checkLicenses and ranReport need startDaemon to have run first.
     */
    private static InetAddress groupAddress;
    private static Logger log = Logger.getLogger(LicenseDaemon.class);

    /**
     * Closing each socket makes the receive blocked on it throw, which ends that listener through
     * its catch and finally blocks. If startDaemon returned early the sockets are still null, and
     * the resulting exception is caught and logged here, not thrown.
     */
    public void closeSockets() {
        try {
            Thread.sleep(10);
            closeSocket(multicastSocket);
            closeSocket(socket);
            Thread.sleep(10);
        }
        catch (Exception ex) {
            log.warn("close error", ex);
        }
    }       // closeSockets()

    /**
     * The isConnected and isClosed checks mean a socket that is already closed is left alone.
     */
    private static void closeSocket(DatagramSocket sock) {
        if (sock.isConnected())
            sock.disconnect();
        if (!sock.isClosed())
            sock.close();            // ends the thread receiving on this socket
    }

    /**
     * Uses only the replies received by the time of the call; equal counts pass. For example, 3
     * running and 2 licensed, with addresses A and B, throws "Running: 3, Licensed: 2 Addr: A, B".
     */
    public void verifyLicenseCount()
             throws LicenseException {
        if (runningCount > licensedCount) {
            String err = "Running: " + runningCount + ", Licensed: " + licensedCount;
            if ((addresses != null) && (addresses.size() > 0)) {
                err += " Addr: ";
                for (int i = 0; i < addresses.size(); i++) {
                    err += ((InetAddress) addresses.get(i)).getHostAddress();
                    if (i < (addresses.size() - 1))
                        err += ", ";
                }
            }
            throw new LicenseException(14, err);
        }
    }       // verifyLicenseCount

    /**
     * Returns at once unless the license limits the machine count. The order matters: every string
     * and count is set before either thread starts, because both threads read them. The unicast
     * receiver runs before the CHECK goes out, so replies find a listener. An IOException or
     * InterruptedException is logged and leaves the daemon only partly started.
     */
    public void startDaemon(License license, License.Key key) {
        if (!license.isCheckNumMachines())
            return;         // only when the number of machines is checked.

        try {
            if (log.isDebugEnabled())
                log.debug("starting deamon host GUID=" + SystemWrapper.getHostGUID() + ", IP=" + SystemWrapper.getHostAddress());

            checkPrefix = "WR:" + Integer.toString(license.getLicenseId()) + ":" + Integer.toString(key.getNumReports()) + (key.isDev() ? ":1:" : ":0:");
            certInfo = "cert=" + license.getLicenseId() + ";GUID=" + SystemWrapper.getHostGUID() + ";numReports=" + Integer.toString(key.getNumReports()) + ";" + (key.isDev() ? "isDev=1" : "isDev=0");
            versionInfo = "XWR cmd=SERVER;version=" + ProcessReport.getVersion() + ";cert=" + license.getLicenseId() + ";product=" + key.getProduct() + ";GUID=" + SystemWrapper.getHostGUID();
            cert = Integer.toString(license.getLicenseId());
            licensedCount = key.getNumMachines();
            skipReports = (key.getNumReports() == 0);

            // Its port number is what each CHECK advertises as the reply port.
            socket = new DatagramSocket();

            // start a thread to receive the direct replies on the unicast socket.
            Thread rec = new Thread(new LicenseDaemon.ReceiveDaemon());
            rec.setName("formatter");
            rec.setDaemon(true);
            rec.start();

            // start a thread to do a multicast recieve to see existing daemons.
            groupAddress = InetAddress.getByName(MULTICAST_ADDRESS);             // join multicast group
            multicastSocket = new MulticastSocket(1707);
            multicastSocket.joinGroup(groupAddress);

            // This instance's run() becomes the multicast listener thread.
            Thread t = new Thread(this);
            t.setName("parser");
            t.setDaemon(true);
            t.start();

            // give the multicast thread a chance to start
            for (int i = 1; !listening && (i < 100); i *= 2)
                Thread.sleep(i);
            Thread.sleep(10);

            // The multicast CHECK normally also reaches this instance's own listener, whose keyed
            // REPLY means the instance counts itself.
            checkLicenses(license, key);
        }
        catch (IOException ex) {
            log.warn("deamon", ex);
        }
        catch (InterruptedException ex) {
            log.warn("deamon", ex);
        }
    }         // startDaemon

    /**
     * Clearing the count and both lists first means a later verifyLicenseCount reflects only
     * replies to this CHECK.
     */
    private void checkLicenses(License license, License.Key key) {
        try {
            runningCount = 0;
            addresses = new ArrayList();
            guids = new ArrayList();

            // E.g. local port 50000 gives "XWR cmd=CHECK;port=50000;cert=…", and peers send their
            // REPLY to that port.
            String str = "XWR cmd=CHECK;port=" + Integer.toString(socket.getLocalPort()) + ";" + certInfo;
            if (log.isDebugEnabled())
                log.debug("check licenses: " + str);
            byte[] dgBuf = str.getBytes();
            DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, groupAddress, 1707);
            multicastSocket.send(msgPacket);
        }
        catch (IOException e) {
            log.warn("checkLicenses", e);
        }
    }         // checkLicenses

    /**
     * run answers only QUERY and CHECK, so a REPORT draws no reply from listeners of this class.
     */
    public void ranReport() {
        try {
            if (skipReports)
                return;

            String str = "XWR cmd=REPORT;" + certInfo;
            if (log.isDebugEnabled())
                log.debug("ran report: " + str);
            byte[] dgBuf = str.getBytes();
            DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, groupAddress, 1707);
            multicastSocket.send(msgPacket);
        }
        catch (IOException e) {
            log.warn("ranReport", e);
        }
    }         // ranReport

    /**
     * Answers three kinds of message: "WR:QUERY" gets the version, a short CHECK with this
     * license's prefix gets a short REPLY, and a keyed QUERY or CHECK gets the keyed answer. The
     * loop ends only when receive throws, e.g. after closeSockets; the finally block then leaves
     * the group.
     */
    public void run() {

        try {
            listening = true;
            // E.g. "WR:42:5:0:CHECK"; a short CHECK is that text, then ';' and the reply port.
            String checkPrefix2 = checkPrefix + "CHECK";
            while (true) {                  // this will run until the socket is closed at the end of the app
                // receive truncates datagrams longer than these 100 bytes.
                byte[] inBuf = new byte[100];
                DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);
                multicastSocket.receive(inPacket);

                String xmlInput = new String(inPacket.getData(), inPacket.getOffset(), inPacket.getLength());
                if (log.isDebugEnabled())
                    log.debug("multi: " + inPacket.getAddress() + ":" + inPacket.getPort() + " " + xmlInput);

                if (xmlInput.equals("WR:QUERY")) {
                    byte[] dgBuf = ("WR:SERVER:" + ProcessReport.getVersion()).getBytes();
                    DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, inPacket.getAddress(), inPacket.getPort());
                    socket.send(msgPacket);
                } else if (xmlInput.startsWith(checkPrefix2)) {
                    int pos = xmlInput.indexOf(';');
                    if (pos == -1)
                        continue;
                    int port;
                    try {
                        // A missing or non-numeric port skips the message without ending the loop.
                        port = Integer.parseInt(xmlInput.substring(pos + 1));
                    }
                    catch (Exception ex) {
                        continue;
                    }
                    byte[] dgBuf = (checkPrefix + "REPLY").getBytes();
                    // Sent to the port named in the message rather than the source port, because
                    // that is the asker's unicast receiving port.
                    DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, inPacket.getAddress(), port);
                    socket.send(msgPacket);
                } else if (xmlInput.startsWith("XWR ")) {
                    String args = xmlInput.substring(4).trim();
                    // getParameter returns "" for a missing key, so these equals calls never see
                    // null.
                    if (getParameter(args, "cmd").equals("QUERY")) {
                        byte[] dgBuf = versionInfo.getBytes();
                        DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, inPacket.getAddress(), inPacket.getPort());
                        socket.send(msgPacket);
                    } else if (getParameter(args, "cmd").equals("CHECK")) {
                        try {
                            // A missing port parses "" and throws; the empty catch drops the
                            // message and keeps the listener running.
                            int port = Integer.parseInt(getParameter(args, "port"));
                            byte[] dgBuf = ("XWR cmd=REPLY;" + certInfo).getBytes();
                            DatagramPacket msgPacket = new DatagramPacket(dgBuf, dgBuf.length, inPacket.getAddress(), port);
                            socket.send(msgPacket);
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            log.warn("multi", ex);
        }
        finally {
            try {
                multicastSocket.leaveGroup(groupAddress);
                multicastSocket.close();
            }
            catch (IOException ex) {
                log.warn("multi", ex);
            }
        }
    }

    /**
     * Counts short REPLY messages once per sender address and keyed REPLY messages with the same
     * cert once per GUID. The loop ends as soon as the count exceeds the licensed number, and the
     * finally block then closes the unicast socket.
     */
    private class ReceiveDaemon
             implements Runnable {
        public void run() {
            try {
                while (true) {                  // this will run until the socket is closed at the end of the app
                    byte[] inBuf = new byte[100];
                    DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);
                    socket.receive(inPacket);

                    String xmlInput = new String(inPacket.getData(), inPacket.getOffset(), inPacket.getLength());
                    if (log.isDebugEnabled())
                        log.debug("direct: " + inPacket.getAddress() + ":" + inPacket.getPort() + " " + xmlInput);

                    // The short form must equal this license's prefix plus "REPLY" exactly.
                    if (xmlInput.equals(checkPrefix + "REPLY")) {
                        // got a reply from another Server - add to IP list.
                        boolean found = false;
                        for (int i = 0; i < addresses.size(); i++) {                             // see if we already have this address
                            if (addresses.get(i).equals(inPacket.getAddress())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            addresses.add(inPacket.getAddress());
                            runningCount++;
                            if (runningCount > licensedCount)
                                break;
                        }
                    }

                    if (xmlInput.startsWith("XWR ")) {
                        String args = xmlInput.substring(4).trim();
                        // Here the GUID, not the address, identifies an instance, so two instances
                        // on one host count as two.
                        if (getParameter(args, "cmd").equals("REPLY") && getParameter(args, "cert").equals(cert)) {             // reply to the check from an instance with the same certificate
                            boolean found = false;
                            String guid = getParameter(args, "GUID");
                            for (int i = 0; i < guids.size(); i++) {                             // see if we already have this guid
                                if (guids.get(i).equals(guid)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                guids.add(guid);
                                found = false;
                                // The address list only feeds the error text, so it stays
                                // deduplicated by address even though counting is per GUID.
                                for (int i = 0; i < addresses.size(); i++) {                             // add to IP list if not yet listed.
                                    if (addresses.get(i).equals(inPacket.getAddress())) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    addresses.add(inPacket.getAddress());
                                runningCount++;
                                if (runningCount > licensedCount)
                                    break;
                            }
                        }
                    }
                }
            }
            catch (IOException ex) {
                log.warn("direct", ex);
            }
            finally {
                socket.close();
            }
        }
    }

    /**
     * Returns the value of a key in a ';' separated list of key=value pairs.
     *
     * @param args XWR parameter list (keys and values)
     * @param key  key to find parameter of.
     * @return the value, or an empty string if the key is not found
     */
    public static String getParameter(String args, String key) {
        // Matches the key only at the start or right after ';'. For example,
        // "cmd=CHECK;port=50000;cert=7" with key "port" finds ";port=" at 9, so pos = 9+5+1 = 15;
        // the next ';' is at 20, giving "50000".
        String keys = key + "=";
        int pos;
        if (args.startsWith(keys))
            pos = keys.length();
        else {
            pos = args.indexOf(";" + keys);
            DebugTrap.checkIf(pos == -1);
            if (pos == -1)
                return "";
            pos += keys.length() + 1;
        }

        int pos2 = args.indexOf(';', pos);
        // The last pair has no trailing ';', so its value runs to the end.
        if (pos2 == -1)
            pos2 = args.length();
        return args.substring(pos, pos2);
    }

}         // class LicenseDaemon
