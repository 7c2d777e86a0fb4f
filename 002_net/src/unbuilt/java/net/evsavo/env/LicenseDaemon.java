/*
 * Counts how many copies sharing one license are running on the network, and throws when that
 * count exceeds the key's machine limit. startDaemon builds the message strings from the license
 * and key, opens a unicast socket read by the ReceiveDaemon thread, joins a multicast group read
 * by the run thread, and then multicasts one CHECK. Each running copy's run thread answers CHECK,
 * QUERY and older WR: probes from the group. ReceiveDaemon tallies REPLY datagrams into
 * runningCount, addresses and guids, which verifyLicenseCount later reads. ranReport multicasts a
 * REPORT notice after each report.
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
 * This class implements a check against a license daemon to see
 * if the machine licensed may be running
 */
public class LicenseDaemon implements Runnable {


   // if set, no report notices are sent
   private boolean skipReports = false;


   // The multicast socket
   private MulticastSocket multicastSocket = null;
   // the ready flag that indicates the network connection is up
   private boolean ready = false;

   // The unicast socket
   private DatagramSocket unicastSocket = null;

   /**
    * Prefix of the older WR: message form: "WR:", the license id, the report count and a 1 or 0
    * dev flag, each followed by a colon. For id 42, 5 reports and not dev it is "WR:42:5:0:".
    */
   private String serverTag;
   /**
    * Parameter list appended to CHECK, REPLY and REPORT messages; receivers read cert and GUID
    * from it with getParameter.
    */
   private String certParams;
   /**
    * Complete reply sent for an XWR QUERY, giving this copy's version, license, product, platform
    * and GUID.
    */
   private String serverInfo;
   /**
    * License id as text; only XWR REPLY messages whose cert parameter equals it are counted.
    */
   private String certId;
   /**
    * runningCount is raised by the ReceiveDaemon thread once per new replier and is checked
    * against licensedCount, the key's machine limit.
    */
   private int runningCount, licensedCount;
   /**
    * Distinct sender addresses of counted replies, listed in the verifyLicenseCount error text.
    */
   private ArrayList addresses;
   /**
    * Distinct GUIDs from XWR REPLY messages, so a GUID that answers again is not counted twice.
    */
   private ArrayList guids;

   /**
    * Every copy joins this group on port 1707, and all multicast sends in this class go to it.
    */
   private static String multicastAddress = "224.168.101.200";
   /**
    * Resolved in startDaemon and shared by the send methods and the run thread.
    */
   private static InetAddress multicastGroup;

   private static Logger logger = Logger.getLogger(LicenseDaemon.class);

   /**
    * close out the daemon.
    */
   public void closeSockets() {
      // Closing a socket makes a listener thread blocked in receive on it leave its loop with an
      // exception and reach its finally block. Any exception here, including one from a socket
      // that was never opened, is only logged.
      try {
         // wait 10ms before and after closing
         Thread.sleep(10);
         closeSocket(multicastSocket);
         closeSocket(unicastSocket);
         Thread.sleep(10);
      }
      catch (Exception ex) {
         // ignore
         logger.warn("close error", ex);
      }
   }


   /**
    * Close a socket.
    *
    * @param socket Socket to close.
    */
   private static void closeSocket(DatagramSocket socket) {
      // Each step runs only when needed, so a socket already closed by a listener thread's finally
      // block is not closed again.
      if (socket.isConnected())
         socket.disconnect();
      if (!socket.isClosed())
         socket.close();
   }


   /**
    * Checks if we can run reports. Throws exception on failure.
    */
   public void verifyLicenseCount()
           throws LicenseException {
      // Nothing is thrown while the count is within the limit, including before startDaemon runs,
      // when both counts are zero. Example: with 2 licensed and three distinct GUIDs from two
      // hosts, the text reads "Running: 3, Licensed: 2 Addr: A, B; Guids: X, Y, Z".
      if (runningCount > licensedCount) {
         String errStr = new StringBuffer().append("Running: ").append(runningCount).append(", Licensed: ").append(licensedCount).toString();
         // Each list is added only when non-empty, and its items are comma separated with no
         // trailing separator.
         if ((addresses != null) && (addresses.size() > 0)) {
            errStr = new StringBuffer().append(errStr).append(" Addr: ").toString();
            for (int i = 0; i < addresses.size(); i++) {
               errStr = new StringBuffer().append(errStr).append(((InetAddress) (addresses.get(i))).getHostAddress()).toString();
               if (i < (addresses.size() - 1))
                  errStr = new StringBuffer().append(errStr).append(", ").toString();
            }
         }
         if ((guids != null) && (guids.size() > 0)) {
            errStr = new StringBuffer().append(errStr).append("; Guids: ").toString();
            for (int i = 0; i < guids.size(); i++) {
               errStr = new StringBuffer().append(errStr).append(guids.get(i)).toString();
               if (i < (guids.size() - 1))
                  errStr = new StringBuffer().append(errStr).append(", ").toString();
            }
         }
         throw new LicenseException(14, errStr);
      }
   }


