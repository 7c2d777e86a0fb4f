package net.evsavo.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;

import net.evsavo.env.LicenseChecker;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * This sends out an enquiry and lists all servers on the network.
 */
public class ListServers implements Runnable {
    private static String multicastAddress = "224.168.101.200";
    private static int port = 1707;
    private DatagramSocket socket = null;
    ArrayList servers = new ArrayList();

    /**
     * This enumerates the servers that answer the enquiry within the passed in timeout.
     * @param timeout the time to wait for servers to respond, in millisecs.
     * @return an array of all Servers found.
     * @throws IOException  If there is an error finding other servers.
     * @throws InterruptedException  If there is an error finding other servers.
     */
    public static ServerInfo[] getServers(int timeout) throws IOException, InterruptedException {
        // Blocks the caller for the whole timeout, and returns only replies that arrived before
        // the socket closed. Each call uses a fresh socket and listener thread.
        ListServers recipient = new ListServers();
        recipient.sendQuery();
        Thread.sleep(timeout);
        // Closing the socket makes the listener's receive throw SocketException, which ends its
        // loop.
        recipient.socket.close();
        ServerInfo[] servers = new ServerInfo[recipient.servers.size()];
        for (int i = 0; i < servers.length; i++)
            servers[i] = (ServerInfo)recipient.servers.get(i);
        return servers;
    }

    private void sendQuery() throws InterruptedException, IOException {
        socket = new DatagramSocket();
        InetAddress address = InetAddress.getByName(multicastAddress);
        // The listener is started before the query goes out, and the pause gives it time to reach
        // receive.
        Thread t = new Thread(this);
        t.setName("ServerEnumerator");
        t.start();
        Thread.sleep(100);
        String hello = "XWR cmd=QUERY";
        byte[] outBuf = hello.getBytes();
        DatagramPacket outPacket = new DatagramPacket(outBuf, outBuf.length, address, port);
        socket.send(outPacket);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // Replies longer than 1024 bytes are cut to the buffer size.
                byte[] buffer = new byte[1024];
                DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
                socket.receive(inPacket);
                String line = new String(inPacket.getData(), inPacket.getOffset(), inPacket.getLength());
                // Two reply forms are accepted. In the first, "WR:SERVER:" is followed by the
                // version: the 10-character prefix is stripped, so "WR:SERVER:5.0" gives version
                // "5.0" and no product code. In the second, "XWR " is followed by key=value
                // parameters with cmd=SERVER.
                if (line.startsWith("WR:SERVER:"))
                    servers.add(new ServerInfo("", "", line.substring(10), inPacket.getAddress().getHostAddress(), inPacket.getAddress().getHostName()));
                else if (line.startsWith("XWR ")) {
                    line = line.substring(4).trim();
                    if (LicenseChecker.getParam(line, "cmd").equals("SERVER"))
                        servers.add(new ServerInfo(LicenseChecker.getParam(line, "ex-product"), LicenseChecker.getParam(line, "ex-platform"), LicenseChecker.getParam(line, "version"),
                            inPacket.getAddress().getHostAddress(), inPacket.getAddress().getHostName()));
                }
            }
        } catch (SocketException se) {
            //thrown by socket.close() when done.
        } catch (IOException ex) {
            System.out.println("Error: " + ex);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1 || (args.length == 1 && (args[0].equals("-?") || args[0].equals("/?")))) {
            System.out.println(EvsavoReports.getResource("listservers.cmd1"));
            return;
        }
        // A single -p argument sets the port for every query, e.g. -p2000 gives port 2000. Any
        // other single argument is ignored.
        if (args.length > 0 && args[0].startsWith("-p"))
            try {
                port = Integer.parseInt(args[0].substring(2));
            } catch (NumberFormatException ex) {
                System.out.println(EvsavoReports.getResource("listservers.cmd1"));
                System.out.println(EvsavoReports.getResource("listservers.cmd2"));
                throw ex;
            }

        System.out.println(EvsavoReports.getResource("listservers.cmd3", Integer.toString(port)));
        System.out.println(EvsavoReports.getResource("listservers.cmd4"));

        while (true) {
            System.out.println();
            System.out.println(EvsavoReports.getResource("listservers.cmd5"));
            // Polls forever, with each round waiting five seconds for replies.
            ServerInfo[] servers = getServers(5000);
            for (int i = 0; i < servers.length; i++)
                System.out.println(EvsavoReports.getResource("listservers.server", new Object[]{servers[i].getProduct(), servers[i].getVersion(), servers[i].getHostAddress2(), servers[i].getHostName2()}));
        }
    }

    /**
     * This contains the information on a single server.
     */
    public class ServerInfo {
        private String product;
        private String version;
        private String hostAddress;
        private String hostName;

        /**
         * Inner class, so creating one needs an enclosing ListServers, as run() provides. Product
         * codes "1" to "4" get fixed labels, and code "1" is split further by platform code. Any
         * other code, including replies in the WR:SERVER form, gets a generic label.
         */
        public ServerInfo(String productCode, String platformCode, String version, String hostAddress, String hostName) {
            this.version = version;
            this.hostAddress = hostAddress;
            this.hostName = hostName;
            if (productCode.equals("1")) {
                if (platformCode.equals("1"))
                    this.product = "Examplesoft Java Engine";
                else if (platformCode.equals("2"))
                    this.product = "Examplesoft .NET Engine (inc. AutoTag)";
                else
                    this.product = "Examplesoft Engine";
            } else if (productCode.equals("2"))
                this.product = "Examplesoft AutoTag";
            else if (productCode.equals("3"))
                this.product = "Examplesoft Arrow";
            else if (productCode.equals("4"))
                this.product = "Examplesoft Javelin";
            else
                this.product = "Examplesoft {other}";
        }

        /**
         * Get the product name running on this server.
         * @return the product.
         */
        public String getProduct() {
            return this.product;
        }

        /**
         * Get the version of the product running on this server.
         * @return the version.
         */
        public String getVersion() {
            return this.version;
        }

        /**
         * Get the address of the server running this product.
         * @return the hostAddress.
         */
        public String getHostAddress2() {
            return this.hostAddress;
        }

        /**
         * Get the host name of the server running this product.
         * @return the hostName.
         */
        public String getHostName2() {
            return this.hostName;
        }
    }

}
