package net.evsavo.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.evsavo.env.CommandParser;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * This class sends a multicast query to find all servers listening
 * on the port, and collects their responses.
 */
public class ListServers implements Runnable {
    /**
     * Information about a server.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class Server {
        /**
         * Create a data obect for a server.
         * @param product full product desc
         * @param version version of the product
         * @param ipAddress IP address of the server
         * @param name host name of the server.
         */
        public Server(String product, String platform, String version, String ipAddress, String name) {
            this.version = version;
            this.ipAddress = ipAddress;
            this.name = name;
            // Maps the reply's product and platform codes to a display name. Old-format replies
            // pass empty codes and so get the final catch-all name.
            if (product.equals("1")) {
                if (platform.equals("1"))
                    this.product = "Acme Java Engine";
                else if (platform.equals("2"))
                    this.product = "Acme .NET Engine (inc. AutoTag)";
                else
                    this.product = "Acme Engine";
            } else if (product.equals("2")) {
                this.product = "Acme AutoTag";
            } else if (product.equals("3")) {
                this.product = "Acme Arrow";
            } else if (product.equals("4")) {
                this.product = "Acme Javelin";
            } else {
                this.product = "Acme {other}";
            }
        }

        /**
         *
         * @return full product desc
         */
        public String getProduct() {
            return this.product;
        }

        /**
         *
         * @return version of the product
         */
        public String getVersion() {
            return this.version;
        }

        /**
         *
         * @return IP address of the server
         */
        public String getIpAddress() {
            return this.ipAddress;
        }

        /**
         *
         * @return host name of the server
         */
        public String getName() {
            return this.name;
        }