   /**
    * Simple constructor.
    */
   public LicenseDaemon() {
   }

   /**
    * Starts the license checking daemon.
    */
   public void startDaemon(License license, License.Key key) {
      // A license that does not limit machines gets no sockets or threads, so both counts stay
      // zero.
      if (!license.isCheckNumMachines())
         return;
      try {
         if (logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("starting deamon host GUID=").append(SystemWrapper.getHostGUID()).append(", IP=").append(SystemWrapper.getHostAddress()).toString());
         // this is how the server tags all messages. It consists of the certID, numReports, and isDev tokens.
         serverTag = new StringBuffer().append("WR:").append(Integer.toString(license.getLicenseId())).append(":").append(Integer.toString(key.getReports())).append(key.isDev() ? ":1:" : ":0:").toString();
         // these params (minus cmd) are remembered and returned by clients.
         certParams = new StringBuffer().append("cert=").append(license.getLicenseId()).append(";GUID=").append(SystemWrapper.getHostGUID()).append(";numReports=").append(Integer.toString(key.getReports())).append(";").append(key.isDev() ? "isDev=1" : "isDev=0").toString();
         // these params are also returned on a SERVER message.
         serverInfo = new StringBuffer().append("XWR cmd=SERVER;version=").append(ProcessReport.getVersion()).append(";cert=").append(license.getLicenseId()).append(";product=").append(key.getProductType()).append(";ex-product=").append(key.getProduct()).append(";ex-platform=").append(key.getPlatform()).append(";GUID=").append(SystemWrapper.getHostGUID()).toString();
         certId = Integer.toString(license.getLicenseId());
         licensedCount = key.getMachines();
         // if key does not allow reports, no report notices are sent
         skipReports = (key.getReports() == 0);

         // The message strings and certId must be set before the threads start, because both
         // threads read them. The unicast socket takes any free port. That port is sent in the
         // CHECK so other copies know where to reply, and its receive thread starts first so it is
         // listening before any reply can arrive.
         unicastSocket = new DatagramSocket();
         Thread t = new Thread(new ReceiveDaemon());
         t.setName("formatter");
         t.setDaemon(true);
         t.start();

         multicastGroup = InetAddress.getByName(multicastAddress);
         // Binding to the fixed group port lets every copy on the network hear the same multicast
         // messages.
         multicastSocket = new MulticastSocket(1707);
         multicastSocket.joinGroup(multicastGroup);
         t = new Thread(this);
         t.setName("parser");
         t.setDaemon(true);
         t.start();
         // Waits for the parser thread to set ready, sleeping 1, 2, 4, up to 64 ms (at most 127 ms
         // in all). It then waits 10 ms more before the CHECK is sent, so that this copy's own
         // listener is probably receiving by then.
         for (int i = 1; !ready && (i < 100); i *= 2)
            Thread.sleep(i);
         Thread.sleep(10);
         // Only starts the count: replies arrive asynchronously, so runningCount grows after this
         // returns.
         checkLicenses(license, key);
      }
      catch (IOException ex) {
         // ignore
         logger.warn("deamon", ex);
      }
      catch (InterruptedException ex) {
         // ignore
         logger.warn("deamon", ex);
      }
   } // end of startDaemon

   /**
    * Send the initial query to look for multiple copies running.
    */
   private void checkLicenses(License license, License.Key key) {
      try {
         // Each check restarts counting from zero, with new lists in place of the old ones.
         runningCount = 0;
         addresses = new ArrayList();
         guids = new ArrayList();

         // ask other copies on the multicast group to reply to our unicast port
         String checkStr = new StringBuffer().append("XWR cmd=CHECK;port=").append(Integer.toString(unicastSocket.getLocalPort())).append(";").append(certParams).toString();
         if (logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("check licenses: ").append(checkStr).toString());
         // Encoded with the platform default charset, like every other outgoing message here.
         byte[] outBytes = checkStr.getBytes();
         // Sent through the multicast socket to the whole group on port 1707; answers come back to
         // the unicast port named in the message.
         DatagramPacket output = new DatagramPacket(outBytes, outBytes.length, multicastGroup, 1707);
         multicastSocket.send(output);

      }
      catch (IOException ex) {
         // ignore
         logger.warn("checkLicenses", ex);
      }
   }


