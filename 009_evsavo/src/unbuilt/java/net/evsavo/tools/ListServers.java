/*
 * Finds servers on the local network by sending one UDP query to a fixed multicast group and
 * collecting replies for a set time. getServers creates an instance whose sendQuery opens a
 * socket, starts run on a background thread to read replies from that same socket, and then sends
 * the query. getServers then sleeps, closes the socket to end the reader, and copies the collected
 * ServerInfo entries into an array. The socket and the servers list are shared between the calling
 * thread and the reader thread. main repeats this lookup forever, printing each round's results.
 */
package net.evsavo.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.evsavo.env.LicenseChecker;
import net.evsavo.xmlreport.EvsavoReports;

public class ListServers implements Runnable {
    /**
     * Destination of the query. port is static, and main may change it with -p before any query is
     * sent.
     */
    private static String multicastAddress = "224.168.101.200";
    private static int port = 1707;
    private DatagramSocket socket = null;
    /**
     * Filled by the reader thread in run and read by getServers after the socket is closed.
     */
    ArrayList servers = new ArrayList();

    public class ServerInfo {
        private String description;
        private String version;
        private String address;
        private String hostName;

        /**
         * product and platform are codes taken from the reply. The empty strings passed for
         * old-format replies give "Evsavo {other}".
         */
        public ServerInfo(String product, String platform, String version, String address, String hostname) {
            this.version = version;
            this.address = address;
            this.hostName = hostname;
            // For example, product "1" with platform "2" yields "Evsavo .NET Engine (inc.
            // AutoTag)". Platform is checked only when product is "1".
            if (product.equals("1")) {
                if (platform.equals("1"))
                    description = "Evsavo Java Engine";
                else if (platform.equals("2"))
                    description = "Evsavo .NET Engine (inc. AutoTag)";
                else
                    description = "Evsavo Engine";
            } else if (product.equals("2"))
                description = "Evsavo AutoTag";
            else if (product.equals("3"))
                description = "Evsavo Arrow";
            else if (product.equals("4"))
                description = "Evsavo Javelin";
            else
                description = "Evsavo {other}";
        }

        public String getDescription() {
            return description;
        }

        public String getVersion() {
            return version;
        }

        public String getAddress() {
            return address;
        }

        public String getHostName2() {
            return hostName;
        }
    }

    /**
     * Request a list of Evsavo servers (Engine, Javelin, etc) available on the network.
     * @param waitMillis How long to wait for servers to respond.
     * @return Array of servers found.
     * @throws java.io.IOException Problem sending/receiving UDP packets.
     * @throws InterruptedException Problem waiting for servers.
     */
    public static ServerInfo[] getServers(int waitMillis) throws IOException, InterruptedException {
        ListServers me = new ListServers();
        me.sendQuery();
        // Replies that arrive during this wait are collected; with a waitMillis of 0, only what
        // arrived before the close is kept.
        Thread.sleep(waitMillis);
        // Closing makes the blocked receive in run throw SocketException, which run catches
        // silently to end the thread.
        me.socket.close();
        ServerInfo[] si = new ServerInfo[me.servers.size()];
        for (int i = 0; i < si.length; i++)
            si[i] = (ServerInfo) me.servers.get(i);
        return si;
    }

    private void sendQuery() throws InterruptedException, IOException {
        // The socket uses an ephemeral local port. Servers reply to that port, which is why run
        // listens on this same socket.
        socket = new DatagramSocket();
        InetAddress address = InetAddress.getByName(multicastAddress);

        // create and start a thread to listen for server responses.
        Thread t = new Thread(this);
        t.setName("ServerEnumerator");
        t.start();
        // Gives the reader thread time to reach receive before the query goes out, so early
        // replies are not missed.
        Thread.sleep(100);          // make sure thread started.

        // send a multi-cast message for the servers to connect.
        byte[] b = "XWR cmd=QUERY".getBytes();
        DatagramPacket pack = new DatagramPacket(b, b.length, address, port);
        socket.send(pack);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Replies longer than 1024 bytes are cut to the buffer length by DatagramPacket.
                byte[] buf = new byte[1024];
                DatagramPacket packet1 = new DatagramPacket(buf, buf.length);
                socket.receive(packet1);
                String s1;
                s1 = new String(packet1.getData(), packet1.getOffset(), packet1.getLength());
                // Old-style reply: everything after the 10-character prefix "WR:SERVER:" is taken
                // as the version, and product and platform are passed empty.
                if (s1.startsWith("WR:SERVER:")) {
                    servers.add(new ServerInfo("", "", s1.substring(10), packet1.getAddress().getHostAddress(),
                            packet1.getAddress().getHostName()));
                } else if (s1.startsWith("XWR ")) {
                    // Newer reply: the "XWR " prefix is removed and the rest is read as named
                    // parameters. Only replies whose cmd is SERVER are recorded.
                    s1 = s1.substring(4).trim();
                    if (LicenseChecker.getParam(s1, "cmd").equals("SERVER")) {
                        servers.add(new ServerInfo(LicenseChecker.getParam(s1, "ex-product"), LicenseChecker.getParam(s1, "ex-platform"), LicenseChecker.getParam(s1, "version"),
                                packet1.getAddress().getHostAddress(), packet1.getAddress().getHostName()));
                    }
                }
            }
        } catch (SocketException e) {
        } catch (IOException ex) {
            System.out.println("Error: " + ex);
        }
    }

    /**
     * Lists Evsavo servers (Engine, Javelin, etc) available on the network.
     * @param args command line arguments.
     */
    public static void main(String[] args) throws Exception {
        // More than one argument, or a single -? or /?, prints the usage text and exits.
        if (args.length > 1 || (args.length == 1 && (args[0].equals("-?") || args[0].equals("/?")))) {
            System.out.println(EvsavoReports.getResource("listservers.cmd1"));
            return;
        }

        if (args.length > 0) {
            // A single argument not starting with -p is otherwise ignored; for example, -p2000
            // sends queries to port 2000.
            if (args[0].startsWith("-p")) {
                try {
                    port = Integer.parseInt(args[0].substring(2));
                } catch (NumberFormatException e) {
                    System.out.println(EvsavoReports.getResource("listservers.cmd1"));
                    System.out.println(EvsavoReports.getResource("listservers.cmd2"));
                    throw e;
                }
            }
        }
        System.out.println(EvsavoReports.getResource("listservers.cmd3", Integer.toString(port)));
        System.out.println(EvsavoReports.getResource("listservers.cmd4"));

        // Never ends on its own. Each round waits 5000 ms for replies and then prints them.
        while (true) {
            System.out.println();
            System.out.println(EvsavoReports.getResource("listservers.cmd5"));
            ListServers.ServerInfo[] servers = ListServers.getServers(5000);
            for (int i = 0; i < servers.length; i++) {
                System.out.println(EvsavoReports.getResource("listservers.server",
                        new Object[]{servers[i].getDescription(), servers[i].getVersion(), servers[i].getAddress(), servers[i].getHostName2()}));
            }
        }
    }
}