        private String product;
        private String version;
        private String ipAddress;
        private String name;
    }

    /**
     * Get list of servers listening to broadcast messages.
     * @param wait how long to wait for responses
     * @return array representing servers listed
     * @throws java.io.IOException throw for any error, including an invalid multiple cast address
     * @throws InterruptedException throw if the program is interrupted during the wait
     */
    public static Server[] getServers(int wait) throws IOException, InterruptedException {
        // A new instance is used for every call because a query object cannot be reused once its
        // listener thread has run.
        final ListServers lstSrvrs = new ListServers();
        lstSrvrs.sendQuery();

        // wait a bit, then close the
        // socket which causes the thread to exit.
        Thread.sleep(wait);
        // Closing the socket makes the pending receive throw SocketException, which ends the
        // listener thread. Only replies that arrived during the wait are returned.
        lstSrvrs.socket.close();

        final Server[] rtn = new Server[lstSrvrs.servers.size()];
        for (int ind = 0; ind < rtn.length; ind++)
            rtn[ind] = (Server)(lstSrvrs.servers.get(ind));
        return rtn;
    }

    /**
     * The port is static and can be changed by -p in main; the change affects every later query.
     */
    private static String multicastAddress = "224.168.101.200";
    private static int port = 1707;

    /**
     * Send the query. Note that due to the threading, this object cannot be reused.
     *
     * @throws InterruptedException thrown if something breaks the thread while waiting for an answer
     */
    private void sendQuery() throws InterruptedException, IOException {
        // An unbound datagram socket gets a free local port. Servers send their replies back to
        // this same socket.
        this.socket = new DatagramSocket();
        final InetAddress groupAddress = InetAddress.getByName(multicastAddress);

        final Thread thrdMulti = new Thread(this);
        thrdMulti.setName("ServerEnumerator");
        // The listener is started before the query is sent. The 100 ms pause gives it time to
        // reach receive before replies come in.
        thrdMulti.start();
        Thread.sleep(100);

        // Note: responses in the older format are accepted as well.
        final String cmd = "XWR cmd=QUERY";
        final byte[] msg = cmd.getBytes();
        final DatagramPacket pkt = new DatagramPacket(msg, msg.length, groupAddress, port);
        this.socket.send(pkt);
    }

    private DatagramSocket socket = null;
    ArrayList servers = new ArrayList();

    @Override
    public void run() {
        while (true) {
            try {
                // Replies longer than 1024 bytes are truncated to the buffer size.
                final DatagramPacket pkt = new DatagramPacket(new byte[1024], 1024);
                this.socket.receive(pkt);

                // Decoded with the platform default charset, using only the bytes actually
                // received.
                String fullCmd = new String(pkt.getData(), pkt.getOffset(), pkt.getLength());

                // Old-format reply: "WR:SERVER:" is 10 characters, so the rest is the version. For
                // example, "WR:SERVER:9.0" gives "9.0".
                if (fullCmd.startsWith("WR:SERVER:")) {
                    // old format
                    this.servers.add(new Server("", "", fullCmd.substring(10), pkt.getAddress().getHostAddress(), pkt.getAddress().getHostName()));
                } else if (fullCmd.startsWith("XWR ")) {
                    // Drops the 4-character "XWR " prefix, leaving the key=value pairs for
                    // CommandParser.
                    fullCmd = fullCmd.substring(4).trim();
                    final String cmd = CommandParser.getParam(fullCmd, "cmd");
                    // Only SERVER replies are recorded; any other cmd value is ignored.
                    if (cmd.equals("SERVER"))
                        this.servers.add(new Server(CommandParser.getParam(fullCmd, "ex-product"), CommandParser.getParam(fullCmd, "ex-platform"), CommandParser.getParam(fullCmd, "version"), pkt.getAddress().getHostAddress(), pkt.getAddress().getHostName()));
                }
            } catch (SocketException e) {
                // the socket was closed - we are done
                return;
            } catch (IOException ex) {
                // Any other I/O error ends the listener. Servers collected so far are still
                // returned by getServers.
                System.out.println("Error: " + ex);
                return;
            }
        }
    }

    /**
     * Send up queries to current subnet for servers, then print the responses.
     * @param args none
     * @throws Exception a disaster occurred.
     */
    public static void main(String[] args) throws Exception {
        /*
         * Mutlicast address: 224.168.101.200 on port 1707
         * protocol: UDP
         * Client sends request for server enumeration with command XWR cmd=QUERY
         * Server responds with XWR cmd=SERVER plus version, ex-product and ex-platform values (to the client's socket)
         * OLD version format was: WR:SERVER:<version>  (note separator is ":")
         */
        if (args.length > 1 || (args.length == 1 && (args[0].equals("-?") || args[0].equals("/?")))) {
            System.out.println(EvsavoReports.getResource("listservers.cmd1"));
            return;
        }

        if (args.length > 0 && args[0].startsWith("-p")) {
            try {
                // -pNNNN sets the port; for example, -p1708 gives 1708. A bad number prints usage
                // and rethrows.
                port = Integer.parseInt(args[0].substring(2));
            } catch (NumberFormatException e) {
                System.out.println(EvsavoReports.getResource("listservers.cmd1"));
                System.out.println(EvsavoReports.getResource("listservers.cmd2"));
                throw e;
            }
        }

        System.out.println(EvsavoReports.getResource("listservers.cmd3", Integer.toString(port)));
        System.out.println(EvsavoReports.getResource("listservers.cmd4"));

        //noinspection InfiniteLoopStatement
        while (true) {
            System.out.println();
            System.out.println(EvsavoReports.getResource("listservers.cmd5"));
            // Repeats forever, and each round opens a fresh socket and waits 5000 ms for replies.
            final Server[] srvr = ListServers.getServers(5000);
            for (int ind = 0; ind < srvr.length; ind++)
                System.out.println(EvsavoReports.getResource("listservers.server", new Object[] {srvr[ind].getProduct(), srvr[ind].getVersion(), srvr[ind].getIpAddress(), srvr[ind].getName()}));
        }
    }
}

//eof