   /**
    * Notice sent out to let people know we ran a report.
    */
   public void ranReport() {
      try {
         // startDaemon set this flag when the key allows zero reports, and then no notice goes
         // out.
         if (skipReports)
            return;
         String reportStr = new StringBuffer().append("XWR cmd=REPORT;").append(certParams).toString();
         if (logger.isDebugEnabled())
            logger.debug(new StringBuffer().append("ran report: ").append(reportStr).toString());
         byte[] outBytes = reportStr.getBytes();
         DatagramPacket output = new DatagramPacket(outBytes, outBytes.length, multicastGroup, 1707);
         multicastSocket.send(output);

      }
      catch (IOException ex) {
         // ignore
         logger.warn("ranReport", ex);
      }
   }


   /**
    * check multicast for interfacimg messages.
    */
   public void run() {
      try {
         // Set before the first receive, ending the polling wait in startDaemon.
         ready = true;
         // compare strings against test port number
         String duplicateStr = new StringBuffer().append(serverTag).append("CHECK").toString();
         // Runs until a receive or send throws; the early continue statements skip only the
         // current datagram.
         do {
            // A 100-byte buffer: longer datagrams are cut to their first 100 bytes before being
            // matched.
            DatagramPacket input = new DatagramPacket(new byte[100], 100);
            multicastSocket.receive(input);
            String strMsg = new String(input.getData(), input.getOffset(), input.getLength());
            if (logger.isDebugEnabled())
               logger.debug(new StringBuffer().append("multi: ").append(input.getAddress()).append(":").append(input.getPort()).append(" ").append(strMsg).toString());

            // The older query gets a version string sent back to the sender's own source port.
            if (strMsg.equals("WR:QUERY")) {
               byte[] reply = new StringBuffer().append("WR:SERVER:").append(ProcessReport.getVersion()).toString().getBytes();
               DatagramPacket output = new DatagramPacket(reply, reply.length, input.getAddress(), input.getPort());
               unicastSocket.send(output);
            } else if (strMsg.startsWith(duplicateStr)) {
               // find next parameter:port number of querying client
               int offset = strMsg.indexOf(';');
               // The text after the first ';' is the port to reply to, e.g. "WR:42:5:0:CHECK;5000"
               // gets its reply on port 5000. A message with no ';' or a non-numeric port gets no
               // reply.
               if (offset == -1)
                  continue;
               // we have a match; send test response
               int port;
               try {
                  port = Integer.parseInt(strMsg.substring(offset + 1));
               }
               catch (Exception ex) {
                  continue;
               }
               byte[] reply = new StringBuffer().append(serverTag).append("REPLY").toString().getBytes();
               DatagramPacket output = new DatagramPacket(reply, reply.length, input.getAddress(), port);
               unicastSocket.send(output);
            } else if (strMsg.startsWith("XWR ")) {
               // Drops the "XWR " prefix so getParameter sees a list that starts with cmd=.
               String str = strMsg.substring(4).trim();
               // A QUERY is answered to its source port with serverInfo, whatever license the
               // sender holds.
               if (getParameter(str, "cmd").equals("QUERY")) {
                  byte[] reply = serverInfo.getBytes();
                  DatagramPacket output = new DatagramPacket(reply, reply.length, input.getAddress(), input.getPort());
                  unicastSocket.send(output);
               } else if (getParameter(str, "cmd").equals("CHECK")) {
                  try {
                     // A missing port yields "" from getParameter, and the parse error then drops
                     // the message silently.
                     int port = Integer.parseInt(getParameter(str, "port"));
                     byte[] reply = new StringBuffer().append("XWR cmd=REPLY;").append(certParams).toString().getBytes();
                     DatagramPacket output = new DatagramPacket(reply, reply.length, input.getAddress(), port);
                     unicastSocket.send(output);
                  }
                  catch (Exception ex) {
                     // ignore
                  }
               }
            }
         } while (true);
      }
      catch (IOException ex) {
         // ignore
         logger.warn("multi", ex);
      }
      finally {
         try {
            // Reached only after an IOException ends the loop, for example when closeSockets
            // closes this socket.
            multicastSocket.leaveGroup(multicastGroup);
            multicastSocket.close();
         }
         catch (IOException ex) {
            // ignore
            logger.warn("multi", ex);
         }
      }
   } // end of run

   /**
    * Returns the value of a name=value entry in a ';'-separated list, or "" when the name is
    * absent. Example: for "cmd=CHECK;port=5000;cert=7" and "port", ";port=" is found at 9, start
    * is 9+5+1=15, the next ';' is at 19, and "5000" is returned.
    */
   public static String getParameter(String strParams, String paramName) {
      String strTest;
      int start;
      paramName = new StringBuffer().append(paramName).append("=").toString();
      // A match at the very start needs no leading ';'. Searching for ";name=" elsewhere keeps a
      // name that ends another name (e.g. "port" inside "xport") from matching.
      if (strParams.startsWith(paramName)) {
         start = paramName.length();
      } else {
         strTest = new StringBuffer().append(";").append(paramName).toString();
         int offset = strParams.indexOf(strTest);
         Trap.trap(offset == -1);
         if (offset == -1)
            return "";
         start = offset + paramName.length() + 1;
      }
      int offset = strParams.indexOf(';', start);
      // The last entry has no closing ';', so its value runs to the end of the string.
      if (offset == -1)
         offset = strParams.length();
      return strParams.substring(start, offset);
   }

   // inner class to perform read/write operations on datagram socket

   private class ReceiveDaemon implements Runnable {
      /**
       * Listens on the unicast socket for replies from other running copies
       * and counts them.
       */
      public void run() {
         // Counts two reply forms: older WR: replies, counted once per sender address, and XWR
         // REPLY messages for the same cert, counted once per GUID.
         try {
            do {
               DatagramPacket input = new DatagramPacket(new byte[100], 100);
               unicastSocket.receive(input);
               String strMsg = new String(input.getData(), input.getOffset(), input.getLength());
               if (logger.isDebugEnabled())
                  logger.debug(new StringBuffer().append("direct: ").append(input.getAddress()).append(":").append(input.getPort()).append(" ").append(strMsg).toString());

               // The expected reply is the exact tag plus REPLY; any other text, even for another
               // license, is not counted here.
               if (strMsg.equals(new StringBuffer().append(serverTag).append("REPLY").toString())) {
                  // find if address is in our list
                  boolean found = false;
                  for (int i = 0; i < addresses.size(); i++) {
                     if (addresses.get(i).equals(input.getAddress())) {
                        found = true;
                        break;
                     }
                  }
                  // if we didn't find address in the list add it
                  if (!found) {
                     addresses.add(input.getAddress());
                     runningCount++;
                     // Returning once the limit is exceeded stops counting; the finally block then
                     // closes the unicast socket, so no later replies are received.
                     if (runningCount > licensedCount)
                        return;
                  }
               }
               if (strMsg.startsWith("XWR ")) {
                  String str = strMsg.substring(4).trim();
                  String cmd = getParameter(str, "cmd");
                  // Only replies carrying this copy's license id are counted; other licenses on
                  // the same group are ignored.
                  if (cmd.equals("REPLY") && getParameter(str, "cert").equals(certId)) {
                     // find if the GUID is in our list
                     boolean found = false;
                     String guid = getParameter(str, "GUID");
                     for (int i = 0; i < guids.size(); i++) {
                        if (guids.get(i).equals(guid)) {
                           found = true;
                           break;
                        }
                     }
                     // if we didn't find guid in the list, add it to list and increment count
                     if (!found) {
                        guids.add(guid);

                        // also record the address if it is new
                        found = false;
                        // The address is only recorded for the error text; XWR replies are counted
                        // by GUID, so two GUIDs from one host count as two.
                        for (int i = 0; i < addresses.size(); i++) {
                           if (addresses.get(i).equals(input.getAddress())) {
                              found = true;
                              break;
                           }
                        }
                        if (!found)
                           addresses.add(input.getAddress());

                        // increment the count and see if too many.
                        runningCount++;
                        if (runningCount > licensedCount)
                           return;
                     }
                  }
               }
            } while (true);
         }
         catch (IOException ex) {
            // ignore
            logger.warn("direct", ex);
         }
         finally {
            // Always reached when the thread ends, whether by an exceeded limit or by an
            // IOException.
            unicastSocket.close();
         }
      } // end run
   } // end of ReceiveDaemon


} // end of class LicenseDaemon
